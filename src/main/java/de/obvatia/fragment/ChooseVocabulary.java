/*
 * Lists each row of the vocabulary table as a button and, when one is tapped, opens a follow-up
 * screen for that vocabulary chosen by the "activity" argument. onViewCreated queries the database
 * and adds one button per row to linearLayout2, or shows a dialog that leads back when the table
 * is empty. onClick reads the tapped button's id and text back out to build the arguments passed
 * to MainActivity.selectItem, so the button itself carries the row's identity and no extra lookup
 * is needed.
 */
package de.obvatia.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.vokabelheft.MainActivity;
import de.obvatia.vokabelheft.R;

public class ChooseVocabulary extends Fragment implements View.OnClickListener {
	private DataBaseManager dataBase;		

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_choose_vocabulary, container, false);
		return rootView;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		

		dataBase = DataBaseManager.instance();
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.linearLayout2);
		
    	Cursor cursor = dataBase.select("SELECT * FROM vocabulary");
    	// An empty table skips the loop and goes to the dialog branch; the cursor is closed on
    	// both paths before anything else happens.
    	if (cursor.getCount() != 0) {
			while(cursor.moveToNext()) {
				Button btn = new Button(getActivity());
				// Each button fills the width of the list and gets 5 pixels of space above and
				// below, so consecutive buttons sit 10 pixels apart.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 5, 0, 5);
				btn.setLayoutParams(lp);
				// The row's _id becomes the button's view id; onClick reads it back with getId as
				// the vocabularyID, so these two places must stay in step.
				btn.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				btn.setText(cursor.getString(cursor.getColumnIndex("title")));
				btn.setTextAppearance(getActivity(), R.style.ButtonText);
				btn.setBackgroundResource(R.drawable.btn_orange);
				btn.setOnClickListener(this);
				ll.addView(btn);
			}		
	        cursor.close();
    	} else {
    		cursor.close();
			CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
			dialog.setMessage(R.string.alertNoVocabularyAvailable)
					.setNeutralButton(R.string.generalBack, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With no vocabularies there is nothing to choose, so the only way out
							// of the dialog returns the user to the previous screen.
							getActivity().onBackPressed();
						}
					});
			AlertDialog dialog2 = dialog.create();
			dialog2.show();
			// getButton is only looked up after show, because the dialog's buttons are created
			// when it is shown; the null check skips the styling if no button is present.
			Button b = dialog2.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (b != null) {
				b.setBackgroundResource(R.drawable.custom_alert_button);
			}
    	}
	}	
	
	public void onClick(View v) { 
		Button btn = (Button) v; 
		String buttonText = btn.getText().toString();
		int contentID;
		
		String activity = getArguments().getString("activity");
        if (activity.equals("edit")) { 
            contentID = MainActivity.Content.EditVocabulary.ID; 
        } else if (activity.equals("learn")) { 
            contentID = MainActivity.Content.ChooseCategory.ID;
        } else if (activity.equals("favourite")) { 
            contentID = MainActivity.Content.EditFavourites.ID;
        } else if (activity.equals("flashcard")) { 
            contentID = MainActivity.Content.FlashCardSystemOverview.ID;
        } else { 
            contentID = MainActivity.Content.EditVocabulary.ID;
        }
        
    	Bundle args = new Bundle();
    	// The id is passed on as a String, and the button text as the display name, matching the
    	// keys the follow-up screens read.
    	args.putString("vocabularyID", String.valueOf(v.getId()));
		args.putString("vocabularyName", buttonText);
    	MainActivity.getInstance().selectItem(contentID, args);
	}
}
