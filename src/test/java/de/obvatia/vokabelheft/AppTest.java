package de.obvatia.vokabelheft;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.obvatia.utils.DataBaseManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: starts MainActivity (after its changelog was seen), clicks views,
 * menu items and dialog buttons, and waits for the screens' worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void launch() {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
				.putInt("app_last_version", 1).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void closeDatabase() {
		DataBaseManager.instance().close();
	}

	/** Waits for the app's worker threads and runs what they posted, until nothing is left. */
	protected void idle() {
		boolean busy = true;
		while (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
			// one frame, so that requested layouts (and the spinner selections they report) happen
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
					busy = true;
					try {
						thread.join(10000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	protected Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected <T extends View> T view(int id) {
		return screen().getView().findViewById(id);
	}

	protected void click(int id) {
		assertTrue("enabled and shown", view(id).isEnabled() && view(id).isShown());
		view(id).performClick();
		idle();
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	protected void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Sets a setting through MainActivity's settings screen. */
	protected void setting(String key, Object value) {
		menu(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		PreferenceActivity settings = Robolectric.buildActivity(MainActivity.Settings.class, intent).setup().get();
		Preference preference = settings.findPreference(key);
		if (preference instanceof CheckBoxPreference) {
			((CheckBoxPreference) preference).setChecked((Boolean) value);
		} else {
			((EditTextPreference) preference).setText((String) value);
		}
		settings.finish();
	}

	/** Picks the items at those positions in a MultiSelectionSpinner's dialog. */
	protected void pick(int spinnerId, int... positions) {
		view(spinnerId).performClick();
		for (int position : positions) {
			clickItem(dialog().getListView(), position);
		}
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Swipes over the view by dx, dy pixels in 20 ms. */
	protected void fling(View view, float dx, float dy) {
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	/** The first view of that type in the tree of root. */
	protected <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks the item at position of a list, headers counted. */
	protected void clickItem(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	protected String string(int id, Object... args) {
		return activity.getString(id, args);
	}

	/** The rows of sql, each as its columns joined by "|". */
	protected String rows(String sql) {
		Cursor cursor = DataBaseManager.instance().select(sql);
		StringBuilder sb = new StringBuilder();
		while (cursor.moveToNext()) {
			if (sb.length() > 0) sb.append(", ");
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				sb.append(i > 0 ? "|" : "").append(cursor.getString(i));
			}
		}
		cursor.close();
		return sb.toString();
	}

	/** The status text of the tab fragment in that tab of BackupManager or WebAPI. */
	protected String status(int tab) {
		return ((TextView) activity.findViewById(tab).findViewById(R.id.textViewStatus)).getText().toString();
	}

	/** A notebook's title and languages, categories and vocables, as the database holds them. */
	protected String notebook(String title) {
		String id = rows("SELECT _id FROM vocabulary WHERE title='" + title + "'");
		return rows("SELECT title, lang1, lang2 FROM vocabulary WHERE _id=" + id) + " / "
				+ rows("SELECT _id, title FROM c_" + id + " ORDER BY _id") + " / "
				+ rows("SELECT _id, vocable1, vocable2, category FROM v_" + id + " ORDER BY _id");
	}

	/** Creates a vocabulary through Home and NewVocabulary; returns its id. */
	protected String newVocabulary(String title, String lang1, String lang2) {
		activity.selectItem(MainActivity.Content.Home.ID);
		idle();
		click(R.id.btnNewVoc);
		type(R.id.editTextTitle, title);
		type(R.id.editTextLang1, lang1);
		type(R.id.editTextLang2, lang2);
		click(R.id.buttonCreate);
		assertEquals(title, screen().getArguments().getString("vocabularyName"));
		return screen().getArguments().getString("vocabularyID");
	}

	/** Opens ChooseVocabulary with that home button and clicks the vocabulary's button. */
	protected void choose(int homeButton, String title) {
		activity.selectItem(MainActivity.Content.Home.ID);
		idle();
		click(homeButton);
		LinearLayout buttons = view(R.id.linearLayout2);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(title)) buttons.getChildAt(i).performClick();
		}
		idle();
	}

	/** On the vocabulary list: adds the categories through its menu and AddCategory. */
	protected void addCategories(String... titles) {
		menu(R.id.menu_add_category);
		for (String title : titles) {
			type(R.id.edit1, title);
			click(R.id.buttonAdd);
		}
		click(R.id.buttonBack);
	}

	/** On the vocabulary list: adds word pairs in the category at that spinner position through AddVocables. */
	protected void addVocables(int categoryPosition, String... pairs) {
		menu(R.id.menu_add_vocable);
		((Spinner) view(R.id.spinner1)).setSelection(categoryPosition);
		for (int i = 0; i < pairs.length; i += 2) {
			type(R.id.edit1, pairs[i]);
			type(R.id.edit2, pairs[i + 1]);
			click(R.id.buttonAdd);
		}
		click(R.id.buttonBack);
	}

	/** The rows a list shows below its header, as "lang1-lang2" or the row's text. */
	protected List<String> listRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			rows.add(item instanceof Map ? ((Map<?, ?>) item).get("lang1") + "-" + ((Map<?, ?>) item).get("lang2") : item.toString());
		}
		return rows;
	}
}
