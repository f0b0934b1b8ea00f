/*
 * Builds content URIs for graph data: exercise series, measurement series and the interval of
 * each, all under a user segment. Every URI is EX_BASE_CONTENT_URI followed by the user, the graph
 * kind and an id; exercise URIs add a date step and, optionally, a value-field name. The
 * *_PATH_POSITION fields give the index of each of these segments.
 */
package ru.pelrotix.TrainingNote.database;

import android.net.Uri;

import ru.pelrotix.TrainingNote.database.provider.T_NoteProvider;

public class DbGraphTables {
	
	//=========================================================================
	// constant
	
	public static final String PATH_GRAPH_EXERCISE_INTERVAL = "GRAPH_EXERCISE_MAX_INTERVAL";
	public static final String PATH_GRAPH_EXERCISE = "GRAPH_EXERCISE_MAX";
	public static final String PATH_GRAPH_MEASURE_INTERVAL = "GRAPH_MEASURE_INTERVAL";
	public static final String PATH_GRAPH_MEASURE = "GRAPH_MEASURE";
	
	/**
	 * The indexes match what the getters append: 0 user, 1 graph kind, 2 id, 3 date step, 4 value
	 * field.
	 */
	public static int USER_PATH_POSITION = 0;
	public static int TABLE_PATH_POSITION = 1;
	public static int SSID_PATH_POSITION = 2;
	public static int DATE_STEP_PATH_POSITION = 3;
	public static int VALUE_FIELD_PATH_POSITION = 4;
	
	/**
	 * 86400000 is 24*60*60*1000, the length of one day in milliseconds.
	 */
	public static long ONE_DAY = 86400000L;
	
	//=========================================================================
	// graph tables
	
	public interface Fields {
		public static final String DATE = "graph_date";
		public static final String VALUE = "graph_value";
	}
	
	public interface IntervalFields {
		public static final String MIN = "graph_min";
		public static final String MAX = "graph_max";
	}
	
	//=========================================================================
	// getters
	
	public static Uri getExerciseIntervalUri(String user, long exerciseId, long dateStep, String valueField) {
		
		Uri.Builder builder = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon();
		
		// For example, user def_user, exercise 7 and step 86400000 with no value field give
		// .../def_user/GRAPH_EXERCISE_MAX_INTERVAL/7/86400000. A non-null valueField adds a fifth
		// segment at VALUE_FIELD_PATH_POSITION.
		builder.appendPath(user).appendPath(PATH_GRAPH_EXERCISE_INTERVAL).appendPath(Long.toString(exerciseId))
			.appendPath(Long.toString(dateStep));
		
		if (valueField != null) {
			builder.appendPath(valueField);
		}
		
		return builder.build();
	}
	
	public static Uri getExerciseUri(String user, long exerciseId, long dateStep, String valueField) {
		
		Uri.Builder builder = T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon();
		
		// Has the same shape as the interval URI, with GRAPH_EXERCISE_MAX as the kind segment.
		builder.appendPath(user).appendPath(PATH_GRAPH_EXERCISE).appendPath(Long.toString(exerciseId))
			.appendPath(Long.toString(dateStep));
		
		if (valueField != null) {
			builder.appendPath(valueField);
		}
		
		return builder.build();
	}
	
	/**
	 * Measurement URIs stop at the id segment and carry no date step or value field.
	 */
	public static Uri getMeasureIntervalUri(String user, long measureId) {

		return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
			.appendPath(user).appendPath(PATH_GRAPH_MEASURE_INTERVAL).appendPath(Long.toString(measureId)).build();
	}
	
	public static Uri getMeasureUri(String user, long measureId) {

		return T_NoteProvider.EX_BASE_CONTENT_URI.buildUpon()
			.appendPath(user).appendPath(PATH_GRAPH_MEASURE).appendPath(Long.toString(measureId)).build();
	}
}
