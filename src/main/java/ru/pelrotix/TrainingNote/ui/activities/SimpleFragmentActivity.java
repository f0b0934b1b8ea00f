/*
 * Hosts a single fragment chosen by the caller. The static start helpers put the fragment Class,
 * its argument Bundle and an optional title into the intent. onCreate reuses a fragment already in
 * content_frame, for example after recreation. Otherwise it creates one reflectively from the
 * stored class, gives it the arguments and places it. The title either labels the action bar or,
 * when null, hides it, and the same extras feed screen tracking. Up and back are first offered to
 * a fragment implementing OnBackPressHandler, which can consume them. Slide animations are paired
 * between the start helpers and finish().
 */
package ru.pelrotix.TrainingNote.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.fragments.OnBackPressHandler;

/**
 * This activity contains nothing else but only fragment
 */
public class SimpleFragmentActivity extends BaseActivity {

    /**
     * Holds a Class object, which travels in the intent as a Serializable.
     */
    public static final String EXTRA_FRAGMENT = "Fragment";
    public static final String EXTRA_ARGUMENTS = "Arguments";
    public static final String EXTRA_TITLE = "Title";

    private DrawerLayout mDrawerLayout;
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment);
        // Each start helper sets all three extras. A null title hides the action bar instead of
        // leaving a default label.
        String title = getIntent().getExtras().getString(EXTRA_TITLE);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().hide();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // After recreation the fragment manager has already restored the fragment into
        // content_frame, so a new instance is created only when none is found.
        mFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mFragment == null) {
            try {
                // Needs a public no-argument constructor. Reflection failures are printed and
                // leave mFragment null, so nothing is placed and the frame stays empty.
                mFragment = (Fragment) ((Class) getIntent().getExtras().getSerializable(EXTRA_FRAGMENT)).newInstance();
                mFragment.setArguments(getIntent().getExtras().getBundle(EXTRA_ARGUMENTS));
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (mFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment).commit();
        }
    }

    @Override
    protected void trackScreen() {

        // Tracks the title when one was given. Otherwise it tracks the fragment class's simple
        // name, so a class FooFragment is tracked as "FooFragment".
        String title = getIntent().getExtras().getString(EXTRA_TITLE);
        if (title == null) {
            Class fragment = (Class) getIntent().getSerializableExtra(EXTRA_FRAGMENT);
            if (fragment != null) {
                trackScreen(fragment.getSimpleName());
            }
        } else  {
            trackScreen(title);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Returns false and keeps the activity open when the fragment consumed the up press.
        // Otherwise it finishes and returns true.
        boolean result = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof OnBackPressHandler) {
            if (((OnBackPressHandler) fragment).onBackPressed()) {
                result = false;
            }
        }
        if (result) {
            finish();
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The back press reaches the default handling only when no handler is present or the
        // handler returns false.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof OnBackPressHandler) {
            if (((OnBackPressHandler) fragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Set right after finishing, so the closing slide mirrors the show animations used by the
        // start helpers.
        overridePendingTransition(R.anim.hide_activity_translate_in, R.anim.hide_activity_translate_out);
    }

    /**
     * Start fragment in new SimpleFragmentActivity
     *
     * @param activity      from which fragment will be start
     * @param fragmentClass which fragment should be started
     * @param arguments     fragment arguments
     */
    public static void start(Activity activity, String title, Class<?> fragmentClass, Bundle arguments) {
        Intent intent = new Intent(activity, SimpleFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass);
        intent.putExtra(EXTRA_ARGUMENTS, arguments);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.show_activity_translate_in, R.anim.show_activity_translate_out);
    }

    public static void startForResult(Activity activity, String title, Class<?> fragmentClass, Bundle arguments, int requestCode) {
        Intent intent = new Intent(activity, SimpleFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass);
        intent.putExtra(EXTRA_ARGUMENTS, arguments);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.show_activity_translate_in, R.anim.show_activity_translate_out);
    }

    /**
     * The result goes back through the calling fragment's startActivityForResult. The fragment
     * must be attached, because getActivity() supplies both the intent context and the animation.
     */
    public static void startForResult(Fragment fragment, String title, Class<?> fragmentClass, Bundle arguments, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), SimpleFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass);
        intent.putExtra(EXTRA_ARGUMENTS, arguments);
        intent.putExtra(EXTRA_TITLE, title);
        fragment.startActivityForResult(intent, requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.show_activity_translate_in, R.anim.show_activity_translate_out);
    }
}
