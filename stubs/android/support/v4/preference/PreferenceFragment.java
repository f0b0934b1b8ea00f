// Hand-on: the support PreferenceFragment backport under its old package name; the served
// com.github.machinarius:preferencefragment does the work.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
