/*
 * Runs the backup screen end to end on Robolectric: notebooks are built through the app's own
 * screens, exported with the save dialog into the external storage folder, read back by decrypting
 * with the Backup key, and imported through the second tab's open dialog. Other cases write files
 * by hand (plain text, an array-shaped backup, entries lacking fields) to see which error each
 * import shows and what the database keeps. Some helpers start from Home, while addCategories and
 * addVocables act on the screen the step before left, so their order matters.
 */
package de.obvatia.vokabelheft;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.obvatia.fragment.BackupManager;
import de.obvatia.fragment.WebAPI;
import de.obvatia.utils.MCrypt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTest {

	/**
	 * SimpleFileDialog opens at this folder, so exports land here and the import dialog lists
	 * these files.
	 */
	private final File folder = Environment.getExternalStorageDirectory();

	/** Two notebooks with categories and vocables, one vocable a favourite in phase 2. */
	private void notebooks() {
		// Across both notebooks this makes 3 categories and 4 vocables (Baum, Wald, Tür, Baum),
		// the counts the export and import status texts report.
		newVocabulary("Englisch", "Deutsch", "Englisch");
		addCategories("Natur", "Haus");
		addVocables(1, "Baum", "tree", "Wald", "forest");
		addVocables(2, "Tür", "door");
		choose(R.id.btnLearnVoc, "Englisch");
		// Picks the first listed vocable and turns its favourite toggle on, giving the one
		// favourite the export test counts.
		clickItem((ListView) view(R.id.listview), 0);
		click(R.id.buttonChoose);
		click(R.id.favToggleButton);
		choose(R.id.btnFlashCard, "Englisch");
		// A good rating in the flash card test of the picked category moves one vocable to phase
		// 2.
		pick(R.id.spinnerCat, 0);
		click(R.id.btnTest);
		click(R.id.btn_rating_good);
		newVocabulary("Latein", "Deutsch", "Latein");
		addCategories("Natur");
		addVocables(1, "Baum", "arbor");
	}

	/** Clicks the entry of the file dialog that shows. */
	private void chooseEntry(String entry) {
		// Entries are compared as listed: files by plain name, folders with a trailing "/".
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(entry)) {
				clickItem(list, i);
				return;
			}
		}
		throw new AssertionError(entry + " not listed");
	}

	/** Exports the notebooks at those positions as name into the external storage folder. */
	private void export(String name, int... positions) {
		activity.selectItem(MainActivity.Content.Home.ID);
		idle();
		menu(R.id.menu_backup);
		assertTrue(screen() instanceof BackupManager);
		pick(R.id.mySpinner1, positions);
		click(R.id.btnSave);
		// The title is the folder the dialog browses; it must be the folder the test reads files
		// from.
		assertEquals(folder.getAbsolutePath(), shadowOf(dialog()).getTitle().toString());
		// The save dialog's only EditText is the file name field; OK passes its text with the
		// folder to the listener.
		find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Imports the file name of the external storage folder through the Import tab. */
	private void importFile(String name) {
		activity.selectItem(MainActivity.Content.Home.ID);
		idle();
		menu(R.id.menu_backup);
		// A left swipe of 150 pixels moves the tab host to its second tab, which holds the load
		// button.
		fling(view(android.R.id.tabhost), -150, 0);
		assertTrue(activity.findViewById(R.id.tab_2).isShown());
		click(R.id.btnLoad);
		chooseEntry(name);
	}



	@Test
	public void exportWritesTheEncryptedNotebooksAndReportsTheCounts() throws Exception {
		notebooks();
		export("backup.txt", 0, 1);
		File file = new File(folder, "backup.txt");
		// decrypt gives "" for text not encrypted with the Backup key, and new JSONObject would
		// then fail the test.
		JSONObject backup = new JSONObject(new MCrypt(MCrypt.CryptType.Backup).decrypt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		assertEquals(2, backup.getJSONObject("meta").getInt("backupVersion"));
		JSONArray data = backup.getJSONArray("data");
		assertEquals(2, data.length());
		JSONObject english = data.getJSONObject(0).getJSONObject("vocabulary");
		assertEquals("Englisch", english.getString("title"));
		assertEquals(2, english.getJSONObject("category").getJSONArray("data").length());
		JSONArray vocables = english.getJSONObject("vocable").getJSONArray("data");
		assertEquals(3, vocables.length());
		int favourites = 0, phase2 = 0;
		for (int i = 0; i < vocables.length(); i++) {
			favourites += vocables.getJSONObject(i).getBoolean("fav") ? 1 : 0;
			phase2 += vocables.getJSONObject(i).getInt("phase") == 2 ? 1 : 0;
		}
		assertEquals(1, favourites);
		assertEquals(1, phase2);
		assertEquals(string(R.string.backupManager_export_file_success), ShadowToast.getTextOfLatestToast());
		// 2 + 1 categories and 3 + 1 vocables over the two notebooks.
		assertEquals("2 Vokabelhefte, 3 Kategorien und 4 Vokabeln gesichert in " + folder.getAbsolutePath(),
				((TextView) view(R.id.textView3)).getText().toString());
	}

	@Test
	public void exportToAnExistingFileAsksBeforeOverwriting() throws Exception {
		notebooks();
		export("backup.txt", 0, 1);
		export("backup.txt", 1);
		assertEquals(string(R.string.alertFileAlreadyExists), dialogMessage());
		// Declining must leave the first export's two notebooks in the file; confirming below
		// replaces them with the one notebook picked.
		press(DialogInterface.BUTTON_NEGATIVE);
		File file = new File(folder, "backup.txt");
		String crypted = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertEquals(2, new JSONObject(new MCrypt(MCrypt.CryptType.Backup).decrypt(crypted)).getJSONArray("data").length());
		export("backup.txt", 1);
		press(DialogInterface.BUTTON_POSITIVE);
		crypted = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertEquals(1, new JSONObject(new MCrypt(MCrypt.CryptType.Backup).decrypt(crypted)).getJSONArray("data").length());
	}

	@Test
	public void exportWithNothingPickedShowsDialog() {
		notebooks();
		menu(R.id.menu_backup);
		click(R.id.btnSave);
		assertEquals(string(R.string.alertNoVocabularySelected), dialogMessage());
	}

	@Test
	public void importRestoresWhatExportWrote() {
		notebooks();
		// Each notebook's rows, category and vocable ids included, are taken before the changes
		// below and must come back exactly.
		String english = notebook("Englisch");
		String latin = notebook("Latein");
		export("backup.txt", 0, 1);
		choose(R.id.btnEditVoc, "Latein");
		menu(R.id.menu_delete_vocabulary);
		press(DialogInterface.BUTTON_POSITIVE);
		choose(R.id.btnEditVoc, "Englisch");
		// After Latein is deleted and Fenster added, only Englisch still exists to be overwritten,
		// the name the alert lists.
		addVocables(0, "Fenster", "window");

		importFile("backup.txt");
		assertTrue(dialogMessage().startsWith(string(R.string.alertOverwriteVocabulary) + "- Englisch"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.webApi_download_sync_success), dialogMessage());
		assertTrue(status(R.id.tab_2).contains("2 Vokabelhefte, 3 Kategorien und 4 Vokabeln eingelesen."));
		// Fenster is gone and Latein is back; a count of 2 shows the import replaced Englisch
		// instead of adding a second copy.
		assertEquals(english, notebook("Englisch"));
		assertEquals(latin, notebook("Latein"));
		assertEquals("2", rows("SELECT count(*) FROM vocabulary"));
	}

	@Test
	public void tabScreensComingBackShowTheTabTheyLeftAndHoldTheirTabsAlone() {
		newVocabulary("Englisch", "Deutsch", "Englisch");
		menu(R.id.menu_backup);
		// Each tab screen is left on its second tab before the next screen is shown.
		fling(view(android.R.id.tabhost), -150, 0);
		menu(R.id.menu_webapi);
		fling(view(android.R.id.tabhost), -150, 0);
		menu(R.id.menu_backup);
		activity.onBackPressed();
		idle();
		assertTrue(screen() instanceof WebAPI);
		assertTrue(view(R.id.btn).isShown());
		// Only the screen itself is in the activity's fragment manager; its tab fragments are not
		// added there.
		assertEquals(Arrays.asList(screen()), activity.getSupportFragmentManager().getFragments());
		activity.onBackPressed();
		idle();
		assertTrue(view(R.id.btnLoad).isShown());
		assertEquals(Arrays.asList(screen()), activity.getSupportFragmentManager().getFragments());
		fling(view(android.R.id.tabhost), 150, 0);
		// With one notebook the dialog lists one item, so coming back did not add the items twice.
		view(R.id.mySpinner1).performClick();
		assertEquals(1, dialog().getListView().getCount());
	}

	@Test
	public void importShowsTheErrorOfABrokenEntryAndKeepsTheOthers() throws Exception {
		notebooks();
		// Closes the vocable list, the vocabulary and the entry; all three entries end with it.
		String lists = "\"vocable\":{\"result\":\"success\",\"data\":[{\"id\":1,\"catID\":0,\"lang1\":\"x\",\"lang2\":\"y\"}]}}}";
		FileWriter writer = new FileWriter(new File(folder, "broken.txt"));
		// A root object with data but no meta; the first entry's category has an id but no title,
		// and the other two entries have neither title nor version.
		writer.write(new MCrypt(MCrypt.CryptType.Backup).encrypt("{\"data\":["
				+ "{\"result\":\"success\",\"vocabulary\":{\"title\":\"Kaputt\",\"lang1\":\"A\",\"lang2\":\"B\",\"version\":1,\"hash\":\"h1\","
				+ "\"category\":{\"result\":\"success\",\"data\":[{\"id\":1}]}," + lists + ","
				+ "{\"result\":\"success\",\"vocabulary\":{\"lang1\":\"A\",\"lang2\":\"B\",\"hash\":\"h2\",\"category\":{\"result\":\"success\",\"data\":[]}," + lists + ","
				+ "{\"result\":\"success\",\"vocabulary\":{\"lang1\":\"A\",\"lang2\":\"B\",\"hash\":\"h3\",\"category\":{\"result\":\"success\",\"data\":[]}," + lists + "]}"));
		writer.close();

		importFile("broken.txt");
		assertEquals(string(R.string.webApi_download_sync_success), dialogMessage());
		assertTrue(status(R.id.tab_2).contains(string(R.string.alertConvertData)));
		// All three hashes are stored despite the conversion error in the status, and h2 still
		// gets its vocable.
		assertEquals("h1, h2, h3", rows("SELECT hash FROM vocabulary WHERE hash LIKE 'h_' ORDER BY hash"));
		assertEquals("x", rows("SELECT vocable1 FROM v_" + rows("SELECT _id FROM vocabulary WHERE hash='h2'")));
	}

	@Test
	public void importOfAFileThatIsNoBackupOrAnOldOneShowsItsError() throws Exception {
		notebooks();
		FileWriter writer = new FileWriter(new File(folder, "notes.txt"));
		writer.write("Einkaufsliste");
		writer.close();
		writer = new FileWriter(new File(folder, "old.txt"));
		// A root array encrypted with the right key, the shape the import refuses as outdated.
		writer.write(new MCrypt(MCrypt.CryptType.Backup).encrypt("[{\"result\":\"success\",\"success\":\"\"}]"));
		writer.close();

		importFile("notes.txt");
		assertEquals(string(R.string.alertConvertData), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		click(R.id.btnLoad);
		chooseEntry("old.txt");
		assertEquals(string(R.string.alertBackupOutdated), dialogMessage());
		// After the refused import the progress bar is hidden again and both notebooks are
		// untouched.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tab_2).findViewById(R.id.progressBar1).getVisibility());
		assertEquals("2", rows("SELECT count(*) FROM vocabulary"));
		assertFalse(status(R.id.tab_2).isEmpty());
	}
}
