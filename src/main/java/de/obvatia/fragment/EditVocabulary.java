/*
 * Lists every vocable of one vocabulary under a header with the vocabulary name, both language
 * labels, a sort spinner and a category filter spinner. onViewCreated starts two threads.
 * getVocCat loads the language titles and categories and posts updateUIVocCat, which fills the
 * spinners and registers this fragment as their listener. getVocables queries v_<vocabularyID>
 * with the current whereClause and orderBy, then on the UI thread swaps in the new list and id map
 * and calls insertVoc to set a fresh adapter. onItemSelected rebuilds the query fragments from the
 * spinners and reruns getVocables. A list click opens EditVocables with the row's _id, and the
 * options menu navigates elsewhere or deletes the whole vocabulary.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditVocabulary extends ListFragment implements AdapterView.OnItemSelectedListener {

	private DataBaseManager dataBase;
	
	private String vocabularyID;
	private String vocabularyName;
	
	private TextView textView;
	
	private TextView lang1;
	private TextView lang2;
	
	private String lang1Title;
	private String lang2Title;
	
	/**
	 * One map per row with keys "lang1" and "lang2", matching the SimpleAdapter's from-keys.
	 * getVocables replaces the list as a whole instead of changing it in place.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	private List<String> listCat = new ArrayList<String>();
	
	/**
	 * vocableIDs maps a list position (from 1) to the vocable _id. categoryIDs maps a category
	 * spinner position (from 1) to the category _id.
	 */
	private SparseIntArray vocableIDs = new SparseIntArray();
	private SparseIntArray categoryIDs = new SparseIntArray();
	
	/**
	 * SQL fragments appended to the vocables query, where empty means no filter or no explicit
	 * order. Only onItemSelected changes them, and both persist, so a filter and a sort combine.
	 */
	private String whereClause = "";
	private String orderBy = "";
	
	// Variablen um zu überprüfen, ob sich die Auswahl eines Spinners geändert hat
	private int lastCatPos = 0;
	/**
	 * Both start at 0, the first entry of each spinner, so the initial selection callback at
	 * position 0 returns early without starting a reload.
	 */
	private int lastSortPos = 0;
	
	private Spinner spinnerSort;
	private Spinner spinnerCat;
	
	
	private View mheaderView;
	private Handler mHandler;

	
	/** Flag der anzeigt, ob der Container noch der gleiche ist. Wenn nicht, so wurde
	  * der Container vor dem Ende des Threads gewechselt. Es sollte weder gezeichnet noch Animationen
	  * gestartet werden, sonst kommt es zu Abstürzen.
	  */
	private boolean isInterrupted = false;
	
	
	
	@Override
	public void onPause(){
	   super.onPause();
	   // Set here, and also by showErrorNoVoc, so pending posted runnables skip their UI work.
	   // onResume and onViewCreated clear it.
	   isInterrupted = true;
	}

	@Override
	public void onResume(){
	   super.onResume();
	   isInterrupted = false;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      // Without this call onCreateOptionsMenu is not invoked and the menu stays empty.
	      setHasOptionsMenu(true);
	}
	  
	  
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	       inflater.inflate(R.menu.vocabulary_edit_options, menu);
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Each navigation entry opens its screen with the vocabulary id and name. Deleting first
		// asks for confirmation, and unknown items go to the superclass.
		switch (item.getItemId()) {
				case R.id.menu_add_vocable:
					Bundle args1 = new Bundle();
			    	args1.putString("vocabularyID", vocabularyID);
			        args1.putString("vocabularyName", vocabularyName);
	    			MainActivity.getInstance().selectItem(MainActivity.Content.AddVocables.ID, args1);
					break;
				case R.id.menu_add_category:
					Bundle args2 = new Bundle();
			    	args2.putString("vocabularyID", vocabularyID);
			        args2.putString("vocabularyName", vocabularyName);
	    			MainActivity.getInstance().selectItem(MainActivity.Content.AddCategory.ID, args2);
					break;
				case R.id.menu_edit_category:
					Bundle args3 = new Bundle();
			    	args3.putString("vocabularyID", vocabularyID);
			        args3.putString("vocabularyName", vocabularyName);
	    			MainActivity.getInstance().selectItem(MainActivity.Content.EditCategoryList.ID, args3);
					break;
				case R.id.menu_edit_vocabulary:
					Bundle args4 = new Bundle();
			    	args4.putString("vocabularyID", vocabularyID);
			        args4.putString("vocabularyName", vocabularyName);
	    			MainActivity.getInstance().selectItem(MainActivity.Content.EditVocabularyMeta.ID, args4);
					break;
				case R.id.menu_delete_vocabulary:
					final CustomAlertDialog dialog2 = new CustomAlertDialog(this.getActivity());
					dialog2.setMessage(R.string.alertDeleteHeft).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.alertTitleAttention)
				       .setNegativeButton(R.string.generalNo, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int whichButton) {
					       }
				       })
				       .setPositiveButton(R.string.generalYes, new DialogInterface.OnClickListener() {
					         @Override
							public void onClick(DialogInterface dialog, int which) {
					        	 // Removes the vocabulary row and drops its three per-vocabulary
					        	 // tables v_, c_ and f_, then returns to Home.
					        	 dataBase.delete("vocabulary", "_id='"+vocabularyID+"'");
					        	 dataBase.drop("v_"+vocabularyID);
					        	 dataBase.drop("c_"+vocabularyID);
					        	 dataBase.drop("f_"+vocabularyID);
					        	 MainActivity.getInstance().selectItem(MainActivity.Content.Home.ID);
					         }
				       });
					AlertDialog dialog3 = dialog2.create();
					dialog3.show();
					
					// Buttons exist only after show(), hence the lookup afterwards and the null
					// checks.
					Button cancel = dialog3.getButton(AlertDialog.BUTTON_NEGATIVE);
					Button ok = dialog3.getButton(AlertDialog.BUTTON_POSITIVE);
					if(cancel!=null) cancel.setBackgroundResource(R.drawable.custom_alert_button);
					if(ok!=null) ok.setBackgroundResource(R.drawable.custom_alert_button);
					break;
				default:
					result = super.onOptionsItemSelected(item);
		}
		return result;
	}	
	
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
               View rootView = inflater.inflate(R.layout.fragment_edit_vocabulary, container, false);
               return rootView;
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
           super.onViewCreated(view, savedInstanceState);
           
    		isInterrupted = false;
    		
	   		getListView().setFastScrollEnabled(true);
	   		
	   		LayoutInflater inflater = getActivity().getLayoutInflater();
	        mheaderView = inflater.inflate(R.layout.edit_vocabulary_header, (ViewGroup) view.findViewById(R.id.linearLayout1));

            
	        Bundle args = getArguments();

            vocabularyID = args.getString("vocabularyID");
            vocabularyName = args.getString("vocabularyName");
            
            
            dataBase = DataBaseManager.instance();

            mHandler = new Handler();

            textView = (TextView) mheaderView.findViewById(R.id.labelTitle);

            textView.setText(vocabularyName);
    		
    		lang1 = (TextView) mheaderView.findViewById(R.id.lang1);
    		lang2 = (TextView) mheaderView.findViewById(R.id.lang2);
    		
    		
    		spinnerSort = (Spinner) mheaderView.findViewById(R.id.spinnerSort);
    		spinnerCat = (Spinner) mheaderView.findViewById(R.id.spinnerCat);
    		
    		
    		// The fields outlive a recreated view, so the old rows and mappings are cleared before
    		// the loaders run.
    		list.clear();
    		listCat.clear();
    		
    		vocableIDs.clear();
    		categoryIDs.clear();
    		
 	        
    		
	        // Both loaders run concurrently and independently, so the order in which their UI
	        // updates arrive is not fixed.
	        Thread thread1 = new Thread(getVocCat);
	        thread1.start();        


	        Thread thread2 = new Thread(getVocables);
	        thread2.start();  
           
    }
    
    
    
    /**
     * Background loader for the header. It needs exactly one vocabulary row; otherwise it posts
     * showErrorNoVoc.
     */
    Runnable getVocCat = new Runnable() {
		@Override
		public void run() {
			if (!isInterrupted)
			{
				
				categoryIDs.clear();
				listCat.clear();
				
				Cursor cursor = dataBase.select("SELECT * FROM vocabulary WHERE _id='"+vocabularyID+"'");	
				
				if (cursor.getCount() == 1)
				{			
					cursor.moveToFirst();
					lang1Title = cursor.getString(cursor.getColumnIndex("lang1"));
					lang2Title = cursor.getString(cursor.getColumnIndex("lang2"));
					
					cursor.close();
					
					// Alle Kategorien auslesen
					cursor = dataBase.select("SELECT * FROM c_"+vocabularyID+" ORDER BY _id");
				        						
					// Same layout as the category mapping: position 0 is "all", and categories
					// follow from position 1 in _id order. For example, _ids 3 and 7 give
					// categoryIDs {1:3, 2:7}.
					listCat.add(getString(R.string.spinner_all));
					
					int j = 1;
					int i;
					
					while (cursor.moveToNext()) { 
						i = cursor.getInt(cursor.getColumnIndex("_id"));				    	
						categoryIDs.put(j, i);					
						
						String categoryTitle = cursor.getString(cursor.getColumnIndex("title"));
						listCat.add(categoryTitle);
						j++;
					} 		
					cursor.close();
	        	
					mHandler.post(updateUIVocCat); 
				}
				else
				{
					// Es wurde kein Vokabelheft gefunden
					cursor.close();
					mHandler.post(showErrorNoVoc); 
				}
			}
		}
    };


	private Runnable showErrorNoVoc = new Runnable() {
		@Override
		public void run() {
			// Setting the flag first makes the other posted runnables (updateUIVocCat, insertVoc)
			// skip their UI work while the dialog is open.
			isInterrupted = true;
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setMessage(R.string.alertVocNotFound);
			dialog.setNeutralButton(R.string.generalBack, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.getInstance().selectItem(MainActivity.Content.Home.ID);
				}
			});
			AlertDialog dialog2 = dialog.create();
			dialog2.show();
			
			Button b = dialog2.getButton(AlertDialog.BUTTON_NEUTRAL);
			if(b!=null) b.setBackgroundResource(R.drawable.custom_alert_button);
		}
	};


	private Runnable getVocables = new Runnable() {
		@Override
		public synchronized void run() {
			if (!isInterrupted)
			{
				// Filled apart from the list that the shown adapter holds, and handed over on the UI thread
				final ArrayList<HashMap<String, String>> loadedList = new ArrayList<HashMap<String,String>>();
				final SparseIntArray loadedIDs = new SparseIntArray();
				
				Cursor cursorVocables = dataBase.select("SELECT * FROM v_"+vocabularyID+whereClause+orderBy);
		            
		        // Alle Vokablen in eine HashMap speichern
				int i = 1;
				while (cursorVocables.moveToNext()) { 
					loadedIDs.put(i, cursorVocables.getInt(cursorVocables.getColumnIndex("_id")));
			        HashMap<String, String> temp = new HashMap<String, String>();
			        temp.put("lang1", cursorVocables.getString(cursorVocables.getColumnIndex("vocable1")));
			        temp.put("lang2", cursorVocables.getString(cursorVocables.getColumnIndex("vocable2")));
			        loadedList.add(temp); 
			        i++;
				}
		        cursorVocables.close();
		            
		        // The new list and map are swapped in on the UI thread, so the adapter being shown
		        // is never changed from the loader thread.
		        mHandler.post(new Runnable() {
		        	@Override
		        	public void run() {
		        		list = loadedList;
		        		vocableIDs = loadedIDs;
		        		insertVoc.run();
		        	}
		        }); 
			}
		}
    };
 
    
    
    /**
     * Fills the language labels and both spinners. A null language title falls back to the default
     * string resources.
     */
    private Runnable updateUIVocCat = new Runnable() {
		@Override
		public void run() {
			if (!isInterrupted)
			{
				if (lang1Title == null)
				{
					lang1Title = getString(R.string.vocbularyEditLang1);
				}
				if (lang2Title == null)
				{
					lang2Title = getString(R.string.vocbularyEditLang2);
				}
	    			
				lang1.setText(lang1Title);
				lang2.setText(lang2Title);

				
				List<String> listSort = new ArrayList<String>();
				// The order of these five entries is what onItemSelected's sort positions 0 to 4
				// refer to.
				listSort.add(getString(R.string.vocbularyEditDefault));
				listSort.add(lang1Title + " A-Z");
				listSort.add(lang1Title+ " Z-A");
				listSort.add(lang2Title + " A-Z");
				listSort.add(lang2Title + " Z-A");
				
				// Setting an adapter fires an initial selection at position 0, which lastSortPos
				// and lastCatPos turn into a no-op.
				spinnerSort.setOnItemSelectedListener(EditVocabulary.this);
				
				ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listSort);
				
				
				dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
             	dataAdapter1.notifyDataSetChanged();
				spinnerSort.setAdapter(dataAdapter1);
				
	            
				spinnerCat.setOnItemSelectedListener(EditVocabulary.this);
				
				ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listCat);
				
				dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				dataAdapter2.notifyDataSetChanged();
				spinnerCat.setAdapter(dataAdapter2);
			}
		}
	};
	    

	    
	    /**
	     * Builds a new SimpleAdapter over the current list on each run, mapping lang1 and lang2 to
	     * text1 and text2 of the row layout.
	     */
	    private Runnable insertVoc  = new Runnable() {
			@Override
			public void run() {
				if (!isInterrupted)
				{
		            SimpleAdapter adapter = new SimpleAdapter(getActivity(), 
                            list, R.layout.listview_item_row_2,
        		            new String[] {"lang1", "lang2"},
	      		            new int[] {R.id.text1, R.id.text2}
	      		      );

		            adapter.notifyDataSetChanged();
		            setListAdapter(adapter);   
				}
			}
	    }; 
   
   
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	       super.onActivityCreated(savedInstanceState);
	       
	       getListView().setAdapter(null);
	       if (mheaderView != null){
	    	   // The header comes from onViewCreated and is added as a non-selectable header,
	    	   // which shifts every data row's list position by one.
	    	   getListView().addHeaderView(mheaderView, null, false);
	       }
	}
    
    
	/**
     * Funktion die beim Klick auf ein Listen-Element aufgerufen wird.
     */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	Bundle args = new Bundle();
    	args.putString("vocabularyID", vocabularyID);
        args.putString("vocabularyName", vocabularyName);
        // The position counts the header, which matches the keys from 1 in vocableIDs. A position
        // without an entry yields "0".
        args.putString("vocableID", String.valueOf(vocableIDs.get(position)));

        MainActivity.getInstance().selectItem(MainActivity.Content.EditVocables.ID, args);
    }
    
   
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
		
		// Greife auf spinner zu
		Spinner spinner = (Spinner) parent;

		// Überprüfe, in welchem Spinner ausgewählt wurde
		if (spinner.getId() == R.id.spinnerSort)
		{
			// Überprüfung, ob überhaupt eine Veränderung stattgefunden hat
			if (lastSortPos == pos)
			{
				return;
			}
			
			lastSortPos = pos;
			
			// Sort positions 1 to 4 select column and direction, and every other position,
			// including 0 for the default order, means no ORDER BY.
			if (pos == 1)
			{
				orderBy = " ORDER BY vocable1 ASC";
			}
			else if (pos == 2)
			{
				orderBy = " ORDER BY vocable1 DESC";
			}
			else if (pos == 3)
			{
				orderBy = " ORDER BY vocable2 ASC";
			}
			else if (pos == 4)
			{
				orderBy = " ORDER BY vocable2 DESC";
			}
			else 
			{
				orderBy = "";
			}
		}
		
        if (spinner.getId() == R.id.spinnerCat)
		{
        	// Überprüfung, ob überhaupt eine Veränderung stattgefunden hat
			if (lastCatPos == pos)
			{
				return;
			}
			lastCatPos = pos;
			
			// ArrayAdapter item ids equal positions, so id 0 is the "all" entry. Otherwise, with
			// {1:3, 2:7}, position 2 gives " WHERE category='7'".
			if (id == 0)
			{
				whereClause = "";
			}
			else 
			{
				whereClause = " WHERE category='"+String.valueOf(categoryIDs.get(pos))+"'";
			}
		}
        
        Thread thread = new Thread(getVocables);
        thread.start(); 
	}
	
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
}
