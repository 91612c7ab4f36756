/*
 * Lists the favourite vocables of one vocabulary below a header with the vocabulary name, and
 * deletes a favourite after the user taps it and confirms. onViewCreated adds the header, reads
 * the arguments and starts a worker thread running getVocables, which joins favourites with
 * v_<vocabularyID> to fill list and favouriteIDs and then posts insertVoc to the main thread.
 * insertVoc shows the rows through a SimpleAdapter, or a dialog leading home when there are none.
 * After a confirmed delete getVocables runs again to reload the list; isInterrupted, set by
 * onPause, stops both runnables.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EditFavourites extends ListFragment  {	
	private TextView textView;
	private DataBaseManager dataBase;
	private Handler mHandler;
	private String vocabularyID;
	private String vocabularyName;
	/**
	 * Each map holds one row under the keys lang1 and lang2, which the SimpleAdapter binds to
	 * text1 and text2.
	 */
	private ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
	/**
	 * Maps list position to the _id of the favourites row, not of the vocable, since that is the
	 * row a delete removes.
	 */
	private SparseIntArray favouriteIDs = new SparseIntArray();
	private boolean isInterrupted = false;
	
	public void onPause() {
	    super.onPause();
	    isInterrupted = true;
	}
	
	private Runnable getVocables = new Runnable() {      
		   public void run() {
		    if (isInterrupted == false) {
				list.clear();
				favouriteIDs.clear();
				// Both joined tables have an _id column, so favourites._id is selected again under
				// the alias id2 to read it unambiguously; the LEFT JOIN keeps a favourite even if
				// no vocable row matches, in which case both texts are null.
				Cursor cursorVocables = dataBase.select("SELECT *,favourites._id AS id2 FROM favourites LEFT JOIN v_"+vocabularyID+" ON v_"+vocabularyID+"._id=vocableID WHERE favourites.vocabularyID='" + vocabularyID + "'");
				// positions start at 1 because the list header occupies position 0
				int i = 1;
				while(cursorVocables.moveToNext()) {				
					favouriteIDs.put(i, cursorVocables.getInt(cursorVocables.getColumnIndex("id2")));
					HashMap<String, String> temp = new HashMap<String, String>();
					temp.put("lang1", cursorVocables.getString(cursorVocables.getColumnIndex("vocable1")));
					temp.put("lang2", cursorVocables.getString(cursorVocables.getColumnIndex("vocable2")));
					list.add(temp);
					i = i + 1;
				}
		        cursorVocables.close();
		        mHandler.post(insertVoc);
		    }
		   }
		};

	private Runnable insertVoc = new Runnable() {      
		   public void run() {
		    if (isInterrupted == false) {
		    	if (list.size() == 0) {
					CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
					dialog.setMessage(R.string.alertNoFavouritesAvailable)
							.setNeutralButton(R.string.generalBack, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Unlike the other empty-list dialogs, back here goes to the
									// home screen.
									MainActivity.getInstance().selectItem(MainActivity.Content.Home.ID);
								}
							});
					AlertDialog dialog2 = dialog.create();
					dialog2.show();
					Button b = dialog2.getButton(DialogInterface.BUTTON_NEUTRAL);
					if (b != null) {
						b.setBackgroundResource(R.drawable.custom_alert_button);
					}
		    	} else {
					SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.listview_item_row_2,
							new String[] { "lang1", "lang2" },
							new int[] { R.id.text1, R.id.text2 });
					setListAdapter(adapter); 
		    	}
		    }
		   }
		 };
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_favourites, container, false);
		return rootView;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		

		isInterrupted = false;
		
		ListView lv = getListView();
		lv.setFastScrollEnabled(true);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View header = inflater.inflate(R.layout.edit_favourites_header, (ViewGroup) view.findViewById(R.id.linearLayout1));			
		// Passing false makes the header unselectable, so taps on it never reach onListItemClick
		// while it still takes position 0.
		lv.addHeaderView(header, null, false);
		
		Bundle args = getArguments();
		vocabularyID = args.getString("vocabularyID");
		vocabularyName = args.getString("vocabularyName");
		dataBase = DataBaseManager.instance();
		mHandler = new Handler();
		textView = (TextView) header.findViewById(R.id.labelTitle);
		textView.setText(vocabularyName);

		Thread thread = new Thread(getVocables);
		thread.start();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		CustomAlertDialog dialog = new CustomAlertDialog(getActivity())
				.setMessage(R.string.alertDeleteFavourite);
		dialog.setPositiveButton(R.string.generalYes, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				int id = favouriteIDs.get(position);
				dataBase.delete("favourites", "_id='" + id + "'");	
				Toast.makeText(getActivity(), R.string.alertFavouriteDeleted, Toast.LENGTH_SHORT).show();
				// The reload runs straight on the main thread inside the click handler; it clears
				// and refills the data, then posts insertVoc, which sets a fresh adapter or shows
				// the empty dialog if this was the last favourite.
				getVocables.run();
	    	}
		}).setNegativeButton(R.string.generalNo, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
	    	}
		});
    	AlertDialog dialog2 = dialog.create();
		dialog2.show();
		// The buttons are looked up only after show, since they exist only once the dialog is
		// shown; either may be null and is then left unstyled.
		Button b1 = dialog2.getButton(DialogInterface.BUTTON_NEGATIVE);
		Button b2 = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b1 != null) {
			b1.setBackgroundResource(R.drawable.custom_alert_button);
		}
		if (b2 != null) {
			b2.setBackgroundResource(R.drawable.custom_alert_button);
		}
	}
}
