/*
 * Shows the results of a keyword search across all vocabularies, one vocabulary at a time, picked
 * with a spinner in a list header. onViewCreated and each submitted query start a worker thread
 * running getVocables. The worker reads every vocabulary and its matching vocables into fresh
 * lists and posts them to the UI thread through mHandler. There showData swaps them into the
 * fields, fills the spinner and calls listAdapterInsert, which builds the rows for
 * vocabularyIndex; a spinner selection reruns listAdapterInsert. Tapping a row opens the vocable
 * editor through MainActivity.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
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

import de.obvatia.classes.Vocable;
import de.obvatia.classes.Vocabulary;
import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchViewVocable extends ListFragment implements AdapterView.OnItemSelectedListener{
	
	private DataBaseManager dataBase;
	private Handler mHandler;
	private List<Vocabulary> listVocabulary = new ArrayList<Vocabulary>();
	/**
	 * Keyed by a vocabulary's position in listVocabulary, not by its database id, so both lists
	 * are read with the same vocabularyIndex.
	 */
	private SparseArray<ArrayList<Vocable>> listVocable = new SparseArray<ArrayList<Vocable>>();
	private Spinner spinner;
	private View mheaderView;
	private TextView lang1;
	private TextView lang2;
	/**
	 * Position of the shown vocabulary, used alike for listVocabulary, listVocable and the
	 * spinner.
	 */
	private int vocabularyIndex = 0;
	/**
	 * Read by the worker thread when it builds the LIKE patterns; set from the fragment arguments
	 * and again on each submitted query.
	 */
	private String searchKey;
	/**
	 * Set on pause so that results posted later by the worker thread do not touch views or the
	 * activity. Reset in onResume and onViewCreated.
	 */
	private boolean isInterrupted = false;
	
	@Override 
	public void onPause() {
		super.onPause();
		this.isInterrupted = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.isInterrupted = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setHasOptionsMenu(true);
	    // The fragment must be created with arguments, since getArguments() is dereferenced
	    // directly.
	    this.searchKey = this.getArguments().getString("searchKey");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.search_view, menu);
		MenuItem searchItem = menu.findItem(R.id.menu_searchview);
				
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Expanding the action view at once shows the search box already open, holding the key
		// that the first search in onViewCreated uses.
		MenuItemCompat.expandActionView(searchItem);
		searchView.setQuery(this.searchKey, true);
		searchView.clearFocus();
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.searchView_query_hint));
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        
	        @Override
	        public boolean onQueryTextChange(String newText) {
	            return false;
	        }
	     
	        @Override
	        public boolean onQueryTextSubmit(String queryText) {
	        	// The key is stored before the thread starts because getVocables reads it from the
	        	// field rather than taking a parameter.
	        	searchKey = queryText;
	        	Thread thread = new Thread(getVocables);
	     		thread.start();
	            return true;
	        }
	      
		});
	}
    	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search_view, container, false);
		
		return rootView;
	}
	
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		this.isInterrupted = false;
		
		getListView().setFastScrollEnabled(true);

        // Header view with the language labels and the vocabulary spinner
		LayoutInflater inflater = getActivity().getLayoutInflater();
        // Holds the two language labels and the vocabulary spinner; it is attached to the list in
        // onActivityCreated.
        mheaderView = inflater.inflate(R.layout.search_view_header, 
                              (ViewGroup) view.findViewById(R.id.linearLayout1));
        
        lang1 = (TextView) mheaderView.findViewById(R.id.lang1);
        lang2 = (TextView) mheaderView.findViewById(R.id.lang2);
        spinner = (Spinner) mheaderView.findViewById(R.id.spinner);
		
		dataBase = DataBaseManager.instance();
		
		// Created here on the UI thread, so the runnables the worker posts to it run there and may
		// touch views.
		mHandler = new Handler();	
    		
		// First search, with the key taken from the arguments.
		Thread thread = new Thread(getVocables);
		thread.start();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getListView().setAdapter(null);
        
        // Added as a non-selectable header, it takes list position 0, which is why onListItemClick
        // subtracts one.
        if(mheaderView != null)
        	getListView().addHeaderView(mheaderView, null, false);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.i("Listview Click", String.valueOf(position));
		String vocabularyName = listVocabulary.get(vocabularyIndex).getTitle();
		int vocabularyID = listVocabulary.get(vocabularyIndex).getID();
    	// The header shifts rows by one: tapping the first result gives position 1 and index 0 in
    	// the vocabulary's list. A "not found" row passes on id -1.
    	int vocableID = listVocable.get(vocabularyIndex).get(position-1).id;

		Bundle args = new Bundle();
		// All ids travel to the editor as strings in the bundle.
		args.putString("vocabularyID", String.valueOf(vocabularyID));
		args.putString("vocabularyName", vocabularyName);
		args.putString("vocableID", String.valueOf(vocableID));
		MainActivity.getInstance().selectItem(MainActivity.Content.EditVocables.ID, args);
	}
	
	// Wird in andere Thread ausgelaeger!
	private Runnable getVocables = new Runnable() {
		public void run() {
			Log.i("getVocables", "Searching after keyword");	    		
    		// New lists, so a new search replaces the previous results instead of appending to
    		// them; the UI thread takes them over when they are full.
    		final SparseArray<ArrayList<Vocable>> loadedVocable = new SparseArray<ArrayList<Vocable>>();
    		final List<Vocabulary> loadedVocabulary = new ArrayList<Vocabulary>();
    		// Every vocabulary row is read; an empty table leads to showError instead of showData.
    		String query = "SELECT * FROM vocabulary";
    		Cursor cursor = dataBase.select(query);

    		if (cursor.getCount()!=0){
    			// Counts rows as they are read, giving the key for each vocabulary's matches,
    			// equal to its index in loadedVocabulary: vocabularies with _id 7 and 12 become
    			// keys 0 and 1 and are searched in tables v_7 and v_12.
    			int vocabularyListID = 0;
    			while (cursor.moveToNext()){    				    				
    				int vocabularyID = cursor.getInt(cursor.getColumnIndex("_id"));
    				int version = cursor.getInt(cursor.getColumnIndex("version"));
    				String title = cursor.getString(cursor.getColumnIndex("title"));
    				String lang1 = cursor.getString(cursor.getColumnIndex("lang1"));
    				String lang2 = cursor.getString(cursor.getColumnIndex("lang2"));
    				String hash = cursor.getString(cursor.getColumnIndex("hash"));
    				loadedVocabulary.add(new Vocabulary(vocabularyID, title, lang1, lang2, version, hash));

    	    		// Each vocabulary has its own table named v_ plus its id. The key, wrapped in
    	    		// % on both sides and passed as a bound argument, matches any entry containing
    	    		// it in either column, e.g. "aus" matches "Haus".
    	    		Cursor cursorVocabulary = dataBase.query("v_" + vocabularyID, null, "vocable1 LIKE ? OR vocable2 LIKE ?", new String[] {"%"+searchKey+"%", "%"+searchKey+"%"}, null, null, null);

    	    		if (cursorVocabulary.getCount()!=0){
    	    			ArrayList<Vocable> listVocableTemp = new ArrayList<Vocable>();
    		    		while (cursorVocabulary.moveToNext()){
    		    			int vocableID = cursorVocabulary.getInt(cursorVocabulary.getColumnIndex("_id"));
    		    			int categoryID = cursorVocabulary.getInt(cursorVocabulary.getColumnIndex("category"));
    		    			lang1 = cursorVocabulary.getString(cursorVocabulary.getColumnIndex("vocable1"));
    		    			lang2 = cursorVocabulary.getString(cursorVocabulary.getColumnIndex("vocable2"));
    		    			Vocable listRowDataTemp = new Vocable(vocableID, lang1, lang2, categoryID, 0);
    		    			listVocableTemp.add(listRowDataTemp);
    		    		}
    		    		loadedVocable.put(vocabularyListID, listVocableTemp);
    	    		}
    	    		else {
						// With no match, a single placeholder row with id -1 and the "not found"
						// texts is stored, so every vocabulary index still has a list.
						ArrayList<Vocable> listVocableTemp = new ArrayList<Vocable>();
						Vocable listRowDataTemp = new Vocable(-1, spinner.getContext().getString(R.string.searchView_not_found1), spinner.getContext().getString(R.string.searchView_not_found2), 0, 0);
						listVocableTemp.add(listRowDataTemp);
						loadedVocable.put(vocabularyListID, listVocableTemp);
					}
    		    	cursorVocabulary.close();
    		    	vocabularyListID++;
    			}
    			cursor.close();

    			// The lists are handed over on the UI thread, so showData and listAdapterInsert
    			// never see a half-filled result.
    			mHandler.post(new Runnable() {
    				public void run() {
    					listVocable = loadedVocable;
    					listVocabulary = loadedVocabulary;
    					showData.run();
    				}
    			});
    		}
    		else {
    			cursor.close();
    			mHandler.post(showError);
    		}
    	}
	};
	
	private Runnable showData = new Runnable(){
		public void run(){
			// Only the views are skipped while paused; the posted runnable has already swapped the
			// loaded lists into the fields before this check.
			if(!isInterrupted){
				List<String> listVocabularyTitle = new ArrayList<String>();

				for (Vocabulary tmpVocabulary: listVocabulary){
					listVocabularyTitle.add(tmpVocabulary.getTitle());
				}
				
				Log.i("Vocabulary Title Amount", String.valueOf(listVocabularyTitle.size()));
				
				spinner.setOnItemSelectedListener(SearchViewVocable.this);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				        android.R.layout.simple_list_item_1, listVocabularyTitle);
				
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
								
				// Fills the list directly instead of waiting for a spinner selection callback.
				listAdapterInsert();
			}
		}
	};
	
	private Runnable showError = new Runnable(){
		public void run(){
			// Reached only when the vocabulary table has no rows.
			if(!isInterrupted){
				CustomAlertDialog builder = new CustomAlertDialog(getActivity());
		      
				builder.setMessage(R.string.alertNoVocabularyAvailable)
		            .setNeutralButton(R.string.generalBack, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // Back leaves the search screen, since there is nothing to search in.
		            	   getActivity().onBackPressed();
		               }
		          });
				
				AlertDialog dialog = builder.create();
				dialog.show();
				// An AlertDialog's buttons exist only once it is shown, so the background is set
				// after show() and a null button is skipped.
				Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (button != null) button.setBackgroundResource(R.drawable.custom_alert_button);
			}
		}
    };
	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Spinner positions equal indices in listVocabulary, since the adapter lists the titles in
		// that order.
		vocabularyIndex = position;
		listAdapterInsert();
    }
    public void onNothingSelected(AdapterView<?> parent) {
    	
    }
    
    private void listAdapterInsert(){
    	lang1.setText(listVocabulary.get(vocabularyIndex).getLang1());
    	lang2.setText(listVocabulary.get(vocabularyIndex).getLang2());
    	// Keeps the spinner in step when called from showData with an index kept from an earlier
    	// search.
    	spinner.setSelection(vocabularyIndex);
    	List<HashMap<String,String>> tmpList = new ArrayList<HashMap<String, String>>();
    	 
		// For an index within listVocabulary this get finds a list, real or placeholder, because
		// the worker stores one for each vocabulary.
		for (Vocable tmpVocable: listVocable.get(vocabularyIndex)){
			HashMap<String,String> temp = new HashMap<String, String>();
			temp.put("lang1", tmpVocable.lang1);
			temp.put("lang2",tmpVocable.lang2);	        			
			tmpList.add(temp);
		}
    	Log.i("Vocable Amount", String.valueOf(tmpList.size()));
    	
    	// The map keys lang1 and lang2 feed text1 and text2 of the row layout.
    	SimpleAdapter adapter = new SimpleAdapter(getActivity(), tmpList, R.layout.listview_item_row_2,
                new String[] {"lang1", "lang2"}, new int[] {R.id.text1, R.id.text2});
    	
	    setListAdapter(adapter);
    }

}
