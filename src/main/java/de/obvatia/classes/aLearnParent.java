/*
 * Base fragment for a vocabulary learning screen. On view creation it reads the vocabulary,
 * category, phase, direction and input options from the arguments, builds SQL filters from them
 * and loads the matching vocables into listVocable under consecutive keys. intArray holds those
 * keys in shuffled order and index points into it, so the current card is
 * listVocable.get(intArray.get(index)). updateCounter and updateFavourite show that card's
 * position and favourite state, and the favourite toggle writes to or deletes from the favourites
 * table. Flings on the main view call the four empty onSwipe hooks, and when nothing matches a
 * dialog sends the user back and no touch or toggle listener is set.
 */
package de.obvatia.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class aLearnParent extends Fragment {

	protected DataBaseManager dataBase;
	protected Cursor cursor;
	protected SparseArray<Vocable> listVocable;
	protected List<Integer> intArray;
	
	protected Direction direction;
	
	/**
	 * Set in onPause and cleared in onResume and onViewCreated, so it is true only while the
	 * fragment is paused.
	 */
	protected boolean isInterrupted = false;
	protected boolean input_check = false;
	
	/**
	 * The direction argument is an int that indexes values(), so this order must stay as is;
	 * shuffle is used when the key is missing.
	 */
	protected enum Direction {
		l1_l2, shuffle, l2_l1
	};
	
	protected enum Rating {
		good, bad
	};
	
	protected enum SwipeDirection {
		left, right
	}
	
	private TextView counter;
	private GestureDetector gestureDetector;
	
	protected Bundle args;
	protected int[] arrayCategory;
	protected int[] arrayPhase;
	protected String vocabularyID;
	protected String vocabularyName;
	protected String vocabularyLang1;
	protected String vocabularyLang2;
	/**
	 * Position in intArray, not a key of listVocable.
	 */
	protected int index = 0;
	protected int amountVocable = 0;
	protected boolean vocable1Hidden = false;
	
	private ToggleButton mToggleButton;
	
	@Override
	public void onPause() {
		super.onPause();
		
		isInterrupted = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		isInterrupted = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		isInterrupted = false;
		
		dataBase = DataBaseManager.instance();
		
		args = getArguments();
		vocabularyID = args.getString("vocabularyID");
		vocabularyName = args.getString("vocabularyName");
		arrayCategory = args.getIntArray("category");
		// A missing phase key leaves this null, which skips every phase filter below.
		arrayPhase = args.containsKey("phase") ? args.getIntArray("phase") : null;
		direction = args.containsKey("direction") ? Direction.values()[args.getInt("direction")] : Direction.shuffle;
		input_check = args.containsKey("input_check") ? args.getBoolean("input_check") : false;
		
		counter = (TextView) view.findViewById(R.id.counter);

		mToggleButton = (ToggleButton) view.findViewById(R.id.favToggleButton);
		mToggleButton.setChecked(false);
		
		final View mainview = view.findViewById(R.id.mainView);
		
		cursor = dataBase.select("SELECT * FROM vocabulary WHERE _id='" + vocabularyID + "'");
		cursor.moveToFirst();
		vocabularyLang1 = cursor.getString(cursor.getColumnIndex("lang1"));
		vocabularyLang2 = cursor.getString(cursor.getColumnIndex("lang2"));
		cursor.close();
		
		// Create flashcard table if missing
		if(!dataBase.isTableExists("f_" + vocabularyID)) {
			// Both queries below can join f_<id>, so the table must exist before they run.
			dataBase.createTable(Constants.createTableFlashcard("f_" + vocabularyID));
		}
		
		// Where condition
		String wVocable = "";
		boolean favouriteActive = false;
		
		int i;
		
		// Loop through categories
		for(i=0 ; i < arrayCategory.length ; i++) {
			// A 0 in the first slot stops the loop at once, so no category condition is built
			// whatever follows.
			if(arrayCategory[0] == 0) {
				break;
			}
			
			// -2 counts only in the first slot, where it turns on the favourites query instead of
			// adding a category; {-2, 3, 5} gives favouriteActive true and " WHERE (category='3'
			// OR category='5')".
			if(i == 0 && arrayCategory[i] == -2) {
				favouriteActive = true;
			} else {
				if(wVocable.equals("")) {
					wVocable += " WHERE (";
				}
				
				if(!wVocable.equals(" WHERE (")) {
					wVocable += " OR ";
				}
				
				wVocable += "category='" + arrayCategory[i] + "'";
			}
		}
		
		// Close the condition if one was started
		if(wVocable != "") {
			wVocable += ")";
		}
		
		String wPhase = "";
		
		if(arrayPhase != null) {
			// Loop through Phases
			for(i=0 ; i < arrayPhase.length; i++) {
				// As with categories, a 0 in the first slot means no phase condition.
				if(arrayPhase[0] == 0) {
					break;
				}
				
				if(wPhase.equals("")) {
					// The phase group opens with WHERE when no category clause exists, otherwise
					// it is joined with AND.
					if(wVocable.equals("")) {
						wPhase += " WHERE (";
					} else {
						wPhase += " AND (";
					}
				}
				
				if(!wPhase.equals(" WHERE (") && !wPhase.equals(" AND (")) {
					wPhase += " OR ";
				}
				
				// Phase 1 also matches vocables without a flashcard row: {1, 3} after a category
				// clause gives " AND (phaseID IS NULL OR phaseID='1' OR phaseID='3')".
				if(arrayPhase[i] == 1) {
					wPhase += "phaseID IS NULL OR ";
				}
				
				wPhase += "phaseID='" + arrayPhase[i] + "'";
			}
			
			if(wPhase != "") {
				wPhase += ")";
			}
			
			// The second query uses the combined filter, while the favourites query uses wPhase
			// alone.
			wVocable += wPhase;
		}
		
		
		
		// Init lists; a view made again (back from the vocable editor) starts at the first card
		listVocable = new SparseArray<Vocable>();
		intArray = new ArrayList<Integer>();
		index = 0;
		
		String sql;
		int id, category;
		String vocable1, vocable2;
		// Key counter shared by both queries, so listVocable keys run from 0 without gaps and
		// match the entries of intArray.
		int inID = 0;
		
		// Get favourite vocable
		if(favouriteActive) {
			// Without phases the favourites query needs no flashcard join.
			sql = "SELECT v_" + vocabularyID + ".* FROM favourites INNER JOIN v_" + vocabularyID + " ON v_" + vocabularyID + "._id=vocableID WHERE vocabularyID='" + vocabularyID + "'";
			
			if(arrayPhase != null) {
				if(wPhase == "") {
					wPhase += " WHERE vocabularyID='" + vocabularyID + "'";
				} else {
					// The phase clause follows a category clause here, which this query has not.
					wPhase = wPhase.replaceFirst("^ AND ", " WHERE ") + " AND vocabularyID='" + vocabularyID + "'";
				}
				
				// Take the flashcard table into account
				Log.i("WHERE", wPhase);
				sql = "SELECT v_" + vocabularyID + ".*,phaseID FROM favourites INNER JOIN v_" + vocabularyID + " ON v_" + vocabularyID + "._id=favourites.vocableID LEFT JOIN f_" + vocabularyID + " ON f_" + vocabularyID + ".vocableID=v_" + vocabularyID + "._id" + wPhase;
			}
			
			cursor = dataBase.select(sql);
			while(cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex("_id"));
				category = cursor.getInt(cursor.getColumnIndex("category"));
				vocable1 = cursor.getString(cursor.getColumnIndex("vocable1"));
				vocable2 = cursor.getString(cursor.getColumnIndex("vocable2"));
				
				// Without a flashcard row (or without phases) a vocable is in phase 1.
				int phaseID = arrayPhase != null ? Math.max(cursor.getInt(cursor.getColumnIndex("phaseID")), 1) : 1;
				
				Vocable vocable = new Vocable(id, vocable1, vocable2, category, phaseID, true);
				
				listVocable.put(inID, vocable);
				intArray.add(inID);
				
				inID++;
			}
			cursor.close();
		}
		
		// Read all vocable and categories from the database
		if(!favouriteActive || (favouriteActive && arrayCategory.length > 1)) {
			// Runs unless favourites are the only selection; favourites.vocableID comes from a
			// LEFT JOIN, so it marks which vocables are favourites.
			sql = "SELECT v_" + vocabularyID + "._id,vocable1,vocable2,category,phaseID,favourites.vocableID FROM v_" + vocabularyID + " LEFT JOIN f_" + vocabularyID + " ON f_" + vocabularyID + ".vocableID=v_" + vocabularyID + "._id LEFT JOIN favourites ON favourites.vocableID=v_" + vocabularyID + "._id AND favourites.vocabularyID='" + vocabularyID + "'" + wVocable;
			Log.i("SQL", sql);
			cursor = dataBase.select(sql);
			while(cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex("_id"));
				vocable1 = cursor.getString(cursor.getColumnIndex("vocable1"));
				vocable2 = cursor.getString(cursor.getColumnIndex("vocable2"));
				category = cursor.getInt(cursor.getColumnIndex("category"));
				int phaseID = cursor.getInt(cursor.getColumnIndex("phaseID"));
				
				// IF PhaseID == 0 then let the phaseID correspond to 1
				if(phaseID == 0) {
					phaseID = 1;
				}
				
				boolean favourite = false;
				// A vocable with no favourites row reads 0 here and stays not favourite.
				if(cursor.getInt(cursor.getColumnIndex("vocableID")) != 0) {
					favourite = true;
				}
				
				Vocable vocable = new Vocable(id, vocable1, vocable2, category, phaseID, favourite);
				
				listVocable.put(inID, vocable);
				intArray.add(inID);
				
				inID++;
			}
			cursor.close();
		}
		Log.i("Amount vocables, list", String.valueOf(listVocable.size()) + ", " + String.valueOf(intArray.size()));
		
		// Taken after both queries, so the counter and the empty check cover favourites and
		// category results together.
		amountVocable = listVocable.size();
		
		// The counter shows only position and total, so it can be set before the shuffle.
		updateCounter();
		
		// Shuffle random
		Collections.shuffle(intArray);
		
		// With no cards there is nothing for index to point at, so only the back dialog is shown
		// and neither listener is installed.
		if (amountVocable == 0) {
			CustomAlertDialog builder = new CustomAlertDialog(getActivity());
			builder.setMessage(R.string.alertVocableLearnError).setNeutralButton(
					R.string.generalBack, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getActivity().onBackPressed();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			// The button is looked up after show() has built the dialog; a null result is skipped.
			Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (b != null)
				b.setBackgroundResource(
						R.drawable.custom_alert_button);
		} else {
			
			gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());
			
			mainview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// performClick on release keeps the view's click handling, and every event
					// also goes to the gesture detector, whose result decides whether it is
					// consumed.
					if (MotionEvent.ACTION_UP == event.getAction()) {
						v.performClick();
					}
					
					return gestureDetector.onTouchEvent(event);
				}
			});
			
			mToggleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View button) {
					
					// isChecked already holds the new state when this runs, so checked means add
					// and unchecked means remove.
					Vocable vocable = listVocable.get(intArray.get(index));
					
					// To the favourites
					if (mToggleButton.isChecked()) {
						ContentValues values = new ContentValues();
						values.put("vocabularyID", vocabularyID);
						values.put("vocableID", vocable.id);
						
						// The list flag changes only when the insert does not return -1; otherwise
						// a short error toast is shown.
						if(dataBase.insert("favourites", values) != -1) {
							listVocable.get(intArray.get(index)).favourite = true;
						} else {
							Toast.makeText(getActivity(), "Es ist ein Datenbank Fehler aufgetreten!", Toast.LENGTH_SHORT).show();
						}
					} else {
						// The delete result is not checked; the flag is cleared either way.
						dataBase.delete("favourites", "vocabularyID='" + vocabularyID + "' AND vocableID='" + vocable.id + "'");
						listVocable.get(intArray.get(index)).favourite = false;
					}
				}
			});
		}
	}
	
	protected void updateCounter() {
		// Shows a one-based position: index 0 of 12 vocables passes 1 and 12 to the format string.
		counter.setText(getString(
				R.string.commonVarOfVar,
				(index + 1), amountVocable));
	}
	
	protected void updateFavourite() {
		mToggleButton.setChecked(false);
		// Reads the card at whatever index holds when called.
		if(listVocable.get(intArray.get(index)).favourite) {
			mToggleButton.setChecked(true);
		}
	}
	
	/**
	 * Empty hooks for subclasses, called by the gesture listener below.
	 */
	protected void onSwipeTop() {}
	protected void onSwipeDown() {}
	protected void onSwipeRight() {}
	protected void onSwipeLeft() {}
	
	
	/*
	 *  SWIPE HANDLER
	 */
	
	
	@SuppressWarnings("unused")
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * Distance in pixels and velocity in pixels per second, compared between the fling's start
		 * and end events.
		 */
		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
		  float velocityX, float velocityY) {
			// Vertical tests come first, so a diagonal fling meeting both limits counts as top or
			// down; an upward move of more than 50 px calls onSwipeTop.
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE &&
			  Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				onSwipeTop();
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE &&
			  Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				onSwipeDown();
			} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
			  Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// A fling whose end lies more than 50 px left of its start calls onSwipeRight, and
				// the opposite direction calls onSwipeLeft.
				onSwipeRight();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
			             Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onSwipeLeft();
			}
			// Returns false whichever hook ran.
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Without this, onFling never fires!
			return true; 
		}
	}
}
