/*
 * Shows one vocable at a time in its two languages and steps through the set with two buttons or a
 * swipe, wrapping at both ends. index points into intArray, and intArray's entry at that index is
 * the position in listVocable, so the order comes from intArray. The vocabulary, list, counter and
 * favourite state come from aLearnParent. The options menu passes the current vocable's id to the
 * vocable editor.
 */
package de.obvatia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import de.obvatia.classes.aLearnParent;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

public class FlashCardSystemLearn extends aLearnParent
{
	private TextView	lang1, lang2, vocable1, vocable2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called and the edit entry never
		// appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.flashcard_learn_options, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue;
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.menu_edit_vocable:
				// index points into intArray, whose entry is the position in listVocable. Only
				// that vocable's id is handed to the editor. With no vocable there is none to edit.
				if (amountVocable == 0) return true;
				int vocableID = listVocable.get(intArray.get(index)).id;
				Bundle args = new Bundle();
				args.putString("vocabularyID", vocabularyID);
				args.putString("vocabularyName", vocabularyName);
				// The id goes into the bundle as a string, like the vocabulary id and name.
				args.putString("vocableID", String.valueOf(vocableID));
				MainActivity.getInstance().selectItem(MainActivity.Content.EditVocables.ID, args);
				returnValue = true;
				break;
			default:
				// Items other than edit are left to the parent class.
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_flash_card_learn_vocables, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// With no vocables the text views are not looked up and no button gets a listener.
		if (amountVocable != 0)
		{
			/*****************************************************
			 * Definitions
			 *****************************************************/
			lang1 = (TextView) view.findViewById(R.id.lang1);
			lang2 = (TextView) view.findViewById(R.id.lang2);
			vocable1 = (TextView) view.findViewById(R.id.vocable1);
			vocable2 = (TextView) view.findViewById(R.id.vocable2);
			/*****************************************************
			 * Content
			 *****************************************************/
			lang1.setText(vocabularyLang1);
			lang2.setText(vocabularyLang2);
			vocable1.setText(listVocable.get(intArray.get(index)).lang1);
			vocable2.setText(listVocable.get(intArray.get(index)).lang2);
			// Favourite state is set for the vocable shown first, just as change does after each
			// step.
			updateFavourite();
			/*****************************************************
			 * Buttons
			 *****************************************************/
			ImageButton button1 = (ImageButton) view.findViewById(R.id.imageButton1);
			button1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// swipe here
					change(SwipeDirection.left);
				}
			});
			ImageButton button2 = (ImageButton) view.findViewById(R.id.imageButton2);
			button2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					change(SwipeDirection.right);
				}
			});
		}
	}

	private void change(SwipeDirection swipeDirection)
	{
		int animationID = 0;
		// The old text fades out before it is replaced.
		vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		if (swipeDirection == SwipeDirection.right)
		{
			// Forward wrap: with five entries and index 4, index becomes -1 and then 0, back to
			// the first.
			if (index >= intArray.size() - 1)
			{
				index = -1;
			}
			index++;
			animationID = R.anim.slide_in_right;
		}
		else
		{
			// Backward wrap: with five entries and index 0, index becomes 5 and then 4, the last.
			if (index <= 0)
			{
				index = intArray.size();
			}
			index--;
			// Right uses the app's slide_in_right, left
			// uses the platform's slide_in_left.
			animationID = android.R.anim.slide_in_left;
		}
		// Counter and favourite are refreshed only after index has moved, so they match the new
		// vocable.
		updateCounter();
		updateFavourite();
		vocable1.setText(listVocable.get(intArray.get(index)).lang1);
		vocable2.setText(listVocable.get(intArray.get(index)).lang2);
		// The new text slides in from the side matching the step.
		vocable1.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
		vocable2.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationID));
	}

	@Override
	protected void onSwipeRight()
	{
		// A right swipe moves forward like the right button; a left swipe moves back.
		change(SwipeDirection.right);
	}

	@Override
	protected void onSwipeLeft()
	{
		change(SwipeDirection.left);
	}
}
