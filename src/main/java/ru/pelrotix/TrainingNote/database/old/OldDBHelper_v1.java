/*
 * Upgrades a legacy training database, stored at version 17, step by step from older schema
 * versions; onCreate creates nothing. Each block in onUpgrade runs when oldVer is at or below its
 * threshold, so an old database passes through every later block in order: oldVer 13 runs the 13,
 * 14 and 16 blocks. Each block, or part of one, sits in its own try, so a failed statement skips
 * the rest of that try but not the following blocks; the early blocks swallow errors silently,
 * later ones print the stack trace.
 */
package ru.pelrotix.TrainingNote.database.old;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.pelrotix.TrainingNote.R;

public final class OldDBHelper_v1 extends SQLiteOpenHelper {
	// Database name
	public static final String DATABASE_NAME		= "TrainingProg";
	// Database version
	public static final int DATABASE_VERSION 		= 17;
	
	/**
	 * Kept so upgrade steps can read localized default names and descriptions from resources.
	 */
	private Context mContext; 
	
	// Constructor
	public OldDBHelper_v1(Context cont) {
		// SQLiteOpenHelper calls onUpgrade when the stored version is below 17, and onCreate only
		// for a database that does not exist yet.
		super(cont, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = cont;
	}
	
	// Create database
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	// Upgrade database 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Upgrade database from 1 version
		if (oldVer <= 1) {
			// The ALTER doubles as a probe: if it throws, the measurement tables are taken to be
			// absent and are created with default rows.
			boolean crTables = false;
			try {
				db.execSQL("ALTER TABLE Measurements_log ADD COLUMN MEASURE_NOTE_ID INTEGER");
			}
			catch(Exception e) {
				crTables = true;
			}
			if (crTables) {
				try {
					// If upgrade dont completed, create table
					db.execSQL("CREATE TABLE Measurements (_ID INTEGER PRIMARY KEY, IMMENSION TEXT, LAST_EDIT TEXT, NAME TEXT)");
					db.execSQL("CREATE TABLE Measurements_notes (_ID INTEGER PRIMARY KEY, DATE TEXT, NOTE TEXT)");
					db.execSQL("CREATE TABLE Measurements_log (_ID INTEGER PRIMARY KEY, MEASURE_ID ITEGER, MEASURE_NOTE_ID ITEGER, COUNT REAL)");
					// Insert default measurements
					String[] MeasurementsList = mContext.getResources().getStringArray(R.array.old_db_measurements);
					for (int i=0; i<MeasurementsList.length; i++) {
						ContentValues cv = new ContentValues();
						cv.put("NAME", MeasurementsList[i]);
						cv.put("LAST_EDIT", "");
						// Only the entry at index 1 gets the old_db_measure_dim_kg unit; index 0
						// and all later ones get old_db_measure_dim_sm.
						cv.put("IMMENSION", (i == 1)? 
								mContext.getResources().getString(R.string.old_db_measure_dim_kg) : 
								mContext.getResources().getString(R.string.old_db_measure_dim_sm));
						db.insert("Measurements", null, cv);
					}
				}
				catch (Exception e) {
					
				}
			}
		}	
		// Upgrade database from 2 version
		if (oldVer <= 2) {
			// Both ALTER statements and the insert of dimension 4 share one try, so if the first
			// ALTER fails the rest are skipped.
			try {
				// Add alert field to exercises database and add microperiod field
				db.execSQL("ALTER TABLE ExercisesBase ADD COLUMN ALERT INTEGER");
				db.execSQL("ALTER TABLE Programms ADD COLUMN MICRO_PERIOD INTEGER");
				// Also add new execise dimension
				ContentValues cv = new ContentValues();
				cv.put("_id", 4);
				cv.put("DIM_NAME", mContext.getResources().getString(R.string.old_db_dimen_4));
				db.insert("ExerciseDimensions", null, cv);
			}
			catch (Exception e) {
				
			}			
		}
		// Upgrade database from 3 version
		if (oldVer <= 3) {
			// Change dimensions short names
			try {
				// If DIM_SHORT_NAME already exists this ALTER throws and none of the short names
				// below are written.
				db.execSQL("ALTER TABLE ExerciseDimensions ADD COLUMN DIM_SHORT_NAME TEXT");
				// Update ID from 5 to 4
				db.execSQL("UPDATE ExerciseDimensions SET _ID = 4 WHERE _ID = 5");
				// Fill short name
				db.execSQL("UPDATE ExerciseDimensions SET DIM_SHORT_NAME='" +
						mContext.getResources().getString(R.string.old_db_dimen_short_1) + "' WHERE _ID=1");
				db.execSQL("UPDATE ExerciseDimensions SET DIM_SHORT_NAME='" +
						mContext.getResources().getString(R.string.old_db_dimen_short_2) + "' WHERE _ID=2");
				db.execSQL("UPDATE ExerciseDimensions SET DIM_SHORT_NAME='" +
						mContext.getResources().getString(R.string.old_db_dimen_short_3) + "' WHERE _ID=3");
				db.execSQL("UPDATE ExerciseDimensions SET DIM_SHORT_NAME='" +
						mContext.getResources().getString(R.string.old_db_dimen_short_4) + "' WHERE _ID=4");
			}
			catch (Exception e) {
				
			}
		}
		
		// Upgrade database from 4 version
		if (oldVer <= 4) {
			//Add archive data field to programs database field and set default data
			try {
				db.execSQL("ALTER TABLE Programms ADD COLUMN ARCHIVE_DATA TEXT");
				// Every program is reset to IN_ARCHIVE 0, not only the ones that had no value.
				db.execSQL("UPDATE Programms SET IN_ARCHIVE=0");
			}
			catch(Exception e) {
				
			}
		}
		
		// Upgrade database from 6 version
		if (oldVer <= 6) {
			try {
				// Add five new dimensions
				db.execSQL("DELETE FROM ExerciseDimensions WHERE _ID >= 5");
				ContentValues cv = new ContentValues();
				cv.put("_ID", 5);
				cv.put("DIM_NAME", mContext.getResources().getString(R.string.old_db_dimen_5));
				cv.put("DIM_SHORT_NAME", mContext.getResources().getString(R.string.old_db_dimen_short_5));
				db.insert("ExerciseDimensions", null, cv);
				
				// The same ContentValues is reused for each row, so it is cleared before the next
				// dimension's values are put.
				cv.clear();
				cv.put("_ID", 6);
				cv.put("DIM_NAME", mContext.getResources().getString(R.string.old_db_dimen_6));
				cv.put("DIM_SHORT_NAME", mContext.getResources().getString(R.string.old_db_dimen_short_6));
				db.insert("ExerciseDimensions", null, cv);
				
				cv.clear();
				cv.put("_ID", 7);
				cv.put("DIM_NAME", mContext.getResources().getString(R.string.old_db_dimen_7));
				cv.put("DIM_SHORT_NAME", mContext.getResources().getString(R.string.old_db_dimen_short_7));
				db.insert("ExerciseDimensions", null, cv);
				
				cv.clear();
				cv.put("_ID", 8);
				cv.put("DIM_NAME", mContext.getResources().getString(R.string.old_db_dimen_8));
				cv.put("DIM_SHORT_NAME", mContext.getResources().getString(R.string.old_db_dimen_short_8));
				db.insert("ExerciseDimensions", null, cv);
				
				cv.clear();
				cv.put("_ID", 9);
				cv.put("DIM_NAME", mContext.getResources().getString(R.string.old_db_dimen_9));
				cv.put("DIM_SHORT_NAME", mContext.getResources().getString(R.string.old_db_dimen_short_9));
				db.insert("ExerciseDimensions", null, cv);
			}
			catch (Exception e) {
				
			}
		}
		
		// Upgrade database from 7 version
		if (oldVer <= 7) {
			// Update exercie description
			try {
				ContentValues cv = new ContentValues();
				cv.put("DESCRIPTION", mContext.getResources().getString(R.string.old_db_desc_fix));
				// Only the exercise with _ID 3 gets its description replaced.
				db.update("ExercisesBase", cv, "_ID = 3", null);
			}
			catch (Exception e) {
				
			}
		}
		
		// Upgrade database from 8 version
		if (oldVer <= 8) {
			// Add time field and add new dimension
			try {
				db.execSQL("ALTER TABLE Trainings ADD COLUMN TIME INTEGER");
				ContentValues cv = new ContentValues();
				cv.put("_ID", 10);
				cv.put("DIM_NAME", mContext.getResources().getString(R.string.old_db_dimen_10));
				cv.put("DIM_SHORT_NAME", mContext.getResources().getString(R.string.old_db_dimen_short_10));
				db.insert("ExerciseDimensions", null, cv);
			}
			catch (Exception e) {
				
			}
		}
		
		// Upgrade database from 10 version
		if (oldVer <= 10) {
			// Add date fields to trainings and measurement notes
			try {
				// Both new columns start as NULL; the version 12 and 14 blocks fill them from the
				// old text dates.
				db.execSQL("ALTER TABLE Trainings ADD COLUMN DATE INTEGER");
				db.execSQL("ALTER TABLE Measurements_notes ADD COLUMN DATE_TIME INTEGER");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Upgrade database from 12 version
		if (oldVer <= 12) {
			try {
				// Get old dates and transform to new dates
				String TrID 		= "Measurements_notes._id";
				String TrDate 		= "Measurements_notes.DATE";
				// Values are concatenated straight into the SQL; column 0 is _id because it is
				// selected first, and DATE is looked up by name.
				Cursor c = db.rawQuery("SELECT " + TrID + ", " + TrDate + " FROM Measurements_notes", null);		    
				int IDColumn = 0;
				int DateColumn = c.getColumnIndex("DATE");	
				if (c.moveToFirst()) {
				    do {
				    	// Each text date is parsed with the measurement date format into a number
				    	// and written to DATE_TIME of the same row.
				    	long date = OldDBTables_v1.stringToDate(c.getString(DateColumn), OldDBTables_v1.DATE_FORMAT_MEASURE);
						db.execSQL("UPDATE Measurements_notes SET DATE_TIME = " + date + 
								" WHERE _id = " + c.getInt(IDColumn));		
				    } while (c.moveToNext());
				}
				c.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}	
			// Creating the images table has its own try so it still runs when the date conversion
			// above fails.
			try {
				db.execSQL("CREATE TABLE Measurements_images (_ID INTEGER PRIMARY KEY, MEASURE_NOTE_ID INTEGER, IMAGE TEXT)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Upgrade database from 13 version
		if (oldVer <= 13) {
			try {
				db.execSQL("ALTER TABLE Programms ADD COLUMN SORT_INDEX INTEGER");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Upgrade database from 14 version
		if (oldVer <= 14) {
			try {
				// Get old dates and transform to new dates
				String TrID 		= "Trainings._id";
				String TrDate 		= "Trainings.TRAINIG_DATE";
				Cursor c = db.rawQuery("SELECT " + TrID + ", " + TrDate + " FROM Trainings", null);		    
				int IDColumn = 0;
				int DateColumn = c.getColumnIndex("TRAINIG_DATE");				
				if (c.moveToFirst()) {
				    do {
				    	// Training dates use the stringToDate overload without an explicit format,
				    	// unlike the measurement dates.
				    	long date = OldDBTables_v1.stringToDate(c.getString(DateColumn));
						db.execSQL("UPDATE Trainings SET DATE = " + date + 
								" WHERE _id = " + c.getInt(IDColumn));		
				    } while (c.moveToNext());
				}
				c.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Copying the kept columns into tmp_table, dropping Programms and renaming tmp_table
		// rebuilds the table with only the listed columns; the order matters, since dropping first
		// would lose the rows and renaming first would clash with the existing name.
		if (oldVer <= 16) {
			try {
				// Create new programs table without TRAINING DATA
				db.execSQL("CREATE TABLE tmp_table (_ID INTEGER PRIMARY KEY, SORT_INDEX INTEGER, ARCHIVE_DATA TEXT, IN_ARCHIVE INTEGER, PROGRAMM_NAME TEXT)");
				db.execSQL("INSERT INTO tmp_table SELECT _ID, SORT_INDEX, ARCHIVE_DATA, IN_ARCHIVE, PROGRAMM_NAME FROM Programms");
				// Delete old table and rename temp table to it
				db.execSQL("DROP TABLE Programms");
				db.execSQL("ALTER TABLE tmp_table RENAME TO Programms");
				// Add new field in programs table
				db.execSQL("ALTER TABLE Programms ADD COLUMN DESCRIPTION TEXT");
				// Update EXERCISES table
				db.execSQL("ALTER TABLE Exercises ADD COLUMN SUPERSET INTEGER");
				db.execSQL("ALTER TABLE Exercises_log ADD COLUMN SUPERSET INTEGER");
				// Update exercises data
				db.execSQL("UPDATE Exercises SET SUPERSET = 0");
				db.execSQL("UPDATE Exercises_log SET SUPERSET = 0");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
