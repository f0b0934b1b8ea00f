package ru.pelrotix.TrainingNote.database;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Calendar;

import ru.pelrotix.TrainingNote.database.provider.T_NoteProvider;

/**
 * Holds the URI path segments, MIME types and column names for a per-user database. Each table
 * class pairs a column interface with BaseColumns, which adds _ID and _COUNT.
 */
public class DB_UserTables {
    // Programs
    public static final String PATH_PROGRAMS = "programs";
    /**
     * These strings are URI path segments. Changing one changes every URI built from it.
     */
    public static final String PATH_PROGRAM_MOVE = "programs_move";
    public static final String PATH_PROGRAM_EXERCISES = "program_exercises";
    public static final String PATH_PROGRAM_EXERCISES_MOVE = "program_exercises_move";

    // Trainings
    public static final String PATH_TRAINIGS = "trainings";
    public static final String PATH_TRAINIG_EXERCISES = "training_exercises";
    public static final String PATH_TRAINIG_EXECUTIONS = "training_executions";

    // Active Training
    public static final String PATH_AT_EXERCISES = "active_tr_exercises";
    public static final String PATH_AT_EXECUTIONS = "active_tr_executions";
    public static final String PATH_AT_EXECUTIONS_COMPLETE = "complete_executions";
    public static final String PATH_AT_EXECUTIONS_COPY = "copy_executions";
    /**
     * The segment value is "next_exercise" even though getUriNextExecution builds its URI from it;
     * anything matching that URI must use the string, not the constant's name.
     */
    public static final String PATH_AT_NEXT_EXECUTION = "next_exercise";
    public static final String PATH_AT_START = "start_training";
    public static final String PATH_AT_START_EDIT = "start_edit_training";
    public static final String PATH_AT_FINISH = "finish_training";
    public static final String PATH_AT_FINISH_EDIT = "finish_edit_training";
    public static final String PATH_AT_BREAK = "break_training";

    // Labels
    public static final String PATH_LABELS = "labels";
    public static final String PATH_LABELS_FOR_SELECTION = "labels_for_selection";

    // User measurements
    public static final String PATH_USER_MEASUREMENTS = "user_measurements";

    // Measure images
    public static final String PATH_MEASURE_IMAGE = "measure_image";

    // Measure history
    public static final String PATH_MEASURE_HISTORY = "measure_history";
    public static final String PATH_MEASURE_LOG = "measure_log";
    public static final String PATH_MEASURE_LOG_LAST = "measure_log_last";


    /**
     * Get start training uri
     *
     * @param dbName Name of user database
     * @return Uri
     */
    public static Uri getStartTrainingUri(String dbName, long programmId) {
        // dbName becomes a single path segment. Uri.Builder.appendPath encodes reserved
        // characters, so a slash in the name stays inside that segment. Every URI in this class
        // starts with the base, then dbName, then a table or action path.
        return T_NoteProvider.EX_BASE_CONTENT_URI
                .buildUpon()
                .appendPath(dbName)
                .appendPath(PATH_AT_START)
                .appendPath(Long.toString(programmId))
                .build();
    }

    /**
     * Get start edit training uri
     *
     * @param dbName     Name of user database
     * @param trainingId Id of training
     * @return Uri
     */
    public static Uri getStartEditTrainingUri(String dbName, long trainingId) {
        return T_NoteProvider.EX_BASE_CONTENT_URI
                .buildUpon()
                .appendPath(dbName)
                .appendPath(PATH_AT_START_EDIT)
                .appendPath(Long.toString(trainingId))
                .build();
    }

    /**
     * Get finish training uri
     *
     * @param dbName Name of user database
     * @return Uri
     */
    public static Uri getFinishTrainingUri(String dbName, long programmId, long date, long time) {
        // Segment order is program id, date, time, each written as a decimal long. Whatever reads
        // this URI has to take them back in that same order.
        return T_NoteProvider.EX_BASE_CONTENT_URI
                .buildUpon()
                .appendPath(dbName)
                .appendPath(PATH_AT_FINISH)
                .appendPath(Long.toString(programmId))
                .appendPath(Long.toString(date))
                .appendPath(Long.toString(time))
                .build();
    }

    /**
     * Get finish edit training uri
     *
     * @param dbName     Name of user database
     * @param trainingId Id of training
     * @return Uri
     */
    public static Uri getFinishEditTrainingUri(String dbName, long trainingId) {
        return T_NoteProvider.EX_BASE_CONTENT_URI
                .buildUpon()
                .appendPath(dbName)
                .appendPath(PATH_AT_FINISH_EDIT)
                .appendPath(Long.toString(trainingId))
                .build();
    }

    /**
     * Get break training uri
     *
     * @param dbName Name of user database
     * @return Uri
     */
    public static Uri getBreakTrainingUri(String dbName) {
        // Unlike start and finish, the break URI carries no id; it names only the user database.
        return T_NoteProvider.EX_BASE_CONTENT_URI
                .buildUpon()
                .appendPath(dbName)
                .appendPath(PATH_AT_BREAK)
                .build();
    }


    /**
     * Measure table interface
     */
    public interface MeasureHistory {
        String DATE = "measure_date";
        String NOTE = "measure_note";
    }


    /**
     * Measure history table
     */
    public static class MeasureHistoryTable implements BaseColumns, MeasureHistory {
        /**
         * The dir type describes a multi-row result and the item type a single row; the two differ
         * only in that prefix.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.measure_history";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.measure_history";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // An id of 0 means the whole table: the id segment is left out and the URI addresses
            // the collection, matching CONTENT_TYPE. Any other value is appended as an item
            // segment, negative ones included. As a result, a row whose _id is 0 cannot be
            // addressed on its own.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_MEASURE_HISTORY)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_MEASURE_HISTORY)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get related uri
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getRelatedUri(String dbName) {
            // "related" sits in the segment position where getUri puts a numeric id, so it is the
            // only non-numeric value at that position under this path.
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_MEASURE_HISTORY)
                    .appendPath("related")
                    .build();
        }

        // Packs a date as year * 10000 + month * 100 + day (month is zero-based)
        public static long dateToMeasureDate(long date) {
            // Calendar.getInstance uses the default time zone, so the same instant can pack to
            // different days on devices set to different zones. Example: a Calendar reading YEAR
            // 2000, MONTH 11, DAY_OF_MONTH 31 packs to 2000 * 10000 + 11 * 100 + 31 = 20001131.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date);
            long measureDate = (long) c.get(Calendar.DAY_OF_MONTH);
            // MONTH is kept as Calendar returns it, 0 to 11, so the middle two digits never reach
            // 12. Comparing a packed value with a one-based yyyymmdd number is off by one month.
            // Each field has its own digit band, so packed values sort in calendar order.
            measureDate += (long) (c.get(Calendar.MONTH) * 100);
            measureDate += (long) (c.get(Calendar.YEAR) * 10000);
            return measureDate;
        }

        // Converts a packed measure date back to midnight of that day
        public static long measureDateToDate(long measureDate) {
            // The default time zone is used here too. A value round-trips through
            // dateToMeasureDate only while that zone stays unchanged.
            Calendar c = Calendar.getInstance();
            // getInstance starts at the current time of day. Clearing these fields makes the
            // result local midnight; without it, two calls for the same packed date would return
            // different instants.
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            // Each part is read back from its digit band: 20001131 gives day 31, month 11 and year
            // 2000.
            c.set(Calendar.DAY_OF_MONTH, (int) (measureDate % 100));
            // The cast binds to measureDate before the division, so this arithmetic runs on int.
            // The month stays zero-based, matching the packing, so no one-based adjustment belongs
            // here.
            c.set(Calendar.MONTH, ((int) measureDate / 100 % 100));
            c.set(Calendar.YEAR, (int) (measureDate / 10000));

            // Calendar defers field changes until a time is computed, so the order of the set
            // calls above does not change the result. The default Calendar is lenient, so an
            // out-of-range part such as day 0 rolls into the neighbouring month instead of
            // throwing.
            return c.getTimeInMillis();
        }

    }


    /**
     * Measure log table interface
     */
    public interface MeasureLog {
        String MEASURE_ID = "measure_id";
        /**
         * The same column name as MeasureImage.MEASURE_DATE, which differs from
         * MeasureHistory.DATE ("measure_date").
         */
        String MEASURE_DATE = "measure_history_date";
        String VALUE = "measure_value";
    }

    /**
     * Measure log table
     */
    public static class MeasureLogTable implements BaseColumns, MeasureLog {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.measure_log";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.measure_log";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_MEASURE_LOG)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_MEASURE_LOG)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get last record uri
         *
         * @param dbName    Name of user database
         * @param measureId Id of measure
         * @return Uri
         */
        public static Uri getLastRecordUri(String dbName, long measureId) {
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_MEASURE_LOG_LAST)
                    .appendPath(Long.toString(measureId))
                    .build();
        }

    }

    /**
     * Measure image table interface
     */
    public static interface MeasureImage {
        String MEASURE_DATE = "measure_history_date";
        String IMAGE = "measure_image";
    }

    /**
     * Measure image table
     */
    public static class MeasureImageTable implements BaseColumns, MeasureImage {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.measure_image";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.measure_image";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_MEASURE_IMAGE)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_MEASURE_IMAGE)
                    .appendPath(Long.toString(id))
                    .build();
        }

    }


    /**
     * User measurements table
     */
    public static class UserMeasurementsTable implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.user_measurements";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.user_measurements";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param date   Date in measure format (see MeasureHistoryTable.dateToMeasureDate)
         * @return Uri
         */
        public static Uri getUri(String dbName, long date) {
            // The zero check here is on a packed date, not a row id. 0 gives the URI for all
            // measurements; any other value, such as 20001131, is appended as the date segment.
            if (date == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_USER_MEASUREMENTS)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_USER_MEASUREMENTS)
                    .appendPath(Long.toString(date))
                    .build();
        }

    }


    /**
     * Labels table interface
     */
    public interface Labels {
        String TEXT = "label_text";
        String USAGE = "label_usage";
        String TEMP_SELECTION = "label__temp_selection";
    }

    /**
     * Labels table
     */
    public static class LabelsTable implements BaseColumns, Labels {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.labels";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.labels";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Labels id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_LABELS)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_LABELS)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get uri for labels selection list
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getUriForSelectionList(String dbName) {
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_LABELS_FOR_SELECTION)
                    .build();
        }
    }

    /**
     * Active training execution table interface
     */
    public interface ATExecutions {
        String EXERCISE_ID = "exercise_id";
        String BASE_EXERCISE_ID = "base_exercise_id";
        String REAL_BASE_EXERCISE_ID = "real_base_exercise_id";
        String SORT = "at_execution_sort";
        /**
         * VALUE_1, VALUE_2, TIMEOUT, OLD_EXECUTION_ID, LABELS and BASE_EXERCISE_ID have the same
         * strings as in TrainingExecutions. A query that joins both tables has to qualify them
         * with the table name.
         */
        String VALUE_1 = "value_1";
        String VALUE_2 = "value_2";
        String IS_WARM_UP = "exercise_is_warm_up";
        String TIMEOUT = "execution_timeout";
        String IS_EDITED = "exercise_edited";
        String OLD_EXECUTION_ID = "old_execution_id";
        String OLD_VALUE_1 = "old_value_1";
        String OLD_VALUE_2 = "old_value_2";
        String LABELS = "labels";
        /**
         * The same string as ProgramExercises.PROGRAM_ID.
         */
        String PROGRAM_ID = "program_id";
    }

    /**
     * Active training execution table
     */
    public static class ATExecutionsTable implements BaseColumns, ATExecutions {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.active_tr_executions";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.active_tr_executions";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Execution id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_AT_EXECUTIONS)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_AT_EXECUTIONS)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get related uri
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getRelatedUri(String dbName) {
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_AT_EXECUTIONS)
                    .appendPath("related")
                    .build();
        }

        /**
         * Get complete uri
         *
         * @param dbName Name of user database
         * @param id     Execution id
         * @return Uri
         */
        public static Uri getUriMarkAsCompleted(String dbName, long id) {
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_AT_EXECUTIONS_COMPLETE)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get copy execution from history
         * (Copy from training uri)
         *
         * @param dbName Name of user database
         * @param id     Execution id
         * @return Uri
         */
        public static Uri getUriCopyFromHistory(String dbName, long id) {
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_AT_EXECUTIONS_COPY)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get uri for create next execution
         *
         * @param dbName Name of user database
         * @param id     Execution id
         * @return Uri
         */
        public static Uri getUriNextExecution(String dbName, long id) {
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_AT_NEXT_EXECUTION)
                    .appendPath(Long.toString(id))
                    .build();
        }
    }


    /**
     * Active training exercises table interface
     */
    public interface ATExercises {
        String EXERCISE_ID = "at_exercise_id";
        /**
         * The same string as BASE_EXERCISE_ID in ATExecutions, TrainingExecutions and
         * TrainingExercises.
         */
        String BASE_EXERCISE_ID = "base_exercise_id";
        String INSERT_DATE = "at_exercise_insert_date";
        String TIMEOUT = "at_exercise_timeout";
        String COMMENT_NEW = "at_exercise_comment_new";
        String COMMENT_OLD = "at_exercise_comment_old";
        String IS_COMPLETED = "exercise_completed";
    }

    /**
     * Active training exercises table
     */
    public static class ATExercisesTable implements BaseColumns, ATExercises {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.active_tr_exercises";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.active_tr_exercises";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_AT_EXERCISES)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_AT_EXERCISES)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get related uri
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getRelatedUri(String dbName, long id) {
            Uri.Builder uri = T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_AT_EXERCISES)
                    .appendPath("related");
            // Unlike the other related URIs, this one can carry an id after the "related" segment.
            // An id of 0 drops that segment.
            if (id != 0) {
                uri.appendPath(Long.toString(id));
            }

            return uri.build();
        }
    }

    /**
     * Training executions table interface
     */
    public interface TrainingExecutions {
        /**
         * The same string as Trainings.PROGRAM_ID.
         */
        String PROGRAM_ID = "training_program_id";
        String TRAINING_ID = "training_id";
        /**
         * EXERCISE_ID and SORT share their strings with TrainingExercises.EXERCISE_ID and
         * TrainingExercises.SORT. A join between the two tables has to qualify them.
         */
        String EXERCISE_ID = "training_exercise_id";
        String BASE_EXERCISE_ID = "base_exercise_id";
        String REAL_BASE_EXERCISE_ID = "training_real_base_exercise_id";
        String SORT = "training_exercise_sort";
        String VALUE_1 = "value_1";
        String VALUE_2 = "value_2";
        String IS_WARM_UP = "training_exercise_is_warm_up";
        String TIMEOUT = "execution_timeout";
        String OLD_EXECUTION_ID = "old_execution_id";
        String LABELS = "labels";
    }

    /**
     * Training executions table
     */
    public static class TrainingExecutionsTable implements BaseColumns, TrainingExecutions {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.training_executions";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.training_executions";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_TRAINIG_EXECUTIONS)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_TRAINIG_EXECUTIONS)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get related uri
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getRelatedUri(String dbName) {
            Uri.Builder uri = T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_TRAINIG_EXECUTIONS)
                    .appendPath("related");

            return uri.build();
        }
    }


    /**
     * Training exercises table interface
     */
    public interface TrainingExercises {
        String PROGRAM_ID = "training_exercise_program_id";
        String TRAINING_ID = "training_exercise_training_id";
        String EXERCISE_ID = "training_exercise_id";
        String BASE_EXERCISE_ID = "base_exercise_id";
        String SORT = "training_exercise_sort";
        String TIMEOUT = "training_exercise_timeout";
        String INSERT_DATE = "training_exercise_insert_date";
        String COMMENT = "training_exercise_comment";
    }

    /**
     * Training exercises table
     */
    public static class TrainingExercisesTable implements BaseColumns, TrainingExercises {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.training_exercises";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.training_exercises";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_TRAINIG_EXERCISES)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_TRAINIG_EXERCISES)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get related uri
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getRelatedUri(String dbName) {
            Uri.Builder uri = T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_TRAINIG_EXERCISES)
                    .appendPath("related");
            return uri.build();
        }
    }

    /**
     * Trainings table interface
     */
    public interface Trainings {
        String PROGRAM_ID = "training_program_id";
        String TIME = "training_time";
        String DATE = "training_date";
    }

    /**
     * Trainings table
     */
    public static class TrainingsTable implements BaseColumns, Trainings {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.trainings";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.trainings";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_TRAINIGS)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_TRAINIGS)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get related uri
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getRelatedUri(String dbName) {
            Uri.Builder uri = T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_TRAINIGS)
                    .appendPath("related");
            return uri.build();
        }
    }


    /**
     * Program exercises table
     */
    public static class ProgramExercisesTable implements BaseColumns, ProgramExercises {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.program_exercises";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.program_exercises";

        /**
         * Insert modes are plain ints and not contiguous: NONE is 9. Treat them as codes; do not
         * loop over a range or use them as array indexes.
         */
        public static final int INSERT_MODE_DEFAULT = 0;
        public static final int INSERT_MODE_PROGRAM = 1;
        public static final int INSERT_MODE_PROGRAM_LAST = 2;
        public static final int INSERT_MODE_ALL = 3;
        public static final int INSERT_MODE_NONE = 9;

        // Def insert mode for exercise in program
        public static final int DEF_INSERT_MODE = INSERT_MODE_PROGRAM_LAST;

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_PROGRAM_EXERCISES)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_PROGRAM_EXERCISES)
                    .appendPath(Long.toString(id))
                    .build();
        }

        /**
         * Get move exercise uri
         *
         * @param dbName   Name of user database
         * @param id       Id of program
         * @param sF       Exercise sort from
         * @param sT       Exercise sort to
         * @return Uri
         */
        public static Uri getUriMove(String dbName, long id, int sF, int sT) {
            // Segments are positional: id, then the from sort, then the to sort. Swapping sF and
            // sT yields the opposite move. Both sorts are written as decimal ints.
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_PROGRAM_EXERCISES_MOVE)
                    .appendPath(Long.toString(id))
                    .appendPath(Integer.toString(sF)) // from
                    .appendPath(Integer.toString(sT)) // to
                    .build();
        }

        /**
         * Get related uri
         *
         * @param dbName Name of user database
         * @return Uri
         */
        public static Uri getRelatedUri(String dbName) {
            Uri.Builder uri = T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_PROGRAM_EXERCISES)
                    .appendPath("related");
            return uri.build();
        }
    }

    /**
     * Program exercises table interface
     */
    public static interface ProgramExercises {
        String PROGRAM_ID = "program_id";
        String EXERCISE_BASE_ID = "program_exercise_id";
        String SORT = "program_exercise_sort";
        String EXERCISE_TIMEOUT = "program_exercise_timeout";
        String EXEC_TIMEOUT = "program_execution_timeout";
        String EXEC_DYNAMIC_TIMEOUT = "program_execution_dynamic_timeout";
        String MICROPERIOD = "program_exercise_microperiod";
        String DIM_1 = "program_exercise_dim_1";
        String DIM_2 = "program_exercise_dim_2";
        String INSERT_MODE = "program_exercise_insert_mode";
    }

    /**
     * Programs table
     */
    public static class ProgramsTable implements BaseColumns, Programs {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.programs";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.programs";

        /**
         * Get base uri
         *
         * @param dbName Name of user database
         * @param id     Values id
         * @return Uri
         */
        public static Uri getUri(String dbName, long id) {
            // Same rule as MeasureHistoryTable.getUri: an id of 0 yields the collection URI
            // without an id segment.
            if (id == 0) {
                return T_NoteProvider.EX_BASE_CONTENT_URI
                        .buildUpon()
                        .appendPath(dbName)
                        .appendPath(PATH_PROGRAMS)
                        .build();
            }
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_PROGRAMS)
                    .appendPath(Long.toString(id))
                    .build();
        }


        /**
         * Get move program uri
         *
         * @param dbName   Name of user database
         * @param id       Id of program
         * @param sF       Program sort from
         * @param sT       Program sort to
         * @return Uri
         */
        public static Uri getUriMove(String dbName, long id, int sF, int sT) {
            // Segments are positional: program id, then the from sort, then the to sort. Swapping
            // sF and sT yields the opposite move.
            return T_NoteProvider.EX_BASE_CONTENT_URI
                    .buildUpon()
                    .appendPath(dbName)
                    .appendPath(PATH_PROGRAM_MOVE)
                    .appendPath(Long.toString(id))
                    .appendPath(Integer.toString(sF)) // from
                    .appendPath(Integer.toString(sT)) // to
                    .build();
        }
    }

    /**
     * Programs table interface
     */
    public static interface Programs {
        String NAME = "program_name";
        String SORT = "program_sort";
        String DESCRIPTION = "program_desc";
        String EXERCISE_TIMEOUT = "exercise_timeout";
        /**
         * The same string as ATExecutions.TIMEOUT and TrainingExecutions.TIMEOUT.
         */
        String EXECUTION_TIMEOUT = "execution_timeout";
        String INSERT_MODE = "program_insert_mode";
        String MICROPERIOD = "program_microperiod";
        String ARCHIVE = "program_archive_date";
        String EXEC_DYNAMIC_TIMEOUT = "program_exec_dynamic_timeout";
    }

}
