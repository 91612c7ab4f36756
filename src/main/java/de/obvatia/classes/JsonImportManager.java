package de.obvatia.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses a JsonArray with vocabularies into the database.
 */
public class JsonImportManager extends Fragment {
	protected DataBaseManager dataBase;
	protected TextView textView;
	protected Handler mHandler;
	/**
	 * Starts at 1 for each import and is incremented after each fully imported entry; the progress
	 * shares in insertCat and insertVoc are multiplied by it.
	 */
	protected int numberHeftUpdates = 1;

	protected int progress = 0;
	protected int errorID = -1;
	protected String errorMessage = "";
	/**
	 * Set in onPause and cleared in onResume and onViewCreated; while true, the posted runnables
	 * skip all UI work.
	 */
	protected boolean isInterrupted = false;
	protected int amountVocabularyImp = 0;
	protected int amountCategoryImp = 0;
	protected int amountVocableImp = 0;

	/**
	 * Appended to by the import thread and rendered by setLabelText; it only ever grows.
	 */
	protected String labelText = "";
	/**
	 *  runnable to set status label
	 */
	protected Runnable setLabelText = new Runnable() {
		public void run() {
			if (!isInterrupted) {
				// Html.fromHtml ignores plain newlines, so they are turned into line breaks first.
				String text = labelText.replaceAll("\n", "<br />");
				textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
			}
		}
	};
	/**
	 * display result or error message
	 */
	protected Runnable showUpdate = new Runnable() {
		public void run() {
			if (!isInterrupted) {
				// On success, importFinished runs first and the success text is then shown through
				// the same onError dialog. errorID -1 means the text comes from errorMessage
				// instead of a resource.
				if (errorID == R.string.webApi_download_sync_success) {
					importFinished();
				}
				if (errorID == -1) {
					onError(errorMessage);
				} else {
					onError(getResources().getString(errorID));
				}
			}
		}
	};

	@Override public void onPause() {
		super.onPause();
		isInterrupted = true;
	}

	@Override public void onResume() {
		super.onResume();
		isInterrupted = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isInterrupted = false;
		// open database:
        dataBase = DataBaseManager.instance();

		// initialize handler and variables:
		mHandler = new Handler();

		textView = (TextView) view.findViewById(R.id.textViewStatus);

	}

	/**
	 * check if vocabularies exists
	 *
	 * @param jsonArray
	 */
	protected void checkVocabulariesExists(JSONArray jsonArray) {
		List<String> vocabularyExist = new ArrayList<String>();

		// parse json array
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.getString("result").equals("success")) {
					JSONObject heft = jsonObject.getJSONObject("vocabulary");
					String hash = heft.getString("hash");

					// check if hash already exists:
					Cursor cursor = dataBase.select(
							"SELECT _id FROM vocabulary WHERE hash='"
									+ hash.replace("'", "''") + "' COLLATE NOCASE LIMIT 1");
					if (cursor.getCount() > 0) {
						vocabularyExist.add(heft.getString("title"));
					}
					cursor.close();
				}
			} catch (JSONException e) {
				Log.e("JSON", e.toString());
			}
		}

		showVocabularyExist runnable = new JsonImportManager.showVocabularyExist(vocabularyExist, jsonArray);
		mHandler.post(runnable);
	}

	/**
	 * With existing vocabularies, the import thread only starts after the user confirms; otherwise
	 * it starts at once. Cancelling calls canceledImport and nothing is written.
	 */
	private class showVocabularyExist implements Runnable {
		List<String> vocabularyExist;
		JSONArray jsonArray;

		public showVocabularyExist(List<String> vocabularyExist, JSONArray jsonArray) {
			this.vocabularyExist = vocabularyExist;
			this.jsonArray = jsonArray;
		}

		public void run() {
			if (vocabularyExist.size() > 0) {
				String affectedVocabularies = "";

				// Each title becomes a "- title" line appended under the overwrite warning.
				for (int i = 0; i < vocabularyExist.size(); i++) {
					affectedVocabularies += "- " + vocabularyExist.get(i) + "\n";
				}

				CustomAlertDialog builder = new CustomAlertDialog(getActivity());
				builder.setMessage(
						getResources().getString(R.string.alertOverwriteVocabulary)
								+ affectedVocabularies)
						.setTitle(R.string.alertTitleAttention)
						.setIcon(R.drawable.ic_dialog_alert)
						.setNegativeButton(R.string.generalCancel,
								new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                        canceledImport();
                                    }

                                })
						.setPositiveButton(R.string.generalContinue,
								new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        Thread thread = new Thread(new parseJson(jsonArray));
                                        thread.start();
                                    }
								});
				AlertDialog errorDialog = builder.create();
				errorDialog.show();

				// change style of buttons:
				Button b = errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				// Buttons can only be fetched after show(); the null check covers a dialog without
				// that button.
				if (b != null)
					b.setBackgroundResource(R.drawable.custom_alert_button);

				b = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (b != null)
					b.setBackgroundResource(R.drawable.custom_alert_button);

			} else {
                Thread thread = new Thread(new parseJson(jsonArray));
                thread.start();
			}
		}
	}

	/**
	 * Runs parseJsonToDB on its own thread, so all database work and the progress hooks run off
	 * the UI thread.
	 */
	public class parseJson implements Runnable {
		JSONArray jsonArray;

		public parseJson(JSONArray jsonArray) {
			this.jsonArray = jsonArray;
		}

		public void run() {
			parseJsonToDB(jsonArray);
		}
	}

	/**
	 * Parse JSON to Database
	 *
	 * @param jsonArray
	 */
	protected void parseJsonToDB(JSONArray jsonArray) {

		// parse json array
		amountVocabularyImp = jsonArray.length();
		amountCategoryImp = 0;
		amountVocableImp = 0;

		progress = 0;
		numberHeftUpdates = 1;
		updateProgress();

		// amountVocabularyImp counts every array element, including ones that fail later;
		// unreadable elements are skipped.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject;
			try {
				// vocabulary
				jsonObject = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("JSON", e.toString());
				continue;
			}

            parseJsonToDB(jsonObject);
		}

		String message = textView.getContext().getString(R.string.backupManager_import_file_label,
				amountVocabularyImp, amountCategoryImp, amountVocableImp);
		// The resource text is singular; every count other than 1 (including 0) gets the plural.
		// "Vokabel " keeps its trailing space so "Vokabelheft" is not matched.
		if (amountVocabularyImp > 1 || amountVocabularyImp == 0) {
			message = message.replace("vocabulary", "vocabularies").replace("Vokabelheft", "Vokabelhefte");
		}
		if (amountCategoryImp > 1 || amountCategoryImp == 0) {
			message = message.replace("category", "categories").replace("Kategorie", "Kategorien");
		}
		if (amountVocableImp > 1 || amountVocableImp == 0) {
			message = message.replace("vocable", "vocables").replace("Vokabel ", "Vokabeln ");
		}

		labelText += message;
		mHandler.post(setLabelText);

		// Set on the UI thread, so that errors posted before are shown with their own id first.
		mHandler.post(new Runnable() {
			public void run() {
				errorID = R.string.webApi_download_sync_success;
				showUpdate.run();
			}
		});

	}

	/**
	 * Parse a single vocabulary entry to the database
	 *
	 * @param jsonObject
	 */
	protected void parseJsonToDB(JSONObject jsonObject) {
		try {
			if (jsonObject.getString("result").equals("success")) {

				JSONObject heft = jsonObject.getJSONObject("vocabulary");

				// Save information about heft:
				long heftID = insertTable(heft, false);

				// continue dropping and adding categories and vocables:
				if (heftID == -1) {
					errorID = R.string.alertNewVocabularyDuplicate;
					mHandler.post(showUpdate);
				} else {
					// delete old table first
					dataBase.drop("c_" + heftID);
					dataBase.drop("v_" + heftID);

					//create category table
					if (!dataBase.createTable(Constants.createTableCategory("c_" + heftID))) {
						errorID = R.string.alertDatabaseInsertError;
						mHandler.post(showUpdate);
					} else {

						//create vocabulary table
						if (!dataBase.createTable(Constants.createTableVocable("v_" + heftID))) {
							errorID = R.string.alertDatabaseInsertError;
							mHandler.post(showUpdate);
						} else {

							//insert categories
							JSONObject category = heft.getJSONObject("category");

							LongSparseArray<Long> idConverter_CatID = insertCat(category, heftID);

							//insert vocables
							JSONObject vocable = heft.getJSONObject("vocable");
							insertVoc(vocable, heftID, idConverter_CatID);
							numberHeftUpdates++;
						}
					}
				}
			} else {
				errorMessage = jsonObject.getString("error");
				mHandler.post(showUpdate);
			}

		} catch (JSONException e) {
			Log.e("JSONException", e.toString());
			errorMessage = textView.getContext().getString(R.string.alertConvertData);
			mHandler.post(showUpdate);
		} catch (Exception e) {
			Log.e("Exception", e.toString());
			errorMessage = textView.getContext().getString(R.string.alertErrorOccurred) + e.getMessage();
			mHandler.post(showUpdate);
		}

	}


	/**
	 * Save information about heft:
	 *
	 * @param jsonObject
	 * @param createID   unused
	 * @return id of the inserted or updated heft
	 */
	private long insertTable(JSONObject jsonObject, boolean createID) {
		// Defaults stay in place for keys that are missing.
		String title = "";
		String lang1 = "";
		String lang2 = "";
		String hash = "";
		int version = 0;

		try {
			title = jsonObject.optString("title");
			lang1 = jsonObject.optString("lang1");
			lang2 = jsonObject.optString("lang2");
			version = jsonObject.optInt("version");

			hash = jsonObject.getString("hash");

		} catch (Exception e) {
			Log.e("getJSON", e.toString());
		}

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("lang1", lang1);
		values.put("lang2", lang2);
		values.put("version", version);
		values.put("hash", hash);

		String text = "\"" + title + "\" " + textView.getContext().getString(R.string.webApi_download_is_saving);

		labelText += text;
		mHandler.post(setLabelText);

		//get id of heft if exist else insert new
		long heftID;

		Cursor cursor = dataBase.select(
				"SELECT version,_id FROM vocabulary WHERE hash='"
						+ hash.replace("'", "''") + "' COLLATE NOCASE");
		// The hash is matched case-insensitively. An existing row is updated in place and keeps
		// its _id, so its tables keep their names.
		if (cursor.getCount() == 0) {
			// Heft does not exists, add new heft
			heftID = dataBase.insert("vocabulary", values);
		} else {
			// Heft exists, update heft
			cursor.moveToFirst();
			heftID = cursor.getLong(cursor.getColumnIndex("_id"));
			dataBase.update("vocabulary", values, "_id='" + heftID + "'");
		}
		cursor.close();
		return heftID;
	}

	/**
	 * Maps server category ids to the ids returned by bindData. The map is empty when the category
	 * block has no "success" result.
	 */
	private LongSparseArray<Long> insertCat(JSONObject jsonObject, long heftID) throws JSONException, Exception {
		// idConverter will convert the old CatID to the new one

		LongSparseArray<Long> idConverterCatID = new LongSparseArray<Long>();

		JSONArray jsonArray;
		JSONObject jsonObj;
		if (jsonObject.getString("result").equals("success")) {
			jsonArray = jsonObject.getJSONArray("data");
			int size = jsonArray.length();

			//update label text when a category got inserted
			amountCategoryImp += size;
			int tmpProgress = progress;
			// Integer division: with 3 entries, 10 / 3 = 3, times numberHeftUpdates. With more
			// than 10 entries this adds 0.
			updateProgress(10 / amountVocabularyImp * numberHeftUpdates);

			//insert categories in succession
			String query = "INSERT INTO c_" + heftID + " (_id, title) VALUES (?,?);";
			dataBase.prepareQuery(query);

			try {
				for (int i = 0; i < size; i++) {
					jsonObj = jsonArray.getJSONObject(i);

					// get category id from server and insert: category in "id,title"
					long serverCatID = jsonObj.getLong("id");
					String catTitle = jsonObj.getString("name");

					long dbCatID = dataBase.bindData(serverCatID, catTitle);

					// map server id to db id so we can add vocable easily
					idConverterCatID.put(serverCatID, dbCatID);

					//update progress bar
					float tmpCount = (tmpProgress + 10f / amountVocabularyImp * numberHeftUpdates / size * (i + 1));
					updateProgress((int) tmpCount, true);
				}
			} finally {
				// Closes what prepareQuery opened; every prepareQuery here is followed by
				// closeTransaction after its loop, also when an entry of the loop throws.
				dataBase.closeTransaction();
			}

			return idConverterCatID;
		}
		return idConverterCatID;
	}

	private void insertVoc(JSONObject jsonObject, long heftID, LongSparseArray<Long> idConverterCatID) throws JSONException {
		// idConverter will convert the old CatID to the new one

		JSONArray jsonArray;
		JSONObject jsonObj = null;

		if (jsonObject.getString("result").equals("success")) {
			jsonArray = jsonObject.getJSONArray("data");
			int size = jsonArray.length();

			//update label text when a vocable got inserted
			amountVocableImp += size;
			int tmpProgress = progress;

			// insert vocables:
			String query = "INSERT INTO v_" + heftID + " (_id,vocable1,vocable2,category) VALUES (?,?,?,?);";
			dataBase.prepareQuery(query);

			try {
				for (int i = 0; i < size; i++) {
					jsonObj = jsonArray.getJSONObject(i);

					// get vocable data from server and insert: vocable in "id,vocable1,vocable2,category"
					long serverVocID = jsonObj.getLong("id");
					String vocable1 = jsonObj.getString("lang1");
					String vocable2 = jsonObj.getString("lang2");
					long oldCatID = jsonObj.getLong("catID");
					long newCatID = 0;

					// A catID of 0 means no category. Ids missing from the map also fall back to 0.
					if (oldCatID != 0) {
						// convert old catID to new one
						newCatID = idConverterCatID.get(oldCatID, 0l);
					}

					dataBase.bindData(serverVocID, vocable1, vocable2, newCatID);

					//update progress bar
					float tmpCount = (tmpProgress + 40f / amountVocabularyImp * numberHeftUpdates / size * (i + 1));
					updateProgress((int) tmpCount, true);


				}
			} finally {
				dataBase.closeTransaction();
			}
		}

	}

	/**
	 * isEqual true sets progress to i; false adds i to it.
	 */
	private void updateProgress(int i, boolean isEqual) {
		if (isEqual) {
			progress = i;
		} else {
			progress += i;
		}
		updateProgress();
	}

	private void updateProgress(int i) {
		updateProgress(i, false);
	}


	/**
	 * Hook for subclasses. It is called from the import thread, so overrides must post UI changes
	 * themselves.
	 */
	protected void updateProgress() {

	}

	/**
	 * Called when the user declines overwriting existing vocabularies.
	 */
	protected void canceledImport() {

	}

	protected void importFinished() {
	}

	protected void errorHappened() {
	}

	/**
	 * called when an error occured. Display alert and show error message
	 * @param message
	 */
	protected void onError(String message) {
		// No dialog is shown while paused or while the activity is finishing.
		if (getActivity().isFinishing() || isInterrupted)
			return;

		labelText += "\n" + message + "\n\n";
		mHandler.post(setLabelText);
		updateProgress(100, true);

		errorHappened();

		// Create an alert dialog:
		CustomAlertDialog builder = new CustomAlertDialog(getActivity());
		builder.setMessage(message);

		Log.i("errorID",String.valueOf(errorID));

		// The success message reuses this dialog without the attention title and icon.
		if (errorID != R.string.webApi_download_sync_success) {
			builder.setTitle(R.string.alertTitleAttention);
			builder.setIcon(R.drawable.ic_dialog_alert);
		}
		builder.setNeutralButton(R.string.generalClose, null);
		AlertDialog errorDialog = builder.create();
		errorDialog.show();

		// change style of buttons:
		Button b = errorDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (b != null)
			b.setBackgroundResource(R.drawable.custom_alert_button);

		// Reset so the next showUpdate uses errorMessage unless a resource id is set again.
		errorID = -1;
	}



}
