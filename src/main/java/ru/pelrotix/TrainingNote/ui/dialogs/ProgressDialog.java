/*
 * Shows a progress dialog that the user cannot close; it is driven entirely by local broadcasts.
 * Callers set the arguments: a message, a dismiss action, and optionally a progress action plus
 * the name of a float extra holding progress from 0 to 1. The dismiss receiver is registered in
 * onAttach and the progress receiver in onCreateDialog, and onDetach unregisters both. A dismiss
 * requested while the fragment is not resumed is deferred through isWaitingForDismiss and carried
 * out in onResume.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class ProgressDialog extends BaseDialogFragment {
    public static final String DISMISS_ACTION = "TrainingNote.ProgressDialog.DISMISS_ACTION";
    /**
     * Callers put this key and ARG_PORGRESS_EXTRA into the arguments directly, since no setter
     * exists for them.
     */
    public static final String ARG_PORGRESS_ACTION = "ProgressDialog.ARG_PORGRESS_ACTION";
    public static final String ARG_PORGRESS_EXTRA = "ProgressDialog.ARG_PORGRESS_EXTRA";

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_DISMISS_ACTION = "dismissAction";

    private BroadcastReceiver mDismissActionListener;
    private BroadcastReceiver mProgressReceiver;
    /**
     * Set when dismiss() is called while the fragment is not resumed, so a broadcast arriving
     * during a pause still closes the dialog on return.
     */
    private boolean isWaitingForDismiss = false;

    public void setMessage(String message) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

    public void setDismissAction(String action) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(ARG_DISMISS_ACTION, action);
        setArguments(args);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        // Without a dismiss action no receiver is created, and only an explicit dismiss() closes
        // the dialog.
        if (args != null && args.containsKey(ARG_DISMISS_ACTION)) {
            final String action = args.getString(ARG_DISMISS_ACTION);
            mDismissActionListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dismiss();
                }
            };

            IntentFilter dismissFilter = new IntentFilter(action);
            LocalBroadcastManager.getInstance(activity).registerReceiver(mDismissActionListener, dismissFilter);
        }
    }

    @Override
    public void onDetach() {
        if (mDismissActionListener != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDismissActionListener);
        }
        if (mProgressReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReceiver);
        }
        super.onDetach();
    }

    @Override
    @SuppressWarnings("Convert2Lambda")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty onBackPressed override, together with the two setters below, keeps the back
        // key and outside touches from closing the dialog.
        final android.app.ProgressDialog progress = new android.app.ProgressDialog(getActivity()) {
            @Override
            public void onBackPressed() {
                // Block back button
            }
        };
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_MESSAGE)) {
            progress.setMessage(args.getString(ARG_MESSAGE));
        }
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        // With a progress action the bar becomes horizontal from 0 to 100. Without one it stays
        // the default indeterminate spinner.
        if (getProgressAction() != null) {
            progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(100);
            mProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The 0 to 1 fraction is scaled and cut to an int: 0.425 becomes 42.5, then
                    // 42.
                    progress.setProgress((int) (getProgress(intent) * 100));
                }
            };

            // Register progress receiver
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mProgressReceiver, new IntentFilter(getProgressAction()));
        }

        return progress;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a dismissal that was requested while paused.
        if (isWaitingForDismiss) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Dismissing only while resumed avoids committing the removal after the host's state may
        // already be saved. Otherwise the request waits for onResume.
        if (isResumed()) {
            super.dismiss();
        } else {
            isWaitingForDismiss = true;
        }
    }

    /**
     * Get progress action
     * @return Progress action. Always null if action not specified or if arguments not specified
     */
    protected String getProgressAction() {
        Bundle args = getArguments();
        return (args != null) ? args.getString(ARG_PORGRESS_ACTION) : null;
    }

    /**
     * Get progress from intent
     * @param intent Intent with progress extra field
     * @return Progress (0 - 1) or 0 if the extra key or arguments not specified
     */
    protected float getProgress(Intent intent) {
        float progress = 0;
        Bundle args = getArguments();
        if (args != null) {
            String extra = args.getString(ARG_PORGRESS_EXTRA);
            if (extra != null) {
                // A missing extra gives 0.
                progress = intent.getFloatExtra(extra, 0);
            }
        }
        return progress;
    }
}
