/*
 * Edits one exercise row through the content provider: it updates the row, inserts a new one, or
 * inserts a copy that gets its own image rows and files. onCreateView fills four lookup spinners
 * and two dimension spinners from cursors, loads the row's fields, and selects spinner entries by
 * id. It then lists the row's images in an image controller that shares the mAddedImageFiles list.
 * Picking, viewing and deleting pictures go through the inner controller, PicturePicker and a
 * child confirmation dialog, which change only the in-memory lists mAddedImageFiles and
 * mRemovedImageFiles; both lists and the picker are kept in the saved state. Database rows and
 * stored files change only when the OK action runs onPositiveButtonClick, which writes the
 * exercise row first so its id is known before image rows are inserted.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import ru.pelrotix.TrainingNote.PicturePicker;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.ui.ArrayImagesViewController;
import ru.pelrotix.TrainingNote.ui.ArrayImagesViewController.ImageItem;
import ru.pelrotix.TrainingNote.ui.activities.PhotoViewActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;
import ru.pelrotix.TrainingNote.utils.ImageUtils;
import ru.pelrotix.TrainingNote.utils.textvalidator.BaseTextValidator;
import ru.pelrotix.TrainingNote.utils.textvalidator.NoEmptyTextValidator;

/**
 * Exercise base edit fragment
 */
public class ExercisesBaseItemEditFragment extends BaseFragment implements PicturePicker.OnFileCreateListener {

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate: the
     * picker as a Serializable, the two image lists as Parcelable lists.
     */
    private static final String SAVED_PICKER = "ExercisesBaseItemEditFragment.SAVED_PICKER";
    private static final String SAVED_ADDED_IMAGES = "addedImages";
    private static final String SAVED_REMOVED_IMAGES = "removedImages";

    // Common args
    public static final String ARG_ITEM_ID = "itemId";
    /**
     * Argument keys read by getItemId and isCopy. A missing item id reads as 0, meaning a new
     * exercise; ARG_COPY with a nonzero id loads the source row but makes saving insert a new row
     * instead of updating it.
     */
    public static final String ARG_COPY = "copy";

    // View variables
    private EditText mEditName;
    private EditText mEditDescription;
    private EditText mEditInstruction;
    private EditText mEditAdvice;
    private Spinner mSpinMuscle;
    private Spinner mSpinType;
    private Spinner mSpinShell;
    private Spinner mSpinLevel;
    private Spinner mSpinDim1;
    private Spinner mSpinDim2;

    // Image viewer
    private ExerciseImagesViewController mImagesViewController;
    /**
     * Images currently shown, and the same list object the image controller draws. Items with id 0
     * were picked in this session and sit in the temp folder; the others are stored images whose
     * id is their image row id.
     */
    private ArrayList<ImageItem> mAddedImageFiles = new ArrayList<ImageItem>();
    /**
     * Stored images deleted in this session, still on disk and in the database until saving; items
     * with id 0 are never put here.
     */
    private ArrayList<ImageItem> mRemovedImageFiles = new ArrayList<ImageItem>();
    /**
     * Picker that starts the image chooser and reports each created file back through
     * onFileCreated; it is kept in the saved state.
     */
    private PicturePicker mPicturePicker;

    // Validators
    private BaseTextValidator mNameValidator;

    /**
     * Enables the options menu for the OK action and restores the image lists and picker. Restored
     * lists replace the fresh empty ones, so onCreateView must not add the stored images to them a
     * second time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mAddedImageFiles = savedInstanceState.getParcelableArrayList(SAVED_ADDED_IMAGES);
            mRemovedImageFiles = savedInstanceState.getParcelableArrayList(SAVED_REMOVED_IMAGES);
            mPicturePicker = (PicturePicker) savedInstanceState.getSerializable(SAVED_PICKER);
        }
        // Made on first start, or when the saved state held no picker, with the temp folder, the
        // same folder the save step later moves picked files out of.
        if (mPicturePicker == null) {
            mPicturePicker = new PicturePicker(AppFileUtils.getTempFolder());
        }
    }

    /**
     * Builds the form, fills each spinner from its own cursor, and for a nonzero id loads the
     * row's values and image list. The spinner cursors stay open for their adapters. The image
     * controller is created last, over mAddedImageFiles, so it shows both restored and freshly
     * loaded images.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exercise_base_edit_item, container, false);
        mSpinMuscle = (Spinner) view.findViewById(R.id.spinMuscle);
        mSpinType = (Spinner) view.findViewById(R.id.spinType);
        mSpinShell = (Spinner) view.findViewById(R.id.spinShell);
        mSpinLevel = (Spinner) view.findViewById(R.id.spinLevel);
        mEditName = (EditText) view.findViewById(R.id.edName);
        mSpinDim1 = (Spinner) view.findViewById(R.id.spinDim1);
        mSpinDim2 = (Spinner) view.findViewById(R.id.spinDim2);
        mEditDescription = (EditText) view.findViewById(R.id.edDescription);
        mEditInstruction = (EditText) view.findViewById(R.id.edInstruction);
        mEditAdvice = (EditText) view.findViewById(R.id.edAdvice);

        // Create validators
        mNameValidator = new NoEmptyTextValidator(getString(R.string.text_validation_message_empty));

        // Set validators
        mEditName.setOnFocusChangeListener(mNameValidator);

        // Setup spinners
        Cursor muscleCursor = setupSpinner(mSpinMuscle, DbExTables.ExerciseMuscleTable.CONTENT_URI,
                "exercise_muscle_name");
        Cursor typeCursor = setupSpinner(mSpinType, DbExTables.ExerciseTypeTable.CONTENT_URI,
                "exercise_type_name");
        Cursor shellCursor = setupSpinner(mSpinShell, DbExTables.ExerciseShellTable.CONTENT_URI,
                "exercise_shell_name");
        Cursor levelCursor = setupSpinner(mSpinLevel, DbExTables.ExerciseLevelTable.CONTENT_URI,
                "exercise_level_name");
        // The dimension spinners are built as setupSpinner does, but over cursors from
        // DataBaseUtils, one per flag value, both showing dim_name.
        Cursor dim1Cursor = DataBaseUtils.getDimensionListCursor(getActivity(), false);
        Cursor dim2Cursor = DataBaseUtils.getDimensionListCursor(getActivity(), true);
        SimpleCursorAdapter dim1Adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                dim1Cursor,
                new String[] {"dim_name"},
                new int[] {android.R.id.text1},
                0);
        dim1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinDim1.setAdapter(dim1Adapter);
        SimpleCursorAdapter dim2Adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                dim2Cursor,
                new String[] {"dim_name"},
                new int[] {android.R.id.text1},
                0);
        dim2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinDim2.setAdapter(dim2Adapter);

        // Fill fields values
        long id = getItemId();
        // Id 0 means a new exercise, so the texts stay empty and each spinner keeps its first
        // entry; a copy loads its source row here just as an edit does.
        if (id != 0) {
            Cursor cursor = getActivity().getContentResolver().query(
                    DbExTables.ExercisesBaseTable.getUri(id),
                    null,
                    null,
                    null,
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mEditName.setText(
                            cursor.getString(cursor.getColumnIndex("exercise_name")));
                    mEditDescription.setText(
                            cursor.getString(cursor.getColumnIndex("desc")));
                    mEditInstruction.setText(
                            cursor.getString(cursor.getColumnIndex("instruction")));
                    mEditAdvice.setText(
                            cursor.getString(cursor.getColumnIndex("advice")));
                    // Foreign key ids are read as longs and matched against the _id column of each
                    // spinner cursor, because a spinner selects by position, not by id.
                    long muscleId = cursor.getLong(cursor.getColumnIndex("exercise_muscle_id"));
                    long typeId = cursor.getLong(cursor.getColumnIndex("exercise_type_id"));
                    long shellId = cursor.getLong(cursor.getColumnIndex("exercise_shell_id"));
                    long levelId = cursor.getLong(cursor.getColumnIndex("exercise_level_id"));
                    long dim1 = cursor.getLong(cursor.getColumnIndex("dim_1_id"));
                    long dim2 = cursor.getLong(cursor.getColumnIndex("dim_2_id"));
                    setSpinSelectionById(mSpinMuscle, muscleCursor, muscleId);
                    setSpinSelectionById(mSpinType, typeCursor, typeId);
                    setSpinSelectionById(mSpinShell, shellCursor, shellId);
                    setSpinSelectionById(mSpinLevel, levelCursor, levelId);
                    setSpinSelectionById(mSpinDim1, dim1Cursor, dim1);
                    setSpinSelectionById(mSpinDim2, dim2Cursor, dim2);
                }
                // The item cursor is closed here. The spinner cursors are closed in onDestroyView,
                // because the adapters still read them.
                cursor.close();
            }

            // Fill images
            cursor = getActivity().getContentResolver().query(
                    DbExTables.ExercisesImageBaseTable.CONTENT_URI,
                    null,
                    "exercise_id=" + id,
                    null,
                    null);

            if (cursor != null) {
                // A rebuilt view keeps the list it had (saved with the state, or of this same
                // instance), so the stored images are added only to a fresh one.
                if (savedInstanceState == null && mImagesViewController == null && cursor.moveToFirst()) {
                    // Column indexes are looked up once before the loop. Each row becomes an
                    // ImageItem with its nonzero row id, which later marks it as stored.
                    int fileNameColumn = cursor.getColumnIndex("file_name");
                    int idColumn = cursor.getColumnIndex("_id");
                    do {
                        ImageItem img = new ImageItem(cursor.getLong(idColumn),
                                cursor.getString(fileNameColumn));
                        mAddedImageFiles.add(img);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

        }

        // Image viewer
        mImagesViewController = new ExerciseImagesViewController(getActivity(),
                view.findViewById(R.id.imagesView),
                mAddedImageFiles);
        // Draws the list now; each later change to mAddedImageFiles is followed by another
        // refresh.
        mImagesViewController.refresh();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner cursors made in onCreateView are closed with its view.
        for (Spinner spin : new Spinner[] {mSpinMuscle, mSpinType, mSpinShell, mSpinLevel, mSpinDim1, mSpinDim2}) {
            ((SimpleCursorAdapter) spin.getAdapter()).changeCursor(null);
        }
    }

    /**
     * Saves what onCreate reads back: both image lists and the picker. Texts and spinner
     * selections are not put here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVED_ADDED_IMAGES, mAddedImageFiles);
        outState.putParcelableArrayList(SAVED_REMOVED_IMAGES, mRemovedImageFiles);
        outState.putSerializable(SAVED_PICKER, mPicturePicker);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every result to the picker with this fragment as listener, so a created image
        // comes back through onFileCreated.
        mPicturePicker.onActivityResult(getActivity(), this, requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exercises_base_item_edit_menu, menu);
    }

    /**
     * Only the OK item is handled here; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.act_ok:
                onPositiveButtonClick();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves in a fixed order: validate the name, write the exercise row, remove deleted images,
     * bring in new images and insert their rows, then close the activity. The row comes first
     * because a new or copied exercise needs its inserted id for the image rows and copied file
     * names.
     */
    protected void onPositiveButtonClick() {
        // A failing name stops the save with nothing written and the screen left open.
        if (!mNameValidator.validate(mEditName)) {
            return;
        }

        // Write values
        ContentValues values = new ContentValues();
        // Only the name is trimmed; the other texts are stored as typed.
        values.put("exercise_name", mEditName.getText().toString().trim());
        values.put("desc", mEditDescription.getText().toString());
        values.put("instruction", mEditInstruction.getText().toString());
        values.put("advice", mEditAdvice.getText().toString());
        // For a cursor adapter getSelectedItemId is the _id of the selected row, so each spinner
        // yields its foreign key directly.
        values.put("exercise_muscle_id", mSpinMuscle.getSelectedItemId());
        values.put("exercise_type_id", mSpinType.getSelectedItemId());
        values.put("exercise_shell_id", mSpinShell.getSelectedItemId());
        values.put("exercise_level_id", mSpinLevel.getSelectedItemId());
        values.put("dim_1_id", mSpinDim1.getSelectedItemId());
        values.put("dim_2_id", mSpinDim2.getSelectedItemId());
        long id = getItemId();
        // Updates only an existing row that is not being copied. New items and copies insert
        // instead, and id becomes the new row's id taken from the last path segment of the
        // returned uri; a uri ending in /42 gives 42.
        if (id != 0 && !isCopy()) {
            getActivity().getContentResolver().update(
                    DbExTables.ExercisesBaseTable.getUri(id),
                    values,
                    null,
                    null);
        } else {
            Uri result = getActivity().getContentResolver().insert(
                    DbExTables.ExercisesBaseTable.CONTENT_URI,
                    values);
            id = Integer.parseInt(result.getLastPathSegment());
        }

        // In copy mode the source exercise keeps its stored images and their rows; the copy gets
        // its own below.
        if (!isCopy()) {
            // Remove old images
            for (ImageItem item: mRemovedImageFiles) {
                // Each removed stored image loses its file and its image row, the row being
                // addressed by the id the item carries.
                FileUtils.delete(AppFileUtils.getExerciseFileName(getActivity(), item.name));
                getActivity().getContentResolver().delete(
                        DbExTables.ExercisesImageBaseTable.getUri(item.id),
                        null,
                        null);
            }
        }

        // Copy files
        FileUtils.createDir(AppFileUtils.getExercisesImagesFolder());
        // For an edit only images picked in this session are handled here. For a copy every listed
        // image gets a new row under the new id.
        for (ImageItem item: mAddedImageFiles) {
            // Id 0 marks an image picked in this session that still sits in the temp folder.
            // Stored images already have a file and a row, which a copy gets its own of.
            if (item.id == 0 || isCopy()) {
                String name = item.name;
                String path = AppFileUtils.getExerciseFileName(getActivity(), name);
                // A picked image is moved, not copied, from the temp folder into the images folder
                // under its own name, and that name goes into the row.
                if (item.id == 0) {
                    File source = new File(AppFileUtils.getTempFolder(), item.name);
                    File dest = new File(AppFileUtils.getExercisesImagesFolder(), item.name);
                    FileUtils.rename(source, dest);
                } else if (!path.equals(AppFileUtils.IMG_ASSET_FOLDER + "/" + name)) {
                    // A stored file is copied under a name of the copy (a bundled one is shared),
                    // so removing a picture from one of the two exercises leaves the other's.
                    name = id + "_" + name;
                    // For example, a copy with new id 57 of a stored pic.jpg writes the file and
                    // row as 57_pic.jpg, while an asset image keeps its plain name in the new row.
                    FileUtils.copy(path, AppFileUtils.getExercisesImagesFolder() + name);
                }
                // Add files descriptions in database
                values = new ContentValues();
                // name is the final file name: the picked name, the prefixed copy name, or the
                // unchanged asset name.
                values.put("file_name", name);
                values.put("exercise_id", id);
                getActivity().getContentResolver().insert(DbExTables.ExercisesImageBaseTable.CONTENT_URI, values);
            }
        }

        // Closes the host activity once all writes above have run.
        getActivity().finish();
    }

    /**
     * Closes the activity without writing anything to the database.
     */
    protected void onNegativeButtonClick() {
        getActivity().finish();
    }

    /**
     * Returns the item id argument, or 0 when there are no arguments or the key is absent.
     */
    public long getItemId() {
        Bundle args = getArguments();
        return args != null ? args.getLong(ARG_ITEM_ID) : 0;
    }

    /**
     * Returns the copy flag, or false when there are no arguments or the key is absent.
     */
    public boolean isCopy() {
        Bundle args = getArguments();
        return args != null ? args.getBoolean(ARG_COPY) : false;
    }

    /**
     * Walks the cursor from its last row back toward the first and selects the position whose _id
     * equals id. The loop ends at position 0 without comparing it, so when the match is the first
     * row, or nothing matches, no call is made and the spinner keeps its current selection, the
     * first entry for a new adapter. An empty cursor leaves position at -1 and the loop never
     * runs. The adapter's own cursor is moved; the adapter positions it again when it binds a row.
     */
    private void setSpinSelectionById(Spinner spinner, Cursor cursor, long id) {
        int idColumn = cursor.getColumnIndex("_id");
        cursor.moveToLast();
        while (cursor.getPosition() > 0) {
            if (cursor.getLong(idColumn) == id) {
                spinner.setSelection(cursor.getPosition());
                break;
            }
            cursor.moveToPrevious();
        }
    }

    /**
     * Called from the confirmation dialog with the image's id and name. Items are matched on both,
     * since every picked image shares id 0 and only the name tells them apart. A picked image is
     * just dropped from the list; a stored one also goes into mRemovedImageFiles so saving deletes
     * it. With no match nothing changes.
     */
    protected void handleImageDeletion(long id, String name) {
        // Seek item
        ImageItem deletedItem = null;
        for (ImageItem item: mAddedImageFiles) {
            if (item.id == id && item.name.equals(name)) {
                deletedItem = item;
                break;
            }
        }
        if (deletedItem != null) {
            mAddedImageFiles.remove(deletedItem);
            // Stored images are removed from the database on save
            if (deletedItem.id != 0) {
                mRemovedImageFiles.add(deletedItem);
            }
            mImagesViewController.refresh();
        }
    }

    /**
     * Confirmation dialog opened from the image popup menu. It carries the image id, set through
     * setItemId, and the name in its arguments, and on the positive button passes both to the
     * parent fragment.
     */
    public static class DeleteImageDialog extends YesNoDialog {

        private static final String ARG_ITEM_NAME = "itemName";

        /**
         * Adds the name to any existing arguments instead of replacing them, so values already put
         * there stay.
         */
        public void setItemName(String text) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putString(ARG_ITEM_NAME, text);
            setArguments(args);
        }

        public String getItemName() {
            Bundle args = getArguments();
            return args != null ? args.getString(ARG_ITEM_NAME) : null;
        }

        /**
         * Only the positive button acts; the cast holds because the dialog is shown through this
         * fragment's child fragment manager.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ((ExercisesBaseItemEditFragment)getParentFragment()).handleImageDeletion(getItemId(), getItemName());
            }
        }

    }

    /**
     * Called by the picker after an image file is written under path. The new item gets id 0 to
     * mark it as unsaved, and a miniature is made beside it before the list is redrawn.
     */
    @Override
    public void onFileCreated(String path, String filename) {
        Activity activity = getActivity();
        // With the fragment detached there is no activity to build the miniature or toast with, so
        // the file is ignored.
        if (!isAdded() || (activity == null)) {
            return;
        }

        mAddedImageFiles.add(new ImageItem(0, filename));
        // The miniature path joins folder and name with no separator, the same form
        // getImageFilePath builds for picked images, so the two must change together.
        FileUtils.createDir(path + "/Miniatures");
        ImageUtils.createMiniature(activity, path + "/" + filename, path + "/Miniatures" + filename, ImageUtils.MINIATURE_SIZE);
        Toast.makeText(activity, "Image added:" + filename, Toast.LENGTH_LONG).show();
        mImagesViewController.refresh();
    }

    /**
     * Queries only _id and the given text column, binds that column to the standard spinner row,
     * and returns the cursor so onCreateView can match ids against it. The cursor stays with the
     * adapter until onDestroyView.
     */
    private Cursor setupSpinner(Spinner spin, Uri uri, String text) {
        Cursor cursor = getActivity().getContentResolver().query(
                uri,
                new String[] {
                        "_id", text
                },
                null,
                null,
                null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item,
                cursor,
                new String[] {text},
                new int[] {android.R.id.text1},
                0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        return cursor;
    }

    /**
     * Image strip over the shared mAddedImageFiles list: opens the viewer on click, offers show
     * and delete from a popup, starts the picker on add and supplies miniature paths. Id 0 again
     * separates picked temp images from stored ones.
     */
    private class ExerciseImagesViewController extends ArrayImagesViewController {

        public ExerciseImagesViewController(Context context, View root,
                                             ArrayList<ImageItem> items) {
            super(context, root, R.layout.list_item_image_contexted,  items);
        }

        @Override
        protected void onImageClick(View view, long id, String fileName) {
            String path;
            // Stored images resolve through AppFileUtils; a picked one is opened straight from the
            // temp folder.
            if (id != 0) {
                path = AppFileUtils.getExerciseFileName(ExercisesBaseItemEditFragment.this.getActivity(), fileName);
            } else {
                path = AppFileUtils.getTempFolder() + fileName;
            }
            PhotoViewActivity.show(ExercisesBaseItemEditFragment.this.getActivity(), path);
        }

        @Override
        protected void onContextButtonClick(final View view, final long id, final String name) {
            PopupMenu menu = new PopupMenu(ExercisesBaseItemEditFragment.this.getActivity(), view);
            menu.inflate(R.menu.exercises_base_item_image_context_menu);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch(item.getItemId()) {
                        case R.id.act_show:
                            onImageClick(view, id, name);
                            break;
                        case R.id.act_delete:
                            // Deletion is only confirmed here; the list changes in
                            // handleImageDeletion after the positive answer.
                            DeleteImageDialog dialog = new DeleteImageDialog();
                            dialog.setItemId(id);
                            dialog.setItemName(name);
                            dialog.setTexts(null,
                                    ExercisesBaseItemEditFragment.this.getString(R.string.exercises_base_item_image_delete_message));
                            dialog.show(ExercisesBaseItemEditFragment.this.getChildFragmentManager(),
                                    "DeleteExerciseImage",
                                    true);
                            break;
                    }
                    return false;
                }
            });
            menu.show();
        }

        @Override
        protected void onAddClick() {
            // Starts the chooser with this fragment, so the result comes back to its
            // onActivityResult.
            mPicturePicker.showSelectImageActivity(ExercisesBaseItemEditFragment.this);
        }

        /**
         * Returns the miniature path for one list entry, making a stored or asset image's
         * miniature on first use; picked images already got theirs in onFileCreated.
         */
        @Override
        protected String getImageFilePath(String name) {
            String path = AppFileUtils.getExerciseFileName(ExercisesBaseItemEditFragment.this.getActivity(), name);
            String miniPath;
            // An asset image has the asset path "img/<name>", as the branch below shows. Otherwise
            // a path with no file on disk means a picked image whose miniature lives in the temp
            // folder.
            boolean isAsset = path.equals(AppFileUtils.IMG_ASSET_FOLDER + "/" + name);
            if (!isAsset && !(new File(path)).exists()) {
                // Local file
                miniPath = AppFileUtils.getTempFolder() + "/Miniatures" + name;
            } else  {
                // Stored or default file
                miniPath = AppFileUtils.getExerciseMiniFileName(name);
                // Each miniature is made once and then reused, with its folder created first in
                // case it is not there yet.
                if (!(new File(miniPath)).exists()) {
                    // Create miniature
                    FileUtils.createDir(AppFileUtils.getExercisesMiniImagesFolder());
                    if (isAsset) {
                        // Default from assets
                        ImageUtils.createMiniatureFromAssets(ExercisesBaseItemEditFragment.this.getActivity(), path, miniPath, ImageUtils.MINIATURE_SIZE);
                    } else {
                        // DB file
                        ImageUtils.createMiniature(ExercisesBaseItemEditFragment.this.getActivity(), path, miniPath, ImageUtils.MINIATURE_SIZE);
                    }
                }
            }
            return miniPath;
        }

    }
}
