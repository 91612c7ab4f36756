/*
 * Form for creating a vocabulary from a title and two language names. On Create, saveData requires
 * each text to be at least two characters long, inserts a vocabulary row with a hash, creates the
 * tables v_<id> and c_<id>, and opens the edit screen for the new vocabulary with its id and name.
 * A failed insert shows a duplicate dialog instead; a failed table creation shows an error dialog
 * but still goes on to the edit screen.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.obvatia.classes.Constants;
import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.Common;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.Date;

public class NewVocabulary extends Fragment {

	private EditText vocabularyName;
	private EditText lang1;
	private EditText lang2;

	/**
	 * Set in onViewCreated from DataBaseManager.instance(); saveData depends on it being set.
	 */
	private DataBaseManager dataBase;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_vocabulary,container,false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);

		vocabularyName = (EditText) view.findViewById(R.id.editTextTitle);
		lang1 = (EditText) view.findViewById(R.id.editTextLang1);
		lang2 = (EditText) view.findViewById(R.id.editTextLang2);

		// setup database
		dataBase = DataBaseManager.instance();

		Button buttonCreate = (Button) view.findViewById(R.id.buttonCreate);
		buttonCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveData();
			}
		});
	}

	public void makeToast(String message) {
		Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
	}

	public void saveData() {
		String vocabularyNameText = vocabularyName.getText().toString();
		String sprache1Text = lang1.getText().toString();
		String sprache2Text = lang2.getText().toString();

		// length() <= 1 rejects empty and one-character entries: "A" fails, "AB" passes. Spaces
		// count as characters.
		if (vocabularyNameText.length() <= 1 || sprache1Text.length() <= 1 || sprache2Text.length() <= 1) {
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setMessage(R.string.alertNewVocabularyInvalidVocabulary).setNeutralButton(R.string.generalClose,null);
			AlertDialog alertDialog = dialog.create();
			alertDialog.show();

			Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (button != null) button.setBackgroundResource(R.drawable.custom_alert_button);
		} else {
			// SharedPreferences auslesen
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The hash input joins the title, the stored username (empty if unset) and the current
			// Date's text, so the same title created at a different second gives a different
			// input.
			String hash = Common.sha1(vocabularyNameText + "-" + settings.getString("username","") + "." + new Date());

			ContentValues values = new ContentValues();
			values.put("title",vocabularyNameText);
			values.put("lang1",sprache1Text);
			values.put("lang2",sprache2Text);
			values.put("hash",hash);

			// A result of -1 is reported below as a duplicate vocabulary.
			long vocabularyID = dataBase.insert("vocabulary",values);
			if (vocabularyID != -1) {
				// Reads back the row just inserted; its _id is what the edit screen receives.
				Cursor cursor = dataBase.select("SELECT * FROM vocabulary WHERE _id='" + vocabularyID + "' LIMIT 1");

				// Table names come from the new id: id 12 gives v_12 and c_12. A failure here only
				// shows an error dialog and does not stop the step to the edit screen.
				if (!dataBase.createTable(Constants.createTableVocable("v_" + vocabularyID))) {
					CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
					dialog.setMessage(R.string.alertDatabaseInsertError).setNeutralButton(R.string.generalClose,null);
					AlertDialog alertDialog = dialog.create();
					alertDialog.show();

					Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
					if (button != null) button.setBackgroundResource(R.drawable.custom_alert_button);
				}
				if (!dataBase.createTable(Constants.createTableCategory("c_" + vocabularyID))) {
					CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
					dialog.setMessage(R.string.alertDatabaseInsertError).setNeutralButton(R.string.generalClose,null);
					AlertDialog alertDialog = dialog.create();
					alertDialog.show();

					Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
					if (button != null) button.setBackgroundResource(R.drawable.custom_alert_button);
				}

				cursor.moveToFirst();
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();

				Bundle args = new Bundle();
				// Ids travel as strings in the Bundle, like in the other screens.
				args.putString("vocabularyID",String.valueOf(id));
				args.putString("vocabularyName",vocabularyNameText);
				MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID,args);
			} else {
				CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
				dialog.setMessage(R.string.alertNewVocabularyDuplicate).setNeutralButton(R.string.generalClose,null);
				AlertDialog alertDialog = dialog.create();
				alertDialog.show();

				Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (button != null) button.setBackgroundResource(R.drawable.custom_alert_button);
			}
		}
	}
}
