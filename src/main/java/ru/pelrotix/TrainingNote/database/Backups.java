/*
 * Builds names, filters and an ordering for backup files, the paths to the app's database and
 * preference files, and checks on backup folders. Backup names join a prefix, the user, the
 * current date as yyyy-MM-dd and the .tnbc extension. The filters pick files by that extension,
 * and one shared comparator puts automatic copies first and newer names first; both listing and
 * trimming rely on that order. The path helpers start from the app data folder and append
 * subfolders and file names to a fresh StringBuilder. Every member is static, and the only state
 * they share is the cached comparator.
 */
package ru.pelrotix.TrainingNote.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;

public class Backups {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String BACKUP_NAME = "TNote_";
    public static final String AUTO_BACKUP_NAME = "Auto_";
    public static final String BACKUP_EXTENSION = ".tnbc";

    /**
     * This name also forms the preferences file name, backup_info.xml, that getPrefsFileName
     * returns and isBackup looks for, so changing it changes which folders count as backups.
     */
    public static String BACKUP_INFO_FILE = "backup_info";
    public static String BACKUP_INFO_USERS_COUNT = "users_count";
    public static String BACKUP_INFO_USER = "user_name";
    public static String BACKUP_INFO_DATE = "date";
    public static String BACKUP_INFO_APP_VERSION = "app_version";


    /**
     * Null until the first call to getBackupsComparator, then kept and returned to every caller.
     */
    private static Comparator<File> mBackupsComparator;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Backup files
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<File> getBackupsList(Context context) {
        // Only names ending in .tnbc are kept; the sort puts automatic copies first and orders
        // each group newest first by name.
        ArrayList<File> fileList = FileUtils.getFilesList(AppFileUtils.getBackupsFolder(), Backups.getBackupFileFilter(), 0);
        Collections.sort(fileList, getBackupsComparator());

        return fileList;
    }

    // Имя файла резервной копии
    public static String getAutoBackupFileName(String user) {
        // Example: user main gives Auto_main_<yyyy-MM-dd>.tnbc; the date has no time part, so two
        // automatic copies for one user on the same day get the same name.
        return AUTO_BACKUP_NAME + user + "_" + getCurrentDate() + BACKUP_EXTENSION;
    }

    public static String getBackupFileName(String user) {
        return getBackupFileName(user, true);
    }

    public static String getBackupFileName(String user, boolean addExt) {
        // With addExt false the result stops at the date, e.g. TNote_main_<yyyy-MM-dd>, with no
        // .tnbc.
        return BACKUP_NAME + user + "_" + getCurrentDate() + (addExt ? BACKUP_EXTENSION : "");
    }

    public static FilenameFilter getBackupFileFilter() {
        FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                String subString = null;
                // A name no longer than .tnbc leaves subString null and equals(null) is false, so
                // a file named just .tnbc is rejected and substring never sees a negative index.
                if (filename.length() > BACKUP_EXTENSION.length()) {
                    subString = filename.substring(filename.length() - BACKUP_EXTENSION.length());
                }
                boolean accept = BACKUP_EXTENSION.equals(subString);
                return accept;
            }
        };

        return fileFilter;
    }

    public static FilenameFilter getAutoBacupFileFilter() {
        FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                String subString = null;
                if (filename.length() > BACKUP_EXTENSION.length()) {
                    subString = filename.substring(filename.length() - BACKUP_EXTENSION.length());
                }
                boolean accept = BACKUP_EXTENSION.equals(subString);
                // The Auto_ prefix is matched anywhere in the name, not only at its start.
                accept = accept && filename.contains(AUTO_BACKUP_NAME);
                return accept;
            }
        };

        return fileFilter;
    }

    public static Comparator<File> getBackupsComparator() {
        // Built once on first use and reused afterwards.
        if (mBackupsComparator == null) {
            mBackupsComparator = new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    boolean lAuto = lhs.getName().contains(AUTO_BACKUP_NAME);
                    boolean rAuto = rhs.getName().contains(AUTO_BACKUP_NAME);

                    int res;

                    // Both automatic or both manual: the string order of the full names is
                    // reversed, so for one user with the fixed prefix and a yyyy-MM-dd date, the
                    // later day sorts first.
                    if (lAuto && rAuto || !lAuto && !rAuto) {
                        res = -lhs.getName().compareTo(rhs.getName());
                    } else {
                        // Exactly one is automatic: when rhs is automatic a positive value puts
                        // lhs after it, otherwise a negative value puts lhs first, so every
                        // automatic copy comes before every manual one.
                        res = rAuto ? Integer.MAX_VALUE : Integer.MIN_VALUE;
                    }
                    return res;
                }
            };
        }

        return mBackupsComparator;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Database files
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Deprecated
    public static String getCommonBaseFilePath(Context context) {
        return getBaseFolder(context).append("common.db").toString();
    }

    public static String getExBaseFilePath(Context context) {
        return getBaseFolder(context).append("exercises.db").toString();
    }

    public static String getDictBaseFilePath(Context context) {
        return getBaseFolder(context).append("dict.db").toString();
    }

    public static String getUserBaseFilePath(Context context, String userName) {
        return getBaseFolder(context).append(DB_UserHelper.getDataBaseFileName(userName)).toString();
    }

    public static String getOldBaseFilePath(Context context) {
        return getBaseFolder(context).append("TrainingProg").toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Preferences file
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Путь к файлу с настройками
    public static String getPrefsFilePath(Context context) {
        // Gives <app data folder>/shared_prefs/backup_info.xml.
        return getPreferencesFolder(context).append(BACKUP_INFO_FILE).append(".xml").toString();
    }

    // Имя файла с настройками
    public static String getPrefsFileName() {
        return BACKUP_INFO_FILE + ".xml";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                          Service
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Текущая дата
    private static String getCurrentDate() {
        // Locale.US keeps the digits ASCII whatever the device language, so date parts compare
        // correctly as text; the day itself follows the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

    // Путь к папке с приложением
    @SuppressLint("SdCardPath")
    public static StringBuilder getAppFolder(Context context) {
        StringBuilder sb = new StringBuilder();
        // API 17 and later read dataDir from ApplicationInfo; older levels build the
        // /data/data/<package> path by hand.
        if (Build.VERSION.SDK_INT >= 17) {
            sb.append(context.getApplicationInfo().dataDir);
        } else {
            sb.append("/data/data/").append(context.getPackageName());
        }

        // A new builder is made on each call, so callers can append to it without affecting one
        // another.
        return sb;
    }

    // Путь к папке с базой
    public static StringBuilder getBaseFolder(Context context) {
        return getAppFolder(context).append("/databases/");
    }

    // Путь к папке с настройками
    public static StringBuilder getPreferencesFolder(Context context) {
        return getAppFolder(context).append("/shared_prefs/");
    }

    // Проверка на принадлежность к бекапу
    public static boolean isBackup(File file) {
        boolean result = false;
        boolean prefs = false;
        boolean common = false;
        boolean ex = false;
        String PREF_FILE_NAME = getPrefsFileName();
        String DB_COMMON_NAME = "common.db"; // Старый файл базы данных
        String DB_EX_NAME = "exercises.db";

        // listFiles returns null when the path is not a readable directory; the result then stays
        // false.
        File[] dirFiles = file.listFiles();
        if (dirFiles != null) {
            for (File f : dirFiles) {
                // Each flag is only ever set, never cleared, so a match on one entry survives the
                // entries checked after it.
                if (!prefs) {
                    prefs = f.getName().equals(PREF_FILE_NAME);
                }

                if (!common) {
                    common = f.getName().equals(DB_COMMON_NAME);
                }

                if (!ex) {
                    ex = f.getName().equals(DB_EX_NAME);
                }

                // A backup needs the preferences file plus either the older common.db or
                // exercises.db; the loop stops as soon as both conditions hold.
                if (prefs && (common || ex)) {
                    result = true;
                    break;
                }
            }
        }

        // Logging only helps diagnosis and does not change the result; a missing common.db is
        // never reported.
        if (!result) {
            if (!ex) {
                Log.d("DATABASE", "No exercises data file.");
            }

            if (!prefs) {
                Log.d("DATABASE", "No preferences file.");
            }
        }

        return result;
    }


    // Определение старой версии бекапа
    public static boolean isOldBackup(File backupFolder) {
        boolean result = false;
        File[] files = backupFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                // TrainingProg is the same file name that getOldBaseFilePath points at.
                if (f.getName().equals("TrainingProg")) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static void trimAutoBackups(Context context) {
        // Setting that decides how many automatic copies are kept.
        int autobackupsCount = AppModel.getInstance(context).getAutobackupsCount();
        ArrayList<File> backupsList = FileUtils.getFilesList(AppFileUtils.getBackupsFolder(), Backups.getAutoBacupFileFilter(), 0);
        Collections.sort(backupsList, getBackupsComparator());

        // The list holds only automatic copies sorted descending by full name, so the user part
        // decides before the date and each step drops the last entry. Example: count 3 with 5
        // files deletes the last 2. A count of 0 or less deletes them all. The entry is removed
        // from the list even if delete fails, so the loop always ends.
        while (backupsList.size() > autobackupsCount) {
            File file = backupsList.get(backupsList.size() - 1);
            if (file.exists()) {
                file.delete();
            }
            backupsList.remove(backupsList.size() - 1);
        }
    }
}
