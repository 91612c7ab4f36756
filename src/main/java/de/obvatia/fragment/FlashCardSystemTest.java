/*
 * Runs a flash-card quiz over the vocables held by the parent learning screen: each card shows one
 * language side and hides the other behind "?" or, in input-check mode, an empty input box. The
 * user reveals and rates the card, or types the answer, and the rating moves the card's phase
 * between 1 and 6, stored in the table "f_" plus the vocabulary ID. After a rating the buttons
 * lock and a countdown of the preference delay runs; when it ends, change shows the next card and
 * unlocks the buttons. Arrow buttons and swipes step through the cards in a wrapping order, and
 * the menu edits the current vocable, shows a help overlay or cycles the asking direction. Pausing
 * cancels the countdown and sets isInterrupted; resuming restarts it if a rating is still pending.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.obvatia.classes.aLearnParent;
import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

import java.util.Locale;

/**
 * Keeps its own views and countdown but reads and writes card state held by aLearnParent; index is
 * a position in intArray, and the entry there is the listVocable position of the card on screen.
 */
public class FlashCardSystemTest extends aLearnParent{

	
	
	/*
	 * Instance variables
	 */
	private ImageButton btnView, btnCheckInput;
	private RadioButton btnRatingGood, btnRatingBad;
	
	/**
	 * Delay in milliseconds between a rating and the automatic move to the next card, read from
	 * the "flashcard_change_delay" preference given in seconds.
	 */
	private long startTime;
	/**
	 * Tick period of the countdown in milliseconds; each tick refreshes the seconds shown in
	 * countdown.
	 */
	private long interval;
	
	/**
	 * Created only in onViewCreated when there are vocables, so it stays null otherwise and the
	 * lifecycle methods check for that.
	 */
	private MyCountDownTimer countDownTimer;

	private TextView vocable1, vocable2, countdown, beta;
	private EditText editTextVocable1, editTextVocable2;

	private Drawable drawableCheck, drawableFail;
	/**
	 * Shows drawableCheck or drawableFail with a fade-out after each rating.
	 */
	private ImageView imageQuerySuccess;

	/**
	 * Help overlay; any touch on it hides it again.
	 */
	private RelativeLayout overlay;

	/**
	 * Holds the two rating radio buttons; it is cleared when the next card appears so no earlier
	 * rating stays selected.
	 */
	private RadioGroup ratingGroup;
	
	/**
	 * Shows the card's phase minus one, so phases 1 to 6 map to progress 0 to 5.
	 */
	private ProgressBar phaseBar;
	
	
	
	
	
	/*
	 * onCreate
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's menu items would never be inflated.
		setHasOptionsMenu(true);
	}
	
	
	
	/*
	 * onCreateOptionsMenu
	 */
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.flashcard_test_options, menu);
	}
	
	/*
	 * onOptionsItemSelected
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item){

		switch (item.getItemId()) {
			
			case R.id.menu_edit_vocable:
				// Edits the vocable currently on screen; the IDs are passed as strings in the
				// bundle. With no vocable there is none to edit.
				if(amountVocable == 0) return true;
				int vocableID = listVocable.get(intArray.get(index)).id;
				Bundle args = new Bundle();
				args.putString("vocabularyID", vocabularyID);
				args.putString("vocabularyName", vocabularyName);
				args.putString("vocableID", String.valueOf(vocableID));				
				MainActivity.getInstance().selectItem(MainActivity.Content.EditVocables.ID, args);
				return true;
			case R.id.menu_info:		    	
		    	overlay.setVisibility(View.VISIBLE);
		    	// Any touch hides the overlay, and ACTION_UP is passed on to performClick so click
		    	// handling and accessibility still see it; returning false leaves the event
		    	// unconsumed.
		    	overlay.setOnTouchListener(new View.OnTouchListener(){public boolean onTouch(View v, MotionEvent event) {
		    		overlay.setVisibility(View.INVISIBLE);
			    	if (MotionEvent.ACTION_UP == event.getAction()) v.performClick();
		    		return false;
		    		}
		    	}
		    	);
		    	return true;
			// Cycles shuffle, l1_l2, l2_l1 and back to shuffle. The toast names the shown language
			// first: l1_l2 hides lang1 in setVocables, so it reads lang2 - lang1. The new
			// direction is applied when setVocables draws the next card; the current card is not
			// redrawn.
			case R.id.menu_switch_direction:
				
	    		String text = getString(R.string.vocablesLearnToastCaption);
	    		text += " ";
	    		if(direction == Direction.shuffle){
	    			direction = Direction.l1_l2;
	    			text += vocabularyLang2 + " - " + vocabularyLang1;
	    		}else if(direction == Direction.l1_l2){
	    			direction = Direction.l2_l1;
	    			text += vocabularyLang1 + " - " + vocabularyLang2;
	    		}else if(direction == Direction.l2_l1){
	    			direction = Direction.shuffle;
	    			text += getString(R.string.vocablesLearnToastShuffle); 
	    		}
	    			    		
	    		Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
	    		toast.setGravity(Gravity.CENTER, 0, 0);
	    		toast.show();

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	
	
	
	/*
	 * onPause
	 */
	@Override public void onPause(){
		super.onPause();
		// While set, onTick and onFinish do nothing, so the paused fragment neither updates the
		// countdown nor advances.
		isInterrupted = true;
		// The timer only exists when there are vocables
		if(countDownTimer != null) countDownTimer.cancel();
	}
	
	/*
	 * onResume
	 */
	@Override public void onResume(){
		super.onResume();
		// Lets the countdown callbacks act again.
		isInterrupted = false;
		// Buttons stay disabled only while a rating's countdown runs, which onPause cancelled
		if(countDownTimer != null && !btnRatingGood.isEnabled()) countDownTimer.start();
	}
	
	/*
	 * onCreateView
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_flash_card_test_vocables, container, false);            
	    return rootView;
	}
	
	/*
	 * onViewCreated
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		// With no vocables nothing below runs, so views but the menu's overlay and the timer stay
		// null; onPause checks the timer for this reason.
		overlay = (RelativeLayout)view.findViewById(R.id.overlay);
		if(amountVocable == 0)return;
		
		// Start preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Seconds from the preference string are turned into milliseconds, e.g. "3" becomes 3000;
		// a value that is not an integer makes parseInt throw.
		startTime = Integer.parseInt(preferences.getString("flashcard_change_delay", "3")) * 1000;
		// With 250 ms ticks a 3000 ms countdown shows 3, 2, 1 (see onTick).
		interval = 250;
				
		vocable1 = (TextView)view.findViewById(R.id.vocable1);
		vocable2 = (TextView)view.findViewById(R.id.vocable2);
		countdown = (TextView)view.findViewById(R.id.countdown);
		ratingGroup = (RadioGroup)view.findViewById(R.id.groupRatingMenu);
		phaseBar = (ProgressBar)view.findViewById(R.id.phaseBar);
		imageQuerySuccess = (ImageView)view.findViewById(R.id.imageQuerySuccess);
		drawableCheck = getResources().getDrawable(R.drawable.ic_check); 
		drawableFail = getResources().getDrawable(R.drawable.ic_delete);
		editTextVocable1 = (EditText)view.findViewById(R.id.editTextVocable1);
		editTextVocable2 = (EditText)view.findViewById(R.id.editTextVocable2);
		beta = (TextView)view.findViewById(R.id.beta); 
		
		
		// Only when the FlashCard system opens
		SharedPreferences prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    	// The flag lives in the "preferences" file, not the default preferences; commit writes it
    	// synchronously before the overlay shows, so on start the help overlay appears just the
    	// first time.
    	boolean firstTime = prefs.getBoolean("fc_test_first_start", true);
    	if(firstTime){
    		SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("fc_test_first_start", false);
	    	editor.commit(); 	    		
	    	overlay.setVisibility(View.VISIBLE);
	    	overlay.setOnTouchListener(new View.OnTouchListener(){public boolean onTouch(View v, MotionEvent event) {
	    		overlay.setVisibility(View.INVISIBLE);
		    	if (MotionEvent.ACTION_UP == event.getAction()) v.performClick();
	    		return false;
	    		}
	    	}
	    	);
    	}
    	
    	
		
		// CountDownStart
		countDownTimer = new MyCountDownTimer(startTime, interval);
		
		// Draws the card at the current index without moving it; only change moves index.
		setVocables(SwipeDirection.right);
		
		// The left arrow steps back and the right arrow forward, the same as the swipes.
		ImageButton iBtn = (ImageButton)view.findViewById(R.id.imageButton1);
		iBtn.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	change(SwipeDirection.left);
	        }
	    });
		ImageButton iBtn1 = (ImageButton)view.findViewById(R.id.imageButton2);
		iBtn1.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	change(SwipeDirection.right);
	        }
	    });
		
		btnView = (ImageButton)view.findViewById(R.id.btnView);
		btnView.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	toggleShowVocable();
	        }
	    });
		btnCheckInput = (ImageButton)view.findViewById(R.id.btnCheckInput);
		btnCheckInput.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	checkUserInput();
	        }
	    });
				
		
		btnRatingBad = (RadioButton)view.findViewById(R.id.btn_rating_bad);
		btnRatingBad.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	rate(Rating.bad);
	        }
	    });
		btnRatingGood = (RadioButton)view.findViewById(R.id.btn_rating_good);
		btnRatingGood.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	rate(Rating.good);
	        }
	    });
		// Start check by input
		if(input_check){
			// Input-check mode replaces reveal and rating with typing: the check button is shown,
			// the view and rating buttons are hidden, and checkUserInput decides the rating.
			btnCheckInput.setVisibility(View.VISIBLE);
			btnView.setVisibility(View.GONE);
			btnRatingBad.setVisibility(View.GONE);
			btnRatingGood.setVisibility(View.GONE);
			beta.setVisibility(View.VISIBLE); 
		}
		
	}
	
	
	
	/*
	 * Method: rate
	 */
	private void rate(Rating rating){
    	// Locking the buttons first marks a pending rating, which onResume detects through the
    	// disabled good button to restart the countdown. It also swaps the input boxes back to the
    	// two text views so both sides show.
    	disableButtons();
    	// Both sides are revealed as the answer while the countdown runs.
    	vocable1.setText(listVocable.get(intArray.get(index)).lang1);
    	vocable2.setText(listVocable.get(intArray.get(index)).lang2);
    	// Good raises the phase by one up to 6; at phase 6 nothing changes and nothing is written.
    	if(rating == Rating.good){
    		imageQuerySuccess.setImageDrawable(drawableCheck);
    		imageQuerySuccess.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
    		// Update phase
    		if(listVocable.get(intArray.get(index)).phase < 6){
    			// Increment phase by 1
    			listVocable.get(intArray.get(index)).phase++;
    			// Looks for an existing row for this vocable, so the first promotion inserts and
    			// later ones update. Example: phase 1 rated good becomes 2 and inserts a row with
    			// phaseID 2; phase 2 rated good updates that row to 3.
    			cursor = dataBase.select("SELECT * FROM f_" + vocabularyID + " WHERE vocableID='" + listVocable.get(intArray.get(index)).id + "'");
    			if(cursor.getCount() > 0){
    				// Update vocable
    				ContentValues values = new ContentValues();
    				values.put("phaseID", listVocable.get(intArray.get(index)).phase);
    				dataBase.update("f_" + vocabularyID, values, "vocableID='" + listVocable.get(intArray.get(index)).id + "'");
    			}else{
    				// Insert vocable in table flashcard
    				ContentValues values = new ContentValues();
	            	values.put("vocableID", listVocable.get(intArray.get(index)).id);
	            	values.put("phaseID", listVocable.get(intArray.get(index)).phase);
	            	long rows = dataBase.insert("f_" + vocabularyID, values);
	            	// A result of -1 counts as a failed insert; it is only logged and the
	            	// in-memory phase stays raised.
	            	if (rows == -1) Log.e("Flashcard Table", "Insert Failed");
    			}
    			cursor.close();
    			
    		}
    	}else{
    		// Bad lowers the phase by one down to 1; at phase 1 nothing changes.
    		imageQuerySuccess.setImageDrawable(drawableFail);
    		imageQuerySuccess.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
    		// Update phase
    		if(listVocable.get(intArray.get(index)).phase > 1){
    			// Decrement phase by 1
    			listVocable.get(intArray.get(index)).phase--;
    			// Phase 1 is kept as no row at all: phase 2 rated bad drops to 1 and deletes the
    			// row, while phase 4 rated bad updates it to 3.
    			if(listVocable.get(intArray.get(index)).phase > 1){
    				// Update vocable
    				ContentValues values = new ContentValues();
    				values.put("phaseID", listVocable.get(intArray.get(index)).phase);
    				dataBase.update("f_" + vocabularyID, values, "vocableID='" + listVocable.get(intArray.get(index)).id + "'");
    			}else{
    				// Delete vocable
    				dataBase.delete("f_" + vocabularyID, "vocableID='" + listVocable.get(intArray.get(index)).id + "'");
    			}
    			
    		}
    	}
    	// Phases 1 to 6 are drawn as progress 0 to 5.
    	phaseBar.setProgress(listVocable.get(intArray.get(index)).phase - 1);
    	// Cancel then start restarts the countdown from the full delay, so a second rating during
    	// a running countdown gets the whole delay again.
    	countDownTimer.cancel();
    	countDownTimer.start();
    }
	
	/*
	 * Method: disableButtons
	 */
	private void disableButtons(){
		// Disabling btnView keeps the revealed card from being toggled back to "?" during the
		// countdown.
		btnView.setEnabled(false);
		btnRatingBad.setEnabled(false);
		btnRatingGood.setEnabled(false);
		editTextVocable1.setVisibility(View.GONE);
		editTextVocable2.setVisibility(View.GONE);
		vocable1.setVisibility(View.VISIBLE);
		vocable2.setVisibility(View.VISIBLE);
	}
	
	/*
	 * Method: enableButtons
	 */
	private void enableButtons(){
		btnView.setEnabled(true);
		btnRatingBad.setEnabled(true);
		btnRatingGood.setEnabled(true);
		// Removes the checked state set by a click or by onSwipeTop and onSwipeDown.
		ratingGroup.clearCheck();
	}
	
	/*
	 * Method: checkUserInput
	 */
	private void checkUserInput(){
		// The comparison ignores case in the default locale but is otherwise exact: "Haus" matches
		// "haus", while "haus " with a trailing space does not.
		boolean isCorrect = false;
		// The box typed into is the side setVocables hid, so vocable1Hidden picks both the box and
		// the answer it is compared with.
		if(vocable1Hidden){
			// User must insert lang1
			String userInput = editTextVocable1.getText().toString();
			String answer = listVocable.get(intArray.get(index)).lang1;
			if(userInput.toLowerCase(Locale.getDefault()).equals(answer.toLowerCase(Locale.getDefault())))isCorrect = true;
		}else{
			// User must insert lang2
			String userInput = editTextVocable2.getText().toString();
			String answer = listVocable.get(intArray.get(index)).lang2;
			if(userInput.toLowerCase(Locale.getDefault()).equals(answer.toLowerCase(Locale.getDefault())))isCorrect = true;
		}
		
		if(isCorrect){
			rate(Rating.good);
		}else{
			// Zeige Message
			String msg = getString(R.string.alertTypedVocableWrong, listVocable.get(intArray.get(index)).lang1, listVocable.get(intArray.get(index)).lang2);
			// A wrong answer opens a dialog naming both sides; it cannot be cancelled, so one of
			// its two buttons must call rate. The negative button still rates good, the positive
			// one rates bad.
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setTitle(R.string.alertTitleAttention)
		    	  .setIcon(R.drawable.ic_dialog_alert)
		    	  .setMessage(msg)
		    	  .setCancelable(false) 
		    	  .setNegativeButton(R.string.generalKnown, new DialogInterface.OnClickListener() {
		    	      public void onClick(DialogInterface dialog, int which) { 
		    	    	  rate(Rating.good);
		    	      }
		    	  })
		    	  .setPositiveButton(R.string.generalContinue, new DialogInterface.OnClickListener() {
		    	      public void onClick(DialogInterface dialog, int which) { 
		    	  	    rate(Rating.bad);
		    	      }
		    	  });
		    AlertDialog alert = dialog.create();
		    // The dialog's buttons exist only after show, so getButton is called afterwards and
		    // checked for null before the buttons are restyled.
		    alert.show();
		    //Fix Buttons
		    Button button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		    if(button != null){
		    	button.setBackgroundResource(R.drawable.custom_alert_button);
		    }
		    button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		    if(button != null){
		    	button.setBackgroundResource(R.drawable.custom_alert_button);
		    }
		}
	}
	
	/*
	 * Method: toggleShowVocable
	 */
	private void toggleShowVocable(){
		// Whichever text reads "?" is revealed; if neither does, the side named by vocable1Hidden
		// is hidden again. In input-check mode btnView is gone, so this is not reached from it.
		if(vocable1.getText().equals("?")){
			vocable1.setText(listVocable.get(intArray.get(index)).lang1);
		}else if(vocable2.getText().equals("?")){
			vocable2.setText(listVocable.get(intArray.get(index)).lang2);
		}else if(vocable1Hidden){
			vocable1.setText("?");
		}else{
			vocable2.setText("?");
		}
	}
	
	/*
	 * Method: change
	 */
	private void change(SwipeDirection swipeDirection){
		// Stop CountDown
		countDownTimer.cancel();
		// Enable View Button
		enableButtons();
		// Set Countdown to ""
		countdown.setText("");
		// Increment index
		if(swipeDirection == SwipeDirection.right){
			// Wraps around the ends of intArray: with 5 cards, right from index 4 sets -1 and then
			// 0; left from index 0 sets 5 and then 4.
			if (index >= intArray.size() - 1) index = -1;
			index++;
		}else{
			if (index <= 0) index = intArray.size();
			index--;
		}
		
		// Set vocable
		setVocables(swipeDirection);
	}
	
	
	/*
	 * Method: setVocables
	 */
	private void setVocables(SwipeDirection swipeDirection){
		// Forward uses the app's slide_in_right; backward uses the platform's slide_in_left.
		int animationID = R.anim.slide_in_right;
		if(swipeDirection == SwipeDirection.left)animationID = android.R.anim.slide_in_left;
		
		// Math.random() lies in [0, 1), so this yields 1 or 2 with equal chance: 1 hides lang1, 2
		// shows lang1 and hides lang2. Fixed directions force 1 for l1_l2 or 0 for l2_l1, and 0
		// takes the same branch as 2.
		int randInt = (int)(Math.random() * 2 + 1);
		if(direction == Direction.l1_l2){
			randInt = 1;
		}else if(direction == Direction.l2_l1){
			randInt = 0;
		}
		if(randInt==1){
			vocable1Hidden = true;
			// In input-check mode the hidden side's text view is replaced by an emptied edit box
			// instead of "?".
			if(input_check){
				vocable1.setVisibility(View.GONE);
				vocable2.setVisibility(View.VISIBLE);
				editTextVocable1.setVisibility(View.VISIBLE);
				editTextVocable2.setVisibility(View.GONE);
				editTextVocable1.setText("");
				vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
				editTextVocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
			}else{
				vocable1.setText("?");
				vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
				vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
			}
			// The shown side is set after the branch, so its text is right in both modes.
			vocable2.setText(listVocable.get(intArray.get(index)).lang2);
			
		}else{
			vocable1Hidden = false;
			// Here lang1 is shown; its text is set before the branch, so it holds in both modes.
			vocable1.setText(listVocable.get(intArray.get(index)).lang1);
			if(input_check){
				vocable1.setVisibility(View.VISIBLE);
				vocable2.setVisibility(View.GONE);
				editTextVocable1.setVisibility(View.GONE);
				editTextVocable2.setVisibility(View.VISIBLE);
				editTextVocable2.setText("");
				vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
				editTextVocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
			}else{
				vocable2.setText("?");
				vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
				vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
			}
		}
		
		// The phase bar slides in with the card so it moves in the same direction.
		phaseBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
		// Update drawable
		updateFavourite();
		// Update Counter
		updateCounter();
		
		// Phases 1 to 6 are drawn as progress 0 to 5, the same mapping as in rate.
		phaseBar.setProgress(listVocable.get(intArray.get(index)).phase - 1);
	}
	
	
	/*
	 * On Swipe: left
	 */
	@Override protected void onSwipeLeft(){
		change(SwipeDirection.left);
	}
	
	
	/*
	 * On Swipe: right
	 */
	@Override protected void onSwipeRight(){
		change(SwipeDirection.right);
	}
	
	/*
	 * On Swipe: top
	 */
	@Override protected void onSwipeTop(){
		// In input-check mode both vertical swipes only check the typed answer; otherwise up rates
		// good and down bad, with the radio button checked to show the choice.
		if(input_check){
			checkUserInput();
		}else{
			btnRatingGood.setChecked(true);
			rate(Rating.good);
		}
	}
	
	/*
	 * On Swipe: down
	 */
	@Override protected void onSwipeDown(){
		// Same split as onSwipeTop, with down mapped to a bad rating.
		if(input_check){
			checkUserInput();
		}else{
			btnRatingBad.setChecked(true);
			rate(Rating.bad);
		}
	}
	
	
	
	
	
	/*
	 * Class MyCountDownTimer
	 */
	private class MyCountDownTimer extends CountDownTimer{
	    
	    /**
	     * Counts down the delay after a rating; onFinish moves to the next card, and the change it
	     * calls cancels this timer and unlocks the buttons.
	     */
	    public MyCountDownTimer(long startTime, long interval){
	        super(startTime, interval);
	    }
	  
	    @Override public void onFinish() {
	    	// Skipped while paused, so the fragment does not switch cards in the background.
	    	if(!isInterrupted){
	    		vocable1.setText("");
	    		vocable2.setText("");
	    		// Clears both texts, then advances forward the same way a right swipe does.
	    		change(SwipeDirection.right);
	    	}
	    }
	 
	    @Override
	    public void onTick(long millisUntilFinished){
	    	if(!isInterrupted){
	    		Log.i("CountDown Ticks", String.valueOf(millisUntilFinished));
	    		// Whole seconds rounded up: 2750 ms left shows 3, and 250 ms left shows 1.
	    		countdown.setText(String.valueOf(millisUntilFinished / 1000 + 1));
	    	}
	    }
	}
}
