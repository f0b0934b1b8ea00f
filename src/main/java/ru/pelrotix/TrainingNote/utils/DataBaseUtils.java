package ru.pelrotix.TrainingNote.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExTables;

/**
 * Single-value lookups through the content resolver. Each returns its initial value when the
 * cursor is null or empty.
 */
public class DataBaseUtils {

    /**
     * Возвращает количество упражнений в программе
     *
     * @param context             Контекст приложения
     * @param currentUser                     Текущий пользователь
     * @param programID           ID программы
     * @return Количество упражнений в программе
     */
    public static int getExercisesCount(Context context, String currentUser, long programID) {
        int result=0;

        /*Запрос*/
        Uri queryUri= DB_UserTables.ProgramExercisesTable.getUri(currentUser, 0L);

        Cursor cursor=context.getContentResolver().query(
                /*Uri*/
                queryUri,
                /*Поля*/
                new String[]{
                        "_id"
		        },
                /*Selection*/
                "program_id="+programID,
                /*Selection Args*/
                null,
                /*Sort*/
                null);

        if (cursor!=null) {
            // getCount is read only after one row is confirmed, so an empty result stays 0.
            if (cursor.moveToNext()) {
                result=cursor.getCount();
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Возвращает имя программы
     */
    public static String getProgramName(Context context, String currentDBUser, long programID) {
        // Returns an empty string, not null, when the program is not found.
        String result="";

        Uri queryUri= DB_UserTables.ProgramsTable.getUri(currentDBUser, programID);
        Cursor cursor=context.getContentResolver().query(
                queryUri,
                new String[]{"program_name"},
                null,
                null,
                null
                );

        if (cursor!=null) {
            if (cursor.moveToNext()) {
                result=cursor.getString(cursor.getColumnIndex("program_name"));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Возвращает название упражнения из соответствующей таблицы БД
     */
    public static String getExerciseName(Context context, long exerciseId) {
        String result="";

        Cursor cursor=context.getContentResolver().query(
                DbExTables.ExercisesBaseTable.getUri(exerciseId),
                new String[]{"exercise_name"},
                null,
                null,
                null
        );
        if (cursor!=null) {
            if (cursor.moveToNext()) {
                result=cursor.getString(cursor.getColumnIndex("exercise_name"));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Возвращает имя измерения
     */
    public static String getMeasureName(Context context, long measureId) {
        String result="";

        Cursor cursor=context.getContentResolver().query(
                DbExTables.MeasurementsTable.getUri(measureId),
                new String[]{
                        "measure_name"
                },
                null,
                null,
                null);

        if (cursor!=null) {
            if (cursor.moveToNext()) {
                result=cursor.getString(cursor.getColumnIndex("measure_name"));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Проверяет есть ли запись в истории измерений с такой датой, и создает новую, если ее нет
     * @param context Контекст
     * @param currentUser текущий пользователь
     * @param date Дата, для которой проверяется существование записи
     */
    public static void createMeasureHistory (Context context, String currentUser, long date) {

        /*Проверяем наличие записи на эту дату*/
        Cursor cursor=context.getContentResolver().query(
                DB_UserTables.MeasureHistoryTable.getUri(currentUser, 0L),
                new String[]{
                        "_id"
                },
                "measure_date = "+date,
                null,
                null
        );
        // The record is inserted when the query finds no row with this exact date value, and also
        // when the cursor is null.
        if ((cursor==null)||(!cursor.moveToFirst())) {
            /*Создаем запись истории*/
            ContentValues contentValues = new ContentValues();
            // The date is matched as an exact long, so it must be normalized the same way on every
            // call or duplicates appear.
            contentValues.put("measure_date", date);
            contentValues.put("measure_note", "");
            context.getContentResolver().insert(DB_UserTables.MeasureHistoryTable.getUri(currentUser, 0L), contentValues);
        }
        if (cursor!=null) {
            cursor.close();
        }
    }

    /**
     * Возвращает имя заданной размерности
     *
     * @param context  Контекст
     * @param dimensionId ID заданной размерности
     * @return Имя заданной размерности
     */
    public static String getDimensionName (Context context, long dimensionId) {
        // Unlike the other name getters, this one returns null when the dimension is not found.
        String result=null;

        /*Выполняем запрос*/
        Cursor cursor=context.getContentResolver().query(
                DbExTables.DimensionsTable.getUri(dimensionId),
                new String[] {"dim_name"},
                null,
                null,
                null
        );
        if (cursor!=null) {
            if (cursor.moveToNext()) {
                result=cursor.getString(cursor.getColumnIndex("dim_name"));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Возвращает курсор со списком размерностей
     *
     * @param context  Контекст
     * @param loadEmptyDim true - включать в список размерность с ID 1
     * @return Курсор со списком размерностей
     */
    public static Cursor getDimensionListCursor(Context context, boolean loadEmptyDim) {
        String whereClause;
        whereClause="base_dim==0";
        // Base dimensions are always excluded. Row 1 is excluded only when loadEmptyDim is false.
        if (!loadEmptyDim) {
            whereClause+=" AND _id<>1";
        }
        // Returns the cursor open. The caller must close it, and it may be null.
        Cursor result= context.getContentResolver().query(
                DbExTables.DimensionsTable.CONTENT_URI,
                new String[]{
                        "_id",
                        "dim_name"
                },
                whereClause,
                null,
                null
        );

        return result;
    }

    /**
     * ID первого невыполненного упражнения
     *
     * @param context  Контекст
     * @param currentDBUser Текущий пользователь
     * @return ID первого невыполненного упражнения
     */
    public static long getNoCompletedExerciseId(Context context, String currentDBUser) {
        // Returns -1 when every exercise of the active program is completed or none exist.
        long result=-1;

        Uri queryUri= DB_UserTables.ATExercisesTable.getRelatedUri(currentDBUser, 0L);

        // A NULL exercise_completed counts as not completed. Rows are taken in
        // program_exercise_sort order, so the first row is the first unfinished exercise in the
        // program's order.
        Cursor cursor=context.getContentResolver().query(
                /*Uri*/
                queryUri,
                /*Поля*/
                new String[]{"program_exercises._id"},
                /*Selection*/
                "program_id="+AppModel.getInstance(context).getActiveTrainingProgramId()+" AND (exercise_completed== 0 OR exercise_completed IS NULL)",
                /*Selection Args*/
                null,
                /*Sort*/
                "program_exercise_sort"
        );

        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                result=cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Возвращает значение таймаута упражнения по-умолчанию для активной программы
     * @param context Контекст
     * @param currentDBUser текущий пользователь БД
     */
    public static long getDefaultExerciseTimeout(Context context, String currentDBUser) {
        return getDefaultExerciseTimeout(context,currentDBUser, AppModel.getInstance(context).getActiveTrainingProgramId());
    }

    /**
     * Возвращает таймаут упражнения по-умолчанию для заданной программы
     */
    public static long getDefaultExerciseTimeout(Context context, String currentDBUser, long programId) {
        // Returns 0 when the program row is not found.
        long result=0;

        /*Берем значение таймаута из заданной программы*/
        Cursor cursor = context.getContentResolver().query(
                DB_UserTables.ProgramsTable.getUri(currentDBUser, programId),
                new String[]{"exercise_timeout"},
                null,
                null,
                null);

        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                result=cursor.getLong(cursor.getColumnIndex("exercise_timeout"));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Возвращает значение таймаута окончания выполнения по-умолчанию для активной программы
     * @param context Контекст
     * @param currentDBUser текущий пользователь БД
     */
    public static long getDefaultExecutionTimeout(Context context, String currentDBUser) {
        return getDefaultExecutionTimeout(context,currentDBUser, AppModel.getInstance(context).getActiveTrainingProgramId());
    }

    /**
     * Возвращает значение таймаута окончания выполнения по-умолчанию для заданной программы
     */
    public static long getDefaultExecutionTimeout(Context context, String currentDBUser, long programId) {
        // Returns 0 when the program row is not found.
        long result=0;

        /*Берем значение таймаута из заданной программы*/
        Cursor cursor = context.getContentResolver().query(
                DB_UserTables.ProgramsTable.getUri(currentDBUser,programId),
                new String[]{"execution_timeout"},
                null,
                null,
                null);

        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                result=cursor.getLong(cursor.getColumnIndex("execution_timeout"));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Добавляет  список заданных ярлыков в таблицу ярлыков
     * @param context           Контекст
     * @param currentDBUser     Текущий пользователь
     * @param labelsString      Список ярлыков в виде строки
     * @param increaseUsage     true - увеличивать количество использований ярлыков
     */
    public static void addLabels(Context context, String currentDBUser, String labelsString, boolean increaseUsage) {
        addLabels(context,currentDBUser, TextUtils.splitLabels(labelsString), increaseUsage);
    }

    /**
     * Добавляет  список заданных ярлыков в таблицу ярлыков
     * @param context           Контекст
     * @param currentDBUser     Текущий пользователь
     * @param labelsArray       Массив ярлыков
     * @param increaseUsage     true - увеличивать количество использований ярлыков
     */
    public static void addLabels(Context context, String currentDBUser, String[] labelsArray, boolean increaseUsage) {
        String warmUpLabel= context.getString(R.string.warm_up_label);

        // The warm-up label comparison ignores case, but the lookup below matches label_text
        // exactly through a bound argument.
        for (String label : labelsArray) {
            /*Пропускаем метку Разминки и пустые строки*/
            if ((!"".equals(label))&&(!warmUpLabel.equalsIgnoreCase(label))) {

                /*Проверяем наличие записи о такой метке в БД*/
                Cursor cursor = context.getContentResolver().query(
                        DB_UserTables.LabelsTable.getUri(currentDBUser, 0L),
                        new String[]{"_id", "label_usage"},
                        "label_text =? ",
                        new String[]{label},
                        null
                );
                // An existing label is left unchanged when increaseUsage is false.
                if ((cursor != null) && (cursor.moveToFirst())) {
                    /*Запись есть*/
                    if (increaseUsage) {
                        /*Увеличиваем количество использований*/
                        ContentValues contentValues = new ContentValues();
                        // Example: a stored usage of 3 becomes 4.
                        long value = cursor.getLong(cursor.getColumnIndex("label_usage"));
                        contentValues.put("label_usage", value + 1);

                        /*Апдейтим запись*/
                        context.getContentResolver().update(
                                DB_UserTables.LabelsTable.getUri(currentDBUser, cursor.getLong(cursor.getColumnIndex("_id"))),
                                contentValues,
                                null,
                                null
                        );
                    }


                } else {
                    /*Записи нет, добавляем запись*/
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("label_text", label);
                    // A new label starts at 1 when it counts as used now, and at 0 otherwise.
                    contentValues.put("label_usage", increaseUsage ? 1 : 0);
                    context.getContentResolver().insert(DB_UserTables.LabelsTable.getUri(currentDBUser, 0L), contentValues);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Возвращает id суперсета из двух заданных упражнений
     * @param context Контекст
     * @param exID1 id первого упражнения
     * @param exID2 id второго упражнения
     * @param addNew true - создать новый суперсет, если такого нет
     * @return id найденного, добавленного суперсета
     */
    public static long getSuperId (Context context, long exID1, long exID2, boolean addNew) {
        // Returns 0 when nothing is found and addNew is false.
        long result=0;
        // The order of the two ids matters: (a, b) and (b, a) are looked up as different
        // supersets. Requiring super_3 = 0 limits the match to two-exercise supersets.
        Cursor cursor=context.getContentResolver().query(
                DbExTables.ExercisesBaseTable.CONTENT_URI,
                new String[]{
                        "exercises_base._id"
                },
                "exercise_base_super_1=" + exID1 +
                        " AND exercise_base_super_2=" + exID2 +
                        " AND exercise_base_super_3=0",
                null,
                null
        );

        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                result=cursor.getLong(cursor.getColumnIndex("_id"));
            }

            cursor.close();
        }

        // A new superset row is inserted only when the lookup returned 0.
        if ((addNew)&&(result==0)) {
            /*Записи в базе нет, добавляем новую*/
            ContentValues contentValues = new ContentValues();
            contentValues.put("exercise_base_super_1",exID1);
            contentValues.put("exercise_base_super_2",exID2);
            Uri addedUri=context.getContentResolver().insert(DbExTables.ExercisesBaseTable.CONTENT_URI, contentValues);
            // The id is parsed from the Uri returned by insert.
            result= ContentUris.parseId(addedUri);
        }

        return result;
    }

}
