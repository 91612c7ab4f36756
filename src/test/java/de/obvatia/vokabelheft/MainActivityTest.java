/*
 * Robolectric tests of starting the activity: the home screen opens another screen and comes back
 * on back press, and a cleared preferences file brings up the changelog dialog, whose neutral
 * button starts a view intent for the app's store page. The second test builds the activity twice
 * and checks that the same changelog is not shown a second time.
 */
package de.obvatia.vokabelheft;

import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;

import de.obvatia.fragment.Main;
import de.obvatia.fragment.NewVocabulary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

	@Test
	public void startShowsHomeAndItsButtonsOpenTheirScreens() {
		assertTrue(screen() instanceof Main);
		click(R.id.btnNewVoc);
		assertTrue(screen() instanceof NewVocabulary);
		activity.onBackPressed();
		idle();
		assertTrue(screen() instanceof Main);
	}

	@Test
	public void changelogShowsOncePerVersionAndRateOpensTheStore() {
		// Clears the "preferences" file and commits it, so that the next build starts as if for
		// the first time and shows the changelog.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().clear().commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// The dialog title carries the version name "1.0".
		assertEquals(string(R.string.newVersionChangelogTitle, "1.0"), shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_NEUTRAL);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().endsWith("details?id=de.obvatia.vokabelheft"));

		android.app.AlertDialog shown = dialog();
		// The second build starts with the same preferences; dialog() still returns the earlier
		// dialog, so no new changelog was opened.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(dialog() == shown);
	}
}
