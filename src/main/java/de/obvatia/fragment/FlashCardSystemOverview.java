/*
 * Shows how many vocables of one vocabulary sit in each of six flashcard phases, and collects the
 * settings that start a learn or test run: categories, phases, query direction and the input test.
 * onViewCreated wires the views and starts two worker threads. getVocabularyData reads the title,
 * languages and categories, and getVocablesCount counts vocables per phase; each hands its result
 * to the UI thread through mHandler as an updateVocInfo or updateTable. A change in the category
 * spinner rebuilds whereClause and favouriteActive and reruns the count. The Learn and Test
 * buttons check the counts in phaseAmount before passing a Bundle to MainActivity.
 */
package de.obvatia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.obvatia.classes.Constants;
import de.obvatia.interfaces.CustomSpinnerInterface;
import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.layout.MultiSelectionSpinner;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the listener of both MultiSelectionSpinners, so onCSelectionChanged receives
 * the id of whichever spinner changed.
 */
public class FlashCardSystemOverview extends Fragment implements CustomSpinnerInterface {
	
	/**
	 * Shared DataBaseManager instance, used from the worker threads as well as the UI thread.
	 */
	private DataBaseManager dataBase;
	/**
	 * Created in onViewCreated on the UI thread, so the runnables posted to it from worker threads
	 * run on the UI thread.
	 */
	private Handler mHandler;
	
	/**
	 * Vocable counts for phases 1 to 6 at indexes 0 to 5. Stays null until getVocablesCount has
	 * run once, and is replaced by a new array on every recount.
	 */
	private int[] phaseAmount = null;
	/**
	 * vocabularyID is the suffix of the per-vocabulary tables v_, f_ and c_, and is also the key
	 * for the vocabulary row.
	 */
	private String vocabularyID, vocabularyName;
	/**
	 * Maps a category spinner position, from 2 upward, to the category's _id. Positions 0 and 1
	 * are the "all" and "favourite" entries and have no key here.
	 */
	private SparseIntArray categoryIDs = new SparseIntArray();
	/**
	 * SQL suffix appended to the category count query. It is empty when no specific category is
	 * chosen, so every vocable is counted.
	 */
	private String whereClause;
	/**
	 * True when the favourites entry, position 1, is among the selected categories; this switches
	 * getVocablesCount to count favourites.
	 */
	private boolean favouriteActive; 
	
	private TextView lblTitle, lblLang1, lblLang2;
	private MultiSelectionSpinner spinnerCat, spinnerPhase;
	private TableLayout tablePhases;
	private RadioGroup queryDirection;
	private CheckBox ckbUserInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout here; all wiring happens in onViewCreated, once the view
		// exists.
		View rootView = inflater.inflate(R.layout.fragment_flashcard_system_overview, container, false);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so onCreateOptionsMenu is called and the reset entry appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	     inflater.inflate(R.menu.flashcard_overview_options, menu);
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the reset entry is handled here; any other item goes to the superclass.
	    switch (item.getItemId()) {
	        case R.id.menu_reset_flashcard:
	        	CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
				dialog.setMessage(R.string.alertResetPhases)
				       .setIcon(R.drawable.ic_dialog_alert)
					   .setTitle(R.string.alertTitleAttention) 
					   .setNegativeButton(R.string.generalNo, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int which) {}
					   }).setPositiveButton(R.string.generalYes, new DialogInterface.OnClickListener() {
					       // On confirmation, drops and recreates the f_ table, which puts every
					       // vocable back at phase 1 in the counts, then recounts on a new thread
					       // and shows a centred toast.
					       public void onClick(DialogInterface dialog, int which) {
					    	   dataBase.drop("f_" + vocabularyID);
					    	   dataBase.createTable(Constants.createTableFlashcard("f_" + vocabularyID));
					    	   // The recount runs off the UI thread because it queries the
					    	   // database; its table update arrives later through mHandler.
					    	   Thread thread = new Thread(getVocablesCount);
							   thread.start();
					    	   Toast toast = Toast.makeText(getActivity(), R.string.FlashCardSystemOverviewToastReset, Toast.LENGTH_SHORT);
							   toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
							   toast.show();
					       }
					   });
					   AlertDialog dialog2 = dialog.create();
					   dialog2.show();
					   // getButton only returns the buttons once the dialog has been shown, which
					   // is why the styling comes after show(); the null checks guard against a
					   // missing button.
					   Button b = dialog2.getButton(Dialog.BUTTON_NEGATIVE);
					   Button c = dialog2.getButton(Dialog.BUTTON_POSITIVE);
					   if(b != null)
					   	b.setBackgroundResource(R.drawable.custom_alert_button);
					   if(c != null)
						c.setBackgroundResource(R.drawable.custom_alert_button);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must be set before the two threads at the end of this method start, because both read
		// dataBase and mHandler.
		this.dataBase = DataBaseManager.instance();
 		mHandler = new Handler();
		
 		//Get passing data
 		Bundle args = getArguments();
 		// The arguments must carry vocabularyID and vocabularyName; both are passed on unchanged
 		// in the Bundle built by getInputData.
 		vocabularyID = args.getString("vocabularyID");
 		vocabularyName = args.getString("vocabularyName");
 		// Start with no category filter and favourites off, so the first count covers every
 		// vocable.
 		whereClause = "";
 		favouriteActive = false;

 		lblTitle = (TextView) view.findViewById(R.id.labelTitle);
 		lblLang1 = (TextView) view.findViewById(R.id.labelLang1);
 		lblLang2 = (TextView) view.findViewById(R.id.labelLang2);
 		spinnerCat = (MultiSelectionSpinner) view.findViewById(R.id.spinnerCat);
 		spinnerCat.setTitle(R.string.FlashCardSystemOverviewSpinnerCat);
 		spinnerCat.setOnCustomListener(this);
 		spinnerPhase = (MultiSelectionSpinner) view.findViewById(R.id.spinnerPhase);
 		spinnerPhase.setTitle(R.string.FlashCardSystemOverviewSpinnerPhase);
 		spinnerPhase.setOnCustomListener(this);
 		tablePhases = (TableLayout) view.findViewById(R.id.table);
 		tablePhases.setGravity(Gravity.CENTER);
 		queryDirection = (RadioGroup) view.findViewById(R.id.group1);
 		ckbUserInput = (CheckBox) view.findViewById(R.id.ckbUserInput);
 		
 		//Button Listener
 		Button btn = (Button) view.findViewById(R.id.btnLearn);
 		// Navigates only when checkUserInput passes. getInputData also stores the current choices
 		// as the new preferences.
 		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkUserInput()) {
					MainActivity.getInstance().selectItem(MainActivity.Content.FlashCardSystemLearn.ID, getInputData());
				}	
			}
 		});
 		
 		btn = (Button) view.findViewById(R.id.btnTest);
 		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkUserInput()) {
					MainActivity.getInstance().selectItem(MainActivity.Content.FlashCardSystemTest.ID, getInputData());
				}
			}
		});
		
		//Read checkbox state
 		SharedPreferences customSharedPreference = getActivity().getSharedPreferences("preferences",
                Activity.MODE_PRIVATE);
		// Restores the checkbox from the last run. It is only ever set to checked here; the
		// layout's default covers the unchecked case.
		boolean checkUserInput = customSharedPreference.getBoolean("fc_overview_input_test", false);
		if(checkUserInput)
			ckbUserInput.setChecked(true);
		
		//Read vocabularyInfo & Calculate for each phase mount of vocables
		Thread thread = new Thread(getVocabularyData);
		// The two threads run concurrently and in no fixed order. The first count does not need
		// the categories, because whereClause is still empty.
		thread.start();
		thread = new Thread(getVocablesCount);
		thread.start();
	}
	
	/**
	 * Translates the spinner selections into IDs for the learn and test screens. Position 1
	 * becomes -2. Other positions go through categoryIDs, and since SparseIntArray.get returns 0
	 * for a missing key, the "all" position 0 becomes 0. For example, selections [1, 3] with
	 * categoryIDs {3: 8} give [-2, 8].
	 */
	private Bundle getInputData() {
		int i;
		
		List<Integer> selectedPositions = spinnerCat.getSelectedIndicies();
		int[] arrayCat = new int[selectedPositions.size()];
		for(i = 0; i < selectedPositions.size(); i++) {
			if(selectedPositions.get(i) == 1)
				arrayCat[i] = -2;
			else
				arrayCat[i] = categoryIDs.get(selectedPositions.get(i));
		}
		
		// Phase positions are passed unchanged: 0 means all, and 1 to 6 are the phases.
		selectedPositions = spinnerPhase.getSelectedIndicies();
		int[] arrayPhase = new int[selectedPositions.size()];
		for(i = 0; i < selectedPositions.size(); i++) {
			arrayPhase[i] = selectedPositions.get(i);
		}
		
		// Stores the position of the checked radio button within the group, not its view id;
		// getVocabularyData maps this index back to a button.
		int directionIndex = queryDirection.indexOfChild(queryDirection.findViewById(queryDirection.getCheckedRadioButtonId()));
		
		Bundle args = new Bundle();
		args.putString("vocabularyID", vocabularyID);
		args.putString("vocabularyName", vocabularyName);
		args.putIntArray("category", arrayCat);
		args.putIntArray("phase", arrayPhase);
		args.putInt("direction", directionIndex);
		args.putBoolean("input_check", ckbUserInput.isChecked());
		
		/*
		 * Save last entries in SharedPreference
		 * 
		 * queryDirection: Query text on which side (lang1 - lang2)
		 * fc_overview_input_test: Write/Select test
		 */
		SharedPreferences customSharedPreference = getActivity().getSharedPreferences("preferences",
                Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putInt("lastQueryDirection", directionIndex);
		editor.putBoolean("fc_overview_input_test", ckbUserInput.isChecked());
		// commit() writes synchronously, so the values are stored before navigation begins.
		editor.commit();
		
		return args;
	}

	/**
	 * Rejects the start when no category is selected, when no phase is selected, or when the
	 * chosen phases together hold no vocables. Each case shows a dialog with a single close button
	 * and returns false.
	 */
	private boolean checkUserInput() {
		if(spinnerCat.getSelectedIndicies().size() == 0) {
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setMessage(R.string.alertCategoryChoose)
			       .setNeutralButton(R.string.generalClose, null);
			AlertDialog dialog2 = dialog.create();
			dialog2.show();
			Button b = dialog2.getButton(Dialog.BUTTON_NEUTRAL);
			if(b != null)
				b.setBackgroundResource(R.drawable.custom_alert_button);
			return false;
		} else if (spinnerPhase.getSelectedIndicies().size() == 0) {
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setMessage(R.string.alertPhaseChoose)
			       .setNeutralButton(R.string.generalClose, null);
			AlertDialog dialog2 = dialog.create();
			dialog2.show();
			Button b = dialog2.getButton(Dialog.BUTTON_NEUTRAL);
			if(b != null)
				b.setBackgroundResource(R.drawable.custom_alert_button);
			return false;
		} else {
			int vocables = 0;
			
			// Phase position 0 is "all", so when it is the first selection every phase count is
			// summed. Otherwise each position p adds phaseAmount[p - 1]; for example, positions
			// [2, 5] add phaseAmount[1] and phaseAmount[4].
			if(spinnerPhase.getSelectedIndicies().get(0) == 0) {
				for(int amount: phaseAmount)
					vocables += amount;
				
			} else {
				for(int i: spinnerPhase.getSelectedIndicies())
					vocables += phaseAmount[i - 1];
			}
			
			// A zero sum means the chosen categories and phases hold no vocables, so starting a
			// run would be pointless.
			if(vocables == 0) {	
				CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
				dialog.setMessage(R.string.alertNoVocablesSelected)
				       .setNeutralButton(R.string.generalClose, null);
				AlertDialog dialog2 = dialog.create();
				dialog2.show();
				Button b = dialog2.getButton(Dialog.BUTTON_NEUTRAL);
				if(b != null)
					b.setBackgroundResource(R.drawable.custom_alert_button);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the two-row phase table off the UI thread: a header row with the numbers 1 to 6 and a
	 * row with the counts, each cell tinted with the matching entry of phase_colors. It only
	 * creates views; attaching them is left to updateTable on the UI thread.
	 */
	private  ArrayList<TableRow> genTableLayout(int[] phaseAmount) {

		// Margins, padding and the fixed cell width are plain pixel values, while the font sizes
		// are in setTextSize's default unit, scaled pixels.
		final int    	ACTIVITY_PADDING_BOTTOM 	= 6;
		final int    	ACTIVITY_PADDING_STANDARD 	= 3;
		final int    	ACTIVITY_FONT_SIZE 			= 10;
		final int    	ACTIVITY_FONT_SIZE_TABLE 	= 11;
		final float 	ACTIVITY_WIDTH 		   		= 42;
		
		final ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
		// The view's context, which a worker thread can still use when the fragment is detached
		Context context = tablePhases.getContext();
		
		// Indexed 0 to 5 for phases 1 to 6, so the resource array needs at least six colours.
		final int[] colors = context.getResources().getIntArray(R.array.phase_colors);

		// Custom Row 1
        TableRow tableRow = new TableRow(context);  
        
        // Temp
        TextView tempText = new TextView(context);

        tempText.setText(R.string.FlashCardSystemOverviewPhaseTitle);
        tempText.setGravity(Gravity.CENTER);
        tempText.setPadding(0,2,0,2);	//Text-Padding
        tempText.setTextSize(ACTIVITY_FONT_SIZE_TABLE);
        TableRow.LayoutParams tempLayout1 = new TableRow.LayoutParams(
        		TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // No bottom margin here, so the header row sits directly above the count row.
        tempLayout1.setMargins(ACTIVITY_PADDING_BOTTOM, ACTIVITY_PADDING_BOTTOM, ACTIVITY_PADDING_BOTTOM, 0);
        tableRow.addView(tempText, tempLayout1);

        // Phases
        for(int intIndex = 1; intIndex <= 6; intIndex++) {                                                              
            // One cell per phase. The fixed width keeps the columns of both rows aligned.
            tempText = new TextView(context);   
            
            tempText.setText(String.valueOf(intIndex));
            tempText.setGravity(Gravity.CENTER);

            tempText.setBackgroundColor(colors[intIndex-1]);
            tempText.setPadding(0,ACTIVITY_PADDING_STANDARD,0,ACTIVITY_PADDING_STANDARD);	//Text-Padding
            tempText.setTextSize(ACTIVITY_FONT_SIZE);
            tempText.setTypeface(null, Typeface.BOLD);
            tempText.setWidth((int) ACTIVITY_WIDTH);
            TableRow.LayoutParams tempLayout2 = new TableRow.LayoutParams(
            		TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            tempLayout2.setMargins(0,ACTIVITY_PADDING_BOTTOM,ACTIVITY_PADDING_BOTTOM,0);
            tableRow.addView(tempText, tempLayout2);
        }

        //Add allValues to tableRows-Array
        tableRows.add(tableRow);
            
        // Custom Row 2
        tableRow = new TableRow(context);   
        
        // Temp
        tempText = new TextView(context);   
        
        tempText.setText(R.string.FlashCardSystemOverviewAmountTitle);
        tempText.setGravity(Gravity.CENTER);
        tempText.setPadding(0,2,0,2);
        tempText.setTextSize(ACTIVITY_FONT_SIZE_TABLE);
        TableRow.LayoutParams tempLayout1b = new TableRow.LayoutParams(
        		TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // Unlike the header title, this label has a bottom margin, which separates the table from
        // what follows.
        tempLayout1b.setMargins(ACTIVITY_PADDING_BOTTOM,ACTIVITY_PADDING_BOTTOM,ACTIVITY_PADDING_BOTTOM,ACTIVITY_PADDING_BOTTOM);
        tableRow.addView(tempText, tempLayout1b);
        
        for(int intIndex = 1; intIndex <= 6; intIndex++) {                                                              
            tempText = new TextView(context);   
            // Reads the parameter, not the field, so each table matches the counts from the same
            // run that built it.
            tempText.setText(String.valueOf(phaseAmount[intIndex-1]));
            tempText.setGravity(Gravity.CENTER);

            tempText.setBackgroundColor(colors[intIndex-1]);
            tempText.setPadding(0,ACTIVITY_PADDING_STANDARD,0,ACTIVITY_PADDING_STANDARD);
            tempText.setTextSize(ACTIVITY_FONT_SIZE);
            tempText.setTypeface(null, Typeface.BOLD);
            tempText.setWidth((int) ACTIVITY_WIDTH);
            TableRow.LayoutParams tempLayout2 = new TableRow.LayoutParams(
            		TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            tempLayout2.setMargins(0,ACTIVITY_PADDING_BOTTOM,ACTIVITY_PADDING_BOTTOM,ACTIVITY_PADDING_BOTTOM);
            tableRow.addView(tempText, tempLayout2);
        }   
        tableRows.add(tableRow);
        
		return tableRows;
	}
	
	//Multi selectable spinner
	@Override
	public void onCSelectionChanged(int id) {
		// Only the category spinner triggers a recount; phase changes are read later when a button
		// is pressed.
		if(id == R.id.spinnerCat) {
			List<Integer> selectedPositions = spinnerCat.getSelectedIndicies();
			whereClause = "";
			
			System.out.println(selectedPositions);
			
			favouriteActive = false;
			// Builds an OR chain over the selected categories. For selections [2, 3] with
			// categoryIDs {2: 5, 3: 7}, the loop produces " WHERE category='5' OR category='7'".
			// Reaching the "all" entry, position 0, stops the loop and keeps what was built so
			// far.
			for(int i = 0; i < selectedPositions.size(); i++) {
				if(selectedPositions.get(i) == 0)
					break;
				else if(selectedPositions.get(i) == 1)
					favouriteActive = true;
				else {
					if(whereClause.equals(""))
						whereClause += " WHERE ";
					// Adds " OR " before every category after the first, since only the first one
					// finds the clause still equal to " WHERE ".
					if(!whereClause.equals(" WHERE "))
						whereClause += " OR ";
					
					whereClause += "category='" + categoryIDs.get(selectedPositions.get(i)) + "'";
				}
			}
			
			// Recounts on a new thread using the new filter; the synchronized run keeps
			// overlapping recounts from interleaving.
			Thread thread = new Thread(getVocablesCount);
			thread.start();
		}
	}
	
	//Get vocables in each phase an put into tablelayout
	private Runnable getVocablesCount = new Runnable() {
		// Synchronized on this single Runnable instance, so threads started for it run one after
		// another.
		public synchronized void run() {
			int i;
			Cursor cursor;
			// Creates the progress table if it does not exist yet, so the LEFT JOIN below has a
			// table to join.
			if(!dataBase.isTableExists("f_" + vocabularyID))
				dataBase.createTable(Constants.createTableFlashcard("f_" + vocabularyID));
			
			phaseAmount = new int[6];
			Arrays.fill(phaseAmount, 0);

			// With favourites selected, counts the vocabulary's favourites by their phase, joining
			// the f_ table.
			if(favouriteActive) {
	 			//Favourites
				String sqlCommand = "SELECT phaseID,favourites.vocableID FROM favourites " +
	        			"LEFT JOIN f_" + vocabularyID + " ON f_" + vocabularyID + ".vocableID=favourites.vocableID " +
	        			"WHERE vocabularyID='" + vocabularyID + "'";
	        	cursor = dataBase.select(sqlCommand);
	        	while (cursor.moveToNext()) {
	        		i = cursor.getInt(cursor.getColumnIndex("phaseID")) - 1;
	        		// A phaseID below 1 is clamped into the first slot; for example, phaseID 0
	        		// gives i = -1, which becomes 0, so the vocable counts as phase 1.
	        		if(i < 0)
	        			i = 0;
		        	
	        		phaseAmount[i]++;
	        		Log.i("ID", String.valueOf(cursor.getInt(cursor.getColumnIndex("vocableID"))));
	        	}
	        	//Cursor schließen
	        	cursor.close();
			}
			
			// The category query runs when favourites are off, or when favourites are on together
			// with at least one specific category; favourites alone skip it. When both queries
			// run, their counts are added together.
			if(!favouriteActive || (favouriteActive && !whereClause.equals(""))) {
				//Categories
				String sqlCommand = "SELECT phaseID FROM v_" + vocabularyID + " " +
					"LEFT JOIN f_" + vocabularyID + " ON vocableID=v_" + vocabularyID + "._id" + whereClause;
			
				cursor = dataBase.select(sqlCommand);
				while (cursor.moveToNext()) {
		        	// Same clamping as in the favourites query, so vocables with a phaseID below 1
		        	// count into phase 1.
		        	i = cursor.getInt(cursor.getColumnIndex("phaseID")) - 1;
		        	if(i < 0)
		        		i = 0;
		        	
		        	phaseAmount[i]++;
				}
				//Cursor schließen
				cursor.close();
			}
			
			//Build tableLayout + add / remove them to view
			updateTable runnable = new updateTable(genTableLayout(phaseAmount));
			// Views may only be attached on the UI thread, so the finished rows are posted through
			// mHandler.
			mHandler.post(runnable);
		}
	};
	
	/**
	 * Replaces the whole table content with the rows built by genTableLayout; it runs on the UI
	 * thread via mHandler.
	 */
	private class updateTable implements Runnable { 
		List<TableRow> tableRows;
		
		public updateTable(ArrayList<TableRow> tableRows) {
			this.tableRows = tableRows;		
		}
		
		@Override
        public void run() {
			// Clears the previous rows first, so repeated recounts do not stack tables.
			tablePhases.removeAllViews();
			for(TableRow tableRow: tableRows) 
				tablePhases.addView(tableRow);	
        }
	};
	
	//Get info vocabulary data
	private Runnable getVocabularyData = new Runnable() {
		// Loads the vocabulary's title and languages, the category list with its position mapping,
		// the phase labels and the saved query direction, then posts them to updateVocInfo.
		public void run() {
			// The view's context, which stays usable when the fragment is detached meanwhile
			Context context = tablePhases.getContext();
			
			final SharedPreferences customSharedPreference = context.getSharedPreferences("preferences",
	                Activity.MODE_PRIVATE);
			int radioID = R.id.radioLang1Lang2;
			// Maps the index saved by getInputData to a radio button: 1 selects radioShuffle, 2
			// selects radioLang2Lang1, and any other value keeps radioLang1Lang2.
			int lastQueryDirection = customSharedPreference.getInt("lastQueryDirection", 0);

			if(lastQueryDirection == 1)
				radioID = R.id.radioShuffle;
			else if(lastQueryDirection == 2)
				radioID = R.id.radioLang2Lang1;
			
			String title,lang1,lang2;
			List<String> listCat;
			List<String> listPhase;
			
			Cursor cursor = dataBase.select("SELECT * FROM vocabulary" +
						" WHERE _id='" + vocabularyID + "' LIMIT 1");

			// If the vocabulary row is missing, nothing is posted, so the labels and spinners keep
			// their empty state.
			if(cursor.getCount() == 0) {
				//Error
				cursor.close();
			} else {	
				//Read title & lang
				cursor.moveToNext();
				title = cursor.getString(cursor.getColumnIndex("title"));
				lang1 = cursor.getString(cursor.getColumnIndex("lang1"));
				lang2 = cursor.getString(cursor.getColumnIndex("lang2"));
				
				cursor.close();
				
				//Get category select
				listCat = new ArrayList<String>();
				// Cleared before refilling, so repeated loads do not leave stale position
				// mappings.
				categoryIDs.clear();
                cursor = dataBase.select("SELECT * FROM c_" + vocabularyID + " ORDER BY _id");
                // Starts at 2 because positions 0 and 1 of listCat are taken by the "all" and
                // "favourite" entries added just below.
                int i = 2;
				
                listCat.add(context.getString(R.string.spinner_all));
                listCat.add(context.getString(R.string.spinner_favourite));
                while(cursor.moveToNext()) {
					// The map's key is the category's spinner position, so the third category read
					// (i = 4) is the one found at spinner position 4.
					categoryIDs.put(i, cursor.getInt(cursor.getColumnIndex("_id")));
					String tempTitle = cursor.getString(cursor.getColumnIndex("title"));
					listCat.add(tempTitle);
					i++;
				}
				cursor.close();
                
                // Phase list layout: position 0 is "all" and positions 1 to 6 are the phases,
                // matching the indexing that checkUserInput and getInputData rely on.
                listPhase = new ArrayList<String>();
                listPhase.add(context.getString(R.string.spinner_all));
                for(i = 1; i <= 6; i++)
                	listPhase.add(context.getResources().getString(R.string.FlashCardSystemOverviewPhase) + " " + i);
                
                //UIThread for static objects
                updateVocInfo runnable = new updateVocInfo(title, lang1, lang2, listCat, listPhase, radioID);
                mHandler.post(runnable);
			}
		}
	};
	
	/**
	 * Carries the data read on the worker thread into the UI thread and writes it into the labels,
	 * spinners and radio group there.
	 */
	private class updateVocInfo implements Runnable { 
		String title, lang1, lang2;
		List<String> listCat;
		List<String> listPhase;
		private int radioID;
		
		public updateVocInfo(String title, String lang1, String lang2, List<String> listCat, List<String> listPhase, int radioID) {
			this.title = title;
			this.lang1 = lang1;
			this.lang2 = lang2;
			this.listCat = listCat;
			this.listPhase = listPhase;
			this.radioID = radioID;
		}
		
		@Override
        public void run() {
			lblTitle.setText(title);
			lblLang1.setText(lang1);
        	lblLang2.setText(lang2);
        	// Setting the items replaces the spinner choices; listCat's order must match the
        	// positions stored in categoryIDs.
        	spinnerCat.setItems(listCat);
        	spinnerPhase.setItems(listPhase);
        	// Preselects the "all" phases entry, so the phase check in checkUserInput passes
        	// unless the user clears it.
        	spinnerPhase.setSelection(0);
        	// Restores the last used query direction chosen in getVocabularyData.
        	queryDirection.check(radioID);
		}
	};
}
