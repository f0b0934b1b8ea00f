/*
 * Restores a backup archive into the live app data on a background thread. After closing the
 * bases, it unpacks the archive into an emptied random temp folder and then branches on the
 * archive's format. For a current-format backup, it swaps in the info preferences, the bases and
 * the image folders one by one, first moving each live item under a temp name. For an old-format
 * backup, it imports the single old base through OldDBImportUtils_v1. A failure returns an Error
 * code through handleError, whose fall-through cases put back every item already moved, in reverse
 * order. Progress is broadcast as a fraction after each step; 0 means success and 900 an
 * unrecognised archive.
 */
package ru.pelrotix.TrainingNote.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.zeroturnaround.zip.ZipUtil;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.TNoteApplication;
import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.database.DB_UserHelper;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.database.old.OldDBImportUtils_v1;
import ru.pelrotix.TrainingNote.ui.activities.NewVersion92Activity;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;

public class BackupRestoringTask extends AsyncTask<Void, Integer, Integer> {


    /**
     * user names the live destination of the user base and the measurements folder; backup is the
     * zip file to read.
     */
    public BackupRestoringTask(Context context, String user, File backup){
        mContext = context;
        mUser = user;
        mFile = backup;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Закрываем все базы
        mContext.getContentResolver().update(DbExTables.CLOSE_BASE_URI, null, null, null);
        // Создаем временную папку
        mBackupTempFolder = AppFileUtils.getRandomTempFolder();
        // Deleting before creating leaves the folder empty, so leftovers from an earlier run
        // cannot be taken for backup contents.
        FileUtils.delete(mBackupTempFolder);
        FileUtils.createDir(mBackupTempFolder);
        // Разархивируем во временную папку
        try {
            // Opening and closing the archive with ZipFile only checks that it reads as a zip. An
            // unreadable file ends with DECOMPRESS before anything is unpacked or moved.
            new ZipFile(mFile).close();
        } catch (IOException e) {
            e.printStackTrace();
            return handleError(Error.DECOMPRESS);
        }
        // Paths below are built by appending names to mBackupTempFolder, so they rely on that
        // string ending with a separator.
        ZipUtil.unpack(mFile, new File(mBackupTempFolder));
        // Удаляем файл с настройками
        String prefsFile = Backups.getPrefsFilePath(mContext);
        // The old info prefs file is removed so the one copied from the backup is read below;
        // MODE_MULTI_PROCESS reloads it instead of the copy an earlier make or restore cached.
        FileUtils.delete(prefsFile);
        // filesCount is the number of progress steps in the chosen branch: 8 for a current backup,
        // 5 for an old one.
        float filesCount;
        float copyFileCount = 0;

        File zipDir = new File(mBackupTempFolder);
        // Backups.isBackup and Backups.isOldBackup judge the format from the unpacked folder.
        // Anything else returns 900, which errorCodeToStringResource maps to the unknown-error
        // message.
        if (Backups.isBackup(zipDir)) {
            // Копируем файл настроек
            filesCount = 8;

            if (!copy(mBackupTempFolder + Backups.getPrefsFileName(), prefsFile)) {
                return handleError(Error.COPY_PREFS);
            }
            // versionBackupApp stays 0, and userFromBackup stays the active user, when the copied
            // info file lacks those keys.
            int versionBackupApp = 0;
            SharedPreferences prefs = mContext.getSharedPreferences(Backups.BACKUP_INFO_FILE, Context.MODE_MULTI_PROCESS);
            // userFromBackup names the base file and the Measurements folder inside the archive,
            // while mUser names the live destinations. A backup made under one user name is
            // therefore restored into the current user's files.
            String userFromBackup = AppModel.getInstance(mContext).getActiveUser();
            if (prefs != null) {
                userFromBackup = prefs.getString(Backups.BACKUP_INFO_USER, userFromBackup);
                versionBackupApp = prefs.getInt(Backups.BACKUP_INFO_APP_VERSION, 0);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            // Копируем новые файлы
            String commonDbBackupFile = mBackupTempFolder + "common.db";
            String exDbBackupFile = mBackupTempFolder + "exercises.db";
            String userDbBackupFile = mBackupTempFolder + DB_UserHelper.getDataBaseFileName(userFromBackup);
            // The user name comes from the archive, so both paths built from it must resolve
            // inside the temp folder. A name whose .. segments climb out of it returns DECOMPRESS
            // before any live file is moved.
            if (!isInsideFolder(mBackupTempFolder, userDbBackupFile)
                    || !isInsideFolder(mBackupTempFolder,
                            mBackupTempFolder + "Measurements/" + userFromBackup + "/")) {
                return handleError(Error.DECOMPRESS);
            }
            int dbVersion = 0;
            int exDbVersion = 0;


            // A missing BACKUP_INFO_APP_VERSION reads as 0 and takes the common.db branch. Up to
            // 92, only common.db is version-checked; above 92, only exercises.db is. A base that is
            // missing or cannot be opened ends with DECOMPRESS before any live base is touched.
            try {
                if (versionBackupApp <= 92) {
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(commonDbBackupFile, null,
                            SQLiteDatabase.OPEN_READWRITE);
                    dbVersion = db.getVersion();
                    db.close();
                } else {
                    SQLiteDatabase exDb = SQLiteDatabase.openDatabase(exDbBackupFile, null,
                            SQLiteDatabase.OPEN_READWRITE);
                    exDbVersion = exDb.getVersion();
                    exDb.close();
                }

                SQLiteDatabase userDb = SQLiteDatabase.openDatabase(userDbBackupFile, null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Бэкап сделан более новой версией приложения
                boolean isObsoletedApp = dbVersion > 7
                        || exDbVersion > 3
                        || userDb.getVersion() > 13;
                userDb.close();
                if (isObsoletedApp) {
                    return handleError(Error.COPY_OBSOLED_APP);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
                return handleError(Error.DECOMPRESS);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            String commonDbFile = Backups.getCommonBaseFilePath(mContext);
            String commonDbFileTemp = Backups.getBaseFolder(mContext)
                    .append(TMP_COMMON_BASE_NAME).toString();
            FileUtils.delete(commonDbFileTemp);
            // The live common base, if there is one, is kept under a temp name like the bases
            // below, so handleError can rename it back.
            if (new File(commonDbFile).exists() && !FileUtils.rename(commonDbFile, commonDbFileTemp)) {
                return handleError(Error.COPY_COMMON_BASE);
            }


            // For versions above 92 no common base is restored, and the existing one is deleted
            // with the temp files once the restore has succeeded.
            if (versionBackupApp <= 92 && !copy(commonDbBackupFile, commonDbFile)) {
                return handleError(Error.COPY_COMMON_BASE_2);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            // Переименовываем исходные базы
            String exDbFile = Backups.getExBaseFilePath(mContext);
            String exDbFileTemp = Backups.getBaseFolder(mContext)
                    .append(TMP_EX_BASE_NAME).toString();
            FileUtils.delete(exDbFileTemp);
            // Unlike the common base, the exercise base is renamed without an existence check, so
            // this rename must succeed for the restore to go on.
            if (!FileUtils.rename(exDbFile, exDbFileTemp)) {
                return handleError(Error.COPY_EX_BASE);
            }
            // For backups from version 92 or lower nothing is copied here, so the exercise base
            // moved aside above is deleted with the other temp files at the end.
            if (versionBackupApp > 92 && !copy(exDbBackupFile, exDbFile)) {
                return handleError(Error.COPY_EX_BASE_2);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            String userDbFile = Backups.getUserBaseFilePath(mContext, mUser);
            String userDbFileTemp = Backups.getBaseFolder(mContext)
                    .append(TMP_USER_BASE_NAME).toString();
            FileUtils.delete(userDbFileTemp);
            if (!FileUtils.rename(userDbFile, userDbFileTemp)) {
                return handleError(Error.COPY_USER_BASE);
            }

            if (!copy(userDbBackupFile, userDbFile)) {
                return handleError(Error.COPY_USER_BASE_2);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            // Переименовываем существующую папку с картинками упражнений
            String exercisesImagesFile = AppFileUtils.getExercisesImagesFolder();
            // The moved-aside image folders sit inside the temp folder. On success they are
            // deleted with it; on failure, handleError renames them back before its default case
            // deletes that folder.
            String exercisesImagesFileTemp = mBackupTempFolder + "temp_ExerciseImages/";
            File exercisesImagesFileRegular = new File(exercisesImagesFile);
            if (exercisesImagesFileRegular.exists() &&
                    !FileUtils.rename(exercisesImagesFile, exercisesImagesFileTemp)) {
                return handleError(Error.COPY_EXERCISE_IMG);
            }
            File exercisesImageFileBackup = new File(mBackupTempFolder + "ExerciseImages/");
            // The backup's folder is moved rather than copied. If the archive has no
            // ExerciseImages folder, nothing replaces the moved-aside one, so no exercise images
            // folder is left after the cleanup.
            if (exercisesImageFileBackup.exists() &&
                    !FileUtils.rename(mBackupTempFolder + "ExerciseImages/",
                            exercisesImagesFile)) {
                return handleError(Error.COPY_EXERCISE_IMG_2);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            // Переименовываем существующую папку с картинками измерений
            String measurementsImagesFile = AppFileUtils.getMeasurementsFolder(mUser);
            String measurementsImagesFileTemp = mBackupTempFolder + "temp_Measurements/";
            File measurementsFileRegular = new File(measurementsImagesFile);
            if (measurementsFileRegular.exists() &&
                    !FileUtils.rename(measurementsImagesFile, measurementsImagesFileTemp)) {
                return handleError(Error.COPY_MEASURE_IMG);
            }
            File measurementsFileBackup = new File(mBackupTempFolder
                    + "Measurements/" + userFromBackup + "/");
            if (measurementsFileBackup.exists() && !FileUtils.rename(mBackupTempFolder + "Measurements/"
                            + userFromBackup + "/",
                    measurementsImagesFile)) {
                return handleError(Error.COPY_MEASURE_IMG_2);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            // Удаляем все временное
            FileUtils.delete(prefsFile);
            FileUtils.delete(commonDbFileTemp);
            FileUtils.delete(exDbFileTemp);
            FileUtils.delete(userDbFileTemp);
            FileUtils.delete(mBackupTempFolder);

            // After seven steps this sends (7 + 1) / 8 = 1.0.
            notifyProgress((copyFileCount + 1) / filesCount);

            // The strict < differs from the <= 92 checks above. A backup from version 92 restores
            // common.db but does not set WAITING_FOR_UPDATE_92; version 91, or a missing version
            // read as 0, does both.
            if (versionBackupApp < 92) {
                AppModel.getInstance(mContext).getPrefs().edit().putBoolean(TNoteApplication.WAITING_FOR_UPDATE_92, true).commit();
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Context that may not be an Activity.
                mContext.startActivity(new Intent(mContext, NewVersion92Activity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (Backups.isOldBackup(zipDir)) {
            // Копируем старую базу
            filesCount = 5;


            String oldDbFile= Backups.getOldBaseFilePath(mContext);
            FileUtils.delete(oldDbFile);
            // A failed copy returns MOVE_OLD_BASE, whose handling only deletes the temp folder,
            // because no live base has been moved yet.
            if (!copy(mBackupTempFolder + "TrainingProg", oldDbFile)) {
                return handleError(Error.MOVE_OLD_BASE);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            // Переименовываем исходные базы
            String exDbFile = Backups.getExBaseFilePath(mContext);
            String exDbFileTemp = Backups.getBaseFolder(mContext)
                    .append(TMP_EX_BASE_NAME).toString();
            FileUtils.delete(exDbFileTemp);
            if (!FileUtils.rename(exDbFile, exDbFileTemp)) {
                return handleError(Error.MOVE_EX_BASE);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            String userDbFile = Backups.getUserBaseFilePath(mContext, mUser);
            String userDbFileTemp = Backups.getBaseFolder(mContext)
                    .append(TMP_USER_BASE_NAME).toString();
            FileUtils.delete(userDbFileTemp);
            if (!FileUtils.rename(userDbFile, userDbFileTemp)) {
                // handleError(MOVE_USER_BASE) renames the exercise base back, then falls through
                // to deleting the old base and the temp folder.
                FileUtils.delete(oldDbFile);
                return handleError(Error.MOVE_USER_BASE);
            }

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);
            // The import runs while the old base sits at its path and the live exercise and user
            // bases are moved aside; the old base is deleted right after.
            OldDBImportUtils_v1.copyOldDataBase(mContext, mUser);

            copyFileCount += 1;
            notifyProgress(copyFileCount / filesCount);

            // Удаляем все временное
            FileUtils.delete(oldDbFile);
            FileUtils.delete(prefsFile);
            FileUtils.delete(exDbFileTemp);
            FileUtils.delete(userDbFileTemp);
            FileUtils.delete(mBackupTempFolder);

            // After four steps this sends (4 + 1) / 5 = 1.0.
            notifyProgress((copyFileCount + 1) / filesCount);
            // Old-format backups always set WAITING_FOR_UPDATE_92 and open NewVersion92Activity,
            // with no version check.
            AppModel.getInstance(mContext).getPrefs().edit().putBoolean(TNoteApplication.WAITING_FOR_UPDATE_92, true).commit();
            mContext.startActivity(new Intent(mContext, NewVersion92Activity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            return 900;
        }

        // This is reached only after either branch succeeds. It clears the app's whole temp
        // folder, not just the random folder of this restore.
        FileUtils.delete(AppFileUtils.getTempFolder());

        // 0 means success; failures return an Error value or 900.
        return 0;
    }

    // Errors
    public static int errorCodeToStringResource(int errorCode) {
        int stringId;
        // A step's code and its _2 follow-up share one message. MOVE_* codes, 900 and any other
        // value get the unknown-error string.
        switch (errorCode) {
            case Error.DECOMPRESS:
                stringId = R.string.backup_restore_error_1;
                break;
            case Error.COPY_PREFS:
                stringId = R.string.backup_restore_error_102;
                break;
            case Error.COPY_COMMON_BASE:
            case Error.COPY_COMMON_BASE_2:
                stringId = R.string.backup_restore_error_103;
                break;
            case Error.COPY_USER_BASE:
            case Error.COPY_USER_BASE_2:
                stringId = R.string.backup_restore_error_104;
                break;
            case Error.COPY_EXERCISE_IMG:
            case Error.COPY_EXERCISE_IMG_2:
                stringId = R.string.backup_restore_error_105;
                break;
            case Error.COPY_MEASURE_IMG:
            case Error.COPY_MEASURE_IMG_2:
                stringId = R.string.backup_restore_error_106;
                break;
            case Error.COPY_OBSOLED_APP:
                stringId = R.string.backup_restore_error_107;
                break;
            case Error.COPY_EX_BASE:
            case Error.COPY_EX_BASE_2:
                stringId = R.string.backup_restore_error_108;
                break;
            default:
                stringId = R.string.backup_restore_error_unknown;
        }
        return stringId;
    }

    /**
     * The cases fall through on purpose. A failure at a later step also undoes every earlier step
     * in reverse order: measurements, then exercise images, then the user base, then the exercise
     * base, then the common base, and finally the temp folder is deleted. Codes with nothing to
     * undo (DECOMPRESS, COPY_PREFS, COPY_OBSOLED_APP, COPY_COMMON_BASE) only reach default. The
     * old-backup MOVE_* chain sits after the break, so the first chain never runs into it.
     */
    private int handleError (int error) {
        // handleError reads mBackupTempFolder, so it may only be called after doInBackground has
        // set that field.
        switch (error) {
            // Each block deletes what the restore put at the live path, then renames the kept temp
            // copy back into place.
            case Error.COPY_MEASURE_IMG_2: {
                String measurementsImagesFile = AppFileUtils.getMeasurementsFolder(mUser);
                String measurementsImagesFileTemp = mBackupTempFolder + "temp_Measurements/";
                FileUtils.delete(measurementsImagesFile);
                FileUtils.rename(measurementsImagesFileTemp, measurementsImagesFile);
            }
            case Error.COPY_EXERCISE_IMG_2:
            case Error.COPY_MEASURE_IMG: {
                String exercisesImagesFile = AppFileUtils.getExercisesImagesFolder();
                String exercisesImagesFileTemp = mBackupTempFolder + "temp_ExerciseImages/";
                FileUtils.delete(exercisesImagesFile);
                FileUtils.rename(exercisesImagesFileTemp, exercisesImagesFile);
            }
            case Error.COPY_EXERCISE_IMG:
            case Error.COPY_USER_BASE_2: {
                String userDbFile = Backups.getUserBaseFilePath(mContext, mUser);
                String userDbFileTemp = Backups.getBaseFolder(mContext)
                        .append(TMP_USER_BASE_NAME).toString();
                FileUtils.delete(userDbFile);
                FileUtils.rename(userDbFileTemp, userDbFile);
            }
            case Error.COPY_USER_BASE:
            case Error.COPY_EX_BASE_2: {
                String exDbFile = Backups.getExBaseFilePath(mContext);
                String exDbFileTemp = Backups.getBaseFolder(mContext)
                        .append(TMP_EX_BASE_NAME).toString();
                FileUtils.delete(exDbFile);
                FileUtils.rename(exDbFileTemp, exDbFile);
            }
            case Error.COPY_EX_BASE:
            case Error.COPY_COMMON_BASE_2: {
                String commonDbFile = Backups.getCommonBaseFilePath(mContext);
                String commonDbFileTemp = Backups.getBaseFolder(mContext)
                        .append(TMP_COMMON_BASE_NAME).toString();
                FileUtils.delete(commonDbFile);
                FileUtils.rename(commonDbFileTemp, commonDbFile);
            }
            // Every chain above ends here. The temp folder is deleted last, so the image folders
            // kept inside it have already been renamed out.
            default:
                FileUtils.delete(mBackupTempFolder);
                break;
            // In the old-backup chain, MOVE_USER_BASE puts the exercise base back, MOVE_EX_BASE
            // deletes the copied old base, and MOVE_OLD_BASE only deletes the temp folder.
            case Error.MOVE_USER_BASE: {
                String exDbFile = Backups.getExBaseFilePath(mContext);
                String exDbFileTemp = Backups.getBaseFolder(mContext)
                        .append(TMP_EX_BASE_NAME).toString();
                FileUtils.delete(exDbFile);
                FileUtils.rename(exDbFileTemp, exDbFile);
            }
            case Error.MOVE_EX_BASE: {
                String oldDbFile = Backups.getOldBaseFilePath(mContext);
                FileUtils.delete(oldDbFile);
            }
            case Error.MOVE_OLD_BASE:
                FileUtils.delete(mBackupTempFolder);
                break;
        }

        // Returning the code lets doInBackground write return handleError(...) in one step.
        return error;
    }

    public Context getContext() {
        return mContext;
    }

    private void notifyProgress(float progress){
        Intent intent = new Intent(ACTION_PROGRESS_NOTIFY);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private final File mFile;
    private final String mUser;
    private final Context mContext;

    // Used to notify progress
    public static final String ACTION_PROGRESS_NOTIFY = "BackupRestoringTask.ACTION_PROGRESS_NOTIFY";
    /**
     * The value carries the BackupMakingTask prefix and equals that class's EXTRA_PROGRESS, so one
     * key reads progress from either task.
     */
    public static final String  EXTRA_PROGRESS = "BackupMakingTask.EXTRA_PROGRESS";

    /**
     * A step's _2 code is its number with a 2 appended, for example 103 and 1032. The _2 code
     * marks a failure after the live item was already moved aside, so handleError undoes one more
     * step for it.
     */
    private interface Error {
        int DECOMPRESS = 1;
        int COPY_COMMON_BASE = 103;
        int COPY_COMMON_BASE_2 = 1032;
        int COPY_USER_BASE = 104;
        int COPY_USER_BASE_2 = 1042;
        int COPY_EXERCISE_IMG = 105;
        int COPY_EXERCISE_IMG_2 = 1052;
        int COPY_MEASURE_IMG = 106;
        int COPY_MEASURE_IMG_2 = 1062;
        int COPY_OBSOLED_APP = 107;
        int COPY_EX_BASE = 108;
        int COPY_EX_BASE_2 = 1082;
        int COPY_PREFS = 102;
        int MOVE_EX_BASE = 203;
        int MOVE_OLD_BASE = 202;
        int MOVE_USER_BASE = 204;
    }

    /**
     * Tries FileUtils.copy up to TRY_COUNT times and stops at the first success. Success on the
     * first try leaves i at 0 and returns true; three failures leave i at 3 and return false.
     */
    private static boolean copy(String from, String to) {
        int i = 0;
        while (i < TRY_COUNT) {
            if (FileUtils.copy(from, to)) {
                break;
            } else {
                ++i;
            }
        }
        return i != TRY_COUNT;
    }

    /**
     * Canonical paths resolve .. segments and links. The separator appended to the base keeps a
     * sibling such as tmp/abc2 from matching tmp/abc, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static final int TRY_COUNT = 3;

    private static final String TMP_USER_BASE_NAME = "temp_user.tmp";
    private static final String TMP_EX_BASE_NAME = "temp_exercises.tmp";
    private static final String TMP_COMMON_BASE_NAME = "temp_common.tmp";
    private static final String TMP_PREFIX = "temp_";
    private static final String TMP_POSTFIX = ".tmp";

    // Временная папка, куда будет разархивирован бэкап
    private String mBackupTempFolder;
}
