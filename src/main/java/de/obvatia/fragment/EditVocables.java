/*
 * Edit screen for a single vocable. onViewCreated reads the vocabulary id, vocabulary name and
 * vocable id from the fragment arguments and wires the two buttons. It then starts a background
 * thread that runs getVocables, which loads the vocable together with its vocabulary's language
 * labels and the category list into fields. getVocables then posts updateUI, or the not-found
 * dialog, through a Handler so the views are filled on the UI thread. editData and deleteData
 * write to the v_<vocabularyID> table through DataBaseManager and then go back.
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

public class EditVocables extends Fragment {

	
	private DataBaseManager dataBase;
	
	private String vocabularyID;
	private String vocabularyName;
	private String vocableID;
	
	private String label1Text = "";
	private String label2Text = "";
	
	private String lang1Text = "";
	private String lang2Text = "";
	
	/**
	 * categoryID is the vocable's stored category. spinnerID is the spinner position whose
	 * category _id equals it, and it stays at 0 (the "all" entry) when no category matches.
	 */
	private int categoryID = 0;
	private int spinnerID = 0;
	
	/**
	 * Spinner labels: index 0 is the "all" string and index j is the title of the j-th category,
	 * ordered by _id.
	 */
	private List<String> list = new ArrayList<String>();
	
	private TextView label1;
	private TextView label2;	
	private EditText lang1;
	private EditText lang2;
	
	private View view;
	
	private Handler mHandler;
	
	/**
	 * Maps each spinner position from 1 upward to its category _id. Position 0 has no entry, so
	 * get(0) yields 0.
	 */
	private SparseIntArray categoryIDs = new SparseIntArray();
	
	
	
	/** Flag der anzeigt, ob der Container noch der gleiche ist. Wenn nicht, so wurde
	  * der Container vor dem Ende des Threads gewechselt. Es sollte weder gezeichnet noch Animationen
	  * gestartet werden, sonst kommt es zu Abstürzen.
	  */
	private boolean isInterrupted = false;
	
	
	@Override
	public void onPause(){
	   super.onPause();
	   // Only onViewCreated clears this flag again; there is no onResume here, so a resumed
	   // fragment without a new view keeps skipping UI updates.
	   isInterrupted = true;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_edit_vocables, container, false);
		return rootView;
	}

	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
           super.onViewCreated(view, savedInstanceState);
           
			isInterrupted = false;
			
			dataBase = DataBaseManager.instance();
			// The Handler is created in onViewCreated, which runs on the UI thread, so runnables
			// posted from the loader thread run there.
			mHandler = new Handler();
			
			this.view = view;
			
			
			lang1 = (EditText) view.findViewById(R.id.edit1);
			lang2 = (EditText) view.findViewById(R.id.edit2);
			
			label1 = (TextView) view.findViewById(R.id.textView1);
			label2 = (TextView) view.findViewById(R.id.textView2);
			
	        // The arguments must be set, since the getString calls below are made on the returned
	        // Bundle directly.
	        Bundle args = getArguments();
	        vocabularyID = args.getString("vocabularyID");
	        vocabularyName = args.getString("vocabularyName");
	        vocableID = args.getString("vocableID");
	        
	        Button button1 = (Button) view.findViewById(R.id.buttonEdit);
	        button1.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                    editData();
	            }
	    });
	        Button button2 = (Button) view.findViewById(R.id.buttonDelete);
	        button2.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                    deleteData();
	            }
	    });		
	        
	        // The database work runs off the UI thread. The fields it writes are read by updateUI
	        // only after it has been posted.
	        Thread thread = new Thread(getVocables);
	        thread.start();   
           
    }

    
	/**
	 * Loader run on the background thread. It fills label, text and category fields from the
	 * database, builds the category list and spinner mapping, then posts exactly one UI runnable.
	 */
	private Runnable getVocables = new Runnable() {
		@Override
		public void run() {
			if (!isInterrupted)
			{

				// The join combines the vocabulary row whose _id is vocabularyID with the vocable
				// row whose _id is vocableID. If either is missing the count is 0 and the
				// not-found dialog is shown.
				Cursor cursor = dataBase.select("SELECT * FROM vocabulary INNER JOIN v_"+vocabularyID+" ON v_"+vocabularyID+"._id='"+vocableID+"' WHERE vocabulary._id='"+vocabularyID+"' LIMIT 1");	
				
				if (cursor.getCount() != 0)
				{			
					cursor.moveToFirst();
					
					label1Text = cursor.getString(cursor.getColumnIndex("lang1"));
					label2Text = cursor.getString(cursor.getColumnIndex("lang2"));
					
					lang1Text = cursor.getString(cursor.getColumnIndex("vocable1"));
					lang2Text = cursor.getString(cursor.getColumnIndex("vocable2"));
					
					categoryID =  cursor.getInt(cursor.getColumnIndex("category"));
					
					cursor.close();
					
					
					// Alle Kategorien auslesen, und spinnerID ermitteln
					cursor = dataBase.select("SELECT * FROM c_"+vocabularyID+" ORDER BY _id");
					list.clear();
					list.add(getString(R.string.spinner_all));
					categoryIDs.clear();
					
					// j is the spinner position and starts at 1 because position 0 is "all". For
					// example, categories with _id 3 and 7 give list [all, title3, title7] and
					// categoryIDs {1:3, 2:7}, and a vocable in category 7 gets spinnerID 2.
					int j = 1;
					int i;
					
					while (cursor.moveToNext()) { 
						i = cursor.getInt(cursor.getColumnIndex("_id"));
					    	
						if (categoryID == i)
						{
							spinnerID = j;
						}

						categoryIDs.put(j, i);
						
						String categoryTitle = cursor.getString(cursor.getColumnIndex("title"));

						list.add(categoryTitle);
						j++;
					} 
					cursor.close();
	        	
	        	
		             
					// UI im UI thread aktualisieren
					mHandler.post(updateUI); 
				}
				else
				{
					// Es wurde kein Vocable gefunden
					cursor.close();
					mHandler.post(showErrorVocNotFound); 
				}
			}
		}
	};

	
	/**
	 * When the vocable is missing, the dialog's back button reopens the vocabulary edit screen
	 * with the same id and name.
	 */
	private Runnable showErrorVocNotFound = new Runnable() {
		@Override
		public void run() {
			if (!isInterrupted){
				CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
				dialog.setMessage(R.string.alertVocableNotFound)
					  .setNeutralButton(R.string.generalBack, new DialogInterface.OnClickListener() {
					         @Override
							public void onClick(DialogInterface dialog, int which) {
					        	 Bundle args = new Bundle();
					        	 args.putString("vocabularyID", vocabularyID);
					        	 args.putString("vocabularyName", vocabularyName);
					        	 MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabulary.ID,args);
					         }
					  });
				AlertDialog dialog2 = dialog.create();
				dialog2.show();
				
				// Dialog buttons exist only after show(), so the background is set afterwards and
				// guarded against null.
				Button b = dialog2.getButton(AlertDialog.BUTTON_NEUTRAL);
				if(b!=null) b.setBackgroundResource(R.drawable.custom_alert_button);
			}
		}
	};
	
	
	/**
	 * Copies the loaded texts into the views and rebuilds the category spinner from list,
	 * preselecting spinnerID.
	 */
	private Runnable updateUI = new Runnable() {
		@Override
		public void run() {
			if (!isInterrupted)
			{	
		
				// TextViews Texte zuweisen
				label1.setText(label1Text);
				label2.setText(label2Text);
			
			
				// EditTexts Texte zuweisen
				lang1.setText(lang1Text);
				lang2.setText(lang2Text);
				
				
				// Adapter für Spinner erstellen
				Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
				
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
				
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(dataAdapter);
				
				spinner.setSelection(spinnerID);
				
			}
		}
	};
	
	
	/**
	 * Saves the edited texts and the chosen category. The spinner position is translated through
	 * categoryIDs: with {1:3, 2:7}, position 2 stores "7", while position 0 ("all") or a position
	 * without an entry stores "0".
	 */
	public void editData()
	{
        String text1 = lang1.getText().toString();
        String text2 = lang2.getText().toString();
        

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner1); 
		int pos = spinner.getSelectedItemPosition();
		String text3 = String.valueOf(categoryIDs.get(pos));
		
        ContentValues values = new ContentValues();
        values.put("category", text3);
        values.put("vocable1", text1);
        values.put("vocable2", text2);
        
        // Only the row whose _id equals vocableID in this vocabulary's table is updated.
        dataBase.update("v_"+vocabularyID, values, "_id='"+vocableID+"'");
        
        Toast.makeText(getActivity(), R.string.alertVocableEdit, Toast.LENGTH_SHORT).show();

        // Going back after the write returns to the previous screen, which is expected to reload
        // its data.
        getActivity().onBackPressed();
	}
	
	/**
	 * Deletes the vocable row immediately, shows a short notice and goes back.
	 */
	public void deleteData()
	{
		dataBase.delete("v_"+vocabularyID, "_id='"+vocableID+"'");
		
		Toast.makeText(getActivity(), R.string.alertVocableDelete, Toast.LENGTH_SHORT).show();

		getActivity().onBackPressed();
	}
	

	
}
