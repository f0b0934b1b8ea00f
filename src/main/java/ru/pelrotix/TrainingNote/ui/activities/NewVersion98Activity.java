/*
 * Moves the app's old data from a TrainingNote folder at the root of external storage into the
 * directories given by StoragePaths, but only once the app holds write access to external storage.
 * onCreate either starts the migration at once or asks for that access. The answer comes back
 * through the onPermissionGranted and onPermissionDenied overrides, or through onResume after a
 * visit to the app settings screen, which the returnFromSettings flag tracks. On success the
 * WAITING_FOR_UPDATE_98 preference is removed and the activity closes; on any failed move the
 * collected error messages are shown instead.
 */
package ru.pelrotix.TrainingNote.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.FileUtils;
import ru.pelrotix.TrainingNote.utils.StoragePaths;

/**
 * Data migration for version 98
 */

public class NewVersion98Activity extends BaseActivity {

    /**
     * Shows either the no-access message or the list of failed moves.
     */
    private TextView statusText;
    /**
     * True only between opening the app settings screen and the next onResume, which rechecks the
     * permission once.
     */
    private boolean returnFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_v98);
        statusText = (TextView)findViewById(R.id.text);

        // Without write access nothing is migrated: the content is hidden, the start button is
        // shown, and the system prompt is tried without falling back to settings.
        if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
            setContentVisibility(View.GONE);
            requestStoragePermission(false);
        } else {
            migrateData();
            findViewById(R.id.btnStart).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so this flag keeps that first call from
        // starting a second migration.
        if(returnFromSettings){
            if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                migrateData();
                findViewById(R.id.btnStart).setVisibility(View.GONE);
            }
            returnFromSettings = false;
        }
    }

    /**
     * Start button handler; passing true lets a permission refused for good lead to the app
     * settings screen instead of a silent refusal.
     */
    public void onOkClick(View view){
        requestStoragePermission(true);
    }

    /**
     * Move data from old directories to new.
     */
    private void migrateData(){
        boolean hasErrors = false;
        StringBuilder errorsBuilder = new StringBuilder();

        String oldPathString = Environment.getExternalStorageDirectory().toString();
        StringBuilder oldPathBuilder = new StringBuilder(oldPathString);
        // Ensures exactly one separator before the folder name, so "/sdcard" and "/sdcard/" both
        // become "/sdcard/TrainingNote/".
        if (oldPathBuilder.charAt(oldPathBuilder.length() - 1) != '/') {
            oldPathBuilder.append('/');
        }
        oldPathBuilder.append("TrainingNote/");
        File oldPathDirectory = new File(oldPathBuilder.toString());
        // If previous version directory not exists - nothing to do.
        if (oldPathDirectory.exists()) {
            // Commons
            File srcFile = new File(oldPathDirectory, "Common/");
            // Common and Users are each moved only if present; a failed move is recorded, but the
            // next step still runs.
            if (srcFile.exists()) {
                File dstFile = StoragePaths.getCommonDirectory();
                if (!FileUtils.moveDirectory(srcFile, dstFile, false)) {
                    hasErrors = true;
                    errorsBuilder.append(
                            getString(R.string.new_version_error_move_template,
                                    srcFile.getAbsolutePath(),
                                    dstFile.getAbsolutePath()));
                }
            }

            // Users
            srcFile = new File(oldPathDirectory, "Users/");
            if (srcFile.exists()) {
                File dstFile = new File(StoragePaths.getRootDirectory(), "Users/");
                if (!FileUtils.moveDirectory(srcFile, dstFile, false)) {
                    hasErrors = true;
                    errorsBuilder.append(
                            getString(R.string.new_version_error_move_template,
                                    srcFile.getAbsolutePath(),
                                    dstFile.getAbsolutePath()));
                }
            }

            // Delete temp directory
            FileUtils.deleteRecursive(new File(oldPathDirectory, "temp/"));

            // Move the rest of the old directory
            if (!hasErrors) {
                // The rest of the old folder is moved only when both earlier moves succeeded, so
                // after a failure the source tree stays where the error message says.
                File dstFile = StoragePaths.getOldVersionDirectory();
                if (!FileUtils.moveDirectory(oldPathDirectory, dstFile, false)) {
                    hasErrors = true;
                    errorsBuilder.append(
                            getString(R.string.new_version_error_move_template,
                                    oldPathDirectory.getAbsolutePath(),
                                    dstFile.getAbsolutePath()));
                }
            }
        }

        // Also reached when the old folder never existed, so a fresh install just clears the flag
        // and closes.
        if (!hasErrors) {
            // No errors. Remove update flag
            AppModel.getInstance(this).getPrefs().edit().remove("WAITING_FOR_UPDATE_98").commit();
            finish();
        } else {
            // The update flag stays set, and the screen shows one message per failed move.
            setContentVisibility(View.VISIBLE);
            statusText.setText(errorsBuilder.toString());
        }
    }

    @Override
    protected final void onPermissionGranted() {
        // Also called directly by requestStoragePermission when access is already held.
        migrateData();
        findViewById(R.id.btnStart).setVisibility(View.GONE);
    }

    @Override
    protected final void onPermissionDenied() {
        // The start button is kept visible so the user can retry through onOkClick.
        findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
        statusText.setText(R.string.new_version_error_no_access);
        setContentVisibility(View.VISIBLE);
    }

    /**
     * Request storage access permission
     * @param openApplicationSettings - open application settings if permission denied forever
     */
    private void requestStoragePermission(boolean openApplicationSettings){
        // If access is already held, this goes straight to onPermissionGranted without prompting.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A true result means the user refused before but not for good, so asking again still
            // shows the system dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request permission again
                requestPermissions( new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1231);
            } else {
                if(openApplicationSettings) {
                    // Open application settings
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI points the settings screen at this app's own details page.
                    Uri uri = Uri.parse("package:" + getPackageName());
                    settingsIntent.setData(uri);
                    startActivity(settingsIntent);
                    // Set after launching settings so that onResume, on return, rechecks the
                    // permission.
                    returnFromSettings = true;
                } else {
                    // Not asked yet, or refused for good: the answer, a refusal at once for the
                    // latter, comes back through onRequestPermissionsResult
                    requestPermissions( new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1231);
                }
            }
        } else {
            onPermissionGranted();
        }
    }

    private void setContentVisibility(int visibility){
        // Shared by onCreate, migrateData and onPermissionDenied to show or hide the content view
        // as a whole.
        findViewById(R.id.content).setVisibility(visibility);
    }
}
