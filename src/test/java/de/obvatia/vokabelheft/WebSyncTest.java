/*
 * Robolectric tests of the Web API screen, each against its own WebApiServer: @Before starts it
 * and points api_url at it, @After stops it, so accounts and uploads never carry over between
 * tests. The helpers set credentials, build two notebooks, open the screen and upload through the
 * Upload tab. The tests then check toasts, dialog messages and tab status text. The server creates
 * an account with whatever password the account's first request carries and rejects any later
 * request with a different one.
 */
package de.obvatia.vokabelheft;

import android.content.DialogInterface;
import android.widget.ListView;

import de.obvatia.fragment.WebAPI;
import de.obvatia.stubs.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WebSyncTest extends AppTest {

	private WebApiServer server;

	@Before
	public void startServer() throws Exception {
		server = WebApiServer.start();
		setting("api_url", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void account(String username, String password) {
		setting("username", username);
		setting("password", password);
	}

	/**
	 * Englisch gets two categories with three vocable pairs, two in category 1 and one in category
	 * 2; Latein gets one category with one pair. These counts produce the "2 von 2 … 3 von 3" and
	 * "1 von 1 … 1 von 1" status lines checked below.
	 */
	private void notebooks() {
		newVocabulary("Englisch", "Deutsch", "Englisch");
		addCategories("Natur", "Haus");
		addVocables(1, "Baum", "tree", "Wald", "forest");
		addVocables(2, "Tür", "door");
		newVocabulary("Latein", "Deutsch", "Latein");
		addCategories("Natur");
		addVocables(1, "Baum", "arbor");
	}

	private void webApi() {
		activity.selectItem(MainActivity.Content.Home.ID);
		idle();
		menu(R.id.menu_webapi);
		assertTrue(screen() instanceof WebAPI);
	}

	/** Uploads the notebooks at those spinner positions through the Upload tab. */
	private void upload(int... positions) {
		webApi();
		// Flinging 150 pixels to the left switches the tab host to the Upload tab; the isShown
		// check confirms the switch before picking.
		fling(view(android.R.id.tabhost), -150, 0);
		assertTrue(view(R.id.btn).isShown());
		pick(R.id.selectionSpinner, positions);
		click(R.id.btn);
	}



	@Test
	public void uploadSendsThePickedNotebooksAndReportsTheServersCounts() {
		account("Anna", "geheim");
		notebooks();
		upload(0, 1);
		assertEquals(string(R.string.webApi_upload_finished), ShadowToast.getTextOfLatestToast());
		String status = status(R.id.tab_2);
		assertTrue(status, status.contains("\"Englisch\" wird hochgeladen."));
		assertTrue(status, status.contains("2 von 2 Kategorien und 3 von 3 Vokabeln übertragen, vollständig."));
		assertTrue(status, status.contains("1 von 1 Kategorien und 1 von 1 Vokabeln übertragen, vollständig."));
	}

	@Test
	public void downloadListsTheAccountsNotebooksAndBringsADeletedOneBack() {
		account("Anna", "geheim");
		notebooks();
		// The notebook contents are captured before uploading and deleting, so after the download
		// they can be compared with the originals.
		String latin = notebook("Latein");
		String english = notebook("Englisch");
		upload(0, 1);
		choose(R.id.btnEditVoc, "Latein");
		menu(R.id.menu_delete_vocabulary);
		press(DialogInterface.BUTTON_POSITIVE);

		webApi();
		click(R.id.btnCheck);
		ListView list = view(R.id.listview);
		// The server lists notebooks in upload order, and uploading subscribes the owner, so both
		// rows arrive checked.
		assertEquals(Arrays.asList("Englisch", "Latein"), listRows(list));
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
		click(R.id.btnDownload);
		// Englisch still exists locally, so the download first asks to overwrite it; Latein was
		// deleted and is not named.
		assertTrue(dialogMessage().startsWith(string(R.string.alertOverwriteVocabulary) + "- Englisch"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.webApi_download_sync_success), dialogMessage());
		assertEquals(latin, notebook("Latein"));
		assertEquals(english, notebook("Englisch"));
	}

	@Test
	public void downloadWithNothingCheckedShowsDialog() {
		account("Anna", "geheim");
		notebooks();
		upload(0);
		webApi();
		click(R.id.btnCheck);
		// Only Englisch was uploaded, so unchecking row 0 leaves nothing checked.
		clickItem((ListView) view(R.id.listview), 0);
		click(R.id.btnDownload);
		assertEquals(string(R.string.alertNoVocabularySelected), dialogMessage());
	}

	@Test
	public void withoutAccountBothTabsShowTheDialog() {
		notebooks();
		webApi();
		click(R.id.btnCheck);
		assertEquals(string(R.string.webApi_invalid_account), dialogMessage());
		upload(0);
		assertEquals(string(R.string.webApi_invalid_account), dialogMessage());
	}

	@Test
	public void uploadOfNoneOrMoreThanThreeNotebooksShowsDialog() {
		account("Anna", "geheim");
		notebooks();
		newVocabulary("Spanisch", "Deutsch", "Spanisch");
		newVocabulary("Italienisch", "Deutsch", "Italienisch");
		upload();
		assertEquals(string(R.string.alertNoVocabularySelected), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		// Four positions are one more than the three that may be uploaded at once.
		pick(R.id.selectionSpinner, 0, 1, 2, 3);
		click(R.id.btn);
		assertEquals(string(R.string.alertMaxVocabulariesToUpload), dialogMessage());
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		account("Anna", "geheim");
		notebooks();
		// This first request fixes Anna's password as "geheim", so every request made after the
		// password is changed gets the server's error: as a dialog on the check tab and in the
		// Upload tab's status.
		upload(0);
		setting("password", "falsch");
		webApi();
		click(R.id.btnCheck);
		assertEquals("Benutzername oder Passwort falsch", dialogMessage());
		upload(1);
		assertTrue(status(R.id.tab_2).contains("Benutzername oder Passwort falsch"));
	}
}
