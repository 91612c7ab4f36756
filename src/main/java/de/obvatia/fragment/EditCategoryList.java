/*
 * Shows the categories of one vocabulary as a list and opens the category editor for the tapped
 * one. onViewCreated reads vocabularyID and vocabularyName, shows the name and starts a worker
 * thread running getCat, which fills list and categoryIDs from c_<vocabularyID> and posts
 * insertCat to the main thread. insertCat either sets the list adapter or, when there are no
 * categories, shows a dialog leading back to the vocabulary editor. onPause sets isInterrupted so
 * neither runnable goes on once the fragment is paused.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;

public class EditCategoryList extends ListFragment {	
	private TextView textView;
	private DataBaseManager dataBase;
	private Handler mHandler;
	private String vocabularyID;
	private String vocabularyName;
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Maps list position to category _id in query order; onListItemClick relies on the adapter
	 * showing titles in exactly this order.
	 */
	private SparseIntArray categoryIDs = new SparseIntArray();
	private boolean isInterrupted = false;

	public void onPause() {
	    super.onPause();
	    isInterrupted = true;
	}
	
	/**
	 * Runs on the worker thread; it only reads the database and fills the two collections, leaving
	 * the views to insertCat.
	 */
	private Runnable getCat = new Runnable() {      
		   public void run() {
		    if (isInterrupted == false) {
				list.clear();
				categoryIDs.clear();
				String query = "SELECT * FROM c_" +vocabularyID;
				Cursor cursorCategories = dataBase.select(query);
				// Positions start at 0 here because this list has no header row.
				int i = 0;
				while(cursorCategories.moveToNext()) {
					categoryIDs.put(i, cursorCategories.getInt(cursorCategories.getColumnIndex("_id")));
					list.add(cursorCategories.getString(cursorCategories.getColumnIndex("title")));
					i = i + 1;
				}
		        cursorCategories.close();
		        mHandler.post(insertCat);
		    }
		   }
		};

	private Runnable insertCat = new Runnable() {      
	   public void run() {
	    if (isInterrupted == false) {
	    	if (list.size() == 0) {
				CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
				dialog.setMessage(R.string.alertNoCategoryAvailable)
						.setNeutralButton(R.string.generalBack, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Bundle args = new Bundle();
								args.putString("vocabularyID", vocabularyID);
								args.putString("vocabularyName", vocabularyName);
								MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID, args);
							}
						});
				AlertDialog dialog2 = dialog.create();
				dialog2.show();
				Button b = dialog2.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (b != null) {
					b.setBackgroundResource(R.drawable.custom_alert_button);
				}
	    	} else {
				// The adapter gets its own copy, so a later clear of list by getCat does not empty
				// the rows already shown.
				ArrayList<String> temp = new ArrayList<String>();
				temp.addAll(list);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.listview_item_row_1, temp);
				setListAdapter(adapter);	
	    	}
	    }
	   }
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_category_list, container, false);
		return rootView;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		
		isInterrupted = false;
		
		final ListView lv = getListView();
		lv.setFastScrollEnabled(true);
		
		Bundle args = getArguments();
		vocabularyID = args.getString("vocabularyID");
		vocabularyName = args.getString("vocabularyName");
		
		textView = (TextView) view.findViewById(R.id.labelTitle);
		textView.setText(vocabularyName);
		dataBase = DataBaseManager.instance();
		mHandler = new Handler();
		// Cleared again here so a fragment whose view is rebuilt does not keep positions from an
		// earlier load.
		list.clear();
		categoryIDs.clear();
		
		Thread thread = new Thread(getCat);
		thread.start();		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();
		args.putString("vocabularyID", vocabularyID);
		args.putString("vocabularyName", vocabularyName);
		// The id is passed as an int, matching the getInt call in EditCategory.
		args.putInt("categoryID", categoryIDs.get(position));
		MainActivity.getInstance().selectItem(MainActivity.Content.EditCategory.ID, args);
	}
}
