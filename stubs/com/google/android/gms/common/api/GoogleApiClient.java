/*
 * Stand-in for the Google Play services client (sign-in service). There is no account or sign-in:
 * connect() always succeeds and calls onConnected (with a null hint) on the main looper, as soon as
 * it runs; disconnect() ends the connection and drops a connect still pending. The connection never
 * fails, so the failure listener is taken but never called. The Drive stand-in reads the app's files
 * folder through getContext().
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	private final Context mContext;
	private final ConnectionCallbacks mConnectionCallbacks;
	private volatile boolean mConnected = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mConnect = new Runnable() {
		@Override
		public void run() {
			if (!mConnected) {
				mConnected = true;
				if (mConnectionCallbacks != null) {
					mConnectionCallbacks.onConnected(null);
				}
			}
		}
	};

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		/**
		 * The stub never calls this, unlike the real client, which calls it when its service
		 * connection is lost.
		 */
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private GoogleApiClient(Context context, ConnectionCallbacks connectionCallbacks) {
		mContext = context;
		mConnectionCallbacks = connectionCallbacks;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void connect() {
		mHandler.post(mConnect);
	}

	public void disconnect() {
		mHandler.removeCallbacks(mConnect);
		mConnected = false;
	}

	public static class Builder {
		private final Context mContext;
		private ConnectionCallbacks mConnectionCallbacks;

		public Builder(Context context) {
			mContext = context.getApplicationContext();
		}

		/**
		 * The argument is ignored, so every Drive call works here, while the real client offers
		 * only the APIs that were added.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
			mConnectionCallbacks = connectionCallbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mConnectionCallbacks);
		}
	}
}
