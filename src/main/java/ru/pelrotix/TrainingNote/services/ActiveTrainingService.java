/*
 * Keeps a foreground notification up while the service lives, naming the active training program
 * read from AppModel at creation; onDestroy takes the notification down and binding is refused.
 */
package ru.pelrotix.TrainingNote.services;

import android.content.Intent;
import android.os.IBinder;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;

/**
 * Foreground service. Active training notification
 */
public class ActiveTrainingService extends BaseService {
    
    @Override
    public void onCreate() {
        super.onCreate();
        String trainingName = AppModel.getInstance(this).getActiveTrainingProgramName();
        showNotification(getText(R.string.message_active_training_started) + " "
                + (trainingName != null ? trainingName : " unknown"));
    }
    
    /**
     * Show service running notification
     */
    private void showNotification(String pMessage) {
        // Id 301 is the one onDestroy passes to stopForegroundCompat to remove this notification.
        startForegroundCompat(301,
                buildSimpleNotification(getString(R.string.app_name),
                        pMessage));
    }
    
    @Override
    public void onDestroy() {
        stopForegroundCompat(301);
    }
    
    @Override
    public IBinder onBind(Intent pIntent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
