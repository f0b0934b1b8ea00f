// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), which is not served: only what the app calls.
package antistatic.spinnerwheel;

/**
 * Told each time the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
