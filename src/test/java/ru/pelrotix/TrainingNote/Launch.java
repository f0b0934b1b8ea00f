/*
 * Resolves this app's launcher activity through the package manager and starts it under
 * Robolectric with native graphics, so views are measured and drawn for real. When the drawer
 * property is set, it opens the navigation drawer first. It then prints the visible texts and
 * renders the decor view into a PNG.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does: mvn -B test -Dtest=Launch (-Ddrawer opens the menu). Prints
 * the texts on screen and saves target/launch.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		// setPackage limits resolution to this app's own launcher entry; without one, info is null
		// and the next line throws.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent)
				.setup().visible().get();
		idle();
		if (System.getProperty("drawer") != null) {
			((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
			idle();
		}
		View decor = activity.getWindow().getDecorView();
		System.out.println("Started " + info.activityInfo.name + ", on screen: " + texts(decor));
		// The bitmap takes the decor view's laid-out size, which is non-zero only because
		// visible() attached and measured it; createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so the target directory must
		// already exist.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
