/*
 * Brings a picture into a given folder from either the system content picker or the camera.
 * showSelectImageActivity or showCameraActivity launches from a fragment with a request code, and
 * the fragment passes the result to onActivityResult. That method resolves the picked image to a
 * file path or takes the camera's temp file, copies or moves it under a new name into the folder,
 * and reports the name to the listener. The camera file is kept between launch and result, so the
 * same instance must handle both. SelectResourceDialog lets the user pick the source through its
 * parent fragment.
 */
package ru.pelrotix.TrainingNote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.Serializable;

import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;
import ru.pelrotix.TrainingNote.utils.ImageUtils;

public class PicturePicker implements Serializable {

	public static final int REQUEST_PICK_IMAGE = 101;

	public static final int REQUEST_PICK_CAMERA = 102;

	protected String mFolder;

	/**
	 * Set by showCameraActivity and read by onActivityResult for camera results. The camera writes
	 * its picture here.
	 */
	private File mCameraFile;

	public PicturePicker(String picturesFolder) {
		mFolder = picturesFolder;
	}

	@SuppressLint("NewApi")
	public void onActivityResult(Context context, OnFileCreateListener listener, int requestCode, int resultCode, Intent data) {
		// Gallery results need an Intent carrying the URI. Camera results do not, because their
		// file was chosen before launch. Cancelled results and other request codes do nothing.
		if (resultCode == Activity.RESULT_OK
				&& ((requestCode == REQUEST_PICK_IMAGE && data != null) || requestCode == REQUEST_PICK_CAMERA)) {

			//create dir for file if it is not exists
			FileUtils.createDir(mFolder);
			ImageUtils.setNoMedia(mFolder, true);

			File pictureFile;

			if (requestCode == REQUEST_PICK_IMAGE) {
				Uri selectedImage = data.getData();
				String[] column = {MediaStore.Images.Media.DATA};

				Cursor cursor = context.getContentResolver().
						query(selectedImage, column, null, null, null);
				// No row or no DATA column gives no path.
				int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(column[0]) : -1;
				String fileName = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				cursor.close();

				// On API 19+ document URIs can return no DATA path. The document id has the form
				// "type:id", and the part after the colon is looked up by _ID in external images.
				// Other URIs, and ids without a colon, have nothing to look up.
				if (fileName == null && Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, selectedImage)
						&& DocumentsContract.getDocumentId(selectedImage).contains(":")) {
					String wholeID = DocumentsContract.getDocumentId(selectedImage);
					// Example: a document id of "image:42" gives "42", which is matched against
					// _ID.
					String id = wholeID.split(":")[1];
					String sel = MediaStore.Images.Media._ID + "=?";
					cursor = context.getContentResolver().
							query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									column, sel, new String[]{id}, null);
					columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(column[0]) : -1;
					fileName = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					cursor.close();
				}

				// A picture without a file path is not taken.
				if (fileName == null) {
					return;
				}
				pictureFile = new File(fileName);
			} else {
				pictureFile = mCameraFile;
			}

			// The new name joins the generated name with the source file's extension.
			String uniqueFileName = AppFileUtils.getUniqueFileName() + FileUtils.getFileExtension(pictureFile.getName());


			// A picked image is copied and its source left in place. The camera's temp file is
			// moved instead.
			if (requestCode == REQUEST_PICK_IMAGE) {
				FileUtils.copy(pictureFile, new File(mFolder, uniqueFileName));
			} else {
				FileUtils.rename(pictureFile, new File(mFolder, uniqueFileName));
			}

			// Called only after the file is in place, with the target folder and new name rather
			// than the source path.
			listener.onFileCreated(mFolder, uniqueFileName);
		}
	}

	public void showSelectImageActivity(Fragment fragment) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		fragment.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
	}

	public void showCameraActivity(Fragment fragment) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A new temp file is made on each launch and replaces any earlier one.
		mCameraFile = AppFileUtils.getTempMediaFile(AppFileUtils.MEDIA_TYPE_IMAGE);
		// Without a file to write to (no temp folder) the camera is not started.
		if (mCameraFile == null) {
			return;
		}
		Uri cameraUri = Uri.fromFile(mCameraFile);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		fragment.startActivityForResult(cameraIntent, PicturePicker.REQUEST_PICK_CAMERA);
	}

	/**
	 * Item 0 selects from the gallery and item 1 opens the camera. The choice reaches the parent
	 * fragment only if it implements OnResourceSelectListener; otherwise the tap just closes the
	 * dialog.
	 */
	public static class SelectResourceDialog extends BaseDialogFragment {

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.measure_image_add_title);
			dialogBuilder.setItems(new String[]{
							getString(R.string.measure_image_add_item_select),
							getString(R.string.measure_image_add_item_camera)},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Fragment parent = getParentFragment();
							if (parent instanceof OnResourceSelectListener) {
								switch (which) {
									case 0:
										((OnResourceSelectListener) parent).showSelectImageActivity();
										break;
									case 1:
										((OnResourceSelectListener) parent).showCameraActivity();
										break;
								}
							}
						}
					});
			return dialogBuilder.create();
		}
	}

	public interface OnResourceSelectListener {
		void showSelectImageActivity();

		void showCameraActivity();
	}

	public interface OnFileCreateListener {
		void onFileCreated(String folder, String fileName);
	}
}
