/*
 * Progress dialog that stays up while the backup service runs and closes itself when the service
 * reports completion. On attach it binds to BackupService; it dismisses at once if binding fails,
 * no binder arrives, or the binder reports no running task. Otherwise it registers as a task
 * listener, and onComplete dismisses it. On detach it unbinds and unregisters, so the service
 * keeps no reference to a detached fragment.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.pelrotix.TrainingNote.services.BackupService;
import ru.pelrotix.TrainingNote.services.BaseTaskService;

public class BackupProgressDialog extends ProgressDialog implements BaseTaskService.TaskCompletionListener {
	
	ServiceConnectionImpl mServiceConnection = new ServiceConnectionImpl();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Flag 0 omits BIND_AUTO_CREATE, so binding never starts the service and the dialog only
		// follows a backup that is already running.
		if (!activity.bindService(new Intent(activity, BackupService.class), mServiceConnection, 0)) {
			dismiss();
		}
	}

	@Override
	public void onDetach() {
		getActivity().unbindService(mServiceConnection);
		mServiceConnection.onDestroy();
		
		super.onDetach();
	}

	@Override
	public boolean onComplete(int command, int errorCode) {
		dismiss();
		return false;
	}
	
	private class ServiceConnectionImpl implements ServiceConnection {
		
		private BaseTaskService.TaskBinder mBinder;

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			if (iBinder != null) {
				mBinder = (BaseTaskService.TaskBinder) iBinder;
				if (mBinder.isRun()) {
					mBinder.registerListener(BackupProgressDialog.this);
				} else {
					BackupProgressDialog.this.dismiss();
				}
			} else {
				BackupProgressDialog.this.dismiss();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}
		
		public void onDestroy() {
			if (mBinder != null) {
				mBinder.unregisterListener(BackupProgressDialog.this);
			}
			mBinder = null;
		}
	}
}
