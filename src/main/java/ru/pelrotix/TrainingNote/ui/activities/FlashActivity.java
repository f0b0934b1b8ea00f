package ru.pelrotix.TrainingNote.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import ru.pelrotix.TrainingNote.R;

/**
 * Full-screen flash shown when the rest timer ends; it closes itself.
 */
public class FlashActivity extends BaseActivity {

	private static final long FLASH_TIME = 3000;

	public static void start(Context context) {
		Intent intent = new Intent(context, FlashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		View view = new View(this);
		view.setBackgroundResource(R.color.flash);
		setContentView(view);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, FLASH_TIME);
	}
}
