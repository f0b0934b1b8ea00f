/*
 * Creates and opens profiles.db, which holds one table of profiles, each with a display name and a
 * code name. On creation the table is seeded with one "Default" row whose code name is def_user.
 */
package ru.pelrotix.TrainingNote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbProfilesHelper extends SQLiteOpenHelper {
	
	//=========================================================================
	// static

	public static final String DATABASE_NAME = "profiles.db";

	private static final int DATABASE_VERSION = 2;

	//=========================================================================
	// var

	private Context mContext;

	//=========================================================================
	// constructor

	public DbProfilesHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	//=========================================================================
	// open

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		
		// The seeded row sets only the name and the code name, so its uuid and profile_sort stay
		// NULL, while _id comes from AUTOINCREMENT.
		sqLiteDatabase.execSQL(
				"CREATE TABLE profiles (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + DbExHelper.UID_FIELD + " TEXT," +
				"profile_sort INTEGER," +
				"profile_name TEXT," +
				"profile_code_name TEXT" +
				");");
		
		ContentValues cv = new ContentValues();
		cv.put("profile_name", "Default");
		cv.put("profile_code_name", "def_user");
		sqLiteDatabase.insert("profiles", null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		
		// Upgrading from any older version leaves the table unchanged and inserts one more Default
		// row with code name def_user.
		ContentValues cv = new ContentValues();
		cv.put("profile_name", "Default");
		cv.put("profile_code_name", "def_user");
		sqLiteDatabase.insert("profiles", null, cv);
	}
}
