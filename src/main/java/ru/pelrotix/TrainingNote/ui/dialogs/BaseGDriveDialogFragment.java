package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

/**
 * Base dialog that builds and connects a Google Drive client with file scope every time it is
 * attached, and disconnects it on detach unless a subclass took it over (set it to null).
 * Subclasses check isConnected() before using mGoogleApiClient.
 */
public class BaseGDriveDialogFragment extends BaseDialogFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {

    public final static int RESOLVE_CONNECTION_REQUEST_CODE = 1238;

    protected GoogleApiClient mGoogleApiClient;
    private boolean isConnected;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The flag is reset because a new client is built on each attach.
        isConnected = false;

        // Connect to Google Drive
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    public void onDetach() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESOLVE_CONNECTION_REQUEST_CODE:
                // Result of a connection resolution, reconnect on success
                if (resultCode == Activity.RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        isConnected = true;
        Log.d("GFILE", "onConnected: " + bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        isConnected = false;
        Log.d("GFILE", "onConnectionSuspended: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        isConnected = false;

        // Both branches need getActivity(), so a failure reported after detach is ignored.
        if (isAdded()) {
            if (connectionResult.hasResolution()) {
                try {
                    // Try to resolve the connection problem
                    connectionResult.startResolutionForResult(getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                }
            } else {
                // Show error dialog
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
                // When the error cannot be resolved, the platform error dialog is shown and this
                // dialog closes.
                dismiss();
            }
        }
    }

    protected boolean isConnected() {
        return isConnected;
    }
}
