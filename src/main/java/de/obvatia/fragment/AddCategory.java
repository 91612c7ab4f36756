/*
 * Lets the user add a category title to the category table "c_<vocabularyID>" of one vocabulary.
 * onViewCreated reads the vocabulary ID and name from the fragment arguments and checks once
 * whether that table exists. It then wires the Add button to saveData and the Back button to the
 * EditVocabulary screen. saveData rejects empty input and inserts the title, then either confirms
 * with a toast and clears the field or shows a dialog.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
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

public class AddCategory extends Fragment {

	private EditText editCategory;
	private String vocabularyID;
	private DataBaseManager dataBase;
	private String vocabularyName;
	private String tableName;
	/**
	 * Set only in onViewCreated, so saveData keeps using this cached answer even if the table is
	 * created while the fragment is showing.
	 */
	private boolean tableExists = false;
				
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_category, container, false);

        return rootView;
    }
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
			
		super.onViewCreated(view, savedInstanceState);
		
		// Edittext
		editCategory = (EditText) view.findViewById(R.id.edit1);
		
		
		// get Database
        dataBase = DataBaseManager.instance();
        
        // Get instances
 		Bundle args = getArguments();
 		// The caller must supply an arguments bundle; if getArguments() returns null, these calls
 		// throw a NullPointerException.
 		vocabularyID = args.getString("vocabularyID");
 		vocabularyName = args.getString("vocabularyName");
 	        
 		// For example, vocabularyID "7" gives the table name "c_7".
 		tableName = "c_" + vocabularyID;
 		
 		if(dataBase.isTableExists(tableName)) tableExists = true;		
        
			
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
                // Both values are handed back so the edit screen reopens the same vocabulary.
                args.putString("vocabularyID", vocabularyID);
                args.putString("vocabularyName", vocabularyName);

                // back to editVocabulary
                MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID, args);

			}
        });
		
	}
	
	
	
	
	public void saveData() {
		
		if(tableExists) {
			
			String categoryText = editCategory.getText().toString();
			
			
			// Only a zero-length string is rejected, so an entry of just spaces passes and is
			// stored.
			if(categoryText.length() < 1) {

				CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
				dialog
					.setMessage(R.string.alertEmptySingleInput)
					.setNeutralButton(R.string.generalClose, null);
				AlertDialog alert = dialog.create(); 
				alert.show();
				
				// The button exists only after show(), which is why the styling comes after it.
				Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
		    	if (neutral != null) {
		    		neutral.setBackgroundResource(R.drawable.custom_alert_button);	
		    	}
				
			}			
			else {
				ContentValues args = new ContentValues();
		        args.put("title", categoryText); 
		        // A result of -1 from insert is reported with the duplicate-category message; any
		        // other result counts as success.
		        if (dataBase.insert(tableName , args) != -1) {
		        	
		        	// User alert (toast)
		        	Toast toast = Toast.makeText(getActivity(), R.string.alertAddedCategory, Toast.LENGTH_SHORT);
		    		// The toast's default offsets are halved while it is centred on the screen.
		    		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER, (toast.getXOffset()/2), (toast.getYOffset()/2)); 
		        	toast.show();
		        	
		        	// reset EditText
		        	editCategory.setText("");
		        	
		        } else {
		        	
		        	// Same styled dialog as the empty-input case, with the duplicate message.
		        	CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
					dialog
						.setMessage(R.string.categoryErrorDuplicate)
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
		else {
			
			// Reached whenever the category table was missing at view creation, whatever the user
			// typed.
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


}
