/*
 * Lists exercises grouped by muscle. A ListFragmentLoader feeds muscle groups, plus an extra group
 * with id 0 for exercises without one, into an adapter built in onAttach with the filter read from
 * preferences. There are three modes. Normally, tapping a row opens the exercise. With
 * ARG_SELECT_MODE, tapping a row returns the exercise id to the calling activity. With
 * ARG_PROGRAM_ID present, a check-list adapter marks exercises already in that program and the add
 * button inserts program rows. The stored filter is reread and applied on every onResume, which
 * picks up changes made on the filter screen.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.models.ExerciseGraphModel;
import ru.pelrotix.TrainingNote.themes.view.AutoHideLayout;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.ExerciseBaseCheckListAdapter;
import ru.pelrotix.TrainingNote.ui.adapters.ExercisesBaseListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

/**
 * Фрагмент для списка упражнений из локальной базы данных
 */
public class ExercisesBaseFragment
        extends
            ExpandableListFragment
        implements
            ListFragmentLoader.TreeList
{
    /**
     * Loader ids used with this fragment's LoaderManager. Both are destroyed before init in
     * onAttach and again in onDetach.
     */
    public static final int LOADER_EXERCISES_GROUP_BASE = 205;
    public static final int LOADER_EXERCISES_CHECKED = 206;

    /**
     * Request code used when opening the filter screen. The new filter reaches the list through
     * preferences in onResume.
     */
    public static final int REQUEST_FILTER = 201;   // Для открытия запущеного на результат фильтра

    /**
     * Read through isSelectMode. When true, a child click returns EXTRA_EXERCISE_ID instead of
     * opening the exercise.
     */
    public static final String ARG_SELECT_MODE = "isSelectMode"; // Режим выбора упражнения. Для возврата id упражнения
    /**
     * Program mode depends on whether this key is present, not on its value. The btnAdd handler
     * reads it unconditionally.
     */
    public static final String ARG_PROGRAM_ID = "ProgramId";
    public static final String ARG_DEF_MICROPERIOD = "microperiod";
    public static final String ARG_DEF_DYNAMIC_TIMEOUT= "dynamicTimeout";
    public static final String EXTRA_EXERCISE_ID = "exerciseId";

    /**
     * Created in onAttach. In program mode it holds an ExerciseBaseCheckListAdapter; otherwise it
     * holds the plain list adapter.
     */
    private ExercisesBaseListAdapter adapter;
    private AutoHideLayout mFilterLayout;
    private TextView mFilterStatusText;
    /**
     * Sort position for the next exercise added to the program. It starts at the program's
     * exercise count and is post-incremented on each add.
     */
    private int mExerciseSortIndex;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.fragment_exercise_base_list, container, false );
    }

    @Override
    public void onViewCreated( View v, Bundle savedInstanceState )
    {
        super.onViewCreated( v, savedInstanceState );

        ExpandableListView exListView = getListView();
        // A null indicator removes the default expand arrows from the group rows.
        exListView.setGroupIndicator( null );

        exListView.setOnChildClickListener( new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick( ExpandableListView parent, View v, int groupPosition, int childPosition, long id )
            {
                // Only rows with a positive id act; others are ignored. The method returns true in
                // every case, so the click is always consumed.
                if ( id > 0 )
                {
                    // getActivity is null once the fragment is detached, so the click is then
                    // ignored.
                    Activity a = getActivity();

                    if ( a != null )
                    {
                        if( isSelectMode() )
                        {
                            Intent dataIntent = new Intent();
                            // The id goes out as a long extra; the caller reads it under
                            // EXTRA_EXERCISE_ID.
                            dataIntent.putExtra( EXTRA_EXERCISE_ID, id );
                            a.setResult( Activity.RESULT_OK, dataIntent );
                            a.finish();
                        }
                        else
                        {
                            Bundle args = new Bundle();
                            args.putLong( ExercisesBaseItemFragment.ARG_ITEM_ID, id );
                            SimpleFragmentActivity.start(
                                    a,
                                    getString( R.string.activity_exercise_show),
                                    ExercisesBaseItemFragment.class,
                                    args );
                        }
                    }
                }

                return true;
            }
        } );

        mFilterLayout = ( AutoHideLayout ) v.findViewById( R.id.layout_filter );
        mFilterStatusText = ( TextView ) v.findViewById( R.id.txtFilterStatus );
        // The filter bar is also the list's touch listener, so it receives the list's touches
        // while auto-hiding is on.
        exListView.setOnTouchListener( mFilterLayout );
        mFilterLayout.setAutoHiding( true );
        mFilterLayout.show( false );
        mFilterLayout.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Opens the filter screen with no arguments; it reads its starting state from
                // preferences itself.
                SimpleFragmentActivity.startForResult(
                        getActivity(),
                        getString( R.string.exercises_base_filter_fragment_title ),
                        ExercisesBaseFilterFragment.class,
                        null,
                        REQUEST_FILTER );
            }
        } );

        // Called again in onResume, because onViewCreated runs only when the view is built.
        updateFilterStatusText();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu( true );
    }

    @Override
    public void onAttach( final Activity activity )
    {
        super.onAttach( activity );

        final AppModel appModel = AppModel.getInstance( activity );
        DbExTables.ExercisesBaseFilter filter;
        // The filter is read before the adapter exists, so the first load is already filtered.
        filter = DbExTables.ExercisesBaseFilter.deSerialize(
                AppModel.getInstance( getActivity() ).getPrefs().getString( ExercisesBaseFilterFragment.FILTER, null ) );

        // The checks happen in order: arguments must exist and contain the program key. Any other
        // case uses the plain adapter.
        if ( getArguments() != null && getArguments().containsKey( ARG_PROGRAM_ID ) )
        {
            // Режим добавления упражнений в программу
            final LongSparseArray<Integer> checkedList = new LongSparseArray<>();
            // checkedList is shared: the loader callback below fills it, and the adapter reads it
            // when drawing rows.
            adapter = new ExerciseBaseCheckListAdapter( null, activity, filter, checkedList );


            // Создание лоадера для отметки упражнений, которые уже добавлены в программу
            getLoaderManager().destroyLoader( LOADER_EXERCISES_CHECKED );

            // The query returns one row per program entry, sorted by exercise id. An exercise
            // added twice yields two rows.
            final CursorLoader cursorLoader = new CursorLoader(
                    activity,
                    DB_UserTables.ProgramExercisesTable.getUri( appModel.getActiveUser(), 0L ),
                    new String[] { "program_exercise_id" },
                    "program_id = " + getArguments().getLong( ARG_PROGRAM_ID ),
                    null,
                    "program_exercise_id" );
            // initLoader would reuse an existing loader with this id. The destroyLoader call just
            // above forces a fresh one bound to this program and this adapter.
            getLoaderManager().initLoader( LOADER_EXERCISES_CHECKED, null, new LoaderManager.LoaderCallbacks<Cursor>()
            {
                @Override
                public Loader<Cursor> onCreateLoader( int id, Bundle args )
                {
                    return cursorLoader;
                }

                @Override
                public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
                {
                    // The counts are rebuilt from scratch on every load. Example: rows with
                    // exercise ids 7, 7, 9 give {7: 2, 9: 1}.
                    checkedList.clear();
                    if ( cursor != null && cursor.moveToFirst() )
                    {
                        int idIdx = cursor.getColumnIndex( "program_exercise_id" );
                        do
                        {
                            long itemId = cursor.getLong( idIdx );
                            Integer itemCount = checkedList.get( itemId );
                            // Rows arrive sorted by id, which suits LongSparseArray.append. For a
                            // repeated key, append replaces the stored count with the incremented
                            // one.
                            if ( itemCount == null || itemCount == 0 )
                            {
                                checkedList.append( itemId, 1 );
                            }
                            else
                            {
                                checkedList.append( itemId, itemCount + 1 );
                            }
                        } while( cursor.moveToNext() );
                    }

                    // Redraws rows so the marks match the new counts.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onLoaderReset( Loader<Cursor> loader )
                {
                }
            } );

            // Узнаем, какой по порядку будет добавление упражнения в список программы

            mExerciseSortIndex = DataBaseUtils.getExercisesCount(
                    getActivity(),
                    appModel.getActiveUser(),
                    getArguments().getLong( ARG_PROGRAM_ID ) );
        }
        else
        {
            // Нормальный режим работы
            adapter = new ExercisesBaseListAdapter( null, activity, filter );
        }

        // One listener serves both adapter types. It handles the star, add and context-menu
        // buttons.
        adapter.setOnChildContextButtonClickListener( mItemContextButtonClickListener );

        // Loads the muscle groups (_id and name). This fragment is passed as the TreeList, so
        // ListFragmentLoader can ask it for child data.
        ListFragmentLoader loaderCallback = new ListFragmentLoader(
                new CursorLoader(
                        activity,
                        DbExTables.ExerciseMuscleTable.CONTENT_URI,
                        new String[]{ BaseColumns._ID, "exercise_muscle_name" },
                        null, null, null ),
                this, adapter )
        {
            @Override
            public void onLoadFinished( Loader<Cursor> loader, Cursor data )
            {
                // One-row cursor with the same two columns. MergeCursor places it after the real
                // groups, so the no-muscle group is always last.
                MatrixCursor noMuscleGroupCursor = new MatrixCursor(
                        new String[] {
                                BaseColumns._ID,
                                "exercise_muscle_name" }, 1 );
                // Group id 0 collects exercises without a muscle group.
                noMuscleGroupCursor.addRow( new Object[] { 0, ExercisesBaseFragment.this.getString( R.string.exercises_base_no_group_title ) } );
                super.onLoadFinished( loader, new MergeCursor( new Cursor[] { data, noMuscleGroupCursor } ) );
            }
        }

                ;
        // Destroying first makes each attach build a new loader bound to the new adapter, instead
        // of reusing the previous callbacks.
        getLoaderManager().destroyLoader( LOADER_EXERCISES_GROUP_BASE );
        getLoaderManager().initLoader( LOADER_EXERCISES_GROUP_BASE, null, loaderCallback );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        inflater.inflate( R.menu.exercises_base_menu, menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean isConsumed = true;

        switch ( item.getItemId() )
        {
            // Null arguments open the edit screen for a new exercise.
            case R.id.act_add_item:
                SimpleFragmentActivity.start(
                        getActivity(),
                        getString( R.string.activity_exercise_add ),
                        ExercisesBaseItemEditFragment.class,
                        null );
                break;

            default:
                // Unhandled items fall through to the base class, and its answer is returned.
                isConsumed = super.onOptionsItemSelected( item );
        }

        return isConsumed;
    }

    @Override
    public void onDetach()
    {
        // In normal mode the checked loader was never created; destroyLoader on an unused id does
        // nothing.
        getLoaderManager().destroyLoader( LOADER_EXERCISES_CHECKED );
        getLoaderManager().destroyLoader( LOADER_EXERCISES_GROUP_BASE );
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs after returning from the filter screen, so both the status text and the adapter
        // pick up the new preference.
        updateFilterStatusText();

        DbExTables.ExercisesBaseFilter filter;
        filter = DbExTables.ExercisesBaseFilter.deSerialize(
                AppModel.getInstance( getActivity() ).getPrefs().getString( ExercisesBaseFilterFragment.FILTER, null ) );
        if ( adapter != null )
        {
            // Applies the freshly read filter, which may be null, to the existing adapter without
            // recreating it.
            adapter.setFilter( filter );
        }
    }

    private boolean isSelectMode()
    {
        Bundle args = getArguments();
        // Missing arguments or a missing key both mean normal mode.
        return args != null ? args.getBoolean( ARG_SELECT_MODE, false ) : false;
    }

    /** Обновление текстового поля соостовния фильтра */
    private void updateFilterStatusText()
    {
        // Null until onViewCreated has run.
        if ( mFilterStatusText != null )
        {
            // Only the key's presence is checked. The filter screen removes the key when nothing
            // restricts the list.
            if ( AppModel.getInstance( getActivity() )
                    .getPrefs()
                    .contains( ExercisesBaseFilterFragment.FILTER ) )
            {
                mFilterStatusText.setText( R.string.exercises_base_filter_filter_set );
            }
            else
            {
                mFilterStatusText.setText( R.string.exercises_base_filter_no_filter );
            }
        }
    }

    /** Листенер на нажатие кнопок элемента списка */
    private ExercisesBaseListAdapter.OnChildContextButtonClickListener mItemContextButtonClickListener =
            new ExercisesBaseListAdapter.OnChildContextButtonClickListener()
            {
                @Override
                public void onContextButtonClick( View v, int groupPosition, final long itemId, long groupId )
                {
                    switch ( v.getId() )
                    {
                        case R.id.btnStar:
                            // Toggles the star in at most two updates. The first sets stared to 1
                            // only where it is currently 0. If no row changed, the exercise was
                            // already starred, so the second update clears it.
                            ContentValues cv = new ContentValues();
                            cv.put( "stared", 1 );
                            int rows = getActivity().getContentResolver().update(
                                    DbExTables.ExercisesBaseTable.CONTENT_URI,
                                    cv,
                                    "_id=" + itemId + " AND stared=0",
                                    null );

                            // Если упражнение уже было отмечено, снимаем отметку
                            if ( rows == 0 )
                            {
                                cv.put( "stared", 0 );
                                getActivity().getContentResolver().update(
                                        DbExTables.ExercisesBaseTable.CONTENT_URI,
                                        cv,
                                        "_id=" + itemId,
                                        null );
                            }
                            break;

                        case R.id.btnAdd:
                            // Builds one program entry from the program id, the defaults passed in
                            // the arguments, and fixed values for the remaining columns.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put( "program_id",
                                    getArguments().getLong( ARG_PROGRAM_ID ) );
                            contentValues.put( "program_exercise_id", itemId );
                            contentValues.put( "program_exercise_insert_mode", 0 );
                            contentValues.put( "program_exercise_microperiod", getArguments().getInt( ARG_DEF_MICROPERIOD, 0 ) );
                            contentValues.put( "program_exercise_timeout", -1 );

                            contentValues.put( "program_execution_timeout", -1 );
                            contentValues.put( "program_execution_dynamic_timeout",
                                    getArguments().getBoolean( ARG_DEF_DYNAMIC_TIMEOUT, false ) );

                            // Example: a program that already has 4 exercises gives this add sort
                            // 4 and the next one 5, with no database re-read between adds.
                            contentValues.put( "program_exercise_sort", mExerciseSortIndex++ );

                            contentValues.put( "program_exercise_dim_1", -1 );
                            contentValues.put( "program_exercise_dim_2", -1 );

                            // Inserts into the active user's program-exercises table, the same URI
                            // the checked loader queries.
                            getActivity().getContentResolver().insert(
                                    DB_UserTables.ProgramExercisesTable.getUri( AppModel.getInstance( getActivity() ).getActiveUser(), 0L ),
                                    contentValues );
                            break;

                        case R.id.btnContextMenu:
                            PopupMenu contextMenu = new PopupMenu( getActivity(), v );
                            contextMenu.inflate( R.menu.exercises_base_item_context_menu );
                            // Preset exercises cannot be edited or deleted; history, copy and
                            // graph stay enabled.
                            boolean isNoPreset = !adapter.isChildPreset( groupPosition, itemId, groupId );
                            contextMenu.getMenu().findItem( R.id.act_edit ).setEnabled( isNoPreset );
                            contextMenu.getMenu().findItem( R.id.act_delete ).setEnabled( isNoPreset );
                            contextMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick( MenuItem item )
                                {
                                    Bundle args;
                                    switch ( item.getItemId() )
                                    {
                                        case R.id.act_history:
                                            args = new Bundle();
                                            args.putLong( ExerciseHistoryFragment.ARG_ITEM_ID, itemId );

                                            SimpleFragmentActivity.start(
                                                    getActivity(),
                                                    DataBaseUtils.getExerciseName( getActivity(), itemId ),
                                                    ExerciseHistoryFragment.class,
                                                    args );
                                            break;

                                        case R.id.act_copy:
                                            args = new Bundle();
                                            args.putLong( ExercisesBaseItemEditFragment.ARG_ITEM_ID, itemId );
                                            // Copy mode opens the editor on the existing item with
                                            // the copy flag set.
                                            args.putBoolean( ExercisesBaseItemEditFragment.ARG_COPY, true );
                                            SimpleFragmentActivity.start(
                                                    getActivity(),
                                                    getString( R.string.activity_exercise_edit ),
                                                    ExercisesBaseItemEditFragment.class,
                                                    args );
                                            break;

                                        case R.id.act_graph:
                                            args = new Bundle();
                                            // The graph screen receives the model class itself and
                                            // the item id under the model's key.
                                            args.putSerializable( GraphFragmentNew.EXTRA_MODEL, ExerciseGraphModel.class );
                                            args.putLong( ExerciseGraphModel.ITEM_ID, itemId );

                                            SimpleFragmentActivity.start(
                                                    getActivity(),
                                                    getString( R.string.activity_graph ) + " " + DataBaseUtils.getExerciseName( getActivity(), itemId ),
                                                    GraphFragmentNew.class,
                                                    args );
                                            break;

                                        case R.id.act_edit:
                                            args = new Bundle();
                                            args.putLong( ExercisesBaseItemEditFragment.ARG_ITEM_ID, itemId );
                                            SimpleFragmentActivity.start(
                                                    getActivity(),
                                                    getString( R.string.activity_exercise_edit),
                                                    ExercisesBaseItemEditFragment.class,
                                                    args );
                                            break;

                                        case R.id.act_delete:
                                            DeleteExerciseItemDialog dialog = new DeleteExerciseItemDialog();
                                            dialog.setItemId( itemId );
                                            dialog.setTexts(
                                                    null,
                                                    getString( R.string.exercises_base_item_delete_message ) );
                                            // The dialog is hosted in the child fragment manager;
                                            // its positive button performs the delete.
                                            dialog.show( getChildFragmentManager(), "DeleteExerciseBaseItem", true );
                                            break;
                                    }
                                    // Returns false even for handled items.
                                    return false;
                                }
                            } );
                            contextMenu.show();
                            break;
                    }
                }
            };

    /**
     * Static nested class, so the framework can recreate the dialog without an outer fragment
     * instance. The item id comes from YesNoDialog's setItemId/getItemId.
     */
    public static class DeleteExerciseItemDialog extends YesNoDialog
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            switch ( which )
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Deletes through the exercise's own URI with no extra selection; the negative
                    // button does nothing.
                    getActivity().getContentResolver().delete(
                            DbExTables.ExercisesBaseTable.getUri( getItemId() ),
                            null,
                            null );
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    }
}
