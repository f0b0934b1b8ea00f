/*
 * Handles a scheduled timer alarm: when the broadcast arrives it plays the execution sound, may
 * open the flash screen and may post a notification, depending on settings. setAlarm and
 * cancelAlarm build equal PendingIntents aimed at this same class, so cancelling finds the alarm
 * that was set. init must run first on an instance before setAlarm, cancelAlarm or removeNotify,
 * since they read mContext. onReceive needs no init and works from the context it is given. The
 * sound is stopped either by the timer task or by cancelAlarm.
 */
package ru.pelrotix.TrainingNote.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Timer;
import java.util.TimerTask;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.activities.FlashActivity;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;

public class Alarm extends BroadcastReceiver {
    /**
     * Used together with the tag "TrainingNoteTimer"; showTimeNotification and removeNotify must
     * pass the same pair, or cancel will not remove the posted notification.
     */
    public static final int TIMER_NOTIFY_ID=231;

    private Context mContext;
    private SoundManager mSoundManager;
    private Timer mTimer;
    private OnStopSound mStopSoundTask;

    public void init(Context context) {
        mContext=context;
        mTimer=new Timer();
        mSoundManager=SoundManager.getInstance(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A partial wake lock keeps the CPU running while the sound starts and the notification is
        // posted; it is released at the end of this method.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        // The timer and sound manager are set up again here and not read from init, since this
        // method gets its own context. The timer is made only when playExecutionSound returns
        // true, for the stop task that ends the sound 5000 ms later and then the timer's thread.
        mSoundManager=SoundManager.getInstance(context);

        /*Воспроизводим звук*/
        if (mSoundManager.playExecutionSound()) {
            /*После окончания таймера и вспышки останавливаем воспроизведение звукового сигнала*/
            mStopSoundTask=new OnStopSound();
            mTimer=new Timer();
            /*Останавливаем воспроизведение через 5 секунд*/
            mTimer.schedule(mStopSoundTask, SoundManager.DEFAULT_SOUND_TIME);
        }

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        // The flash screen is shown unless the user turned the option off; a missing preference
        // counts as on.
        if (preferences.getBoolean(context.getString(R.string.opt_key_sound_flash),true)) {
            FlashActivity.start(context);
        }

        if (AppModel.getInstance(context).isTimerShowNotify()) {
            showTimeNotification(context);
        }

        wl.release();
    }


    /**
     * time is a delay in milliseconds from now, turned into an absolute wall-clock time for
     * RTC_WAKEUP, so time=90000 fires 90 s after the call. From KitKat on, set may be deferred by
     * the system, so setExact is used there.
     */
    public void setAlarm(long time) {

        AlarmManager am=(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(mContext, Alarm.class);
        // Request code 0 and an intent naming only this class give an equal PendingIntent on every
        // call, so a new alarm replaces an earlier pending one.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
        }
    }

    public void cancelAlarm() {
        Intent i = new Intent(mContext, Alarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
        AlarmManager am=(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        // The stop task and the sound manager exist only if onReceive or init ran on this
        // instance, hence the null checks.
        if (mStopSoundTask!=null) {
            mStopSoundTask.cancel();
        }
        if (mSoundManager!=null) {
            mSoundManager.stopSound();
        }
    }

    public void removeNotify() {
        NotificationManager notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("TrainingNoteTimer", Alarm.TIMER_NOTIFY_ID);
    }

    private void showTimeNotification(Context context) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity is reused and the activities above it are
        // closed.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // MainActivity's declared parent activities are placed beneath it, so Back from the opened
        // screen follows the app's hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_alarm_black_36dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.message_execution_timeout_finished))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("TrainingNoteTimer", Alarm.TIMER_NOTIFY_ID, builder.build());
    }

    /*Таск для остановки воспроизведения звукового сигнала по истечении таймера*/
    private class OnStopSound extends TimerTask {
        /**
         * Reads mSoundManager when it runs, so it stops whatever manager the outer object holds at
         * that moment. The timer has no further task, so its thread ends.
         */
        @Override
        public void run() {
            if (mSoundManager!=null) {
                mSoundManager.stopSound();
            }
            mTimer.cancel();
        }
    }
}
