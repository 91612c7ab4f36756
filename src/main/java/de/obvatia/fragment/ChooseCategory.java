/*
 * Shows a vocabulary's categories as a multiple-choice list before learning starts. The fixed
 * entries "Alle" and "Favoriten" sit at positions 0 and 1, followed by the rows of
 * "c_<vocabularyID>" in _id order. categoryIDs maps list positions from 2 upward to those _ids.
 * checkBoxes turns the checked entries into an int array and opens LearnVocables with it. If the
 * table is missing, only a dialog appears and the Choose button gets no listener.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseCategory extends Fragment {

	// declare
	private String tableName;
	private String vocabularyID;
	private DataBaseManager dataBase;
	private List<String> arrayCategory;
	private ListView listView;
	private String vocabularyName;
	/**
	 * Keys start at 2 because positions 0 and 1 are the fixed entries.
	 */
	private SparseIntArray categoryIDs = new SparseIntArray();
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_category, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);		
		
		// get instances
		Bundle args = getArguments();
		vocabularyID = args.getString("vocabularyID");
		vocabularyName = args.getString("vocabularyName");	
		tableName = "c_" + vocabularyID;
			
		// create instance
		dataBase = DataBaseManager.instance();
		
		// Get data from database
		if(dataBase.isTableExists(tableName)) {
		
			// Open cursor
			Cursor cursor = dataBase.select("SELECT * FROM " + tableName + " ORDER BY _id");
		
			// For example, rows with _id 3 and 8 end up at positions 2 and 3, giving the map {2→3,
			// 3→8}.
			int id = 2;

			// Init categoryList array
			arrayCategory = new ArrayList<String>();
		
			// Add "Alle" and "Favoriten" as first array items
			arrayCategory.add("Alle");
			arrayCategory.add("Favoriten");
			
			categoryIDs.clear();
					
			// While cursor not empty
			while (cursor.moveToNext()) {		

				categoryIDs.put(id, cursor.getInt(cursor.getColumnIndex("_id")));
	
				String title = cursor.getString(cursor.getColumnIndex("title"));
	
				arrayCategory.add(title);	
				
				id++;
	
			}

			// Close cursor
			cursor.close();
			
			// Create array adapter		   
	 		ArrayAdapter<String> adapterArray = new ArrayAdapter<String>(
	 				this.getActivity(), android.R.layout.simple_list_item_multiple_choice, arrayCategory);
	 		
	 	    // Get listview
	        listView = (ListView) view.findViewById(R.id.listview);
	        
	        // Assign adapter to ListView
	        listView.setAdapter(adapterArray);  
	        
	        // Choose button		
			Button buttonChoose = (Button) view.findViewById(R.id.buttonChoose);
			buttonChoose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkBoxes();
				}
	        });
			
		}
		else{
			
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog
				.setMessage(R.string.categorieErrorTableNotExists)
				.setNeutralButton(R.string.generalClose, null);
			AlertDialog alert = dialog.create(); 
			alert.show();
			
			Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
	    	if (neutral != null) {
	    		neutral.setBackgroundResource(R.drawable.custom_alert_button);	
	    	}
			
		}
		
			
	}
	
	
	
	private void checkBoxes(){
		
		int listCount = 0;
		// listView is set only when the table exists, and the button that calls this method is
		// wired only in that case.
		listCount = listView.getAdapter().getCount(); 

		// declare checked array
		ArrayList<Integer> checked = new ArrayList<Integer>();
		int i = 0;
		
		for (i = 0; i < listCount; i++)   { 
			
			// for checked
			if (listView.isItemChecked(i)) {
				
				// "alle" checked
				if(i == 0) { 
					checked.add(i);
					//exit loop
					break;
				} else if(i == 1) { // favoritenliste
					// -2 stands for the favourites list. For example, "Favoriten" plus the
					// category at position 3 with _id 8 gives [-2, 8].
					checked.add(-2);
				} else {
					
					checked.add(categoryIDs.get(i));
					
				}
						
				
			}
			
			
		} // end getcheckbox loop
		
		
		// write checked to new arrray
		int[] arrayCat = new int[checked.size()];
		for(i=0;i<checked.size();i++) { 
			
			// write into array
			arrayCat[i] = checked.get(i);
			
		}
		
		
		// Nothing checked: the user is asked to choose and no navigation happens.
		if(arrayCat.length == 0) { // no value checked
			
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog
				.setMessage(R.string.alertCategoryChoose)
				.setNeutralButton(R.string.generalClose, null);
			AlertDialog alert = dialog.create(); 
			alert.show();
			
			Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
	    	if (neutral != null) {
	    		neutral.setBackgroundResource(R.drawable.custom_alert_button);	
	    	}
			
			
		} else {
			 
			// create bundle
			Bundle args = new Bundle();
            args.putString("vocabularyID", vocabularyID);
            args.putString("vocabularyName", vocabularyName);
            // LearnVocables receives the selection under the key "category".
            args.putIntArray("category", arrayCat);

            // changing fragment
            MainActivity.getInstance().selectItem(MainActivity.Content.LearnVocables.ID, args);
         
		}
				
	}
	
	
}
