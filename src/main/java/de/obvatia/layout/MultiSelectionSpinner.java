package de.obvatia.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.obvatia.interfaces.CustomSpinnerInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner of which several items can be picked: a click opens a multi-choice dialog with the
 * title given to setTitle. The spinner shows the picked items, or the title while none is picked.
 * Each change by the user is reported to the listener with the spinner's id.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

	private String[] items = new String[0];
	private boolean[] selection = new boolean[0];
	private int title = 0;
	private CustomSpinnerInterface listener;
	private final ArrayAdapter<String> adapter;

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		super.setAdapter(adapter);
	}

	public void setTitle(int title) {
		this.title = title;
		updateText();
	}

	public void setOnCustomListener(CustomSpinnerInterface listener) {
		this.listener = listener;
	}

	/** Replaces the items; none of them is picked. */
	public void setItems(List<String> items) {
		this.items = items.toArray(new String[0]);
		selection = new boolean[this.items.length];
		updateText();
	}

	/** Picks the item at index in addition to those already picked. */
	@Override
	public void setSelection(int index) {
		if (index >= 0 && index < selection.length) {
			selection[index] = true;
			updateText();
		}
	}

	/** The positions of the picked items, in ascending order. */
	public List<Integer> getSelectedIndicies() {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i]) indices.add(i);
		}
		return indices;
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (title != 0) builder.setTitle(title);
		builder.setMultiChoiceItems(items, selection, this);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selection[which] = isChecked;
		updateText();
		if (listener != null) listener.onCSelectionChanged(getId());
	}

	private void updateText() {
		List<String> picked = new ArrayList<String>();
		for (int i : getSelectedIndicies()) {
			picked.add(items[i]);
		}
		adapter.clear();
		adapter.add(picked.isEmpty() && title != 0 ? getContext().getString(title) : TextUtils.join(", ", picked));
	}
}
