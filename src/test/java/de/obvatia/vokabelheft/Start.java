/*
 * Runs the app once in Robolectric against a local WebApiServer so the starting screen can be
 * checked by eye. commit() writes the preference synchronously, so api_url is stored before
 * setup() creates and resumes MainActivity. The snapshot is taken only after pending main-thread
 * work has run, so it shows the settled screen and any dialog.
 */
package de.obvatia.vokabelheft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import de.obvatia.stubs.WebApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: starts the web API stand-in (stubs/) and points the setting api_url at it, launches
 * MainActivity under Robolectric, prints which screen shows and writes the window to
 * target/screen.png. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		WebApiServer server = WebApiServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_url", server.url()).commit();
		System.out.println("Web API stand-in: " + server.url());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The pause lets work started on other threads post its results, and idle() then runs
		// everything queued on the main looper, so the fragment and any dialog are in place before
		// they are read.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getName());
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the NATIVE graphics mode is what makes
		// draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
}
