package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.fragments.DimensionsListFragment;
import ru.pelrotix.TrainingNote.ui.fragments.MeasurementsListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeasuresTest extends AppTest {

	@Test
	public void measurementTypeIsAddedWithADimensionAndPicked() throws Exception {
		SimpleFragmentActivity types = start(MeasurementsListFragment.class);
		menuAction(types, R.id.act_add);
		AlertDialog edit = latest();
		((EditText) edit.findViewById(R.id.edName)).setText("Hips");
		edit.findViewById(R.id.btnSelect).performClick();
		ListView dims = (ListView) ((ViewGroup) latest().findViewById(android.R.id.custom)).getChildAt(0);
		dims.performItemClick(null, 9, dims.getItemIdAtPosition(9));
		assertEquals("Сантиметры", ((TextView) edit.findViewById(R.id.txtDimName)).getText().toString());
		ok(edit);
		Cursor added = app.getContentResolver().query(DbExTables.MeasurementsTable.CONTENT_URI, new String[]{"dict.measurements._id AS id", "dim_id"},
				"measure_name = 'Hips'", null, null);
		assertTrue(added.moveToFirst());
		assertEquals(10, added.getLong(1));
		long id = added.getLong(0);

		ListView list = ((MeasurementsListFragment) types.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		waitFor(() -> list.getCount() == 16);
		list.performItemClick(null, 15, list.getItemIdAtPosition(15));
		assertEquals(Activity.RESULT_OK, shadowOf(types).getResultCode());
		assertEquals(id, shadowOf(types).getResultIntent().getLongExtra(MeasurementsListFragment.EXTRA_MEASURE_ID, 0));

	}

	@Test
	public void dimensionsAreAddedAndRenamed() throws Exception {
		SimpleFragmentActivity dimensions = start(DimensionsListFragment.class);
		menuAction(dimensions, R.id.act_add);
		AlertDialog edit = latest();
		((EditText) edit.findViewById(R.id.edName)).setText("Steps");
		((EditText) edit.findViewById(R.id.edLongName)).setText("st");
		ok(edit);
		ListView list = ((DimensionsListFragment) dimensions.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		waitFor(() -> list.getCount() == 12);
		list.performItemClick(null, 11, list.getItemIdAtPosition(11));
		edit = latest();
		assertEquals("st", ((EditText) edit.findViewById(R.id.edLongName)).getText().toString());
		((EditText) edit.findViewById(R.id.edName)).setText("Paces");
		ok(edit);
		waitFor(() -> "Paces".equals(((Cursor) list.getItemAtPosition(11)).getString(1)));
		assertEquals("[Paces]", column(query(DbExTables.DimensionsTable.CONTENT_URI, "dim_short_name = 'st'"), "dim_name").toString());
	}

	private SimpleFragmentActivity start(Class<?> fragment) {
		Intent intent = new Intent(app, SimpleFragmentActivity.class).putExtra(SimpleFragmentActivity.EXTRA_FRAGMENT, fragment)
				.putExtra(SimpleFragmentActivity.EXTRA_TITLE, fragment.getSimpleName());
		return Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().visible().get();
	}

	/** Builds the activity's options menu as the action bar does and selects an item of it. */
	private static void menuAction(FragmentActivity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(id));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	private static AlertDialog latest() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Cursor query(Uri uri, String where) {
		return app.getContentResolver().query(uri, null, where, null, null);
	}

	/** Loaders load on their own threads: wait for their results to reach the views. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.call());
	}
}
