package de.obvatia.vokabelheft;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.obvatia.fragment.Main;
import de.obvatia.utils.DataBaseManager;

/**
 * The app's one activity. Its screens are the fragments of de.obvatia.fragment, one per Content,
 * shown in the content frame; selectItem puts one there on the back stack, so Back returns to the
 * screen before, and Home (Main, the start) clears it. Its own menu opens the backup, the web sync
 * and the settings.
 */
public class MainActivity extends AppCompatActivity {

	private static MainActivity instance;

	/** The screens; each name is its fragment's class in de.obvatia.fragment. */
	public enum Content {
		Home, NewVocabulary, ChooseVocabulary, SearchViewVocable, EditVocabulary, AddVocables, AddCategory,
		EditCategoryList, EditCategory, EditVocabularyMeta, EditVocables, EditFavourites, ChooseCategory,
		LearnVocables, FlashCardSystemOverview, FlashCardSystemLearn, FlashCardSystemTest, BackupManager, WebAPI;

		public final int ID = ordinal();
	}

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		DataBaseManager.init(this);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new Main()).commit();
		}
	}

	public void selectItem(int id) {
		selectItem(id, null);
	}

	/** Shows the screen of that Content ID on the back stack; Home goes back to the start instead. */
	public void selectItem(int id, Bundle args) {
		Content content = Content.values()[id];
		if (content == Content.Home) {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return;
		}
		Fragment fragment = Fragment.instantiate(this, "de.obvatia.fragment." + content.name(), args);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_backup:
				selectItem(Content.BackupManager.ID);
				return true;
			case R.id.menu_webapi:
				selectItem(Content.WebAPI.ID);
				return true;
			case R.id.menu_settings:
				startActivity(new Intent(this, Settings.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** The settings; the screens read them from the default shared preferences. */
	public static class Settings extends PreferenceActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
