/*
 * Describes the tables that T_NoteProvider serves from the exercise base. Each table has an
 * interface of column names and a class that adds _id and _count through BaseColumns, its MIME
 * types and its content URIs. Exercise tables use their plain names as the URI segment, while
 * dictionary tables use the dict.-prefixed names from DbExHelper.DictTables. ExercisesBaseFilter
 * holds a list filter made of a starred-only flag plus level, type and shell id sets. It turns
 * that filter into a WHERE fragment on exercises_base and round-trips it through a JSON string.
 */
package ru.pelrotix.TrainingNote.database;

import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelrotix.TrainingNote.database.provider.T_NoteProvider;

public class DbExTables {

	//================================================================================
	// constants

	public static final String PATH_EXERCISES_BASE = "exercises_base";
	public static final String PATH_EXERCISES_IMAGE_BASE = "exercises_image_base";
	/**
	 * A path that names no table; CLOSE_BASE_URI is EX_BASE_CONTENT_URI with this one segment
	 * appended, so the provider can match it like any other URI.
	 */
	public static final String PATH_CLOSE_BASE = "close_data_base";

	public static final Uri CLOSE_BASE_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
			.appendPath(PATH_CLOSE_BASE).build();

	//================================================================================
	// tables description

	public interface ExercisesBase {

		/**
		 * Column names of exercises_base; ExercisesBaseFilter writes STARED, LEVEL_ID, TYPE_ID and
		 * SHELL_ID qualified as exercises_base.<column>.
		 */
		public static final String NAME = "exercise_name";
		public static final String TYPE_ID = "exercise_type_id";
		public static final String LEVEL_ID = "exercise_level_id";
		public static final String MUSCLE_ID = "exercise_muscle_id";
		public static final String SHELL_ID = "exercise_shell_id";
		public static final String STARED = "stared";
		public static final String SUPER_1 = "exercise_base_super_1";
		public static final String SUPER_2 = "exercise_base_super_2";
		public static final String SUPER_3 = "exercise_base_super_3";
		public static final String DESCRIPTION = "desc";
		public static final String INSTRUCTION = "instruction";
		public static final String ADVICE = "advice";
		public static final String BUSINESS_CARD = "business_card";
		public static final String DIM_1_ID = "dim_1_id";
		public static final String DIM_2_ID = "dim_2_id";
		public static final String IS_PRESET = "is_preset";
	}

	/**
	 * Combines BaseColumns' _id and _count with the column names, so one type gives both the
	 * columns and the provider constants.
	 */
	public static class ExercisesBaseTable implements BaseColumns, ExercisesBase {

		/**
		 * The MIME types follow Android's vnd.android.cursor.dir (row set) and
		 * vnd.android.cursor.item (single row) convention, with the table's path as the subtype
		 * suffix.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common."
				+ PATH_EXERCISES_BASE;

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common."
				+ PATH_EXERCISES_BASE;

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_EXERCISES_BASE).build();

		/**
		 * Builds the item URI in the same shape as CONTENT_URI plus the id in decimal, for example
		 * .../exercises_base/42.
		 */
		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXERCISES_BASE)
					.appendPath(Long.toString(id)).build();
		}
	}

	public interface ExercisesImageBase {

		public static final String FILE_URL = "exercise_image_url";
		public static final String FILE_NAME = "file_name";
		public static final String EXERCISE_ID = "exercise_id";
	}

	/**
	 * Follows the same pattern as ExercisesBaseTable, here keyed by exercises_image_base.
	 */
	public static class ExercisesImageBaseTable implements BaseColumns, ExercisesImageBase {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common."
				+ PATH_EXERCISES_IMAGE_BASE;

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common."
				+ PATH_EXERCISES_IMAGE_BASE;

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_EXERCISES_IMAGE_BASE).build();

		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXERCISES_IMAGE_BASE)
					.appendPath(Long.toString(id)).build();
		}
	}

	public interface Dimensions {

		public static final String NAME = "dim_name";
		public static final String SHORT_NAME = "dim_short_name";
		public static final String BASE_KOEF = "base_koef";
		public static final String BASE_DIM = "base_dim";

		public interface Virtual {

			public static final String DIM_1_NAME = "dim_1_name";
			public static final String DIM_1_SHORT_NAME = "dim_1_short_name";

			public static final String DIM_2_NAME = "dim_2_name";
			public static final String DIM_2_SHORT_NAME = "dim_2_short_name";
		}
	}

	public static class DimensionsTable implements BaseColumns, Dimensions {

		public static final long EMPTY_DIM_ID = 1;

		/**
		 * In this class and the other dictionary classes, the MIME subtype and the URI segment use
		 * the dict.-qualified name, for example the segment "dict.dimensions", which matches the
		 * attached schema.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.dimensions";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.dimensions";

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(DbExHelper.DictTables.DIMENSIONS).build();

		/**
		 * For example, id 3 gives EX_BASE_CONTENT_URI/dict.dimensions/3.
		 */
		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(DbExHelper.DictTables.DIMENSIONS)
					.appendPath(Long.toString(id)).build();
		}
	}

	public interface Measurements {

		public static final String NAME = "measure_name";
		public static final String SORT = "measure_sort";
		public static final String DIMENSION = "dim_id";
	}

	/**
	 * Follows the same layout as DimensionsTable; the four classes after it differ only in the
	 * dict table name.
	 */
	public static class MeasurementsTable implements BaseColumns, Measurements {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.measurements";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.measurements";

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(DbExHelper.DictTables.MEASUREMENTS).build();

		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(DbExHelper.DictTables.MEASUREMENTS)
					.appendPath(Long.toString(id)).build();
		}
	}

	public interface ExerciseMuscle {

		public static final String NAME = "exercise_muscle_name";
	}

	public static class ExerciseMuscleTable implements BaseColumns, ExerciseMuscle {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_muscle";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_muscle";

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(DbExHelper.DictTables.EXERCISE_MUSCLE).build();

		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(DbExHelper.DictTables.EXERCISE_MUSCLE)
					.appendPath(Long.toString(id)).build();
		}
	}

	public interface ExerciseLevel {

		public static final String NAME = "exercise_level_name";
	}

	public static class ExerciseLevelTable implements BaseColumns, ExerciseLevel {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_level";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_level";

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(DbExHelper.DictTables.EXERCISE_LEVEL).build();

		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(DbExHelper.DictTables.EXERCISE_LEVEL)
					.appendPath(Long.toString(id)).build();
		}
	}

	public interface ExerciseShell {

		public static final String NAME = "exercise_shell_name";
	}

	public static class ExerciseShellTable implements BaseColumns, ExerciseShell {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_shell";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_shell";

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(DbExHelper.DictTables.EXERCISE_SHELL).build();

		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(DbExHelper.DictTables.EXERCISE_SHELL)
					.appendPath(Long.toString(id)).build();
		}
	}

	public interface ExerciseType {

		public static final String NAME = "exercise_type_name";
	}

	public static class ExerciseTypeTable implements BaseColumns, ExerciseType {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_type";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_type";

		public static final Uri CONTENT_URI = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
				.appendPath(DbExHelper.DictTables.EXERCISE_TYPE).build();

		public static final Uri getUri(long id) {
			return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon().appendPath(DbExHelper.DictTables.EXERCISE_TYPE)
					.appendPath(Long.toString(id)).build();
		}
	}

	//================================================================================
	// some of tables value

	public static class ExercisesBaseFilter implements Serializable {

		//=========================================================================
		// common constants

		private static final String JSON_ONLY_STARS = "only_stars";
		/**
		 * Keys used in the JSON form; note that the shells set is stored under the key "shell".
		 */
		private static final String JSON_LEVELS = "levels";
		private static final String JSON_TYPES = "types";
		private static final String JSON_SHELL = "shell";

		//=========================================================================
		// filter value

		public final boolean onlyStars;

		/**
		 * A null or empty set adds no condition for that column; a non-empty set keeps rows whose
		 * column value is one of its ids. The sets are stored by reference, not copied, so later
		 * changes to them change the filter.
		 */
		public final Set<Long> levels;
		public final Set<Long> types;
		public final Set<Long> shells;

		//=========================================================================
		// constructor

		public ExercisesBaseFilter(boolean onlyStars, Set<Long> levels, Set<Long> types, Set<Long> shells) {

			this.onlyStars = onlyStars;
			this.levels = levels;
			this.types = types;
			this.shells = shells;
		}

		//=========================================================================
		// filter functions

		public boolean isNoFilter() {

			// True exactly when toSqlWhere would return null: the star flag is off and each set is
			// null or empty.
			return !onlyStars && (levels == null || levels.size() == 0)
					&& (types == null || types.size() == 0) && (shells == null || shells.size() == 0);
		}

		/**
		 * Joins the conditions with AND and qualifies each column with "exercises_base." so it
		 * stays unambiguous in joins. For example, onlyStars with levels {2,3} gives
		 * "exercises_base.stared>0 AND exercises_base.exercise_level_id IN (2,3)". Returns null
		 * when there is no condition, which query methods read as no WHERE clause.
		 */
		public String toSqlWhere() {

			StringBuilder builder = new StringBuilder();

			if (onlyStars) {
				builder.append(DbExTables.PATH_EXERCISES_BASE).append(".").append(DbExTables.ExercisesBase.STARED)
						.append(">0");
			}

			appendSetFilter(builder, levels, DbExTables.ExercisesBase.LEVEL_ID);
			appendSetFilter(builder, types, DbExTables.ExercisesBase.TYPE_ID);
			appendSetFilter(builder, shells, DbExTables.ExercisesBase.SHELL_ID);

			return builder.length() > 0 ? builder.toString() : null;
		}

		/**
		 * Writes "exercises_base.<field> IN (a,b,...)" and puts " AND " before it when a condition
		 * is already written. For example, types {5} after the star condition adds " AND
		 * exercises_base.exercise_type_id IN (5)". The ids appear in the set's iteration order, so
		 * with a HashSet the text can vary while the condition stays the same.
		 */
		private static void appendSetFilter(StringBuilder builder, Set<Long> filterSet, String fieldName) {

			if (filterSet != null && filterSet.size() > 0) {

				appendAndIfNotEmpty(builder);

				builder.append(DbExTables.PATH_EXERCISES_BASE).append(".").append(fieldName).append(" IN (");

				// A comma goes before every id except the first, so {2,3} becomes "2,3" with no
				// trailing comma.
				boolean firstStep = true;

				for (Long value : filterSet) {

					if (!firstStep) {
						builder.append(",");
					}
					builder.append(value.toString());
					firstStep = false;
				}
				builder.append(")");
			}
		}

		private static void appendAndIfNotEmpty(StringBuilder builder) {

			// Any text already in the builder means an earlier condition, so the new one is joined
			// with AND.
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
		}

		//=========================================================================
		// serialize

		public static String serialize(ExercisesBaseFilter filter) {

			// only_stars is always written, but each set is written as an array only when it is
			// non-null. A null set is therefore absent from the JSON while an empty set becomes
			// []. For example, stars on with levels {2} gives an object with only_stars true and
			// levels [2]. A JSONException is printed and the method returns null.
			JSONObject jsonFilter = new JSONObject();
			try {

				jsonFilter.put(JSON_ONLY_STARS, filter.onlyStars);
				putSet(jsonFilter, filter.levels, JSON_LEVELS);
				putSet(jsonFilter, filter.types, JSON_TYPES);
				putSet(jsonFilter, filter.shells, JSON_SHELL);
				return jsonFilter.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		private static void putSet(JSONObject jsonFilter, Set<Long> set, String name) throws JSONException {

			if (set != null) {
				JSONArray array = new JSONArray();
				for (Long item : set) {
					array.put(item);
				}
				jsonFilter.put(name, array);
			}
		}

		//=========================================================================
		// deserialize

		public static ExercisesBaseFilter deSerialize(String jsonString) {

			// Null input or malformed JSON gives null instead of a filter. A missing only_stars
			// reads as false, and a missing key or non-array value gives a null set, so the
			// null-versus-empty difference that serialize keeps survives the round trip.
			ExercisesBaseFilter filter = null;

			if (jsonString != null) {

				try {
					JSONObject jsonFilter = new JSONObject(jsonString);

					filter = new ExercisesBaseFilter(jsonFilter.optBoolean(JSON_ONLY_STARS), optSet(jsonFilter,
							JSON_LEVELS), optSet(jsonFilter, JSON_TYPES), optSet(jsonFilter, JSON_SHELL));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return filter;
		}

		private static Set<Long> optSet(JSONObject jsonFilter, String name) {

			Set<Long> set = null;
			JSONArray array = jsonFilter.optJSONArray(name);
			if (array != null) {

				// The capacity is sized to the array length, since at most that many ids can be
				// added.
				set = new HashSet<Long>(array.length());

				for (int i = 0; i < array.length(); i++) {

					// Elements that are not numbers fall back to -1, and those together with
					// negative values are dropped, so [3, "x", -2] gives {3}.
					long value = array.optLong(i, -1);
					if (value >= 0) {
						set.add(value);
					}
				}
			}
			return set;
		}
	}
}
