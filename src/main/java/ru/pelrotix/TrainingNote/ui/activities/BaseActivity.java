package ru.pelrotix.TrainingNote.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.themes.Theme;

/**
 * Base of the app's activities: applies the chosen theme, routes Up to onNavigateUp, tracks the
 * screen and reports permission results.
 */
public class BaseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.get(this));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		trackScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onHomeClicked();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onHomeClicked() {
		onNavigateUp();
	}

	protected void trackScreen() {
		trackScreen(getClass().getSimpleName());
	}

	protected void trackScreen(String screenName) {
		Tracker t = AppModel.getInstance(this).getTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	protected boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onPermissionGranted();
		} else {
			onPermissionDenied();
		}
	}

	protected void onPermissionGranted() {
	}

	protected void onPermissionDenied() {
	}
}
