/*
 * A one-time data migration screen that the user finishes with the Next button, since back and
 * home presses are ignored. With radioButton1 checked, it reads a positive factor. It then
 * multiplies stored execution values for exercises whose dimension id is 4 and changes those
 * dimension ids to 2. With the other choice it only opens and closes the common database through
 * its helper. Both paths remove the WAITING_FOR_UPDATE_92 preference and finish, so the screen is
 * not shown again for this update.
 */
package ru.pelrotix.TrainingNote.ui.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.TNoteApplication;
import ru.pelrotix.TrainingNote.database.DB_UserHelper;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.database.old.OldDBCommonHelper_v92;
import ru.pelrotix.TrainingNote.ui.dialogs.MessageDialog;

public class NewVersion92Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
    }

    @Override
    public void onBackPressed() {
        // Do nothing. User must use only onNextClick(View view)
    }

    @Override
    protected void onHomeClicked() {
        // Do nothing. User must use only onNextClick(View view)
    }

    /**
     * Click handler taking the clicked View. An invalid factor returns early, so the databases
     * stay unchanged and the pending flag stays set.
     */
    public void onNextClick(View view) {
        if (((RadioButton) findViewById(R.id.radioButton1)).isChecked()) {
            double k = 0;
            boolean isInvalid = false;
            try {
                // Parses the raw text with Double.valueOf, so empty text or text like "1,5" throws
                // NumberFormatException and is flagged invalid below.
                k = Double.valueOf(((EditText) findViewById(R.id.edKoef)).getText().toString());
            } catch (NumberFormatException numberFormatException) {
                isInvalid = true;
            }
            // Zero and negative factors are rejected like unparsable ones. For example, "0" or
            // "-3" shows the message and returns before any database work.
            if (isInvalid || k <= 0) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setMessage(getString(R.string.new_version_invalid_number_message));
                messageDialog.show(getSupportFragmentManager(), "Message", true);
                return;
            }

            // Close all cursors
            getContentResolver().update(DbExTables.CLOSE_BASE_URI, null, null, null);

            OldDBCommonHelper_v92 commonHelper = OldDBCommonHelper_v92.getInstance(this);
            // The "dict" database is attached before the writable connection is taken, and that
            // connection runs both the selects and the dimension updates below.
            commonHelper.attachDataBase("dict");
            SQLiteDatabase commonDb = commonHelper.getWritableDatabase();

            // A factor of exactly 1 would leave every value unchanged, so the user database is
            // opened only for other factors. The id retagging after this block runs either way.
            if (k != 1) {
                DB_UserHelper userHelper = new DB_UserHelper(this, commonHelper, "def_user", 12);
                SQLiteDatabase db = userHelper.getWritableDatabase();

                // Scale first values of exercises whose first dimension is 4
                Cursor cursor = commonDb.rawQuery("SELECT _id"
                        + " FROM exercises_base"
                        + " WHERE dim_1_id == 4", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long exId = cursor.getLong(cursor.getColumnIndex("_id"));
                            // One UPDATE per matching exercise id scales value_1 of all its
                            // execution rows. For example, with k = 2.5 a stored 40 becomes 100.
                            db.execSQL("UPDATE training_executions"
                                    + " SET value_1"
                                    + " = value_1 * " + k
                                    + " WHERE training_real_base_exercise_id"
                                    + " = " + exId);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                // Same pass for exercises whose second dimension is 4, this time scaling value_2.
                cursor = commonDb.rawQuery("SELECT _id"
                        + " FROM exercises_base"
                        + " WHERE dim_2_id == 4", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long exId = cursor.getLong(cursor.getColumnIndex("_id"));
                            db.execSQL("UPDATE training_executions"
                                    + " SET value_2"
                                    + " = value_2 * " + k
                                    + " WHERE training_real_base_exercise_id"
                                    + " = " + exId);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                db.close();
                userHelper.close();
            }

            // The retagging must come after the scaling. Both selects above find exercises by
            // dimension id 4, so running this first would leave no rows to scale.
            commonDb.execSQL("UPDATE exercises_base"
                    + " SET dim_1_id = 2"
                    + " WHERE dim_1_id == 4");
            commonDb.execSQL("UPDATE exercises_base"
                    + " SET dim_2_id = 2"
                    + " WHERE dim_2_id == 4");

            commonDb.close();
            commonHelper.close();
        } else {
            // Close all cursors
            getContentResolver().update(DbExTables.CLOSE_BASE_URI, null, null, null);
            // Open and close the database through the helper
            OldDBCommonHelper_v92 commonHelper = OldDBCommonHelper_v92.getInstance(this);
            // No data changes on this path; the database is only opened and closed again through
            // the helper.
            SQLiteDatabase commonDb = commonHelper.getWritableDatabase();
            commonDb.close();
            commonHelper.close();
        }

        // commit() writes synchronously, so the flag is removed before the activity finishes.
        AppModel.getInstance(this).getPrefs()
                .edit().remove(TNoteApplication.WAITING_FOR_UPDATE_92).commit();
        finish();
    }
}
