/*
 * Shows one vocable of the chosen vocabulary at a time in two text views, and steps forward or
 * back through it on button presses or swipes. The card shown is always
 * listVocable.get(intArray.get(index)), so intArray sets the order of the walk and index is the
 * position in it; these fields, amountVocable and direction come from the parent class. When the
 * shared preference karteikartensystem is on, each step hides one side as "?", and the next press
 * reveals it before moving on. The options menu opens the editor for the current card, shows an
 * info overlay, or cycles which side is hidden.
 */
package de.obvatia.fragment;

import android.os.Bundle;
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.obvatia.classes.Vocable;
import de.obvatia.classes.aLearnParent;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

public class LearnVocables extends aLearnParent {

	/**
	 * Headers naming the two languages; their text is also used to build the toast when the
	 * direction is switched.
	 */
	private TextView				lang1;
	private TextView				lang2;
	/**
	 * The two sides of the current card; a side whose text is exactly "?" counts as hidden, and
	 * change() checks for that to reveal it.
	 */
	private TextView				vocable1;
	private TextView				vocable2;

	/**
	 * Info layer that the menu makes visible and the first touch on it hides again.
	 */
	private RelativeLayout			overlay;

	/* -------------------- onCreateOptionsMenu -------------------- */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.flashcard_test_options, menu);
	}

	/* -------------------- onOptionsItemSelected -------------------- */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		// Items not matched here fall through to the parent class in the default branch.
		switch (item.getItemId()) {
		// edit vocable
			case R.id.menu_edit_vocable : {
				// Resolve through intArray like the display does, so the vocable being edited is
				// the one currently on screen. IDs are passed as strings in the Bundle. With no
				// vocable there is none to edit.
				if (amountVocable == 0) return true;
				int vocableID = listVocable.get(intArray.get(index)).id;
				Bundle args = new Bundle();
				args.putString("vocabularyID",vocabularyID);
				args.putString("vocabularyName",vocabularyName);
				args.putString("vocableID",String.valueOf(vocableID));
				MainActivity.getInstance().selectItem(MainActivity.Content.EditVocables.ID,args);
				ret = true;
			} break;
		// info option
			case R.id.menu_info : {
				overlay.setVisibility(View.VISIBLE);
				// Any touch, including the first press down, hides the overlay; returning false
				// lets the event go on, and performClick is raised on release so the touch also
				// counts as a click.
				overlay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v,MotionEvent event) {
						overlay.setVisibility(View.INVISIBLE);
						if (MotionEvent.ACTION_UP == event.getAction()) v.performClick();
						return false;
					}
				});
				ret = true;
			} break;
		// change direction
			case R.id.menu_switch_direction : {
				// Hiding a side only happens in card mode, so outside it the direction is left
				// unchanged and a long error toast is shown instead.
				if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("karteikartensystem",false)) {
					Toast toast = Toast.makeText(getActivity(),R.string.vocablesLearnToastError,Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					ret = true;
				} else {
					String text = getString(R.string.vocablesLearnToastCaption) + " ";
					// Cycles shuffle, then l1_l2, then l2_l1, then back to shuffle; the toast
					// names the language left visible first and the hidden one second, for example
					// l1_l2 shows lang2 and hides lang1.
					if (direction == Direction.shuffle) {
						direction = Direction.l1_l2;
						text += lang2.getText() + " - " + lang1.getText();
					} else if (direction == Direction.l1_l2) {
						direction = Direction.l2_l1;
						text += lang1.getText() + " - " + lang2.getText();
					} else if (direction == Direction.l2_l1) {
						direction = Direction.shuffle;
						text += getString(R.string.vocablesLearnToastShuffle);
					}
					Toast toast = Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					ret = true;
				}
			} break;
		// options, which are handled by the super class
			default : {
				// The parent class decides whether it handled the item.
				ret = super.onOptionsItemSelected(item);
			} break;
		}

		return ret;
	}

	/* -------------------- onCreateView -------------------- */

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_learn_vocables,container,false);
		return rootView;
	}

	/* -------------------- onViewCreated -------------------- */

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);

		// The menu's views are looked up always. With no vocables, no other views are looked up
		// and no button handlers are set.
		lang1 = (TextView) view.findViewById(R.id.lang1);
		lang2 = (TextView) view.findViewById(R.id.lang2);
		overlay = (RelativeLayout) view.findViewById(R.id.overlay);
		if (amountVocable != 0) {
			vocable1 = (TextView) view.findViewById(R.id.vocable1);
			vocable2 = (TextView) view.findViewById(R.id.vocable2);

			lang1.setText(vocabularyLang1);
			lang2.setText(vocabularyLang2);

			// Gesetzt wird immer jenes Vokabel, welches im intArray an
			// 'index'-ter Stelle liegt.
			vocable1.setText(listVocable.get(intArray.get(index)).lang1);
			vocable2.setText(listVocable.get(intArray.get(index)).lang2);

			updateFavourite();

			ImageButton button1 = (ImageButton) view.findViewById(R.id.imageButton1);
			// The first button steps back like a left swipe, the second steps forward like a right
			// swipe.
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					change(SwipeDirection.left);
				}
			});

			ImageButton button2 = (ImageButton) view.findViewById(R.id.imageButton2);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					change(SwipeDirection.right);
				}
			});
		}
	}

	/* -------------------- change -------------------- */

	private void change(SwipeDirection swipeDirection) {

		// In card mode a press while a side is hidden only reveals it, without moving index; the
		// following press moves on and hides a side again. Outside card mode every press moves and
		// shows both sides.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("karteikartensystem",false)) {
			if (vocable1.getText().equals("?") || vocable2.getText().equals("?")) {
				Vocable vocable = listVocable.get(intArray.get(index));
				vocable1.setText(vocable.lang1);
				vocable2.setText(vocable.lang2);
			} else {
				// Old text fades out, then the new text slides in from the side matching the
				// direction of travel: slide_in_left going back, the app's slide_in_right going
				// forward.
				vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out));
				vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out));

				int id = R.anim.slide_in_right;
				// Index wraps at both ends: with amountVocable 5 and index 4, right sets index to
				// -1 and then 0; left from index 0 sets it to 5 and then 4.
				if (swipeDirection == SwipeDirection.right) {
					if (index >= amountVocable - 1) index = -1;
					index++;
				} else {
					if (index <= 0) index = amountVocable;
					index--;
					id = android.R.anim.slide_in_left;
				}

				// random Zahl ermitteln, bei 1 wird lang1 verdeckt und lang2
				// angezeigt, sonst wird lang1 angezeigt und lang2 verdeckt.
				int zufallszahl = (int) (Math.random() * 2 + 1);
				// Math.random()*2+1 lies in [1,3), so the cast gives 1 or 2 about equally often; 1
				// hides lang1, any other value hides lang2. l1_l2 forces 1, and l2_l1 forces 0.
				if (direction == Direction.shuffle)
					zufallszahl = (int) (Math.random() * 2 + 1);
				else if (direction == Direction.l1_l2)
					zufallszahl = 1;
				else if (direction == Direction.l2_l1) zufallszahl = 0;

				Vocable vocable = listVocable.get(intArray.get(index));
				if (zufallszahl == 1) {
					vocable1.setText("?");
					vocable2.setText(vocable.lang2);
				} else {
					vocable1.setText(vocable.lang1);
					vocable2.setText("?");
				}

				updateFavourite();

				vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(),id));
				vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(),id));
			}
		} else {
			// Same stepping and animation as card mode, but both sides are set every time.
			vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out));
			vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out));

			int id = R.anim.slide_in_right;
			if (swipeDirection == SwipeDirection.right) {
				if (index >= amountVocable - 1) index = -1;
				index++;
			} else {
				if (index <= 0) index = amountVocable;
				index--;
				id = android.R.anim.slide_in_left;
			}

			Vocable vocable = listVocable.get(intArray.get(index));
			vocable1.setText(vocable.lang1);
			vocable2.setText(vocable.lang2);

			updateFavourite();

			vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(),id));
			vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(),id));
		}
		// Runs after every press, including a reveal that leaves index unchanged.
		updateCounter();
	}

	/* -------------------- onSwipeRight -------------------- */

	@Override
	protected void onSwipeRight() {
		// Swipes go through the same path as the buttons: right moves forward, left moves back.
		change(SwipeDirection.right);
	}

	/* -------------------- onSwipeLeft -------------------- */

	@Override
	protected void onSwipeLeft() {
		change(SwipeDirection.left);
	}
}
