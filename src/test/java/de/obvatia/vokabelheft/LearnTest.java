/*
 * Robolectric tests that drive the learning screens through their views: they learn picked
 * categories card by card, run the flash card overview, test and learn screens, and then read back
 * the shown card, counter or phase table, or rows queried from the database. The helpers share the
 * field id and depend on order: notebook() must run first, because phases() and the favourite
 * queries build the notebook's table names from it. rate() and advance() only work while a flash
 * card test screen is shown. Phases are read through phases(), where a vocable without a row
 * counts as phase 1.
 */
package de.obvatia.vokabelheft;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.obvatia.fragment.ChooseCategory;
import de.obvatia.fragment.EditVocables;
import de.obvatia.fragment.FlashCardSystemLearn;
import de.obvatia.fragment.FlashCardSystemOverview;
import de.obvatia.fragment.FlashCardSystemTest;
import de.obvatia.fragment.LearnVocables;
import de.obvatia.layout.MultiSelectionSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LearnTest extends AppTest {

	/**
	 * Notebook id set by notebook(); the tables v_<id> and f_<id> and the favourites query are
	 * named from it, so it is null until notebook() runs.
	 */
	private String id;

	/** A notebook with categories Natur (Baum, Wald) and Haus (Tür); the list shows. */
	private void notebook() {
		id = newVocabulary("Englisch", "Deutsch", "Englisch");
		// Leer never gets a vocable, so ChooseCategory row 4 and spinner index 4 give the
		// empty-selection cases the tests need.
		addCategories("Natur", "Haus", "Leer");
		// The first argument picks the category by its position in the order added above, here 1
		// for Natur; Haus is 2 in the next line.
		addVocables(1, "Baum", "tree", "Wald", "forest");
		addVocables(2, "Tür", "door");
	}

	/** Learns the picked rows of ChooseCategory (0 Alle, 1 Favoriten, 2 and up the categories). */
	private void learn(int... rows) {
		// ChooseCategory lists Alle, Favoriten and then the categories in the order added, so
		// Natur is row 2, Haus row 3 and Leer row 4.
		choose(R.id.btnLearnVoc, "Englisch");
		for (int row : rows) {
			clickItem((ListView) view(R.id.listview), row);
		}
		// With no rows given, nothing is picked before buttonChoose, which
		// learnWithNothingPickedOrNoVocableShowsDialog uses to reach alertCategoryChoose.
		click(R.id.buttonChoose);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String card() {
		// Joins both sides with "-", as in "Baum-tree"; a hidden side shows as "?", so a hidden
		// card reads like "?-tree".
		return text(R.id.vocable1) + "-" + text(R.id.vocable2);
	}

	/** The flash card overview of the notebook with categories and phases picked. */
	private void overview(int[] categories, int... phases) {
		choose(R.id.btnFlashCard, "Englisch");
		// pick toggles the given indices; category index 0 is all vocables, 1 the favourites, and
		// 2 and up the categories in the order added.
		pick(R.id.spinnerCat, categories);
		if (phases.length > 0) {
			// Picking phase 0 first leaves no phase selected
			// (overviewRefusesNoCategoryNoPhaseOrNoVocable gets alertPhaseChoose right after it),
			// so afterwards only the given phases stay picked.
			pick(R.id.spinnerPhase, 0);
			pick(R.id.spinnerPhase, phases);
		}
	}

	/** The vocables per phase 1 to 6 that the overview's table shows. */
	private List<String> phaseTable() {
		// Child 1 of the table is the row of counts; its cells 1 to 6 are read as phases 1 to 6.
		TableRow row = (TableRow) ((TableLayout) view(R.id.table)).getChildAt(1);
		List<String> amounts = new ArrayList<String>();
		for (int i = 1; i <= 6; i++) {
			amounts.add(((TextView) row.getChildAt(i)).getText().toString());
		}
		return amounts;
	}

	private String phases() {
		// Lists each stored phase as vocable1|phaseID, sorted by vocable1 and with rows joined by
		// ", ", for example "Baum|2". A vocable without an f_ row does not appear, so "" means
		// that every card is back in phase 1.
		return rows("SELECT vocable1, phaseID FROM f_" + id + " JOIN v_" + id + " ON vocableID=v_" + id + "._id ORDER BY vocable1");
	}

	@Test
	public void learnStepsThroughThePickedCardsBothWaysAndStoresTheFavourite() {
		// Natur holds two cards whose order is not fixed, so the test compares them as a set.
		notebook();
		learn(2);
		assertTrue(screen() instanceof LearnVocables);
		assertEquals(string(R.string.commonVarOfVar, 1, 2), text(R.id.counter));
		String first = card();
		click(R.id.imageButton2);
		String second = card();
		assertEquals(new HashSet<String>(Arrays.asList("Baum-tree", "Wald-forest")), new HashSet<String>(Arrays.asList(first, second)));
		assertEquals(string(R.string.commonVarOfVar, 2, 2), text(R.id.counter));
		// From the last card, next wraps round to the first, so 2 of 2 is followed by 1 of 2.
		click(R.id.imageButton2);
		assertEquals(first, card());
		click(R.id.imageButton1);
		assertEquals(second, card());
		// A fling of -150 moves from the second card to the first, and +150 moves back.
		fling(view(R.id.mainView), -150, 0);
		assertEquals(first, card());
		fling(view(R.id.mainView), 150, 0);
		assertEquals(second, card());

		click(R.id.favToggleButton);
		// The favourites row names only the vocable's id and notebook, so the join to v_<id> turns
		// it into the German word of the card that is shown.
		assertEquals(second.split("-")[0], rows("SELECT vocable1 FROM favourites JOIN v_" + id + " ON v_" + id + "._id=vocableID WHERE vocabularyID=" + id));
		// Leaving the card shows the toggle unchecked for the other card; coming back shows it
		// checked again, so the toggle is read from the stored row for each card.
		click(R.id.imageButton2);
		assertFalse(((ToggleButton) view(R.id.favToggleButton)).isChecked());
		click(R.id.imageButton2);
		assertTrue(((ToggleButton) view(R.id.favToggleButton)).isChecked());
		click(R.id.favToggleButton);
		assertEquals("0", rows("SELECT count(*) FROM favourites"));
	}

	@Test
	public void learnAllOrFavouritesShowsTheirCardsOnce() {
		notebook();
		learn(0);
		// Alle holds all 3 vocables, across categories.
		assertEquals(string(R.string.commonVarOfVar, 1, 3), text(R.id.counter));
		click(R.id.favToggleButton);
		String favourite = card();

		// Favoriten then holds only the card that was marked, which shows with its toggle checked.
		learn(1);
		assertEquals(string(R.string.commonVarOfVar, 1, 1), text(R.id.counter));
		assertEquals(favourite, card());
		assertTrue(((ToggleButton) view(R.id.favToggleButton)).isChecked());
	}

	@Test
	public void favouriteOfAnotherNotebookIsNotThisOnes() {
		newVocabulary("Latein", "Deutsch", "Latein");
		addVocables(0, "Baum", "arbor");
		choose(R.id.btnLearnVoc, "Latein");
		clickItem((ListView) view(R.id.listview), 0);
		click(R.id.buttonChoose);
		// Marks Latein's "Baum" as a favourite; the English notebook also has a "Baum", which must
		// stay unmarked because favourites are kept per notebook.
		click(R.id.favToggleButton);

		notebook();
		learn(0);
		// Walks all three cards and checks each toggle. After three presses of next, the counter
		// has wrapped back to 1 of 3.
		for (int i = 0; i < 3; i++) {
			assertFalse(card(), ((ToggleButton) view(R.id.favToggleButton)).isChecked());
			click(R.id.imageButton2);
		}
		assertEquals(string(R.string.commonVarOfVar, 1, 3), text(R.id.counter));
	}

	@Test
	public void learnWithNothingPickedOrNoVocableShowsDialog() {
		notebook();
		learn();
		assertEquals(string(R.string.alertCategoryChoose), dialogMessage());
		assertTrue(screen() instanceof ChooseCategory);
		// Row 4 is Leer: a category is picked but holds no vocable, which gives a different dialog
		// from picking nothing.
		clickItem((ListView) view(R.id.listview), 4);
		click(R.id.buttonChoose);
		assertEquals(string(R.string.alertVocableLearnError), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen() instanceof ChooseCategory);
	}

	@Test
	public void hiddenSideSettingHidesOneSideAndTheMenuSwitchesDirection() {
		notebook();
		learn(2);
		// Without the hidden-side setting, switching direction only shows an error toast.
		menu(R.id.menu_switch_direction);
		assertEquals(string(R.string.vocablesLearnToastError), ShadowToast.getTextOfLatestToast());
		menu(R.id.menu_info);
		assertEquals(View.VISIBLE, view(R.id.overlay).getVisibility());

		// With "karteikartensystem" on, one side is hidden and the menu switches which side that
		// is.
		setting("karteikartensystem", true);
		learn(2);
		menu(R.id.menu_switch_direction);
		assertEquals(string(R.string.vocablesLearnToastCaption) + " Englisch - Deutsch", ShadowToast.getTextOfLatestToast());
		click(R.id.imageButton2);
		assertEquals("?", text(R.id.vocable1));
		assertFalse(text(R.id.vocable2).equals("?"));
		// The second press keeps the counter at 2 of 2 but shows both sides, so a hidden side is
		// revealed before next moves on.
		click(R.id.imageButton2);
		assertFalse(card().contains("?"));
		assertEquals(string(R.string.commonVarOfVar, 2, 2), text(R.id.counter));
		menu(R.id.menu_switch_direction);
		// After switching direction, vocable2 is the hidden side.
		click(R.id.imageButton2);
		assertEquals("?", text(R.id.vocable2));
	}

	@Test
	public void deletingTheLastCardsVocableReturnsToTheLearnScreen() {
		notebook();
		learn(2);
		// Goes to the second of the two Natur cards; deleting its vocable leaves one card and
		// returns to LearnVocables at 1 of 1.
		click(R.id.imageButton2);
		menu(R.id.menu_edit_vocable);
		assertTrue(screen() instanceof EditVocables);
		click(R.id.buttonDelete);
		assertTrue(screen() instanceof LearnVocables);
		assertEquals(string(R.string.commonVarOfVar, 1, 1), text(R.id.counter));
	}

	@Test
	public void emptyLearnAndFlashCardTestScreensKeepTheirMenu() {
		notebook();
		// Leer gives an empty learn screen; after its dialog is cancelled, the edit menu has no
		// card to open and the screen stays.
		learn(4);
		dialog().cancel();
		menu(R.id.menu_edit_vocable);
		assertTrue(screen() instanceof LearnVocables);
		menu(R.id.menu_info);
		assertEquals(View.VISIBLE, view(R.id.overlay).getVisibility());

		// Haus has a single vocable, so deleting it from the test screen leaves the flash card
		// test empty.
		overview(new int[] {3});
		click(R.id.btnTest);
		menu(R.id.menu_edit_vocable);
		click(R.id.buttonDelete);
		assertTrue(screen() instanceof FlashCardSystemTest);
		assertEquals(string(R.string.alertVocableLearnError), dialogMessage());
		dialog().cancel();
		menu(R.id.menu_edit_vocable);
		assertTrue(screen() instanceof FlashCardSystemTest);
		menu(R.id.menu_info);
		assertEquals(View.VISIBLE, view(R.id.overlay).getVisibility());
	}

	/** On the flash card test (one side hidden, lang2 shown): rates the card of lang2 with that button. */
	private void rate(String lang2, int button) {
		// Presses next at most 5 times until vocable2 shows lang2. This relies on the default
		// direction, in which vocable1 is hidden and vocable2 is shown.
		for (int i = 0; !text(R.id.vocable2).equals(lang2); i++) {
			assertTrue(lang2 + " not found", i < 5);
			click(R.id.imageButton2);
		}
		click(button);
		// Waits 3 seconds after each rating so that the countdown can run out and the next card is
		// shown before the test goes on.
		advance(3);
	}

	/** Lets that many seconds pass, as the flash card test's countdown does. */
	private void advance(int seconds) {
		// Moves the main looper's clock forward, running the tasks that fall due, such as the
		// countdown ticks; idle() then runs what those tasks posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		idle();
	}

	@Test
	public void overviewCountsPhasesOfThePicksAndResetsThem() {
		notebook();
		overview(new int[] {0});
		// All 3 cards start in phase 1 without any f_ row.
		assertEquals(Arrays.asList("3", "0", "0", "0", "0", "0"), phaseTable());
		click(R.id.btnTest);
		// One good rating moves Baum from phase 1 to 2, giving the counts 2 and 1.
		rate("tree", R.id.btn_rating_good);
		activity.onBackPressed();
		idle();
		// After coming back, the category spinner has no selection, so index 0 is picked again.
		pick(R.id.spinnerCat, 0);
		assertEquals(Arrays.asList("2", "1", "0", "0", "0", "0"), phaseTable());
		// Toggles Alle off and Haus on: only Tür remains, in phase 1.
		pick(R.id.spinnerCat, 0, 3);
		assertEquals(Arrays.asList("1", "0", "0", "0", "0", "0"), phaseTable());
		// Adds Natur to Haus: Tür and Wald in phase 1 and Baum in phase 2 give 2 and 1.
		pick(R.id.spinnerCat, 2);
		assertEquals(Arrays.asList("2", "1", "0", "0", "0", "0"), phaseTable());

		menu(R.id.menu_reset_flashcard);
		// The negative button keeps the phases; only the positive one deletes every f_ row.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Baum|2", phases());
		menu(R.id.menu_reset_flashcard);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", phases());
		assertEquals(Arrays.asList("3", "0", "0", "0", "0", "0"), phaseTable());
	}

	@Test
	public void overviewComingBackCountsWhatItsSpinnersShow() {
		notebook();
		learn(3);
		click(R.id.favToggleButton);
		// Only Tür is a favourite, so the table counts 1.
		overview(new int[] {1});
		assertEquals(Arrays.asList("1", "0", "0", "0", "0", "0"), phaseTable());
		click(R.id.btnLearn);
		activity.onBackPressed();
		idle();
		// On return, the spinner shows no category and the table counts all three cards again, not
		// the one favourite that was picked before.
		assertTrue(((MultiSelectionSpinner) view(R.id.spinnerCat)).getSelectedIndicies().isEmpty());
		assertEquals(Arrays.asList("3", "0", "0", "0", "0", "0"), phaseTable());
	}

	@Test
	public void overviewRefusesNoCategoryNoPhaseOrNoVocable() {
		notebook();
		choose(R.id.btnFlashCard, "Englisch");
		click(R.id.btnLearn);
		assertEquals(string(R.string.alertCategoryChoose), dialogMessage());
		// Natur is picked but no phase, which gives alertPhaseChoose.
		pick(R.id.spinnerCat, 2);
		pick(R.id.spinnerPhase, 0);
		click(R.id.btnTest);
		assertEquals(string(R.string.alertPhaseChoose), dialogMessage());
		// Natur has no card in phase 2, so learning refuses with alertNoVocablesSelected.
		pick(R.id.spinnerPhase, 2);
		click(R.id.btnLearn);
		assertEquals(string(R.string.alertNoVocablesSelected), dialogMessage());
		assertTrue(screen() instanceof FlashCardSystemOverview);
	}

	@Test
	public void overviewOpensTheTestWithThePicksAndRemembersDirectionAndTypedAnswer() {
		notebook();
		overview(new int[] {2}, 1);
		click(R.id.radioLang2Lang1);
		click(R.id.ckbUserInput);
		click(R.id.btnTest);
		assertTrue(screen() instanceof FlashCardSystemTest);
		// Spinner index 2 (Natur) arrives as category 1 in the arguments, and phase index 1
		// arrives as phase 1.
		assertArrayEquals(new int[] {1}, screen().getArguments().getIntArray("category"));
		assertArrayEquals(new int[] {1}, screen().getArguments().getIntArray("phase"));
		assertEquals(string(R.string.commonVarOfVar, 1, 2), text(R.id.counter));
		// Lang2 to Lang1 shows the German word in vocable1.
		assertTrue(Arrays.asList("Baum", "Wald").contains(text(R.id.vocable1)));
		assertEquals(View.VISIBLE, view(R.id.editTextVocable2).getVisibility());
		// With typed answers, the answer field replaces the rating buttons.
		assertEquals(View.GONE, view(R.id.btn_rating_good).getVisibility());

		choose(R.id.btnFlashCard, "Englisch");
		// Reopening the overview restores both the checkbox and the direction that were picked.
		assertTrue(((CheckBox) view(R.id.ckbUserInput)).isChecked());
		assertEquals(R.id.radioLang2Lang1, ((RadioGroup) view(R.id.group1)).getCheckedRadioButtonId());
	}

	@Test
	public void flashCardLearnShowsThePickedPhasesCardsWithBothSides() {
		notebook();
		overview(new int[] {0});
		click(R.id.btnTest);
		// Both cards move to phase 2, so the phase 2 filter below finds Baum and Tür but not Wald.
		rate("tree", R.id.btn_rating_good);
		rate("door", R.id.btn_rating_good);
		overview(new int[] {0}, 2);
		click(R.id.btnLearn);
		assertTrue(screen() instanceof FlashCardSystemLearn);
		assertEquals(string(R.string.commonVarOfVar, 1, 2), text(R.id.counter));
		String first = card();
		click(R.id.imageButton2);
		assertEquals(new HashSet<String>(Arrays.asList("Baum-tree", "Tür-door")), new HashSet<String>(Arrays.asList(first, card())));
		fling(view(R.id.mainView), -150, 0);
		assertEquals(first, card());
		click(R.id.imageButton1);
		// With two cards, pressing previous twice wraps back to the same card.
		click(R.id.imageButton1);
		assertEquals(first, card());
	}

	@Test
	public void flashCardPhaseFilterHoldsForFavouritesAloneOrBesideACategory() {
		notebook();
		learn(3);
		click(R.id.favToggleButton);
		overview(new int[] {2});
		click(R.id.btnTest);
		rate("tree", R.id.btn_rating_good);
		// Favoriten together with Natur, filtered to phase 2, gives only Baum. Tür is a favourite
		// but still in phase 1, so the phase filter applies to favourites as well.
		overview(new int[] {1, 2}, 2);
		click(R.id.btnLearn);
		assertEquals(string(R.string.commonVarOfVar, 1, 1), text(R.id.counter));
		assertEquals("Baum-tree", card());

		overview(new int[] {1}, 1);
		click(R.id.btnLearn);
		assertEquals(string(R.string.commonVarOfVar, 1, 1), text(R.id.counter));
		assertEquals("Tür-door", card());
	}

	@Test
	public void flashCardTestRatesGoodUpToPhaseSixAndBadDownToNoRow() {
		notebook();
		overview(new int[] {3});
		click(R.id.btnTest);
		// The info overlay shows on the first test.
		assertEquals(View.VISIBLE, view(R.id.overlay).getVisibility());
		assertEquals("?", text(R.id.vocable1));
		// From the implicit phase 1, five good ratings reach 6, and the sixth keeps it at 6.
		for (int i = 0; i < 6; i++) {
			rate("door", R.id.btn_rating_good);
		}
		assertEquals("Tür|6", phases());
		// A downward fling rates bad (6 to 5), and an upward fling rates good (5 to 6).
		fling(view(R.id.mainView), 0, 150);
		advance(3);
		assertEquals("Tür|5", phases());
		fling(view(R.id.mainView), 0, -150);
		advance(3);
		assertEquals("Tür|6", phases());
		// Five bad ratings go 6, 5, 4, 3, 2 and then 1, where the row is deleted.
		for (int i = 0; i < 5; i++) {
			rate("door", R.id.btn_rating_bad);
		}
		assertEquals("", phases());

		overview(new int[] {3});
		click(R.id.btnTest);
		// On a later test, the overlay no longer shows.
		assertEquals(View.INVISIBLE, view(R.id.overlay).getVisibility());
	}

	@Test
	public void flashCardTestOfFavouritesRaisesTheirStoredPhase() {
		notebook();
		learn(3);
		click(R.id.favToggleButton);
		overview(new int[] {1});
		assertEquals(Arrays.asList("1", "0", "0", "0", "0", "0"), phaseTable());
		click(R.id.btnTest);
		// A favourite is rated like any card: two good ratings take Tür from phase 1 to 3, and a
		// bad one takes it back to 2.
		rate("door", R.id.btn_rating_good);
		rate("door", R.id.btn_rating_good);
		assertEquals("Tür|3", phases());
		rate("door", R.id.btn_rating_bad);
		assertEquals("Tür|2", phases());
	}

	@Test
	public void flashCardTestGoesOnAfterTheDelaySetInTheSettings() {
		setting("flashcard_change_delay", "1");
		notebook();
		overview(new int[] {2});
		click(R.id.btnTest);
		assertEquals(string(R.string.commonVarOfVar, 1, 2), text(R.id.counter));
		click(R.id.btn_rating_bad);
		// After a rating, the buttons stay disabled and the answer stays visible until the delay
		// has passed.
		assertFalse(view(R.id.btn_rating_good).isEnabled());
		assertFalse(text(R.id.vocable1).equals("?"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The setting's delay of "1" second shows in the countdown before it runs out.
		assertEquals("1", text(R.id.countdown));
		advance(1);
		assertEquals(string(R.string.commonVarOfVar, 2, 2), text(R.id.counter));
		assertEquals("?", text(R.id.vocable1));
		assertTrue(view(R.id.btn_rating_good).isEnabled());
	}

	@Test
	public void typedAnswerRightCountsGoodAndWrongShowsTheDialog() {
		notebook();
		overview(new int[] {3});
		click(R.id.ckbUserInput);
		click(R.id.btnTest);
		// The lower-case "tür" is accepted for "Tür", so case is ignored; it counts as good and
		// takes the card from phase 1 to 2.
		type(R.id.editTextVocable1, "tür");
		click(R.id.btnCheckInput);
		assertEquals("Tür|2", phases());
		advance(3);
		type(R.id.editTextVocable1, "Tor");
		click(R.id.btnCheckInput);
		assertEquals(string(R.string.alertTypedVocableWrong, "Tür", "door"), dialogMessage());
		// A wrong answer that is confirmed counts as bad, taking the card from phase 2 to 1, which
		// deletes the row.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", phases());
	}
}
