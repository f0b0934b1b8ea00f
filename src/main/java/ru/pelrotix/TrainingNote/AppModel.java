/*
 * Keeps app-wide state in the default shared preferences behind one lazily created instance: the
 * active user, the running training session, a countdown timer, backup settings, setup version and
 * pro-access flags. Starting, stopping and breaking a training each reset the timer first, then
 * update the session keys, then start or stop ActiveTrainingService and send a local broadcast so
 * listeners can react. The timer is stored as a start time plus a duration. Pausing records the
 * pause moment, and resuming shifts the start time forward by the paused span before rescheduling
 * the Alarm for the time left. Static helpers run actions only with pro access and show
 * ProDenideDialog otherwise.
 */
package ru.pelrotix.TrainingNote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.List;

import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.services.ActiveTrainingService;
import ru.pelrotix.TrainingNote.ui.dialogs.ProDenideDialog;
import ru.pelrotix.TrainingNote.utils.Alarm;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.Debug;

public class AppModel {

	private static final String ACTIVE_USER = "activeUser";

	/**
	 * Timer keys: start and pause times are wall-clock milliseconds and TimerTime is the countdown
	 * length. stopTimer clears all three together.
	 */
	private static final String TIMER_START_TIME = "TimerStartTime";
	private static final String TIMER_PAUSE_TIME = "TimerPauseTime";
	private static final String TIMER_TIME = "TimerTime";
	private static final String TIMER_SHOW_NOTIFY = "TimerShowNotify";

	private static final String AUTO_BACKUPS_ON = "AutoBackupsOn";
	private static final String AUTO_BACKUPS_COUNT = "AutoBackupsCount";
	private static final int DEFAULT_AUTO_BACKUPS_COUNT = 3;

	/**
	 * Session keys. The program id on its own marks a session as started (see isTrainingStarted).
	 */
	private static final String AT_PROGRAM_ID = "ActiveTrainingProgrammId";
	private static final String AT_DATE = "ActiveTrainingDate";
	private static final String AT_REAL_DATE = "ActiveTrainingRealDate";

	private static final String LAST_APP_SETUP_VERSION = "lastAppSetupVersion";

	private static final String PRO_LAST_CHECK = "PRO_LAST_CHECK";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. A pro check newer than this still
	 * counts as valid.
	 */
	private static final long PRO_CHECK_DELAY = 24 * 60 * 60 * 1000;
	private static final String PRO_IS_AVAILABLE = "PRO_IS_AVAILABLE";

	public static final String VIEW_MODE = "VIEW_MODE";
	public static final int VIEW_MODE_DEFAULT = 0;
	public static final int VIEW_MODE_ALT = 1;

	private static AppModel INSTANCE;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance. Only the
	 * first caller's context is kept, as its application context.
	 */
	public static synchronized AppModel getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new AppModel(context);
		}
		return INSTANCE;
	}

	private Context context;
	private SharedPreferences mPrefs;
	private Alarm mAlarm;
	private Handler mHandler;
	private Tracker mTracker;

	/**
	 * Prefers the application context so the singleton holds no activity, and falls back to the
	 * given context if that is null. The Handler binds to the calling thread's looper, so
	 * construction needs a thread that has one.
	 */
	public AppModel(Context context) {
		this.context = context.getApplicationContext();
		if (this.context == null) {
			this.context = context;
		}
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		mHandler = new Handler();
	}

	public SharedPreferences getPrefs() {
		return mPrefs;
	}

	/**
	 * True when at least one activity resolves the intent. Callers can check this before starting
	 * the intent.
	 */
	public boolean isCanBeHandled(Intent intent) {
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
		if (infos.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Valid only when a check time was stored (non-zero) and under a day has passed. A check at
	 * time T stays valid until T + 86,400,000.
	 */
	public boolean isProChecked() {
		long lastCheck = mPrefs.getLong(PRO_LAST_CHECK, 0);
		if (lastCheck > 0 && lastCheck + PRO_CHECK_DELAY > System.currentTimeMillis()) {
			return true;
		} else {
			return false;
		}
	}

	public void setProChecked(long time) {
		mPrefs.edit().putLong(PRO_LAST_CHECK, time).commit();
	}

	public boolean isProAvailable() {
		// Debuggable builds always report pro as available. Otherwise the stored flag is used,
		// which is false until setProAvailable writes it.
		return Debug.isDebuggable(context) ? true : mPrefs.getBoolean(PRO_IS_AVAILABLE, false);
	}

	public void setProAvailable(boolean value) {
		mPrefs.edit().putBoolean(PRO_IS_AVAILABLE, value).commit();
	}

	/**
	 * Pro status is read at click time, not when wrapping. Without pro access the click shows the
	 * denial dialog instead of calling the wrapped listener.
	 */
	public static View.OnClickListener wrapProClickListener(final Context context, final FragmentManager fm, final View.OnClickListener clickListener) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getInstance(context).isProAvailable()) {
					clickListener.onClick(v);
				} else {
					new ProDenideDialog().show(fm, ProDenideDialog.class.getName(), true);
				}
			}
		};
	}

	public static Preference.OnPreferenceClickListener wrapProClickListener(final Context context, final FragmentManager fm, final Preference.OnPreferenceClickListener clickListener) {
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (getInstance(context).isProAvailable()) {
					return clickListener.onPreferenceClick(preference);
				} else {
					new ProDenideDialog().show(fm, ProDenideDialog.class.getName(), true);
					// Reports the click as handled so the preference does not run its default
					// action.
					return true;
				}
			}
		};
	}

	public static void runIfProAvailable(Context context, FragmentManager fm, Runnable runnable) {
		if (getInstance(context).isProAvailable()) {
			runnable.run();
		} else {
			new ProDenideDialog().show(fm, ProDenideDialog.class.getName(), true);
		}
	}

	/**
	 * A non-zero description is a string resource passed to the dialog as its message. Zero leaves
	 * the dialog without arguments.
	 */
	public static void runIfProAvailable(Context context, FragmentManager fm, Runnable runnable, int description) {
		if (getInstance(context).isProAvailable()) {
			runnable.run();
		} else {
			ProDenideDialog denideDialog = new ProDenideDialog();
			if (description != 0) {
				Bundle args = new Bundle();
				args.putInt("ProDenideDialog.ARG_MESSAGE", description);
				denideDialog.setArguments(args);
			}
			denideDialog.show(fm, ProDenideDialog.class.getName(), true);
		}
	}

	/**
	 * Built once from the tracker configuration resource on first use and reused after that.
	 */
	synchronized public Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
		}

		return mTracker;
	}

	/**
	 * Falls back to the fixed default id when no user has been stored.
	 */
	public String getActiveUser() {
		String user = mPrefs.getString(ACTIVE_USER, null);
		if (user == null) {
			user = "def_user";
		}
		return user;
	}

	/**
	 * Clears any running timer so a new session never inherits an old countdown. It then stores
	 * the program, the chosen date and the real start time before starting the service and
	 * broadcasting.
	 */
	public void startTraining(long program_id, long date) {
		stopTimer();
		mPrefs.edit()
				.putLong(AT_PROGRAM_ID, program_id)
				.putLong(AT_DATE, date)
				.putLong(AT_REAL_DATE, System.currentTimeMillis())
				.commit();
		context.startService(new Intent(context, ActiveTrainingService.class));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastsList.TRAINING_STARTED));
	}

	public void stopTraining() {
		stopTimer();
		mPrefs.edit()
				.remove(AT_PROGRAM_ID)
				.remove(AT_DATE)
				.remove(AT_REAL_DATE)
				.commit();
		context.stopService(new Intent(context, ActiveTrainingService.class));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastsList.TRAINING_STOPPED));
	}

	/**
	 * Same cleanup as stopTraining. Only the broadcast action differs, so receivers can tell a
	 * broken session from a finished one.
	 */
	public void breakTraining() {
		stopTimer();
		mPrefs.edit()
				.remove(AT_PROGRAM_ID)
				.remove(AT_DATE)
				.remove(AT_REAL_DATE)
				.commit();
		context.stopService(new Intent(context, ActiveTrainingService.class));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastsList.TRAINING_BREACKED));
	}

	/**
	 * Starts the service again only while session keys remain stored.
	 */
	public void restartTrainingService() {
		if (isTrainingStarted()) {
			context.startService(new Intent(context, ActiveTrainingService.class));
		}
	}

	public boolean isTrainingStarted() {
		return mPrefs.contains(AT_PROGRAM_ID);
	}

	public long getActiveTrainingProgramId() {
		return mPrefs.getLong(AT_PROGRAM_ID, 0);
	}

	public String getActiveTrainingProgramName() {
		return DataBaseUtils.getProgramName(context, getActiveUser(), getActiveTrainingProgramId());
	}

	public long getActiveTrainingDate() {
		return mPrefs.getLong(AT_DATE, 0);
	}

	public long getActiveTrainingTime() {
		// Elapsed milliseconds since startTraining. With no session the stored value defaults to
		// 0, so this returns the current time itself.
		return System.currentTimeMillis() - mPrefs.getLong(AT_REAL_DATE, 0);
	}

	private Runnable mRemoveNotifyRunnable = new Runnable() {
		@Override
		public void run() {
			getAlarm().removeNotify();
		}
	};

	private synchronized Alarm getAlarm() {
		if (mAlarm == null) {
			mAlarm = new Alarm();
			mAlarm.init(context);
		}
		return mAlarm;
	}

	/**
	 * Turning the notification off removes it 1.5 seconds later. Turning it on within that window
	 * cancels the pending removal.
	 */
	public void setTimerMode(boolean showTimeNotify) {
		if (!showTimeNotify) {
			mHandler.postDelayed(mRemoveNotifyRunnable, 1500);
		} else {
			mHandler.removeCallbacks(mRemoveNotifyRunnable);
		}
		mPrefs.edit().putBoolean(TIMER_SHOW_NOTIFY, showTimeNotify).commit();
	}

	public boolean isTimerShowNotify() {
		return mPrefs.getBoolean(TIMER_SHOW_NOTIFY, false);
	}

	/**
	 * With no pause stored, this starts a fresh countdown: it clears old state, stores now and the
	 * duration, and sets the alarm only for a positive duration. Otherwise it resumes by adding
	 * the paused span to the start time.
	 */
	public void startTimer(long timeInMilliseconds) {
		long pausedAt = mPrefs.getLong(TIMER_PAUSE_TIME, 0);
		if (pausedAt == 0) {
			stopTimer();
			mPrefs.edit()
					.putLong(TIMER_START_TIME, System.currentTimeMillis())
					.putLong(TIMER_TIME, timeInMilliseconds)
					.commit();
			if (timeInMilliseconds > 0) {
				Alarm alarm = getAlarm();
				alarm.setAlarm(timeInMilliseconds);
			}
		} else {
			// Example: a timer started at 10,000 for 60,000 ms is paused at 30,000 and resumed at
			// 50,000. pauseTime is 20,000, so startTime becomes 30,000 and the end moves from
			// 70,000 to 90,000. That leaves 40,000 ms, as at the pause.
			long pauseTime = System.currentTimeMillis() - pausedAt;
			long startTime = mPrefs.getLong(TIMER_START_TIME, 0) + pauseTime;
			mPrefs.edit()
					.putLong(TIMER_START_TIME, startTime)
					.remove(TIMER_PAUSE_TIME)
					.commit();
			// The stored duration wins. The argument is used only if none was stored.
			long timerTime = mPrefs.getLong(TIMER_TIME, timeInMilliseconds);
			//prepare timer to start again
			if (timerTime > 0
					&& (timerTime + startTime) > System.currentTimeMillis()) {
				Alarm alarm = getAlarm();
				alarm.cancelAlarm();
				alarm.setAlarm(timerTime + startTime - System.currentTimeMillis());
			}
		}
	}

	/**
	 * Also called by the session methods. Afterwards isTimerStarted is false.
	 */
	public void stopTimer() {
		getAlarm().cancelAlarm();
		mPrefs.edit()
				.remove(TIMER_START_TIME)
				.remove(TIMER_PAUSE_TIME)
				.remove(TIMER_TIME)
				.commit();
	}

	/**
	 * Keeps start time and duration and only adds the pause moment, which startTimer reads when
	 * resuming. A second call overwrites the earlier pause moment.
	 */
	public void pauseTimer() {
		getAlarm().cancelAlarm();
		mPrefs.edit()
				.putLong(TIMER_PAUSE_TIME, System.currentTimeMillis())
				.commit();
	}

	public boolean isTimerStarted() {
		return mPrefs.getLong(TIMER_START_TIME, 0) > 0;
	}

	/**
	 * Remaining milliseconds, computed as duration plus start minus now. It goes negative once the
	 * countdown has passed, and keeps falling while paused because the pause is only accounted for
	 * on resume.
	 */
	public long getTimerTime() {
		return mPrefs.getLong(TIMER_TIME, 0)
				+ mPrefs.getLong(TIMER_START_TIME, 0)
				- System.currentTimeMillis();
	}

	/**
	 * Auto backups default to on, and the count defaults to 3, when never set.
	 */
	public boolean isAutobackupsOn() {
		return mPrefs.getBoolean(AUTO_BACKUPS_ON, true);
	}

	public int getAutobackupsCount() {
		return mPrefs.getInt(AUTO_BACKUPS_COUNT, DEFAULT_AUTO_BACKUPS_COUNT);
	}

	/**
	 * If no value is stored, an existing old database file yields 0 and its absence yields 1. The
	 * result is stored so later calls skip the file check.
	 */
	public int getLastAppSetupVersion() {
		if (!mPrefs.contains(LAST_APP_SETUP_VERSION)) {
			File oldDataBaseFile = new File(Backups.getOldBaseFilePath(context));
			if (oldDataBaseFile.exists()) {
				mPrefs.edit().putInt(LAST_APP_SETUP_VERSION, 0).commit();
			} else {
				mPrefs.edit().putInt(LAST_APP_SETUP_VERSION, 1).commit();
			}
		}
		return mPrefs.getInt(LAST_APP_SETUP_VERSION, 0);
	}

	public void setLastAppSetupVersion(int version) {
		mPrefs.edit().putInt(LAST_APP_SETUP_VERSION, version).commit();
	}
}
