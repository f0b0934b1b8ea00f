/*
 * Shows one measure date for the active user as a list: an images header row, a note header row,
 * then one row per measurement value, each fed by its own CursorLoader filtered on that date. The
 * date comes from the ARG_DATE argument, and falls back to today's measure date when the argument
 * is absent. Taps open edit dialogs for a value or for the note, and popup menus offer a graph for
 * each measurement and show or delete for each image. Images are added through a PicturePicker
 * that is kept in saved state. When the picker reports a new file, a miniature is made, a history
 * row for the date is ensured and an image row is inserted.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.PicturePicker;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.loaders.MeasureCommentLoader;
import ru.pelrotix.TrainingNote.models.MeasurementsGraphModel;
import ru.pelrotix.TrainingNote.ui.CursorImagesViewController;
import ru.pelrotix.TrainingNote.ui.activities.PhotoViewActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.UserMeasurementsListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.UserMeasureNoteEditDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.UserMeasurementEditDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;
import ru.pelrotix.TrainingNote.utils.ImageUtils;

public class UserMeasurementsListFragment extends ListFragment implements ListFragmentLoader.List, PicturePicker.OnResourceSelectListener, PicturePicker.OnFileCreateListener {

	/**
	 * Public argument key; the history list passes the date under it when opening this fragment.
	 */
	public static final String ARG_DATE = "date";
    private static final String SAVED_PICKER = "UserMeasurementsListFragment.SAVED_PICKER";

	private PicturePicker mPicturePicker;
	private UserMeasurementsListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the picker keeps whatever it held when it started an external activity, so a
        // result that arrives after the fragment is recreated can still be handled.
        if (savedInstanceState != null) {
            mPicturePicker = (PicturePicker) savedInstanceState.getSerializable(SAVED_PICKER);
        }

        // A fresh picker is only built when nothing was restored, and it points at the active
        // user's measurements folder.
        if (mPicturePicker == null) {
            mPicturePicker = new PicturePicker(AppFileUtils.getMeasurementsFolder(
                    AppModel.getInstance(getActivity()).getActiveUser()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_PICKER, mPicturePicker);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ListView listView = getListView();
		AppModel appModel = AppModel.getInstance(getActivity());

		View imagesItem = inflater.inflate(R.layout.list_item_measure_images, listView, false);
		// The image query's where clause fixes this fragment's date when the loader is built, so a
		// later setMeasureDate does not change a view that already exists.
		MeasureImagesViewController imagesViewController = new MeasureImagesViewController(
                getActivity(),
                imagesItem,
                new CursorLoader(
                        getActivity(),
                        DB_UserTables.MeasureImageTable.getUri(appModel.getActiveUser(), 0),
                        new String[] {
                                "_id",
                                "measure_image"
                        },
                        "measure_history_date = " + getMeasureDate(),
                        null,
                        null));
		getLoaderManager().initLoader(R.id.loader_measure_images, null, imagesViewController);
		listView.addHeaderView(imagesItem);

        View commentItem = inflater.inflate(R.layout.list_item_measure_comment, listView, false);
        MeasureCommentLoader commentLoader = new MeasureCommentLoader(
                new CursorLoader(
                        getActivity(),
                        DB_UserTables.MeasureHistoryTable.getUri(appModel.getActiveUser(), 0),
                        new String[] {
                            "measure_note"
                        },
                        "measure_date = " + getMeasureDate(),
                        null,
                        null),
                (TextView) commentItem.findViewById(R.id.txtNote));
        // Destroying first forces a new loader with the current date's query; initLoader alone
        // would keep an existing loader with this id and its old query.
        getLoaderManager().destroyLoader(R.id.loader_measure_comment);
        getLoaderManager().initLoader(R.id.loader_measure_comment, null, commentLoader);
        listView.addHeaderView(commentItem);

        mAdapter = new UserMeasurementsListAdapter(getActivity(), null, 0);
        // Rows are measurements joined with their dimension and this date's logged value, sorted
        // by measure_sort; the first column is the measurement _id, so list item ids are
        // measurement ids.
        ListFragmentLoader loaderCallback = new ListFragmentLoader(
				new CursorLoader(
						getActivity(),
						DB_UserTables.UserMeasurementsTable.getUri(appModel.getActiveUser(), getMeasureDate()),
						new String[] {
								"dict.measurements._id",
								"dict.measurements.measure_name",
								"dict.dimensions.dim_short_name",
								"dict.dimensions.dim_name",
								"measure_log.measure_history_date",
								"measure_log.measure_value"
						},
						null,
						null,
						"dict.measurements.measure_sort"

				),
				this,
				mAdapter);
        // Destroyed before init for the same reason as the comment loader: the query depends on
        // the current date.
        getLoaderManager().destroyLoader(R.id.loader_user_measurements);
		getLoaderManager().initLoader(R.id.loader_user_measurements, null, loaderCallback);
	}

    @Override
    public void onListItemClick(ListView l, View v, final int position, final long id) {
        switch (v.getId()) {
            case View.NO_ID:
                // Header rows report id -1, so a tap on a header opens the note editor for this
                // date; a real id is a measurement, and it opens the value editor for that
                // measurement on this date.
                if (id != -1) {
                    UserMeasurementEditDialog dialog = new UserMeasurementEditDialog();
                    dialog.setItemId(id);
                    dialog.setMeasureDate(getMeasureDate());
                    dialog.show(getChildFragmentManager(), UserMeasurementEditDialog.class.getName(), true);
                } else {
                    UserMeasureNoteEditDialog dialog = new UserMeasureNoteEditDialog();
                    dialog.setMeasureDate(getMeasureDate());
                    dialog.show(getChildFragmentManager(), UserMeasureNoteEditDialog.class.getName(), true);
                }
                break;

            default:
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.inflate(R.menu.measure_user_context_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.act_graph: {
                                Bundle args = new Bundle();
                                // The graph model is passed as a class, with the measurement id as
                                // its item; the title adds the measurement name for the tapped
                                // position.
                                args.putSerializable(GraphFragmentNew.EXTRA_MODEL, MeasurementsGraphModel.class);
                                args.putLong(MeasurementsGraphModel.ITEM_ID, id);
                                SimpleFragmentActivity.start(
                                        getActivity(),
                                        getString(R.string.activity_graph) + " " + mAdapter.getMeasureNameForPosition(position),
                                        GraphFragmentNew.class,
                                        args);
                                break;
                            }
                        }
                        return false;
                    }
                });
                popupMenu.show();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.act_edit:
                SimpleFragmentActivity.start(getActivity(), getString(R.string.app_name), MeasurementsListFragment.class, null);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDetach() {
        // All three loaders are removed here so that none outlives the fragment.
        getLoaderManager().destroyLoader(R.id.loader_measure_images);
        getLoaderManager().destroyLoader(R.id.loader_user_measurements);
        getLoaderManager().destroyLoader(R.id.loader_measure_comment);
        super.onDetach();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picker interprets the result and, when a file was produced, reports back through
		// onFileCreated on this fragment.
		if (mPicturePicker != null) {
			mPicturePicker.onActivityResult(getActivity(), this, requestCode, resultCode, data);
		}
	}

    /**
     * Merges the date into any existing arguments; setArguments is only allowed before the
     * fragment becomes active, so call this before the fragment is added.
     */
    public void setMeasureDate(long date) {
        Bundle args = getArguments();

        if (args == null) {
            args = new Bundle();
        }

        args.putLong(ARG_DATE , date);
        setArguments(args);
    }

    /**
     * After this, getMeasureDate falls back to today.
     */
    public void removeDate() {
        Bundle args = getArguments();

        // With no arguments there is nothing to remove, and getMeasureDate already returns today.
        if (args != null) {
            args.remove(ARG_DATE);
            setArguments(args);
        }
    }

    /**
     * Pages created without a date, like the first pager page, show today's measure date.
     */
    public long getMeasureDate() {
        Bundle args = getArguments();
        long result = 0;

        if (args != null && args.containsKey(ARG_DATE)) {
            result = args.getLong(ARG_DATE);
        } else {
            // Today is recomputed on every call rather than stored.
            result = DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis());
        }

        return result;
    }

    @Override
    public void onFileCreated(String folder, String fileName) {
        Activity activity = getActivity();

        // The result may arrive when the fragment is no longer attached; in that case nothing is
        // written.
        if (isAdded() && activity != null) {
            AppModel appModel = AppModel.getInstance(activity);
            // The miniature is written to the path given by AppFileUtils for this file name, after
            // the Miniatures folder under the picker's folder is created.
            FileUtils.createDir(folder + "/Miniatures");
            ImageUtils.createMiniature(
                    activity,
                    folder + "/" + fileName,
                    AppFileUtils.getMeasurementsMiniaturesFile(appModel.getActiveUser(), fileName),
                    ImageUtils.MINIATURE_SIZE);

            // Only the bare file name is stored, not the folder; full paths are rebuilt from the
            // user and the name when images are shown or deleted.
            ContentValues cv = new ContentValues();
            cv.put("measure_history_date", getMeasureDate());
            cv.put("measure_image", fileName);

            // Ensures a history row exists for this date before the image row is inserted, so the
            // history list has a date entry under which the image is counted.
            DataBaseUtils.createMeasureHistory(activity, appModel.getActiveUser(), getMeasureDate());
            activity.getContentResolver().insert(
                    DB_UserTables.MeasureImageTable.getUri(appModel.getActiveUser(), 0),
                    cv);
        }
    }

    @Override
    public void showSelectImageActivity() {
        // Inside the pager the picker is started from the parent fragment, so the result lands on
        // the parent, which passes it on; standalone, this fragment starts it itself.
        Fragment fragment = getParentFragment();
        if (fragment == null) {
            fragment = this;
        }

        mPicturePicker.showSelectImageActivity(fragment);
    }

    @Override
    public void showCameraActivity() {
        // Same choice of starting fragment as for the gallery, so camera results follow the same
        // forwarding path.
        Fragment fragment = getParentFragment();
        if (fragment == null) {
            fragment = this;
        }

        mPicturePicker.showCameraActivity(fragment);
    }

    /**
     * Shown through the child fragment manager, so this fragment is the dialog's parent.
     */
    private void showSelectResourceDialog() {
        new PicturePicker.SelectResourceDialog().show(getChildFragmentManager(),
                PicturePicker.SelectResourceDialog.class.getName(),
                true);
    }

	/**
	 * Binds the images header to the image cursor, using measure_image as the resource name and
	 * _id as the item id, with a context button on each image.
	 */
	private class MeasureImagesViewController extends CursorImagesViewController {

        public MeasureImagesViewController(Context context, View view, CursorLoader loader) {
            super(context, view, R.layout.list_item_image_contexted, loader, "measure_image", "_id");
        }

        @Override
        protected void onImageClick(View imagePanel, long itemId, String resourceName) {
            // Opens the full-size file, not the miniature, resolved from the active user and the
            // stored name.
            String fileName = AppFileUtils.getMeasureFileName(
                    AppModel.getInstance(getActivity()).getActiveUser(),
                    resourceName);
            PhotoViewActivity.show(getActivity(), fileName);
        }

        @Override
        protected void onContextButtonClick(final View imagePanel, final long itemId, final String resourceName) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), imagePanel);
            popupMenu.inflate(R.menu.measure_image_context_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.act_show:
                            onImageClick(imagePanel, itemId, resourceName);
                            break;

                        case R.id.act_delete: {
                            // The dialog carries both the row id, used to delete the database row,
                            // and the file name, used to delete the files.
                            DeleteMeasureImageDialog dialog = new DeleteMeasureImageDialog();
                            dialog.setItemId(itemId);
                            dialog.setItemName(resourceName);
                            dialog.setTexts(null, getString(R.string.measure_image_delete_message));
                            dialog.show(getChildFragmentManager(), "DeleteMeasureImage", true);
                            break;
                        }
                    }
                    return false;
                }
            });
            popupMenu.show();
        }

        @Override
        protected void onAddClick() {
            showSelectResourceDialog();
        }

        @Override
        protected String getImageFilePath(String resourceName) {
            String user = AppModel.getInstance(getActivity()).getActiveUser();
            String fileName = AppFileUtils.getMeasureMiniFileName(user, resourceName);

            // Create the miniature on demand when only the full-size image exists
            if (!new File(fileName).exists()) {
                FileUtils.createDir(AppFileUtils.getMeasurementsMiniaturesFolder(user));

                String imagePath = AppFileUtils.getMeasureFileName(user, resourceName);
                if (new File(imagePath).exists()) {
                    ImageUtils.createMiniature(getActivity(), imagePath, fileName, ImageUtils.MINIATURE_SIZE);
                }
            }

            return fileName;
        }
    }

    /**
     * Keeps the file name in the fragment arguments next to the item id, so both survive
     * recreation of the dialog.
     */
    public static class DeleteMeasureImageDialog extends YesNoDialog {

        private static final String ARG_ITEM_NAME = "itemName";

        public void setItemName(String itemName) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putString(ARG_ITEM_NAME, itemName);
            setArguments(args);
        }

        public String getItemName() {
            Bundle args = getArguments();
            return args!= null ? args.getString(ARG_ITEM_NAME) : null;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    String user = AppModel.getInstance(getActivity()).getActiveUser();

                    // Runs only for the positive button: the image row is removed by _id, then the
                    // files named by the stored resource name.
                    getActivity().getContentResolver().delete(
                            DB_UserTables.MeasureImageTable.getUri(user, 0),
                            "_id = " + getItemId(),
                            null);

                    AppFileUtils.deleteMeasureImages(user, getItemName());
                    break;
            }
        }
    }

}
