/*
 * Edits the title of one category of a vocabulary, or deletes it after moving its entries to
 * another category picked in a spinner. onViewCreated reads the vocabulary and category ids from
 * the arguments and starts a worker thread running getCategories, which loads the c_<vocabularyID>
 * table into list and categoryIDs and posts updateUI to the main thread through mHandler to fill
 * the text field and spinner. editData and deleteData then work from that loaded state, write
 * through DataBaseManager and return to the category list. isInterrupted, set in onPause, keeps
 * both runnables from touching the views once the fragment is paused.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.List;

public class EditCategory extends Fragment {
	private DataBaseManager dataBase;
	/**
	 * Spinner labels: index 0 is the "all" entry, followed by the category titles in _id order.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * Maps spinner position to category _id, e.g. categories with _id 4 and 7 give 1→4 and 2→7;
	 * position 0 has no entry, so get returns 0 for it.
	 */
	private SparseIntArray categoryIDs = new SparseIntArray();
	/**
	 * Created in onViewCreated on the main thread, so runnables posted to it run where views may
	 * be changed.
	 */
	private Handler mHandler;
	private String vocabularyID;
	private String vocabularyName;
	private int categoryID;
	/**
	 * Title of the category being edited, found while loading; it stays unset if no row matches
	 * categoryID.
	 */
	private String inputText;
	private EditText input;
	private View view;
	private boolean isInterrupted = false;
	
	public void onPause() {
	    super.onPause();
	    isInterrupted = true;
	}
	
	private Runnable getCategories = new Runnable() {
		public void run() {
			if (isInterrupted == false) {
				// Runs on the worker thread; only database work and the two collections are
				// touched here, the views are left to updateUI.
				String query = "SELECT * FROM c_" +vocabularyID+ " ORDER BY _id";
				Cursor cursor = dataBase.select(query);
				list.clear();
				categoryIDs.clear();
				list.add(getString(R.string.spinner_all));
				// Counting starts at 1 because spinner position 0 is taken by the "all" label.
				int i = 1;
				while (cursor.moveToNext()) {
					String s = cursor.getString(cursor.getColumnIndex("title"));
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					list.add(s);
					categoryIDs.put(i, id);
					i++;
					// The row being edited supplies the text that updateUI puts into the input
					// field.
					if (categoryID == id) {
						inputText =  s;
					}
				}
		        cursor.close();
		         
		        mHandler.post(updateUI);
			}
		}
	};

	private Runnable updateUI = new Runnable() {
		public void run() {
			if (isInterrupted == false) {
				input.setText(inputText);
				
				final Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);				
				// Preselecting "all" means that, unless the user picks another entry, deleteData
				// reads categoryIDs at position 0, gets 0 and leaves the entries without a
				// category.
				spinner.setSelection(0);
			}
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_category, container, false);
		return rootView;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Reset here because onPause set it; without this a fragment shown again would never fill
		// its views.
		isInterrupted = false;
		
		dataBase = DataBaseManager.instance();
		mHandler = new Handler();
		this.view = view;
		input = (EditText) view.findViewById(R.id.edit1);
		
		Bundle args = getArguments();
		vocabularyID = args.getString("vocabularyID");
		vocabularyName = args.getString("vocabularyName");
		// getInt yields 0 when the key is absent, so a missing categoryID matches no category row.
		categoryID = args.getInt("categoryID");
		
		Button button1 = (Button) view.findViewById(R.id.buttonEdit);
		button1.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
					editData();
		    }
		});

		Button button2 = (Button) view.findViewById(R.id.buttonDelete);
		button2.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
					deleteData();
		    }
		});

		Thread thread = new Thread(getCategories);
		thread.start();		
	}
	
	public void editData() {
		// This local value shadows the field of the same name, which only holds the title loaded
		// at start.
		String inputText = input.getText().toString();
		
		// The check runs against every spinner label, including the "all" label and the category's
		// own current title, so saving an unchanged title shows the already-exists dialog instead
		// of writing.
		if (list.contains(inputText)) {
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setMessage(R.string.alertCategoryAlreadyExists)
					.setNeutralButton(R.string.generalClose, new DialogInterface.OnClickListener() {
		
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
						    // do nothing
						  }
					});
			AlertDialog dialog2 = dialog.create();
			dialog2.show();
			Button b = dialog2.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (b != null) {
				b.setBackgroundResource(R.drawable.custom_alert_button);
			}
		} else {
			String table = "c_" + vocabularyID;
			ContentValues values = new ContentValues();
			values.put("title", inputText);
			// Only the title column of the row whose _id equals categoryID changes; entries keep
			// pointing at the same id.
			dataBase.update(table, values, "_id='"+categoryID+"'");	
			
			Toast toast = Toast.makeText(getActivity(), R.string.alertCategoryEdit, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			Bundle args = new Bundle();
			args.putString("vocabularyID", vocabularyID);
			args.putString("vocabularyName", vocabularyName);
			MainActivity.getInstance().selectItem(MainActivity.Content.EditCategoryList.ID, args);
		}
	}
	
	public void deleteData() {
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
		int spinnerID = spinner.getSelectedItemPosition();
		// The spinner position is turned into a category id, e.g. position 2 → 7 in the example
		// above; position 0 gives 0.
		int alternateID = categoryIDs.get(spinnerID);
		// The category itself as replacement leaves its entries without a category
		if (alternateID == categoryID) alternateID = 0;
		
		ContentValues values = new ContentValues();
		values.put("category", alternateID);
		// Entries are moved to the replacement before the category row is deleted, so no entry is
		// left pointing at the removed id.
		dataBase.update("v_" + vocabularyID, values, "category='"+categoryID+"'");		
		dataBase.delete("c_" + vocabularyID, "_id='"+categoryID+"'");
		
		Toast toast = Toast.makeText(getActivity(), R.string.alertCategoryDelete, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		// Both paths go back to the category list with the same vocabulary arguments, so that list
		// reloads and shows the change.
		Bundle args = new Bundle();
		args.putString("vocabularyID", vocabularyID);
		args.putString("vocabularyName", vocabularyName);
		MainActivity.getInstance().selectItem(MainActivity.Content.EditCategoryList.ID, args);
	}
}
