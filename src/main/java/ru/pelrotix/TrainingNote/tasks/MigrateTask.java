/*
 * Runs a one-time move of files into the current layout on a background thread. It moves each
 * backup archive found in the storage root into the backups folder and moves the shared
 * Measurements folder's files into the user's measurements folder. It then imports the old base
 * for that user and records setup version 1. The static isCompleted flag is shared by all
 * instances, so once a run finishes, later tasks in the same process skip the work.
 */
package ru.pelrotix.TrainingNote.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.database.old.OldDBImportUtils_v1;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;

public class MigrateTask extends AsyncTask<Void, Void, Void> {

    public MigrateTask(Context context, String user) {
        mContext = context;
        mUser = user;
    }


    @Override
    protected Void doInBackground(Void... params) {
        if (!isCompleted) {
            // Переносим файлы бэкапов в отдельный каталог
            String backupFolder = AppFileUtils.getBackupsFolder();
            FileUtils.createDir(backupFolder);
            ArrayList<File> backups = FileUtils.getFilesList(AppFileUtils.getStorageDirectory(),
                                                             Backups.getBackupFileFilter(), 0);
            // A null or empty list moves nothing.
            if (backups != null && backups.size() > 0) {
                for (File file : backups) {
                    FileUtils.rename(file, new File(backupFolder, file.getName()));
                }
            }

            // Создаем директорию к ползователя и переносим туда все изображения измерений
            FileUtils.createDir(AppFileUtils.getStorageDirectory(mUser));
            File moveFrom = new File(AppFileUtils.getStorageDirectory() + "Measurements");
            File moveTo = new File(AppFileUtils.getMeasurementsFolder(mUser));
            // An empty destination is deleted and replaced by the whole source folder in one
            // rename; otherwise, when both folders exist, files are moved one by one.
            if (FileUtils.getFilesList(moveTo, 0).size() == 0) {
                FileUtils.delete(moveTo);
                FileUtils.rename(moveFrom, moveTo);
            } else {
                if (moveFrom.exists() && moveTo.exists()) {
                    ArrayList<File> files = FileUtils.getFilesList(moveFrom, 0);
                    boolean result = true;
                    for (File file : files) {
                        // &= keeps result false after any failed move while the remaining files
                        // are still tried. Example: with three files where the second fails,
                        // result ends false and the source folder is kept with that file in it.
                        result &= FileUtils.rename(file, new File(moveTo, file.getName()));
                    }
                    if (result) {
                        FileUtils.delete(moveFrom);
                    }
                }
            }

            // Переносим старую базу
            OldDBImportUtils_v1.copyOldDataBase(mContext, mUser);
            // isCompleted is set last, so a run that throws before this point leaves it false and
            // a later task repeats the work.
            AppModel.getInstance(mContext).setLastAppSetupVersion(1);
            isCompleted = true;
        }
        return null;
    }


    private final Context mContext;
    private final String mUser;

    // Is true if migrate task was completed
    public static volatile boolean isCompleted = false;
}
