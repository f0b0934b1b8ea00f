/*
 * Shows the URL from EXTRA_URL in a full-screen WebView, titling the action bar from EXTRA_TITLE
 * or hiding the bar when there is no title. start() builds that intent and plays the slide-in
 * animation, and finish() plays the matching slide-out, which up navigation also goes through.
 * getAssetUrl turns an asset file name into a loadable URL.
 */
package ru.pelrotix.TrainingNote.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ru.pelrotix.TrainingNote.R;

/**
 * Activity to display web views
 */
public class WebViewActivity extends BaseActivity {

    public final static String EXTRA_URL = "WebViewActivity.EXTRA_URL";
    public final static String EXTRA_TITLE = "Title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to show, so onCreate throws instead of opening a blank
        // page.
        if (url == null) {
            throw new IllegalArgumentException("Intent doesn't contain EXTRA_URL");
        }

        WebView web = new WebView(this);
        web.loadUrl(url);
        setContentView(web);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up always closes the screen and reports it as handled.
        finish();
        return true;
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hide_activity_translate_in,
                R.anim.hide_activity_translate_out);
    }

    public static String getAssetUrl(CharSequence assetFileName) {
        return "file:///android_asset/" + assetFileName;
    }

    /**
     * Start WebViewActivity with url to the web resources
     */
    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.show_activity_translate_in,
                R.anim.show_activity_translate_out);
    }
}
