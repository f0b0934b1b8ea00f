/*
 * Builds a backup archive for one user on a background thread. It first records the user, the time
 * and the app's version code in the backup info preferences, then writes into one zip stream, in
 * this order: the file at Backups.getPrefsFilePath, the exercise base, the user's base, every file
 * of the user's measurements folder under Measurements/<user>/, and every exercise image under
 * ExerciseImages/. This is the layout BackupRestoringTask reads back. Progress is broadcast after
 * each file as a fraction of the total, and the task returns 0 on success or 1 on any failure.
 */
package ru.pelrotix.TrainingNote.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;
import ru.pelrotix.TrainingNote.utils.ZipUtils;

public class BackupMakingTask extends AsyncTask<Void, Integer, Integer> {


    public BackupMakingTask(Context context, String backupFileName, String userName) {
        mContext = context;
        mFile = backupFileName;
        mUser = userName;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Сохраняем информацию о бэкапе в отдельный файл настроек
        try {
            // commit writes synchronously, so the info values are on disk before the archiving
            // below starts. The version code is looked up for the app's own package; if that
            // lookup fails, the task returns 1 before any archive stream is opened.
            mContext.getSharedPreferences(Backups.BACKUP_INFO_FILE, 0).edit()
                    .putInt(Backups.BACKUP_INFO_USERS_COUNT, 1)
                    .putString(Backups.BACKUP_INFO_USER, mUser)
                    .putLong(Backups.BACKUP_INFO_DATE, System.currentTimeMillis())
                    .putInt(Backups.BACKUP_INFO_APP_VERSION, mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionCode)
                    .commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
        final String preferencesFile = Backups.getPrefsFilePath(mContext);
        final String commonBaseFile = Backups.getExBaseFilePath(mContext);
        final String userBaseFile = Backups.getUserBaseFilePath(mContext, mUser);
        final ArrayList<File> measurementsFilesList = FileUtils.getFilesList(
                AppFileUtils.getMeasurementsFolder(mUser), null, 0);
        final ArrayList<File> exercisesFilesList = FileUtils.getFilesList(
                AppFileUtils.getExercisesImagesFolder(), null, 0);

        // The 3 counts the preferences file and the two bases. Example: 2 measurement files and 5
        // exercise images give 10, so the first broadcast is 1/10 = 0.1 and the last is 10/10 =
        // 1.0. Floats keep the division from truncating to 0.
        float filesCount = measurementsFilesList.size() + 3 + exercisesFilesList.size();
        float compressedFilesCount = 0;

        // A null stream means the archive could not be opened, so the task returns 1 without
        // calling fail, as there is no stream to close.
        ZipOutputStream zipOutputStream = ZipUtils.getZipOut(mFile);
        if (zipOutputStream != null) {
            // Each step runs only if the one before succeeded. The first compress that fails
            // closes the stream through fail and returns 1, leaving whatever was already written
            // at mFile.
            if (ZipUtils.compress(preferencesFile, "", zipOutputStream)) {
                compressedFilesCount += 1;
                notifyProgress(compressedFilesCount / filesCount);
                // The preferences file is deleted from disk once it is in the archive, so after
                // this step it exists only inside the backup.
                FileUtils.delete(preferencesFile);
                if (ZipUtils.compress(commonBaseFile, "", zipOutputStream)) {
                    compressedFilesCount += 1;
                    notifyProgress(compressedFilesCount / filesCount);
                    if (ZipUtils.compress(userBaseFile, "", zipOutputStream)) {
                        compressedFilesCount += 1;
                        notifyProgress(compressedFilesCount / filesCount);
                        // Each file keeps its name under a per-user folder, matching the
                        // Measurements/<user>/ path that the restore task resolves.
                        for (File file : measurementsFilesList) {
                            boolean isCompressed = ZipUtils.compress(file.getAbsolutePath(),
                                    "Measurements/" + mUser + "/", zipOutputStream);
                            if (isCompressed) {
                                compressedFilesCount += 1;
                                notifyProgress(compressedFilesCount / filesCount);
                            } else {
                                return fail(zipOutputStream);
                            }
                        }
                        for (File file : exercisesFilesList) {
                            boolean isCompressed = ZipUtils.compress(file.getAbsolutePath(),
                                    "ExerciseImages/", zipOutputStream);
                            if (isCompressed) {
                                compressedFilesCount += 1;
                                notifyProgress(compressedFilesCount / filesCount);
                            } else {
                                return fail(zipOutputStream);
                            }
                        }
                    } else {
                        return fail(zipOutputStream);
                    }
                } else {
                    return fail(zipOutputStream);
                }
            } else {
                return fail(zipOutputStream);
            }
        } else {
            return 1;
        }
        if (zipOutputStream != null) {
            try {
                zipOutputStream.close();
            } catch (IOException e) {
                // The archive's directory is written on close, so the archive is incomplete.
                e.printStackTrace();
                return 1;
            }
        }

        return 0;
    }

    /**
     * Closes the stream of an archive left incomplete and gives the failure result.
     */
    private static int fail(ZipOutputStream zipOutputStream) {
        try {
            zipOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * The code is ignored: every failure maps to the same message.
     */
    public static int errorCodeToStringResource(int errorCode) {
        return R.string.backup_create_error;
    }

    /**
     * mFile is the archive path handed to ZipUtils.getZipOut. mUser selects the user base and the
     * measurements folder and is also written into the info preferences.
     */
    private final String mFile;

    private final String mUser;

    // Used to notify progress
    public static final String ACTION_PROGRESS_NOTIFY = "BackupMakingTask.ACTION_PROGRESS_NOTIFY";
    public static final String  EXTRA_PROGRESS = "BackupMakingTask.EXTRA_PROGRESS";

    private final Context mContext;

    public Context getContext() {
        return mContext;
    }

    /**
     * Sends the fraction, from 0 to 1, as a float extra on a local broadcast, so only receivers
     * registered in this app's process get it.
     */
    private void notifyProgress(float progress){
        Intent intent = new Intent(ACTION_PROGRESS_NOTIFY);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
