/*
 * Robolectric tests of keeping notebooks: creating, picking, editing and deleting notebooks,
 * categories, vocables and favourites, and searching vocables from the home action bar. Each test
 * acts through the views and checks the list rows shown or the rows read from the database. Lists
 * of vocables and favourites have a header at position 0, so their first entry is clicked at
 * position 1. Screens without data show a dialog whose neutral button leads back.
 */
package de.obvatia.vokabelheft;

import android.content.DialogInterface;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.obvatia.fragment.ChooseCategory;
import de.obvatia.fragment.EditCategory;
import de.obvatia.fragment.EditFavourites;
import de.obvatia.fragment.EditVocables;
import de.obvatia.fragment.EditVocabulary;
import de.obvatia.fragment.EditVocabularyMeta;
import de.obvatia.fragment.FlashCardSystemOverview;
import de.obvatia.fragment.LearnVocables;
import de.obvatia.fragment.Main;
import de.obvatia.fragment.NewVocabulary;
import de.obvatia.fragment.SearchViewVocable;
import de.obvatia.utils.DataBaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotebookTest extends AppTest {

	private ListView list() {
		// android.R.id.list is the list of whichever list screen is current.
		return view(android.R.id.list);
	}

	/** Types the key into the search view of the home action bar and submits it. */
	private void search(String key) {
		// Clicks the search menu item to open the search view, then sets the query with submit
		// true, so the search runs as if the user had typed it.
		activity.findViewById(R.id.menu_searchview).performClick();
		find(activity.getWindow().getDecorView(), SearchView.class).setQuery(key, true);
		idle();
	}

	@Test
	public void searchListsTheMatchesOfTheNotebookPickedInTheSpinner() {
		String english = newVocabulary("Englisch", "Deutsch", "Englisch");
		addVocables(0, "Haus", "house", "Baum", "tree", "Hausaufgabe", "homework");
		newVocabulary("Latein", "Deutsch", "Latein");
		addVocables(0, "Baum", "arbor");
		// Goes back home, because creating a notebook leaves its edit screen open.
		activity.selectItem(MainActivity.Content.Home.ID);
		idle();

		search("baum");
		assertTrue(screen() instanceof SearchViewVocable);
		Spinner spinner = view(R.id.spinner);
		// The search ignores case: "baum" finds Baum, but only in the notebook the spinner shows
		// first, not in Latein.
		assertEquals(Arrays.asList("Baum-tree"), listRows(list()));
		// The second query is set on the open search view without clicking the menu again, after a
		// pause and resume.
		controller.pause().resume();
		find(activity.getWindow().getDecorView(), SearchView.class).setQuery("haus", true);
		idle();
		assertEquals(Arrays.asList("Haus-house", "Hausaufgabe-homework"), listRows(list()));
		// Latein has no match for "haus", so the list shows a single not-found row.
		spinner.setSelection(1);
		idle();
		assertEquals(Arrays.asList(string(R.string.searchView_not_found1) + "-" + string(R.string.searchView_not_found2)), listRows(list()));
		spinner.setSelection(0);
		idle();

		// Position 2 is Hausaufgabe, because position 0 is taken by the header.
		clickItem(list(), 2);
		assertTrue(screen() instanceof EditVocables);
		assertEquals(english, screen().getArguments().getString("vocabularyID"));
		assertEquals("Hausaufgabe", ((TextView) view(R.id.edit1)).getText().toString());
	}

	@Test
	public void searchWithoutNotebookShowsDialogAndGoesBack() {
		search("haus");
		assertEquals(string(R.string.alertNoVocabularyAvailable), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen() instanceof Main);
	}

	@Test
	public void newVocabularyCreatesItsRowAndTablesAndOpensIt() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		assertTrue(screen() instanceof EditVocabulary);
		assertEquals("Englisch|Deutsch|Englisch|1", rows("SELECT title, lang1, lang2, version FROM vocabulary WHERE _id=" + id));
		// In LIKE, "_" matches any one character, so '__<id>' matches both c_<id> and v_<id>; only
		// these two exist at this point.
		assertEquals("c_" + id + ", v_" + id, rows("SELECT name FROM sqlite_master WHERE name LIKE '__" + id + "' ORDER BY name"));
	}

	@Test
	public void newVocabularyWithOneLetterLanguageShowsDialog() {
		click(R.id.btnNewVoc);
		type(R.id.editTextTitle, "Englisch");
		type(R.id.editTextLang1, "Deutsch");
		// A one-letter language is refused, and nothing is stored.
		type(R.id.editTextLang2, "E");
		click(R.id.buttonCreate);
		assertEquals(string(R.string.alertNewVocabularyInvalidVocabulary), dialogMessage());
		assertTrue(screen() instanceof NewVocabulary);
		assertEquals("", rows("SELECT * FROM vocabulary"));
	}

	@Test
	public void chooseVocabularyLeadsToEachActivity() {
		newVocabulary("Englisch", "Deutsch", "Englisch");
		choose(R.id.btnEditVoc, "Englisch");
		assertTrue(screen() instanceof EditVocabulary);
		choose(R.id.btnLearnVoc, "Englisch");
		assertTrue(screen() instanceof ChooseCategory);
		choose(R.id.btnEditFav, "Englisch");
		assertTrue(screen() instanceof EditFavourites);
		choose(R.id.btnFlashCard, "Englisch");
		assertTrue(screen() instanceof FlashCardSystemOverview);
		assertEquals("Englisch", screen().getArguments().getString("vocabularyName"));
	}

	@Test
	public void chooseVocabularyWithoutNotebookGoesBackHome() {
		click(R.id.btnLearnVoc);
		assertEquals(string(R.string.alertNoVocabularyAvailable), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen() instanceof Main);
	}

	@Test
	public void vocabularyListSortsAndFiltersByCategory() {
		newVocabulary("Englisch", "Deutsch", "Englisch");
		addCategories("Natur", "Haus");
		addVocables(1, "Baum", "tree", "Wald", "forest");
		addVocables(2, "Tür", "door");
		// Without a sort picked, the vocables keep the order they were added in.
		assertEquals(Arrays.asList("Baum-tree", "Wald-forest", "Tür-door"), listRows(list()));
		controller.pause().resume();

		((Spinner) view(R.id.spinnerSort)).setSelection(2);
		idle();
		assertEquals(Arrays.asList("Wald-forest", "Tür-door", "Baum-tree"), listRows(list()));
		((Spinner) view(R.id.spinnerSort)).setSelection(3);
		idle();
		assertEquals(Arrays.asList("Tür-door", "Wald-forest", "Baum-tree"), listRows(list()));
		((Spinner) view(R.id.spinnerCat)).setSelection(1);
		idle();
		assertEquals(Arrays.asList("Wald-forest", "Baum-tree"), listRows(list()));
	}

	@Test
	public void deleteVocabularyAfterYesDropsItsTablesAndGoesHome() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		menu(R.id.menu_delete_vocabulary);
		// The negative button keeps the notebook; the positive one deletes its row and its c_ and
		// v_ tables.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("1", rows("SELECT count(*) FROM vocabulary"));
		menu(R.id.menu_delete_vocabulary);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen() instanceof Main);
		assertEquals("0", rows("SELECT count(*) FROM vocabulary"));
		assertEquals("", rows("SELECT name FROM sqlite_master WHERE name LIKE '__" + id + "'"));
	}

	@Test
	public void addVocablesStoresPairsWithTheirCategory() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		addCategories("Natur");
		addVocables(1, "Baum", "tree", "Wald", "forest");
		assertEquals("Baum|tree|Natur, Wald|forest|Natur", rows("SELECT vocable1, vocable2, title FROM v_" + id + " JOIN c_" + id + " ON category=c_" + id + "._id"));
	}

	@Test
	public void addVocablesWithEmptyWordShowsDialog() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		menu(R.id.menu_add_vocable);
		// Only the first side is filled in, so nothing is stored.
		type(R.id.edit1, "Baum");
		click(R.id.buttonAdd);
		assertEquals(string(R.string.alertEmptySingleInput), dialogMessage());
		assertEquals("", rows("SELECT * FROM v_" + id));
	}

	@Test
	public void addCategoryStoresTitleAndRefusesEmptyOrDuplicate() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		menu(R.id.menu_add_category);
		type(R.id.edit1, "Natur");
		click(R.id.buttonAdd);
		assertEquals(string(R.string.alertAddedCategory), ShadowToast.getTextOfLatestToast());
		// The field is empty after a successful add, so clicking again reaches the empty-input
		// check.
		click(R.id.buttonAdd);
		assertEquals(string(R.string.alertEmptySingleInput), dialogMessage());
		type(R.id.edit1, "Natur");
		click(R.id.buttonAdd);
		assertEquals(string(R.string.categoryErrorDuplicate), dialogMessage());
		assertEquals("Natur", rows("SELECT title FROM c_" + id));
	}

	@Test
	public void editCategoryRenamesAndRefusesAnExistingTitle() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		addCategories("Natur", "Haus");
		menu(R.id.menu_edit_category);
		clickItem(list(), 0);
		assertTrue(screen() instanceof EditCategory);
		assertEquals("Natur", ((TextView) view(R.id.edit1)).getText().toString());
		// Renaming to another category's title is refused; a new title keeps the category's _id
		// and its place in the list.
		type(R.id.edit1, "Haus");
		click(R.id.buttonEdit);
		assertEquals(string(R.string.alertCategoryAlreadyExists), dialogMessage());
		type(R.id.edit1, "Wald");
		click(R.id.buttonEdit);
		assertEquals(Arrays.asList("Wald", "Haus"), listRows(list()));
		assertEquals("Wald, Haus", rows("SELECT title FROM c_" + id + " ORDER BY _id"));
	}

	@Test
	public void deleteCategoryMovesItsVocablesToThePickedCategory() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		addCategories("Natur", "Haus");
		addVocables(1, "Baum", "tree");
		menu(R.id.menu_edit_category);
		clickItem(list(), 0);
		((Spinner) view(R.id.spinner1)).setSelection(2);
		click(R.id.buttonDelete);
		assertEquals(Arrays.asList("Haus"), listRows(list()));
		assertEquals("Baum|Haus", rows("SELECT vocable1, title FROM v_" + id + " JOIN c_" + id + " ON category=c_" + id + "._id"));
	}

	@Test
	public void editCategoryListWithoutCategoryGoesBackToTheList() {
		newVocabulary("Englisch", "Deutsch", "Englisch");
		menu(R.id.menu_edit_category);
		assertEquals(string(R.string.alertNoCategoryAvailable), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen() instanceof EditVocabulary);
	}

	@Test
	public void editVocabularyMetaStoresAndShowsTheNewValues() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		menu(R.id.menu_edit_vocabulary);
		assertEquals("Englisch", ((TextView) view(R.id.editTextTitle)).getText().toString());
		type(R.id.editTextTitle, "English");
		// Editing the notebook applies the same one-letter check as creating one.
		type(R.id.editTextLang2, "E");
		click(R.id.buttonEdit);
		assertEquals(string(R.string.alertNewVocabularyInvalidVocabulary), dialogMessage());
		type(R.id.editTextLang2, "English");
		click(R.id.buttonEdit);
		assertTrue(screen() instanceof EditVocabulary);
		// The list header shows the new title and language right after saving.
		assertEquals("English", ((TextView) list().findViewById(R.id.labelTitle)).getText().toString());
		assertEquals("English", ((TextView) list().findViewById(R.id.lang2)).getText().toString());
		assertEquals("English|Deutsch|English", rows("SELECT title, lang1, lang2 FROM vocabulary WHERE _id=" + id));
	}

	@Test
	public void editVocabularyMetaOfAVocabularyThatIsGoneShowsNotFoundAndGoesBack() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		// Deletes the notebook row directly, so that the edit screen finds no notebook to load.
		DataBaseManager.instance().delete("vocabulary", "_id=" + id);
		menu(R.id.menu_edit_vocabulary);
		assertTrue(screen() instanceof EditVocabularyMeta);
		assertEquals(string(R.string.alertVocNotFound), dialogMessage());
		assertEquals(string(R.string.alertTitleAttention), shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen() instanceof EditVocabulary);
		assertEquals(id, screen().getArguments().getString("vocabularyID"));
	}

	@Test
	public void editAndDeleteVocableThenBackToTheList() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		addCategories("Natur");
		// Category 0 leaves Baum outside Natur until spinner1 index 1 sets it, and "tee" is
		// corrected to "tree".
		addVocables(0, "Baum", "tee", "Wald", "forest");
		clickItem(list(), 1);
		assertTrue(screen() instanceof EditVocables);
		type(R.id.edit2, "tree");
		((Spinner) view(R.id.spinner1)).setSelection(1);
		click(R.id.buttonEdit);
		assertTrue(screen() instanceof EditVocabulary);
		assertEquals(Arrays.asList("Baum-tree", "Wald-forest"), listRows(list()));
		// Position 2 is Wald, behind the header and Baum.
		clickItem(list(), 2);
		click(R.id.buttonDelete);
		assertTrue(screen() instanceof EditVocabulary);
		assertEquals(Arrays.asList("Baum-tree"), listRows(list()));
		assertEquals("Baum|tree|Natur", rows("SELECT vocable1, vocable2, title FROM v_" + id + " JOIN c_" + id + " ON category=c_" + id + "._id"));
	}

	@Test
	public void favouriteSetWhileLearningIsListedAndRemovedAfterYes() {
		String id = newVocabulary("Englisch", "Deutsch", "Englisch");
		addVocables(0, "Baum", "tree");
		choose(R.id.btnLearnVoc, "Englisch");
		clickItem((ListView) view(R.id.listview), 0);
		click(R.id.buttonChoose);
		assertTrue(screen() instanceof LearnVocables);
		click(R.id.favToggleButton);

		choose(R.id.btnEditFav, "Englisch");
		assertEquals(Arrays.asList("Baum-tree"), listRows(list()));
		// Position 1 is the only favourite, below the header.
		clickItem(list(), 1);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("1", rows("SELECT count(*) FROM favourites WHERE vocabularyID=" + id));
		clickItem(list(), 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", rows("SELECT count(*) FROM favourites"));
		// Once the last favourite is removed, the screen shows alertNoFavouritesAvailable, and its
		// neutral button leads home.
		assertEquals(string(R.string.alertNoFavouritesAvailable), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen() instanceof Main);
	}
}
