/*
 * Each folder is shown as a fresh list dialog titled with its absolute path; a click on a folder
 * entry opens the next dialog for that folder, while the listener hears only of a picked file or
 * of OK. Default_File_Name is the one state carried from dialog to dialog: it takes what was typed
 * in the name field whenever the user changes folder.
 */
package de.obvatia.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import de.obvatia.vokabelheft.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses the folders from the external storage folder on. FileOpen lists files too
 * and hands the path of the picked file to onChosenDir(path). FileSave lists folders and an
 * editable file name, prefilled with Default_File_Name; OK hands the folder and the name to
 * onChosenDir(dir, name).
 */
public class SimpleFileDialog {

	public enum FileSelectType {
		FileOpen, FileSave
	}

	public interface SimpleFileDialogListener {
		public void onChosenDir(String chosenDir);

		public void onChosenDir(String chosenDir, String fileName);
	}

	public String Default_File_Name = "default.txt";

	private final Context context;
	private final FileSelectType selectType;
	private final SimpleFileDialogListener listener;

	public SimpleFileDialog(Context context, FileSelectType selectType, SimpleFileDialogListener listener) {
		this.context = context;
		this.selectType = selectType;
		this.listener = listener;
	}

	public void chooseFile_or_Dir() {
		show(Environment.getExternalStorageDirectory());
	}

	private void show(final File dir) {
		final List<String> entries = new ArrayList<String>();
		// ".." comes first and only when a parent exists, so the click handler treats index 0 as
		// the parent under that same test.
		if (dir.getParentFile() != null) entries.add("..");
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that cannot be read; the dialog then lists at most
		// "..".
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				// Folders end in "/" to tell them apart from files; new File(dir, "name/") still
				// resolves to that folder.
				if (file.isDirectory()) entries.add(file.getName() + "/");
				else if (selectType == FileSelectType.FileOpen) entries.add(file.getName());
			}
		}

		final EditText input = new EditText(context);
		input.setText(Default_File_Name);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(dir.getAbsolutePath());
		builder.setItems(entries.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File chosen = which == 0 && dir.getParentFile() != null ? dir.getParentFile() : new File(dir, entries.get(which));
				if (chosen.isDirectory()) {
					// Keeps the typed name, because the next folder's dialog builds a new field
					// prefilled from this one.
					Default_File_Name = input.getText().toString();
					show(chosen);
				} else {
					listener.onChosenDir(chosen.getAbsolutePath());
				}
			}
		});
		if (selectType == FileSelectType.FileSave) {
			builder.setView(input);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onChosenDir(dir.getAbsolutePath(), input.getText().toString());
				}
			});
		}
		builder.setNegativeButton(R.string.generalCancel, null);
		builder.show();
	}
}
