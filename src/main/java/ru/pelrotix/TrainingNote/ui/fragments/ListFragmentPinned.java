package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.ui.view.PinnedSectionListView;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

/**
 * Фрагмент, содержащий ListView со списком тренировочные упражнений(Включая подходы), закрепляя над списком название упражнения
 */
abstract public class ListFragmentPinned extends ListFragment
		implements ListFragmentLoader.List, LoaderManager.LoaderCallbacks<ListFragmentPinned.CursorsPack> {

	/* Константы */
	public static final String ARG_ITEM_ID = "itemId";          // Ключ с Id для получения упражнений из базы
	public static final int LOADER_ID = 205;                    // Id лоадера

	/* Поля */
	private CursorsPack mCursorsPack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_pinned, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Destroying first makes initLoader create a fresh loader instead of handing back old
		// results. forceLoad starts loading at once.
		getLoaderManager().destroyLoader(LOADER_ID);
		getLoaderManager().initLoader(LOADER_ID, null, this).forceLoad();
		return;
	}

	@Override
	public void onDestroy() {
		getLoaderManager().destroyLoader(LOADER_ID);
		super.onDestroy();
	}

	/**
	 * Получить Id, по которому получить данные
	 *  @return - Id, по которому получить данные
	 */
	public long getItemId() {
		Bundle args = getArguments();
		// Returns 0 when there are no arguments or the key is absent.
		return args != null ? args.getLong(ARG_ITEM_ID) : 0;
	}

	@Override
	public void onLoadFinished(Loader<CursorsPack> loader, CursorsPack result) {
		mCursorsPack = result;
		setListAdapter(newAdapter(getActivity(), mCursorsPack));
		return;
	}

	@Override
	public void onLoaderReset(Loader<CursorsPack> loader) {
		// Closing the pack releases the group cursor and every child cursor it owns. The list
		// lets go of the adapter first, so a view made anew reads no closed cursor.
		loader.reset();
		setListAdapter(null);
		if (mCursorsPack != null) { mCursorsPack.close(); } // end if
		return;
	}

	/**
	 * Получить новый адаптер
	 * @param context - Контекст
	 * @param cursorsPack - Курсоры
     * @return - новый адаптер
     */
	public abstract PinnedSectionListView.PinnedSectionListAdapter newAdapter(Context context, CursorsPack cursorsPack);


	// ===========================================================
	// Вспомогательный класс
	// ===========================================================

	public static class CursorsPack {
		/**
		 * Index i of each list belongs to row i of the group cursor. A single exercise has arrays
		 * of length 1; a super pack has length 2, one entry per base exercise in super_1, super_2
		 * order.
		 */
		public final Cursor mGroupsCursor;
		public final ArrayList<Cursor[]> mChildCursors;
		public final ArrayList<String[]> mChildNames;
		public final ArrayList<ExerciseDimensions[]> mChildDimensions;

		public CursorsPack(Cursor groupsCursor, ArrayList<Cursor[]> childCursors,
						   ArrayList<String[]> childNames, ArrayList<ExerciseDimensions[]> childDimensions) {
			mGroupsCursor = groupsCursor;
			mChildCursors = childCursors;
			mChildNames = childNames;
			mChildDimensions = childDimensions;
		}

		public void close() {
			if (mGroupsCursor != null) { mGroupsCursor.close(); } // end if
			// The pack owns all of its cursors, and this is the one place that closes them.
			if (mChildCursors != null) {
				for (Cursor[] child : mChildCursors) {
					for (Cursor cur : child) {
						cur.close();
					} // end for cur
				} // end for child
			} // end if
			return;
		}

		/**
		 * Создать пакет курсоров по переданным данным
		 * @param context - Контекст
		 * @param userTableName - Наименование таблицы пользователя
		 * @param cursor - Курсор с групповыми данным
         * @return - пакет курсоров
         */
		public static CursorsPack fromGroup(Context context, String userTableName, Cursor cursor) {
			// Pre-sized to the group row count, since exactly one entry is added per row.
			ArrayList<Cursor[]> childCursors = new ArrayList<>(cursor.getCount());
			ArrayList<String[]> childNames = new ArrayList<>(cursor.getCount());
			ArrayList<ExerciseDimensions[]> childDimensions = new ArrayList<>(cursor.getCount());

			if (cursor.moveToFirst()) {
				do {

					// Получаем id упражнения
					long id = cursor.getLong(cursor.getColumnIndex("_id"));

					// Получаем id группы и тренировки
					long trainingId = cursor.getLong(cursor.getColumnIndex("training_exercise_training_id"));
					long baseExerciseSuper1 = cursor.getLong(cursor.getColumnIndex("exercise_base_super_1"));
					long baseExerciseSuper2 = cursor.getLong(cursor.getColumnIndex("exercise_base_super_2"));

					// Counts as a super pack only when both super ids are nonzero. A row with just
					// one nonzero id is handled as a single exercise.
					boolean isSuperPack = (baseExerciseSuper1 != 0) && (baseExerciseSuper2 != 0);

					// Условие подходов для группового и конкретного упражнения
					String selection = "training_executions.training_id=" + trainingId
							+ " AND " + "training_executions" + "." + "training_exercise_id" + "=" + id;

					// Создаем массив, содержащий названия упражнений
					String[] names;

					// Создаем массив, содержащий размерности упражнений
					ExerciseDimensions[] dimensions;

					// Creating cursors
					Cursor[] cursors;

					// A single exercise takes its dimensions from the group row itself.
					if (!isSuperPack) {

						// Определяем имя упражнения
						long baseExerciseId = cursor.getLong(cursor.getColumnIndex("base_exercise_id"));
						names = new String[] {DataBaseUtils.getExerciseName(context, baseExerciseId)};

						// Получаем размерности упражнения
						dimensions = new ExerciseDimensions[] {
								new ExerciseDimensions(context, cursor)
						};

						// Делаем выборку всех подходов для данного упражнения
						cursors = new Cursor[] {queryChildCursor(context, userTableName, selection)};

					} else {
						names = new String[] {
								DataBaseUtils.getExerciseName(context, baseExerciseSuper1),
								DataBaseUtils.getExerciseName(context, baseExerciseSuper2),
						};

						dimensions = new ExerciseDimensions[] {
								new ExerciseDimensions(context, baseExerciseSuper1),
								new ExerciseDimensions(context, baseExerciseSuper2)
						};

						// Делаем выборку всех подходов для данного группового упражнения
						String selectionSuper1 = selection + " AND " + "training_executions" + "." + "training_real_base_exercise_id" + "=" + baseExerciseSuper1;
						Cursor cursor1 = queryChildCursor(context, userTableName, selectionSuper1);

						String selectionSuper2 = selection + " AND " + "training_executions" + "." + "training_real_base_exercise_id" + "=" + baseExerciseSuper2;
						Cursor cursor2 = queryChildCursor(context, userTableName, selectionSuper2);

						// Создаем массив курсоров
						cursors = new Cursor[] {cursor1, cursor2};
					}

					childCursors.add(cursors);
					childNames.add(names);
					childDimensions.add(dimensions);

				} while (cursor.moveToNext());
			}

			// Rewinds so consumers start at the first group row. On an empty cursor this has no
			// row to move to and returns false.
			cursor.moveToFirst();
			return new CursorsPack(cursor, childCursors, childNames, childDimensions);
		}

		/**
		 * Получить курсор дочерних элементов в соответствии с условием
		 * @param context - Контекст
		 * @param userTableName - Имя таблицы пользователя
		 * @param selection - Условие
		 * @return - курсор
         */
		private static Cursor queryChildCursor(Context context, String userTableName, String selection) {
			// The old_value_* aliases come from the related training_executions_old rows that
			// old_execution_id refers to.
			return context.getContentResolver().query(
					DB_UserTables.TrainingExecutionsTable.getRelatedUri(userTableName),
					new String[] {
							"training_executions._id",
							"training_executions.old_execution_id",
							"training_executions.value_1",
							"training_executions_old.value_1 AS old_value_1",
							"training_executions.value_2",
							"training_executions_old.value_2 AS old_value_2",
							"training_executions.labels",
							"training_executions.execution_timeout"},
					selection, null, null);
		}
	}

}
