/*
 * Home screen: five buttons open the new-vocabulary screen or the vocabulary chooser, and a search
 * field in the action bar sends the submitted text to the vocable search screen. Each time the
 * view is created, a background thread compares the installed versionCode with the one stored in
 * the "preferences" file. If the installed one is higher, the thread stores it and posts a
 * changelog dialog to the main thread through mHandler, so mHandler has to be set before that
 * thread starts. The dialog can open the app's store page.
 */
package de.obvatia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.obvatia.classes.Constants;
import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

public class Main extends Fragment {

	/**
	 * Created on the main thread in onViewCreated, so the worker thread's post runs there, where
	 * the dialog can be shown.
	 */
	private Handler	mHandler;

	/* -------------------- onCreate -------------------- */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is not invoked and the search field
		// never appears.
		setHasOptionsMenu(true);
	}

	/* -------------------- onCreateOptionsMenu -------------------- */

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		inflater.inflate(R.menu.search_view,menu);

		// set up the SearchView
		MenuItem searchItem = menu.findItem(R.id.menu_searchview);
		// The action view comes from the support library's MenuItemCompat because the item holds
		// the support SearchView.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.searchView_query_hint));
		// Only a submit acts and marks the event handled; returning false on every text change
		// leaves typing to the view's default handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String queryText) {
				Bundle args = new Bundle();
				args.putString("searchKey",queryText);
				MainActivity.getInstance().selectItem(MainActivity.Content.SearchViewVocable.ID,args);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	/* -------------------- onCreateView -------------------- */

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main,container,false);
		return rootView;
	}

	/* -------------------- onViewCreated -------------------- */

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);

		// check if changelog should be shown
		mHandler = new Handler();
		// Package lookup and preference reads run off the main thread; only the dialog is posted
		// back through mHandler.
		Thread thread = new Thread(checkShowChangelog);
		thread.start();

		// einzelne Buttons
		Button btnNewVoc = (Button) view.findViewById(R.id.btnNewVoc);
		btnNewVoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.getInstance().selectItem(MainActivity.Content.NewVocabulary.ID);
			}
		});
		// The four chooser buttons differ only in the "activity" string (edit, favourite, learn,
		// flashcard), which tells the chooser what the picked vocabulary is opened for.
		Button btnEditVoc = (Button) view.findViewById(R.id.btnEditVoc);
		btnEditVoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("activity","edit");
				MainActivity.getInstance().selectItem(MainActivity.Content.ChooseVocabulary.ID,args);
			}
		});
		Button btnEditFav = (Button) view.findViewById(R.id.btnEditFav);
		btnEditFav.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("activity","favourite");
				MainActivity.getInstance().selectItem(MainActivity.Content.ChooseVocabulary.ID,args);
			}
		});
		Button btnLearnVoc = (Button) view.findViewById(R.id.btnLearnVoc);
		btnLearnVoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("activity","learn");
				MainActivity.getInstance().selectItem(MainActivity.Content.ChooseVocabulary.ID,args);
			}
		});
		Button btnFlashCard = (Button) view.findViewById(R.id.btnFlashCard);
		btnFlashCard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("activity","flashcard");
				MainActivity.getInstance().selectItem(MainActivity.Content.ChooseVocabulary.ID,args);
			}
		});
	}

	// shows the changelog dialog
	private class showChangelog implements Runnable {
		/**
		 * Put into the dialog title; it is "-" when the package lookup failed.
		 */
		private String versionName;

		public showChangelog(String versionName) {
			this.versionName = versionName;
		}

		public void run() {
			// A screen left or turned before this runs shows no dialog
			if (getActivity() == null) return;
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setTitle(getResources().getString(R.string.newVersionChangelogTitle,versionName));
			dialog.setMessageHtml(getResources().getString(R.string.newVersionChangelog));

			dialog.setNeutralButton(R.string.generalRate,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					String url = "";
					// getPackageInfo throws when the Play Store package is not installed, so the
					// market: link is used only if it is present and the web link otherwise.
					try {
						getActivity().getPackageManager().getPackageInfo("com.android.vending",0);
						url = "market://details?id=de.obvatia.vokabelheft";
					} catch (Exception e) {
						url = "https://play.google.com/store/apps/details?id=de.obvatia.vokabelheft";
						if (Constants.debug) e.printStackTrace();
					}
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);
				}
			});
			// Close has no listener; pressing it just dismisses the dialog.
			dialog.setPositiveButton(R.string.generalClose,null);

			AlertDialog alertDialog = dialog.create();
			alertDialog.show();

			// The dialog buttons exist only after show(), so restyling has to follow it; the null
			// checks cover a button that was not set.
			Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (button != null) button.setBackgroundResource(R.drawable.custom_alert_button);

			button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) button.setBackgroundResource(R.drawable.custom_alert_button);
		}
	}

	/**
	 * Runs on the worker thread started in onViewCreated.
	 */
	Runnable checkShowChangelog = new Runnable() {
		public void run() {
			// These defaults stay if the package lookup below throws.
			int versionCode = -1;
			String versionName = "-";
			// Taken once, as the fragment can be detached meanwhile; then the next start checks.
			Activity activity = getActivity();
			if (activity == null) return;

			try {
				versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode;
				versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("NameNotFoundException",e.getMessage());
			}

			SharedPreferences prefs = activity.getSharedPreferences("preferences",Context.MODE_PRIVATE);
			// With no stored value the default is versionCode - 1, so a first install counts as an
			// upgrade: versionCode 7 gives a default of 6, 7 > 6, and the changelog is shown.
			int oldVersionCode = prefs.getInt("app_last_version",(versionCode - 1)); // subtract 1 in case it's a new user (so show release notes below as well)

			if (versionCode > oldVersionCode) {
				// save the current version
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("app_last_version",versionCode);
				// commit blocks until the value is written, which happens here on the worker
				// thread rather than the main one.
				editor.commit();

				// show changelog
				Runnable run = new showChangelog(versionName);
				// The version is stored before the dialog is posted, so each version triggers the
				// changelog at most once, even when the dialog then finds no activity and shows
				// nothing.
				mHandler.post(run);
			}
		}
	};
}
