/*
 * Checks the app's start and its content provider: the drawer's entries while pro is locked,
 * reading the bundled base, writing to the active user's tables, and that a user row is still
 * found after the database helper is closed.
 */
package ru.pelrotix.TrainingNote;

import android.content.ContentValues;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExHelper;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment;
import ru.pelrotix.TrainingNote.utils.Debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CoreTest extends AppTest {

	@Test
	public void startShowsTheDrawerWithBuyProWhileLocked() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.sliding_menu);
		// Eleven entries, the last (index 10) being BUY_PRO, on a build that is not debuggable and
		// has no pro.
		assertEquals(11, menu.getAdapter().getCount());
		assertEquals(SlidingMenuFragment.MenuItemId.BUY_PRO, menu.getAdapter().getItemId(10));
		assertFalse(Debug.isDebuggable(app));
		assertFalse(AppModel.getInstance(app).isProAvailable());
	}

	@Test
	public void providerServesTheBundledBaseAndUserTables() {
		assertTrue(column(app.getContentResolver().query(DbExTables.ExercisesBaseTable.CONTENT_URI,
				null, null, null, null), DbExTables.ExercisesBaseTable.NAME).contains("Жим лежа"));

		// The active user names the user tables' uri; here it is def_user.
		String user = AppModel.getInstance(app).getActiveUser();
		ContentValues values = new ContentValues();
		values.put(DB_UserTables.ProgramsTable.NAME, "Strength");
		app.getContentResolver().insert(DB_UserTables.ProgramsTable.getUri(user, 0), values);
		assertEquals("def_user", user);
		assertTrue(column(app.getContentResolver().query(DB_UserTables.ProgramsTable.getUri(user, 0),
				null, null, null, null), DB_UserTables.ProgramsTable.NAME).contains("Strength"));
	}

	@Test
	public void userDimensionsSurviveARestart() {
		ContentValues values = new ContentValues();
		values.put(DbExTables.DimensionsTable.NAME, "Steps");
		Uri uri = app.getContentResolver().insert(DbExTables.DimensionsTable.CONTENT_URI, values);
		// The helper instance is closed before the query, so the inserted row must be read back
		// through a fresh helper.
		DbExHelper.closeInstance();
		assertEquals(1, app.getContentResolver().query(uri, null, null, null, null).getCount());
	}
}
