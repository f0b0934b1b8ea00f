package ru.pelrotix.TrainingNote.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Base service to perform task.
 * This service can return task result without notification
 */
public class BaseTaskService extends BaseService {
    
    /**
     * One binder per service instance; every bound client gets this same object and shares its
     * listener list.
     */
    TaskBinder mBinder = new TaskBinder();
    
    public BaseTaskService() {}
    
    /**
     * Task complete listener. Called from service to activity
     */
    public static interface TaskCompletionListener {
        /**
         * @param pCommand completed command
         * @param pResult execution result
         * @return true = result was used, false if was not used
         */
        boolean onComplete(int pCommand, int pResult);
    }
    
    /**
     * Task binder for communicate between activity and service
     */
    public class TaskBinder extends Binder {
        /**
         * These fields are set by the owning service and read by bound clients through isRun() and
         * getCommand().
         */
        boolean isRun = false;
        int mCommand;
        
        private ArrayList<TaskCompletionListener> mListeners = new ArrayList<>();
        
        /**
         * Set whether execution in progress
         * @param pRun true = task in progress
         */
        void setRun(boolean pRun) {
            isRun = pRun;
        }
        
        /**
         * Current executed command
         * @param pCommand command code
         */
        void setCommand(int pCommand) {
            mCommand = pCommand;
        }
        
        /**
         * Every listener is called even after one returns true, because |= does not short-circuit.
         * Returns true if any listener used the result, and false when none are registered.
         */
        synchronized boolean notifyComplete(int pCommand, int pResult) {
            boolean result = false;
            for (TaskCompletionListener listener : mListeners) {
                result |= listener.onComplete(pCommand, pResult);
            }
            return result;
        }
        
        /**
         * Get status of execution
         * @return true = task in progress
         */
        public boolean isRun() {
            return isRun;
        }
        
        /**
         * Get current command
         * @return command code
         */
        public int getCommand() {
            return mCommand;
        }
        
        /**
         * Register listener for task complete notifications
         * @param pListener listener to register
         */
        public synchronized void registerListener(TaskCompletionListener pListener) {
            // A duplicate registration is ignored, so each listener is called at most once per
            // completion.
            if (!mListeners.contains(pListener)) {
                mListeners.add(pListener);
            }
        }
        
        /**
         * Unregister listener from task complete notifications
         * @param pListener listener to unregister
         */
        public synchronized void unregisterListener(TaskCompletionListener pListener) {
            // Removing a listener that was never registered does nothing.
            mListeners.remove(pListener);
        }
        
    }
    
    @Override
    public IBinder onBind(Intent pIntent) {
        // Clients bind to poll task status and to register for completion callbacks.
        return mBinder;
    }
    
}
