/*
 * Runs one backup job at a time, chosen by the command extra of the start intent: making a backup,
 * restoring one from a file, or migrating the active user's data. Starting a job puts the service
 * in the foreground and records the running command in the binder inherited from BaseTaskService,
 * so bound clients can poll it. When the job's task completes, its onPostExecute hands the command
 * and result to onTaskPostExecute, which clears that state, offers the result to registered
 * listeners, falls back to a notification, and stops the service.
 */
package ru.pelrotix.TrainingNote.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.tasks.BackupMakingTask;
import ru.pelrotix.TrainingNote.tasks.BackupRestoringTask;
import ru.pelrotix.TrainingNote.tasks.MigrateTask;
import ru.pelrotix.TrainingNote.utils.SoundManager;

/**
 * Service to make or restore backup
 */
public class BackupService extends BaseTaskService {
    
    // Supported commands
    /** This service command is none */
    public static final int COMMAND_NONE = 0;
    
    /** This service command is backup making */
    public static final int COMMAND_MAKE = 1;
    
    /** This service command is backup restoring */
    public static final int COMMAND_RESTORE = 2;
    
    /** This service command is data migrate */
    public static final int COMMAND_MIGRATE = -1;
    
    // Intent extras
    /** Intent extra = command to execute */
    public static final String EXTRA_COMMAND = "BaseBackupService.EXTRA_COMMAND";
    
    /** Intent extra = user to backup */
    public static final String EXTRA_USER = "BaseBackupService.EXTRA_USER";
    
    /** Intent extra = backup file path */
    public static final String EXTRA_FILE = "BaseBackupService.EXTRA_FILE";
    
    /**
     * Holds whichever task is running; only its being non-null matters, as the guard that rejects
     * a new command until onTaskPostExecute clears it.
     */
    private Object mTask;
    
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        
        // Extract data from the intent
        int command = pIntent.getIntExtra(EXTRA_COMMAND, COMMAND_NONE);
        String user = pIntent.getStringExtra(EXTRA_USER);
        // The user and file extras may be absent and then stay null; restore needs the file, since
        // new File(null) throws NullPointerException.
        String file = pIntent.getStringExtra(EXTRA_FILE);
        
        // An intent without EXTRA_COMMAND reads as COMMAND_NONE and goes to the default branch,
        // which stops the service.
        switch (command) {
            
            case COMMAND_MAKE:
                // A make, restore or migrate request that arrives while a task runs is dropped:
                // the branch does nothing and the running task keeps its foreground notification.
                if (mTask == null) {
                    mBinder.setRun(true);
                    mBinder.setCommand(command);
                    BackupMakingTaskImpl task = new BackupMakingTaskImpl(this, user, file);
                    task.execute();
                    mTask = task;
                    startForegroundCompat(302,
                            buildSimpleNotification(
                                    getString(R.string.backup_create_service_title),
                                    getString(R.string.backup_create_service_message)));
                }
                break;
                
            case COMMAND_RESTORE:
                if (mTask == null) {
                    mBinder.setRun(true);
                    mBinder.setCommand(command);
                    BackupRestoringTaskImpl task = new BackupRestoringTaskImpl(this, user, file);
                    task.execute();
                    mTask = task;
                    startForegroundCompat(302,
                            buildSimpleNotification(
                                    getString(R.string.backup_restore_service_title),
                                    getString(R.string.backup_restore_service_message)));
                }
                break;
                
            case COMMAND_MIGRATE:
                if (mTask == null) {
                    mBinder.setRun(true);
                    mBinder.setCommand(command);
                    // Migration ignores the user and file extras and takes the user currently
                    // active in AppModel.
                    MigrateTaskImpl task = new MigrateTaskImpl(this, AppModel.getInstance(this).getActiveUser());
                    task.execute();
                    mTask = task;
                    startForegroundCompat(302,
                            buildSimpleNotification(
                                    getString(R.string.migrate_service_title),
                                    getString(R.string.migrate_service_message)));
                }
                break;
                
            default:
                stopSelf();
                break;
        }
        
        // START_NOT_STICKY means a service killed with its process is not restarted, so an
        // interrupted job is not resumed.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        stopForegroundCompat(302);
        super.onDestroy();
    }
    
    /**
     * Calls after task done
     * @param pCommand command, that was completed
     * @param pResult execution result
     */
    private void onTaskPostExecute(int pCommand, Integer pResult) {
        // Clearing the task and the binder state before notifying lets listeners that query isRun
        // or getCommand see the service as idle.
        mTask = null;
        
        // Notify task complete
        mBinder.setRun(false);
        mBinder.setCommand(COMMAND_NONE);
        // notifyComplete returns false when no listener is registered or none used the result;
        // only then is a notification shown, and showCompletionNotify only has one for migration.
        if (!mBinder.notifyComplete(pCommand, pResult)) {
            showCompletionNotify(pCommand, pResult);
        }
        
        // Finish service
        stopForegroundCompat(302);
        stopSelf();
    }
    
    /**
     * Show task completion notification
     * @param pCommand completed command
     * @param pResult execution result
     */
    private void showCompletionNotify(int pCommand, Integer pResult) {
        switch (pCommand) {
            case BackupService.COMMAND_MIGRATE:
                SoundManager.getInstance(this).playExecutionSound();
                // Auto-cancel removes this notification when tapped; it uses id 303, apart from
                // the foreground id 302.
                NotificationCompat.Builder b = configureBuilder(getString(R.string.migrate_notify_message));
                b.setAutoCancel(true);
                mNotificationManager.notify(303, b.build());
                break;
        }
    }
    
    /**
     * Implementation of data migrate task
     */
    private class MigrateTaskImpl extends MigrateTask {
        
        public MigrateTaskImpl(Context pContext, String pUserName) {
            super(pContext, pUserName);
        }
        
        @Override
        protected void onPostExecute(Void pResult) {
            super.onPostExecute(pResult);
            // The migrate task produces no value, so 0 is reported as its result.
            onTaskPostExecute(COMMAND_MIGRATE, 0);
        }
    }
    
    /**
     * Implementation of backup restoring task
     */
    private class BackupRestoringTaskImpl extends BackupRestoringTask {
        
        public BackupRestoringTaskImpl(Context pContext, String pUserName, String pBackupFilePath) {
            super(pContext, pUserName, new File(pBackupFilePath));
        }
        
        @Override
        protected void onPostExecute(Integer pResult) {
            super.onPostExecute(pResult);
            onTaskPostExecute(COMMAND_RESTORE, pResult);
        }
        
    }
    
    /**
     * Implementation of backup making task
     */
    private class BackupMakingTaskImpl extends BackupMakingTask {
        
        public BackupMakingTaskImpl(Context pContext, String pUserName, String pBackupName) {
            super(pContext, pBackupName, pUserName);
        }
        
        @Override
        protected void onPostExecute(Integer pResult) {
            super.onPostExecute(pResult);
            // onTaskPostExecute runs first, then a finished backup starts GDriveSyncService
            // through the task's context so the new file can be uploaded.
            onTaskPostExecute(COMMAND_MAKE, pResult);
            // Run GDriveSyncService
            getContext().startService(new Intent(getContext(), GDriveSyncService.class));
        }
        
    }
    
}
