/*
 * Uploads local backup files that are missing from a chosen Google Drive folder. A start builds
 * and connects a Google API client when pro access is available; onConnected reads the folder id
 * from preferences, lists the local backups and the folder's children, drops each local file whose
 * name matches a file title there, and hands the rest to UploadFilesListThread. That thread
 * uploads the files one by one, each on its own UploadFileThread, and waits on a shared lock until
 * each upload's result callback signals it. Failures go to onProblemHappened, which stops the
 * service and schedules a new start an hour later.
 */
package ru.pelrotix.TrainingNote.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;

/**
 * Service to sync backups with GoogleDrive.
 */
public class GDriveSyncService extends BaseService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    
    private GoogleApiClient mGoogleApiClient;
    
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, used as the delay of the retry alarm set in
     * onProblemHappened.
     */
    private final static long REPEAT_TIMEOUT = 60 * 60 * 1000; // 1 hour
    
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        
        // Without pro access no client is built, and the service stops.
        if (AppModel.getInstance(this).isProAvailable()) {
            // The client asks for the Drive API with SCOPE_FILE; this service, as both listener
            // types, receives the outcome of connect() in onConnected or onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        } else {
            stopSelf();
        }
        
        // Not sticky: a killed sync is not restarted by the system; retries come only from the
        // alarm set on failure or from a new start.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Each start builds its own client, so the one in use is disconnected when the service ends.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }
    
    @Override
    public void onConnected(Bundle connectionHint) {
        
        // Get selected GoogleDrive folder
        SharedPreferences pref = AppModel.getInstance(this).getPrefs();
        String prefKey = getString(R.string.opt_key_backup_gdrive);
        // Sync runs only when a Drive folder has been chosen and stored as an encoded DriveId
        // string. Otherwise the service stops without going to the foreground.
        if (pref.contains(prefKey)) {
            String strDriveId = pref.getString(prefKey, null);
            
            if (strDriveId != null) {
                
                // Get list of backup files
                final ArrayList<File> backupFiles = FileUtils.getFilesList(AppFileUtils.getBackupsFolder(),
                        Backups.getBackupFileFilter(), 0);
                
                // With no local backups there is nothing to upload, no foreground notification is
                // shown and the service stops.
                if (backupFiles.size() > 0) {
                    startForegroundCompat(304,
                            buildSimpleNotification(getString(R.string.app_name), "GDrive. Copy files..."));
                    
                    // The stored string is turned back into a DriveId and a folder handle is built
                    // from it; the folder is then read only through the asynchronous listChildren
                    // call.
                    DriveId driveId = DriveId.decodeFromString(strDriveId);
                    final DriveFolder driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, driveId);
                    
                    driveFolder.listChildren(mGoogleApiClient)
                            .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                                @Override
                                public void onResult(DriveApi.MetadataBufferResult pResult) {
                                    
                                    // On a failed listing no upload thread is started;
                                    // onProblemHappened ends the foreground state and schedules a
                                    // retry.
                                    if (!pResult.getStatus().isSuccess()) {
                                        onProblemHappened();
                                    }
                                    else {
                                        
                                        for (Metadata metadata : pResult.getMetadataBuffer()) {
                                            
                                            // Matching is by name only: each non-folder Drive
                                            // entry removes the first local file whose name equals
                                            // its title. For example, local files A and B with
                                            // Drive holding A leaves only B to upload, while a
                                            // Drive folder titled B would not remove B.
                                            if (!metadata.isFolder()) { // protection from catalogs
                                                for (int i = 0; i < backupFiles.size(); i++) {
                                                    File file = backupFiles.get(i);
                                                    if (file.getName().equals(metadata.getTitle())) {
                                                        backupFiles.remove(i); // remove file from list, if we will found it in drive
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // The buffer is released once the loop is done with it;
                                        // the remaining list holds plain File objects, so nothing
                                        // from the buffer is needed later.
                                        pResult.getMetadataBuffer().release();
                                        
                                        // Start files upload
                                        new UploadFilesListThread(backupFiles, driveFolder).start();
                                    }
                                }
                            });
                    // Returning here keeps the service running while the callback and upload
                    // threads work; those paths stop it themselves.
                    return;
                }
            }
        }
        stopSelf();
    }
    
    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and connection failure are both handled as a failed sync, with a retry an
        // hour later.
        onProblemHappened();
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        onProblemHappened();
    }
    
    /**
     * Call if some problem happend
     */
    private void onProblemHappened() {
        
        // Called from result callbacks and from UploadFileThread; the upload paths set isStopped
        // first and signal the lock afterwards, so the list thread wakes, sees the failure and
        // returns.
        stopForegroundCompat(304);
        stopSelf();
        
        // Try check drive after some time
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, GDriveSyncService.class);
        // With request code 0 and no flags the same intent matches an existing PendingIntent, and
        // AlarmManager.set with an equal PendingIntent replaces the earlier alarm, so repeated
        // failures keep one pending retry.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                0);
        // RTC_WAKEUP with the current wall-clock time plus REPEAT_TIMEOUT fires an hour later,
        // waking the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REPEAT_TIMEOUT,
                pendingIntent);
    }
    
    /**
     * Thread to get file from the list and run upload
     */
    private class UploadFilesListThread extends Thread {
        
        /**
         * Blocks the list thread until the current file finishes or fails. Every outcome path must
         * set isFileDone and call notifyAll, or the loop waits forever.
         */
        final Object lock = new Object();
        
        /**
         * Written by the callback and upload threads and read by the list thread after each wait,
         * so it is volatile.
         */
        volatile boolean isStopped = false;
        
        /**
         * Set under lock when the current file is done or has failed, so a signal given before the
         * list thread waits is not lost.
         */
        boolean isFileDone = false;
        
        /**
         * The list left after removing names found in Drive; it may be empty, in which case run
         * skips the loop and stops the service at once.
         */
        private ArrayList<File> mBackupFiles;
        private DriveFolder mDriveFolder;
        
        public UploadFilesListThread(ArrayList<File> pBackupFiles, DriveFolder pDriveFolder) {
            mBackupFiles = pBackupFiles;
            mDriveFolder = pDriveFolder;
        }
        
        @Override
        public void run() {
            
            // Files must be copied one by one
            for (int filePos = 0; filePos < mBackupFiles.size(); filePos++) {
                final File file = mBackupFiles.get(filePos);
                
                // The result callback of newDriveContents runs apart from this thread, so the wait
                // below is what keeps uploads in sequence.
                Drive.DriveApi.newDriveContents(mGoogleApiClient)
                        .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                            @Override
                            public void onResult(DriveApi.DriveContentsResult pResult) {
                                if (!pResult.getStatus().isSuccess()) {
                                    isStopped = true;
                                    onProblemHappened();
                                    synchronized (lock) {
                                        isFileDone = true;
                                        lock.notifyAll();
                                    }
                                }
                                else {
                                    // Copying happens on a new UploadFileThread rather than in
                                    // this callback; that thread is then responsible for
                                    // signalling the lock.
                                    UploadFileThread uploadThread = new UploadFileThread(file,
                                            pResult.getDriveContents());
                                    uploadThread.start();
                                }
                            }
                        });
                
                // Wait, when file upload complete
                synchronized (lock) {
                    try {
                        // The while loop tolerates spurious wakeups, and a signal sent before the
                        // wait begins has already set isFileDone, so the loop does not block.
                        while (!isFileDone) {
                            lock.wait();
                        }
                    } catch (InterruptedException pE) {
                        pE.printStackTrace();
                    }
                    // Reset under the lock, ready for the next file's signal.
                    isFileDone = false;
                }
                
                // Check if action was failed
                if (isStopped) {
                    // On failure onProblemHappened has already stopped the service and set the
                    // retry, so the thread returns without doing it again.
                    return;
                }
            }
            
            // Reached only when every remaining file was uploaded successfully.
            stopForegroundCompat(304);
            stopSelf();
        }
        
        /**
         * Thread to upload files to GoogleDrive
         */
        private class UploadFileThread extends Thread {
            
            private File file;
            DriveContents driveContents;
            
            public UploadFileThread(File pFile, DriveContents pDriveContents) {
                file = pFile;
                driveContents = pDriveContents;
            }

            @Override
            public void run() {
                // Stays true unless reading the local file or writing the Drive stream throws
                // IOException.
                boolean isSuccess = true;
                
                OutputStream outputStream = driveContents.getOutputStream();
                
                InputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    
                    // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the
                    // loop.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                } catch (IOException pE) {
                    isSuccess = false;
                } finally {
                    // Both streams are closed whether or not the copy succeeded; close errors are
                    // only printed and do not change isSuccess.
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception pE) {
                            pE.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception pE) {
                            pE.printStackTrace();
                        }
                    }
                }
                
                if (isSuccess) {
                    // The title is the local file name, the same value onConnected compares
                    // against on later runs, so an uploaded file is not uploaded again; the file
                    // is also starred.
                    MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                            .setTitle(file.getName())
                            .setStarred(true).build();
                    
                    mDriveFolder.createFile(mGoogleApiClient, metadataChangeSet, driveContents)
                            .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                @Override
                                public void onResult(DriveFolder.DriveFileResult pResult) {
                                    if (!pResult.getStatus().isSuccess()) {
                                        isStopped = true;
                                        onProblemHappened();
                                    }
                                    // Signalled on both success and failure, so the list thread
                                    // always either moves on or sees isStopped.
                                    synchronized (lock) {
                                        isFileDone = true;
                                        lock.notifyAll();
                                    }
                                }
                            });
                }
                else {
                    // A failed copy never calls createFile, so this thread must signal the lock
                    // itself.
                    isStopped = true;
                    onProblemHappened();
                    synchronized (lock) {
                        isFileDone = true;
                        lock.notifyAll();
                    }
                }
            }
        }

    }

}
