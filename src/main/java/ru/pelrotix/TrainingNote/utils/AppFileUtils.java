package ru.pelrotix.TrainingNote.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Методы для работы с папками и файлами приложения
 */
public class AppFileUtils {

    /**
     * Folder names used to build every path below, and each path ends with '/'.
     */
    public static final String MAIN_FOLDER ="TrainingNote";
    public static final String BACKUP_FOLDER ="Backups";
    public static final String REPORTS_FOLDER ="Reports";
    public static final String COMMON_FOLDER ="Common";
    public static final String EXERCISE_IMAGES_FOLDER ="ExerciseImages";
    public static final String MINIATURE_FOLDER ="Miniatures";
    public static final String USERS_FOLDER ="Users";
    public static final String MEASURES_FOLDER ="Measurements";
    public static final String TEMP_FOLDER ="temp";
    public static final String MINIATURE_PREFIX ="MINI_";
    public static final String IMG_ASSET_FOLDER = "img";

    /**
     * Only these two values give a file in getTempMediaFile, and any other type returns null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Создает все требуемые папки для приложения, если их не существует
     * @param currentUser Текущий пользователь
     */
    public static void createRequiredFolders(String currentUser) {
        // Backups and reports folders are not created here.
        FileUtils.createDir(getTempFolder());
        FileUtils.createDir(getCommonFolder());
        FileUtils.createDir(getExercisesImagesFolder());
        FileUtils.createDir(getMeasurementsFolder(currentUser));
    }

    /**
     * Возвращает путь к папке с файлами приложения
     *
     * @return путь к папке
     */
    public static String getStorageDirectory() {
        return getStorageDirectory(null);
    }

    /**
     * Возвращает путь к папке с файлами приложения для заданного пользователя
     *
     * @param currentUser Текущий пользователь
     * @return путь к папке
     */
    public static String getStorageDirectory(String currentUser) {
        // Returns null when FileUtils.sdCardEnabled() is false. Otherwise, for user "u1" the
        // result is "<external storage>/TrainingNote/Users/u1/", and with null it is "<external
        // storage>/TrainingNote/".
        String result=null;
        if (FileUtils.sdCardEnabled()) {

            StringBuilder storageDir = new StringBuilder(Environment.getExternalStorageDirectory().toString());
            // Adds a separator only if one is missing, so the root never gets a doubled slash.
            if (storageDir.charAt(storageDir.length() - 1) != '/') storageDir.append('/');
            storageDir.append(MAIN_FOLDER).append('/');

            if (currentUser != null) {
                storageDir.append(USERS_FOLDER).append('/');
                storageDir.append(currentUser).append('/');
            }

            result=storageDir.toString();
        }

        return result;
    }

    /**
     * Возвращает путь к папке для временных файлов, размещенных в папке приложения на SD карте
     * (например, для камеры)
     *
     * @return путь к папке для временных файлов
     */
    public static String getTempFolder() {
        return getStorageDirectory()+TEMP_FOLDER+'/';
    }

    /**
     * Возвращает имя временной папки с рандомным именем
     *
     * @return имя временной папки с рандомным именем
     */
    public static String getRandomTempFolder() {
        // Adds 20 random capital letters under the temp folder. The folder itself is not created
        // here.
        return getTempFolder()+generateRandomString(20)+'/';
    }

    /**
     * Возвращает путь к папке для файлов общих для всех пользователей приложения
     * (например, изображения упражнений)
     *
     * @return путь к папке с общими файлами
     */
    public static String getCommonFolder() {
        return getStorageDirectory()+COMMON_FOLDER+'/';
    }

    /**
     * Возвращает путь к папке для бэкапов
     * @return путь к папке для бэкапов
     */
    public static String getBackupsFolder() {
        return getStorageDirectory()+BACKUP_FOLDER+'/';
    }

    /**
     * Возвращает путь к папке для файлов изображений упражнений
     *
     * @return путь к папке с файлами изображений упражнений
     */
    public static String getExercisesImagesFolder() {
        return getCommonFolder() + EXERCISE_IMAGES_FOLDER + '/';
    }

    /**
     * Возвращает путь к папке для файлов миниатюр изображений упражнений
     *
     * @return путь к папке с файлами миниатюр изображений упражнений
     */
    public static String getExercisesMiniImagesFolder() {
        // Miniatures sit in a subfolder of the exercise images folder.
        return getCommonFolder() + EXERCISE_IMAGES_FOLDER + '/' + MINIATURE_FOLDER + '/';
    }

    /**
     * Возвращает полную путь к файлу с изображением упражнения
     *
     * @param context		контекст приложения
     * @param pImageFile		файл изображения
     * @return файл изображения в полной нотации (путь + имя файла)
     */
    public static String getExerciseFileName(Context context, String pImageFile) {
        /*Проверяем встроенные изображения*/
        try {
            // Images bundled under the "img" asset folder take priority over files on storage that
            // have the same name.
            List<String> assetFiles=Arrays.asList(context.getResources().getAssets().list(IMG_ASSET_FOLDER));
            if (assetFiles.contains(pImageFile)) {
                // This is a path relative to the assets, not to the file system, so callers must
                // open it through the AssetManager.
                return IMG_ASSET_FOLDER + "/" + pImageFile;
            }
        } catch (IOException e) {
            // If the asset list fails, the method falls back to the storage path below.
            e.printStackTrace();
        }

        return getExercisesImagesFolder()+pImageFile;
    }

    /**
     * Возвращает полную путь к файлу с миниатюрой изображения упражнения
     *
     * @param pImageFile		файл изображения
     * @return файл миниатюры в полной нотации (путь + имя файла)
     */
    public static String getExerciseMiniFileName(String pImageFile) {
        // Example: "squat.jpg" becomes ".../Common/ExerciseImages/Miniatures/MINI_squat.jpg".
        return getExercisesMiniImagesFolder()+MINIATURE_PREFIX+pImageFile;
    }

    /**
     * Возвращает путь к папке с изображенями измерений для заданного юзера
     *
     * @param currentUser       текущий пользователь
     * @return путь к папке с изображениями измерений
     */
    public static String getMeasurementsFolder(String currentUser) {
        return getStorageDirectory(currentUser)+MEASURES_FOLDER+'/';
    }

    /**
     * Возвращает путь к папке с миниатюрами изображения измерений
     *
     * @param currentUser       текущий пользователь
     * @return путь к папке с миниатюрами изображений измерений
     */
    public static String getMeasurementsMiniaturesFolder(String currentUser) {
        return getMeasurementsFolder(currentUser)+MINIATURE_FOLDER+'/';
    }

    /**
     * Возвращает полный путь к файлу с миниатюрой изображения измерения
     *
     * @param currentUser       текущий пользователь
     * @param pFileName       	файл с миниатюрой изображения измерения
     * @return полный путь к файлу с миниатюрой изображения измерения
     */
    public static String getMeasurementsMiniaturesFile(String currentUser, String pFileName) {
        return getMeasurementsFolder(currentUser)+MINIATURE_FOLDER+'/'+MINIATURE_PREFIX+pFileName;
    }

    /**
     * Возвращает полную путь к файлу с миниатюрой изображения измерения
     *
     * @param currentUser	Текущий пользователь
     * @param pImageFile		файл изображения
     * @return файл миниатюры в полной нотации (путь + имя файла)
     */
    public static String getMeasureMiniFileName(String currentUser, String pImageFile) {
        // The miniature path is given to getMeasureFileName as a relative name, so both files
        // share the same user folder.
        return getMeasureFileName(currentUser, MINIATURE_FOLDER + "/" + MINIATURE_PREFIX + pImageFile);
    }

    /**
     * Возвращает полную путь к файлу изображения дневника измерений
     *
     * @param currentUser	Текущий пользователь
     * @param pImageFile		файл изображения
     * @return файл изображения в полной нотации (путь + имя файла)
     */
    public static String getMeasureFileName(String currentUser, String pImageFile) {
        return getMeasurementsFolder(currentUser)+'/'+pImageFile;
    }

    /**
     * Удаляет все изображения (и полноразмерное и миниатюру) дневника измерений
     *
     * @param currentUser	Текущий пользователь
     * @param pImageFile		Имя изображения
     */
    public static void deleteMeasureImages(String currentUser, String pImageFile) {
        // Both the full image and its "MINI_" miniature are deleted for the same name.
        FileUtils.delete(getMeasureFileName(currentUser,pImageFile));
        FileUtils.delete(getMeasureMiniFileName(currentUser, pImageFile));
    }

    /**
     * Очищает временную папку приложения
     */
    public static void clearTempFolder() {
        // The whole temp folder path is passed to delete, not only its contents.
        FileUtils.delete(getTempFolder());
    }

    /**
     * Возвращает имя папки для файлов-отчетов
     * @return имя папки для файлов-отчетов
     */
    public static String getReportsFolder() {
        return getStorageDirectory()+REPORTS_FOLDER+'/';
    }

    /* Методы для съемки фото/видео */

    /**
     * Create a file Uri for saving an image or video, or null where getTempMediaFile gives no file
     */
    public static Uri getTempMediaFileUri(int type){
        File file = getTempMediaFile(type);
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * Create a File for saving an image or video
     */
    public static File getTempMediaFile(int type){
        File result=null;

        // The folder is created on demand here. The method returns null if mkdirs fails or the
        // type is not recognized.
        File mediaStorageDir = new File(getTempFolder());

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.d("MyCameraApp", "failed to create directory");
        } else {
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The names have one-second resolution, so two calls in the same second give the same
            // file name.
            if (type == MEDIA_TYPE_IMAGE){
                result= new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
            } else if(type == MEDIA_TYPE_VIDEO) {
                result=new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
            }
        }

        return result;
    }

    /**
     * Создание уникального имени файла на основании таймстемпа
     *
     * @return имя файла на основании таймстемпа
     */
    public static String getUniqueFileName() {
        // Unique only to the second. Calls made within the same second return the same string.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /* Внутренние методы */
    private static String generateRandomString(int length) {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        for(int i=0; i<length; i++) {
            // nextInt(24) + 65 gives codes 65 to 88, so only the letters 'A' through 'X' are used.
            char tempChar = (char)(generator.nextInt(24) + 65);
            randomStringBuilder.append(tempChar);
        }

        return randomStringBuilder.toString();
    }
}
