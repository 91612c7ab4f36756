/*
 * Lets the user edit a vocabulary's title and its two language names, then returns to the
 * EditVocabulary screen. onViewCreated reads vocabularyID and vocabularyName from the fragment
 * arguments, wires the buttons and starts a thread running getData. getData queries the row and
 * posts either updateUI, which fills the three fields, or alertNotFound through mHandler back to
 * the thread that created it. saveData writes the fields back only when each holds more than one
 * character; otherwise it shows a dialog.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

public class EditVocabularyMeta extends Fragment
{
	private DataBaseManager			dataBase;
	/**
	 * Set from the arguments in onViewCreated and used as the _id in both the select and the
	 * update.
	 */
	private String					vocabularyID;
	/**
	 * Handed back unchanged by the back button and the not-found dialog; after a successful save
	 * the new title is sent instead.
	 */
	private String					vocabularyName;
	private EditText				inputTitle, inputLang1, inputLang2;
	/**
	 * Created in onViewCreated with no Looper given, so it posts to the thread that ran
	 * onViewCreated; updateUI and alertNotFound touch views and run there.
	 */
	private Handler					mHandler;
	/**
	 * Read once at the start of getData, so a pause before the thread runs skips the query, while
	 * a query already running still posts its result.
	 */
	private boolean					isInterrupted				= false;

	@Override
	public void onPause()
	{
		super.onPause();
		// Marks the fragment as paused so a getData that has not started yet does nothing.
		isInterrupted = true;
	}

	public EditVocabularyMeta()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_edit_vocabulary_meta, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Cleared again so a recreated view loads its data even after an earlier onPause.
		isInterrupted = false;
		dataBase = DataBaseManager.instance();
		mHandler = new Handler();
		// defs
		inputTitle = (EditText) view.findViewById(R.id.editTextTitle);
		inputLang1 = (EditText) view.findViewById(R.id.editTextLang1);
		inputLang2 = (EditText) view.findViewById(R.id.editTextLang2);
		// get data of bundle and initialize
		final Bundle args = this.getArguments();
		// Both values are read without a check, so the fragment needs arguments holding these
		// keys.
		vocabularyID = args.getString("vocabularyID");
		vocabularyName = args.getString("vocabularyName");
		// buttons
		Button button1 = (Button) view.findViewById(R.id.buttonEdit);
		button1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				saveData();
			}
		});
		Button button2 = (Button) view.findViewById(R.id.buttonBack);
		button2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Bundle args = new Bundle();
				args.putString("vocabularyID", vocabularyID);
				args.putString("vocabularyName", vocabularyName);
				// Back keeps the name the fragment was opened with, since nothing was saved.
				MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID, args);
			}
		});
		// load data
		Thread thread = new Thread(getData);
		// The select runs off the thread that handles the view.
		thread.start();
	}

	private Runnable	getData	= new Runnable()
								{
									public void run()
									{
										if (!isInterrupted)
										{
											// The whole row is selected; only title, lang1 and
											// lang2 are read from it.
											Cursor cursor = dataBase.select("SELECT * FROM vocabulary WHERE _id='" + vocabularyID + "'");
											// Only the first matching row is read. With no match
											// the not-found dialog leads back to the list.
											if (cursor.getCount() > 0)
											{
												// The cursor starts before the first row, so one
												// moveToNext reaches the first match.
												cursor.moveToNext();
												String title = cursor.getString(cursor.getColumnIndex("title"));
												String lang1 = cursor.getString(cursor.getColumnIndex("lang1"));
												String lang2 = cursor.getString(cursor.getColumnIndex("lang2"));
												// The strings are copied out before closing, so
												// updateUI works without the cursor.
												cursor.close();
												mHandler.post(new updateUI(title, lang1, lang2));
											}
											else
											{
												cursor.close();
												mHandler.post(alertNotFound);
											}
										}
									}
								};
	/**
	 * Runs through mHandler when no row has the id; its only button leads back like the back
	 * button.
	 */
	Runnable			alertNotFound			= new Runnable()
								{
									@Override
									public void run()
									{
										CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
										dialog.setNeutralButton(R.string.generalBack, new DialogInterface.OnClickListener()
	                                    {
		                                    @Override
		                                    public void onClick(DialogInterface dialog, int which)
		                                    {
												Bundle args = new Bundle();
												args.putString("vocabularyID", vocabularyID);
												args.putString("vocabularyName", vocabularyName);
												MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID, args);
		                                    }
	                                    });
										dialog.setMessage(R.string.alertVocNotFound);
										dialog.setTitle(R.string.alertTitleAttention);
										dialog.setIcon(R.drawable.ic_dialog_alert);
										AlertDialog alertDialog = dialog.create();
										alertDialog.show();
										// The neutral button is looked up after show() and checked
										// for null before its background is replaced.
										Button b = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
										if (null != b)
											b.setBackgroundResource(R.drawable.custom_alert_button);
									}
								};

	public void saveData()
	{
		String vocTitle = inputTitle.getText().toString();
		String vocLang1 = inputLang1.getText().toString();
		String vocLang2 = inputLang2.getText().toString();

		// Each field needs at least two characters: "En" passes, "E" or an empty field sends the
		// user to the invalid dialog below.
		if (vocTitle.length() > 1 && vocLang1.length() > 1 && vocLang2.length() > 1)
		{
			ContentValues values = new ContentValues();
			values.put("title", vocTitle);
			values.put("lang1", vocLang1);
			values.put("lang2", vocLang2);
			// Only the row with this _id is changed; the feedback toast follows.
			dataBase.update("vocabulary", values, "_id='" + vocabularyID + "'");

			Toast toast = Toast.makeText(getActivity(), R.string.alertVocabularyEdit, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// switch content
			Bundle args = new Bundle();
			args.putString("vocabularyID", vocabularyID);
			// The edited title travels on as vocabularyName so the next screen shows the new name.
			args.putString("vocabularyName", vocTitle);
			MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID, args);
			return;
		}

		CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
		// The neutral button has no listener and the fields keep their text for another try.
		dialog.setMessage(R.string.alertNewVocabularyInvalidVocabulary).setNeutralButton(R.string.generalClose, null);
		AlertDialog alert = dialog.create();
		alert.show();
		Button b = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (null != b)
			b.setBackgroundResource(R.drawable.custom_alert_button);
	}

	/**
	 * Holds one set of values from getData and writes them into the three EditTexts when run
	 * through mHandler.
	 */
	public class updateUI implements Runnable
	{
		String	title;
		String	lang1;
		String	lang2;

		public updateUI(String title, String lang1, String lang2)
		{
			this.title = title;
			this.lang1 = lang1;
			this.lang2 = lang2;
		}

		@Override
		public void run()
		{
			inputTitle.setText(title);
			inputLang1.setText(lang1);
			inputLang2.setText(lang2);
		}

	}
}
