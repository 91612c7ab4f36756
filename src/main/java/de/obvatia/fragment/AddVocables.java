/*
 * Lets the user add a word pair to the vocable table "v_<vocabularyID>". When the view is created,
 * it labels the two input fields with the vocabulary's two languages, taken from its row in the
 * vocabulary table. It also fills a category spinner from "c_<vocabularyID>", with an "all" entry
 * first. categoryIDs translates the chosen spinner position into a category _id for saveData.
 * saveData needs both fields filled, inserts category, vocable1 and vocable2, and then clears the
 * fields or shows a dialog.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.List;

public class AddVocables extends Fragment {
		
	// Vars
	private String vocabularyID;
	private String vocabularyName;
	private TextView labelLang1;
	private TextView labelLang2;
	private EditText editLang1;
	private EditText editLang2;
	/**
	 * Maps spinner positions from 1 upward to category _id values. Position 0, the "all" entry,
	 * has no key, so get() returns 0 for it.
	 */
	private SparseIntArray categoryIDs = new SparseIntArray();
	private DataBaseManager dataBase;
	/**
	 * Kept so saveData can find the spinner again after onViewCreated has returned.
	 */
	private View view;
	/**
	 * Checked only once, in onViewCreated; saveData relies on this cached value.
	 */
	private boolean tableExists = false;
	private String tableName;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_vocables, container, false);
		return rootView;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
				
		super.onViewCreated(view, savedInstanceState);		
		
		this.view = view;
		
		// Get bundle
		Bundle args = getArguments();
		vocabularyID = args.getString("vocabularyID");
		vocabularyName = args.getString("vocabularyName");
		tableName = "v_" + vocabularyID;
		
		// create instance
		dataBase = DataBaseManager.instance();
		
		if(dataBase.isTableExists(tableName)) tableExists = true;				
		
		// Get edittexts
		editLang1 = (EditText) view.findViewById(R.id.edit1);
		editLang2 = (EditText) view.findViewById(R.id.edit2);
				
		// Get Labels
		labelLang1 = (TextView) view.findViewById(R.id.textView1);
		labelLang2 = (TextView) view.findViewById(R.id.textView2);			
				
		// Get language of vocabulary
		Cursor cursor = dataBase.select("SELECT * FROM vocabulary WHERE _id='" + vocabularyID + "' LIMIT 1");
		cursor.moveToFirst();		
		// Put languages of vocabulary into labels
		labelLang1.setText(cursor.getString(cursor.getColumnIndex("lang1")));
		labelLang2.setText(cursor.getString(cursor.getColumnIndex("lang2")));
		// close cursor
		cursor.close();
				
		// Get categories of vocabulary
		if(dataBase.isTableExists("c_" + vocabularyID)) {
			
			Cursor categoryCursor = dataBase.select("SELECT * FROM c_" + vocabularyID);
			
			String categoryName = "";

			List<String> categoryArray= new ArrayList<String>();
					
			// Add "Alle" as first array item
			categoryArray.add(getString(R.string.spinner_all));
			
			// Starts at 1 because position 0 holds the "all" entry. For example, categories with
			// _id 4 and 9 give the map {1→4, 2→9} and the spinner list ["all", title of 4, title
			// of 9].
			int id = 1;
			
			// Cleared so a recreated view does not keep positions from an earlier list.
			categoryIDs.clear();
							
			// While cursor not empty
			while (categoryCursor.moveToNext()) {		

				categoryIDs.put(id, categoryCursor.getInt(categoryCursor.getColumnIndex("_id")));

				categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("title"));

				// write category into array
				categoryArray.add(categoryName);
				
				id++;

			}

			categoryCursor.close();
					
			// Get Spinner view
			Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);

			// Set items
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, categoryArray);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
				
		}
		else {
			
			// Without a category table the spinner gets no adapter, but the buttons are still
			// wired below.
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
		
		
		// Add button		
		Button buttonAdd = (Button) view.findViewById(R.id.buttonAdd);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData();
			}
		});
		
		// Back button		
		Button buttonBack = (Button) view.findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// create instance
	    		Bundle args = new Bundle();
                args.putString("vocabularyID", vocabularyID);
                args.putString("vocabularyName", vocabularyName);

                // back to editVocabulary
                MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID, args);

			}
        });
					
	}
	
	
	
	
	
	// On Save button
	public void saveData() {
		
		if(tableExists){
			
			// Get edittext values
			String vocable1 = editLang1.getText().toString(); 
			String vocable2 = editLang2.getText().toString(); 
			  
			// Get spinner category id
			Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
			
			// Choosing "all" (position 0) yields "0". With no adapter the position is -1, which is
			// also absent from the map, so "0" is stored as well.
			String categoryID = String.valueOf(categoryIDs.get(spinner.getSelectedItemPosition()));
				    
		    // check for emty input
			if(editLang1.length() >= 1 && editLang2.length() >= 1) {
				
				// write data			
				ContentValues args = new ContentValues();
				args.put("category", categoryID);
				args.put("vocable1", vocable1);
				args.put("vocable2", vocable2);
			          
			  	// A -1 result from insert is treated as a duplicate pair.
			  	if (dataBase.insert("v_" + vocabularyID , args) != -1){
			  		
			  		// User alert (toast)
			  		Toast.makeText(getActivity(), R.string.alertAddedVocable, Toast.LENGTH_SHORT).show();
			  		
			  		// reset edittext
			  		editLang1.setText("");
			  		// Only the text fields are cleared; the spinner keeps its selection for the
			  		// next entry.
			  		editLang2.setText("");
			  		
			  	}else{
			  		
		  			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
		  			dialog
			  			.setMessage(R.string.vocablesErrorDuplicate)
		  				.setNeutralButton(R.string.generalClose, null);
		  			AlertDialog alert = dialog.create(); 
		  			alert.show();
		  			
		  			// The neutral button is available only after show().
		  			Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
		  	    	if (neutral != null) {
		  	    		neutral.setBackgroundResource(R.drawable.custom_alert_button);	
		  	    	}
			  		
			  	}

			  
			} else {
				
				CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
				dialog
					.setMessage(R.string.alertEmptySingleInput)
					.setNeutralButton(R.string.generalClose, null);
				AlertDialog alert = dialog.create(); 
				alert.show();
				
				Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
		    	if (neutral != null) {
		    		neutral.setBackgroundResource(R.drawable.custom_alert_button);	
		    	}    	
				
			}
		
		} else {
			
			// Reached whenever the vocable table was missing at view creation.
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog
				.setMessage(R.string.vocablesErrorTableNotExists)
				.setNeutralButton(R.string.generalClose, null);
			AlertDialog alert = dialog.create(); 
			alert.show();
			
			Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
	    	if (neutral != null) {
	    		neutral.setBackgroundResource(R.drawable.custom_alert_button);	
	    	}   	
		
		}
					  
	}

}
