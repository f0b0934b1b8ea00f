/*
 * Formats dates, durations and numeric counts for display using Android date utilities and string
 * resources. It also converts comma-separated label strings to and from arrays: splitLabels and
 * compareLabels undo each other for labels without commas, and hasLabel searches the split form.
 */
package ru.pelrotix.TrainingNote.utils;

import android.content.Context;
import android.text.format.DateUtils;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class TextUtils {
	
	/**
	 * measureDate uses the table's own day encoding. If it equals today's encoded value, the
	 * localized "today" string is returned; otherwise it is converted back to milliseconds and
	 * formatted by dateToString.
	 */
	public static String measureDateToString(Context context, long measureDate, boolean showTime) {
		if (measureDate == DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis()))
			return context.getResources().getString(R.string.time_today);
		else
			return dateToString(context, DB_UserTables.MeasureHistoryTable.measureDateToDate(measureDate), showTime);
	}
	
	public static String dateToString(Context context, long date, boolean showTime) {
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		if (showTime) {
			flags = flags | DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(context, date, flags);
	}
	
		/**
		 * Durations under an hour give minutes and seconds, and longer ones give hours and minutes
		 * with the seconds dropped. For example, 125000 ms gives 2 and 5 followed by the minute
		 * and second words, and 3725000 ms gives 1 hour 2 minutes. The absolute value is
		 * formatted, and a "-" is prefixed when pTime is negative.
		 */
		public static String timeToString(Context pContext, long pTime) {
		String result = "";
		long timeSec = Math.abs(Math.round(pTime / 1000));

		if (timeSec < 3600) {
			long seconds = timeSec % 60;
			long minuts = timeSec / 60;

			if (minuts > 0)
				result = result + Long.toString(minuts) + " "
						+ pContext.getString(R.string.time_minute) + " ";
			result = result + Long.toString(seconds) + " "
					+ pContext.getString(R.string.time_second);
		} else {
			long minuts = (timeSec % 3600) / 60;
			long hours = timeSec / 3600;

			if (hours > 0)
				result = result + Long.toString(hours) + " "
						+ pContext.getString(R.string.time_hour) + " ";
			result = result + Long.toString(minuts) + " "
					+ pContext.getString(R.string.time_minute);
		}

		return ((pTime < 0 ? "-" : "") + result);
	}
	
	/**
	 * Produces m:ss with minutes not wrapped into hours, so 65000 gives "1:05" and 3725000 gives
	 * "62:05".
	 */
	public static String timeToString(long pTime) {
		String result = "";
		long timeSec = Math.abs(Math.round(pTime / 1000));

		long seconds = timeSec % 60;
		long minuts = timeSec / 60;

		result = result + Long.toString(minuts) + ":";

		if (seconds < 10)
			result = result + "0";

		result = result + Long.toString(seconds);

		return ((pTime < 0 ? "-" : "") + result);
	}
	
	/**
	 * A value that is whole after rounding to two decimals prints without a fraction. For example,
	 * 2.004 rounds to 2.0, which equals 2, so it prints "2", while 1.5 stays "1.5".
	 */
	public static String formatCount (double count) {
		double floatCount = ((double)Math.round(count*100))/100;
		int intCount = (int) Math.round(count);
		String result;
		
		if(floatCount == intCount) result = Integer.toString(intCount); else result = Double.toString(floatCount);
		
		return result;
	}
	
	/**
	 * Null or empty input yields 0, and any other non-numeric text makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	public static double parseStringToDouble(String string) {
		if (string == null || "".equals(string) )
			return 0;
		else
			return Double.parseDouble(string);
	}
	
	private static final String COMPARE_SYMBOL = ", ";
	private static final String SPLIT_SYMBOL = "\\s*,\\s*";
	
	/**
	 * Commas with any surrounding whitespace separate labels, so " a , b,c " gives [a, b, c].
	 * labelsString must be non-null because it is trimmed directly.
	 */
	public static String[] splitLabels(String labelsString) {
		return labelsString.trim().split(SPLIT_SYMBOL);
	}
	
	/**
	 * Empty entries are skipped, so [a, "", b] joins as "a, b", and a null or empty array gives
	 * "".
	 */
	public static String compareLabels(String[] labelsArray) {
		String string = "";
		if (labelsArray != null && labelsArray.length > 0) {
			boolean firstLabel = true;
			StringBuilder builder = new StringBuilder();
			for(int i = 0; i < labelsArray.length; i++) {
				if (!"".equals(labelsArray[i])) {
					if (firstLabel == false)
						builder.append(COMPARE_SYMBOL);
					builder.append(labelsArray[i]);
					firstLabel = false;
				}
			}
			string = builder.toString();
		}
		
		return string;		
	}
	
	public static boolean hasLabel(String labelsString, String labelForsearch) {
		String[] labelsArray = splitLabels(labelsString);
		for (String label : labelsArray) {
			if (label.equalsIgnoreCase(labelForsearch))
				return true;
		}
		
		return false;
	}
}
