/*
 * Action names and extra keys for broadcasts between parts of the app. AppModel sends the three
 * TRAINING_ actions through LocalBroadcastManager when a session starts, stops or is broken.
 */
package ru.pelrotix.TrainingNote;

public class BroadcastsList {

    /**
     * These two actions use a class-name prefix rather than the package-style prefix of the
     * others.
     */
    public static final String ACTION_EXERCISE_COMPLETED = "ActiveTrainingExercisePageFragment.ACTION_EXERCISE_COMPLETED";
    public static final String ACTION_EXECUTION_COMPLETED = "ActiveTrainingExercisePageFragment.ACTION_EXECUTION_COMPLETED";

    public static final String ACTION_REPO_COMPLETED = "ru.pelrotix.trainingnote.ACTION_REPO_COMPLETED";

    public static final String ACTION_STOP_BILLING = "ru.pelrotix.trainingnote.ACTION_STOP_BILLING";

    public static final String EXTRA_EXERCISE_ID = "ExerciseId";
    public static final String EXTRA_EXECUTION_ID = "ExecutionId";

    public static final String TRAINING_STARTED = "ru.pelrotix.trainingnote.TRAINING_STARTED";
    public static final String TRAINING_STOPPED = "ru.pelrotix.trainingnote.TRAINING_STOPPED";
    public static final String TRAINING_BREACKED = "ru.pelrotix.trainingnote.TRAINING_BREACKED";

    public static final String NOTIFY_PAGE = "ru.pelrotix.trainingnote.NOTIFY_PAGE_";

    public static final String EXTRA_TIMEOUT = "Timeout";

}
