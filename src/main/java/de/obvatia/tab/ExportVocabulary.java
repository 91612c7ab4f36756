/*
 * Lets the user pick vocabularies from a multi-selection spinner and save them to a file chosen in
 * a save dialog. When the view is created, a worker thread reads every row of the vocabulary table
 * into a title list and a position-to-id map, then posts insertVocabulary to the handler to fill
 * the spinner. The export button checks the selection and opens the save dialog, and the dialog's
 * OK callback starts a second thread. That thread builds JSON through the inherited
 * generateJsonExport, encrypts it, and writes it unless the file already exists. Every outcome is
 * stored in errorType and reported by showMessage on the handler, which also hides the progress
 * bar.
 */
package de.obvatia.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.obvatia.classes.JsonExportManager;
import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.layout.MultiSelectionSpinner;
import de.obvatia.layout.SimpleFileDialog;
import de.obvatia.utils.Log;
import de.obvatia.utils.MCrypt;
import de.obvatia.vokabelheft.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportVocabulary extends JsonExportManager
{
	/**
	 * Outcome codes set by the export thread and read by showMessage to choose between the
	 * overwrite question, an error alert and the success toast.
	 */
	private enum ErrorType
	{
		alertFileAlreadyExists,
		alertJsonError,
		alertFileCreatingError,
		toastExportFinished,
	}

	private ProgressBar progressbar;
	private Button btnExport;
	private MultiSelectionSpinner spinner;
	private TextView textViewExported;
	
	private List<String> listVocabulary = new ArrayList<String>();
	/**
	 * Maps spinner position to database _id in query order, so for rows with ids 4, 7 and 9,
	 * position 1 maps to 7.
	 */
	private SparseIntArray vocabularyIDs = new SparseIntArray();
	private String filePath = "";
	private String fileName = "";
	/**
	 * Holds the JSON text and then, after encryption, the encrypted text; it stays set so the
	 * overwrite answer in showMessage can still write it later.
	 */
	private String jsonString = "";
	/**
	 * Written by the export thread just before each post and read by showMessage when the posted
	 * runnable runs.
	 */
	private ErrorType errorType;
	
	/**
	 * Set by genFile and reused by writeFile, including when writeFile is called from the
	 * overwrite dialog.
	 */
	private File file = null;
	
	/**
	 * Both collections are cleared and refilled in the same loop with the same counter, so spinner
	 * positions and ids stay aligned; the spinner itself is only touched in insertVocabulary,
	 * posted through the handler.
	 */
	Runnable getVocabularies = new Runnable()
	{
		public void run()
		{
			if(!isInterrupted)
			{
				vocabularyIDs.clear();
				listVocabulary.clear();
				int i = 0;
				Cursor vocabulary = dataBase.select("SELECT * FROM vocabulary");
				while (vocabulary.moveToNext())
				{	
					vocabularyIDs.put(i, vocabulary.getInt(vocabulary.getColumnIndex("_id")));
					listVocabulary.add(vocabulary.getString(vocabulary.getColumnIndex("title")));
					i++;
				}
				vocabulary.close();
				mHandler.post(insertVocabulary);
			}
		}
	};
	
	/**
	 * With an empty table the export button is disabled and the spinner title shows the
	 * no-vocabulary text, so no export can be started.
	 */
	private Runnable insertVocabulary = new Runnable()
	{
		public void run()
		{
			if(!isInterrupted)
			{
				spinner.setItems(listVocabulary);
				
				if(listVocabulary.size() == 0)
				{
					btnExport.setEnabled(false);
					spinner.setTitle(R.string.alertNoVocabularyAvailable);
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// associate the fragment with the matching layout file
		View rootView = inflater.inflate(R.layout.fragment_backup_export, container, false);

		return rootView;
	}
	
	/**
	 * Executed in onCreate when the view is created.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// initialize the progressBar and the textView.
		progressbar = (ProgressBar)view.findViewById(R.id.progressBar1);
		textViewExported = (TextView) view.findViewById(R.id.textView3);
		
		// set the onclick listener of the export button.
		btnExport = (Button) view.findViewById(R.id.btnSave);
		btnExport.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				List<Integer> list = spinner.getSelectedIndicies();
				// An empty selection only shows an alert through showUpdate; setting errorID to
				// this string makes onError attach its close listener.
				if(list.size() < 1)
				{
					errorID =  R.string.alertNoVocabularySelected;
					mHandler.post(showUpdate);
				}
				else
				{
					SimpleFileDialog fileSaveDialog =  new SimpleFileDialog(getActivity(), SimpleFileDialog.FileSelectType.FileSave, new SimpleFileDialog.SimpleFileDialogListener()
					{
						// Stores the chosen directory and name for genFile, shows the progress bar
						// and clears the previous result text before the export thread starts.
						public void onChosenDir(String chosenDir, String pFileName)
						{
							// The code in this function will be executed when the dialog OK button is pushed
							Log.i("File", chosenDir + "/" + pFileName);
							 
							// start the export thread.
							filePath = chosenDir;
							fileName = pFileName; 
							progressbar.setVisibility(View.VISIBLE);
							textViewExported.setText("");
							Thread exportThread = new Thread(exportVocabulary);
							exportThread.start();
						}
	
						public void onChosenDir(String chosenDir)
						{}
					});

					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault());
					// The suggested name is the current day, month and year in the default locale,
					// joined by underscores, between vocabulary_ and .txt.
					fileSaveDialog.Default_File_Name = "vocabulary_" + sdf.format(date) + ".txt";

					fileSaveDialog.chooseFile_or_Dir();
				}
				
			}
		});
		
		spinner = (MultiSelectionSpinner) view.findViewById(R.id.mySpinner1);
		spinner.setTitle(R.string.backupManager_dialog_title);

		// start the thread to get the vocabularies.
		Thread getVocabulariesThread = new Thread(getVocabularies);
		getVocabulariesThread.start();
	}
	
	/**
	 * Runnable to get and write the selected vocabularies in a json string. The json string contains all entries of each vocabulary. After the conversion, the string 
	 * will be encrypted and written to the selected file.
	 */
	Runnable exportVocabulary = new Runnable()
	{
		public void run()
		{
			// Zeroed at the start of each run so the totals showMessage prints after success do
			// not carry over from an earlier export.
			amountVocabulary = 0;
			amountCategory = 0;
			amountVocable = 0;
			
			try
			{
				List<Integer> list = spinner.getSelectedIndicies();
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				
				// Turns selected spinner positions into database ids; with ids 4, 7 and 9, a
				// selection of positions 0 and 2 gives 4 and 9.
				for(int i = 0; i < list.size(); i++)
				{
					arrayList.add(vocabularyIDs.get(list.get(i)));
				}
				
				JSONObject json = generateJsonExport(arrayList);
				
				jsonString = json.toString();
				Log.i("JSON", jsonString);  
				
				MCrypt mcrypt = new MCrypt(MCrypt.CryptType.Backup);
				// The encrypted text replaces the plain JSON, so only the encrypted form reaches
				// the file.
				jsonString = mcrypt.encrypt(jsonString);
				
				genFile();
			}
			catch(JSONException e)
			{
				errorMessage = getResources().getString(R.string.alertConvertData) + "\n" + e.getMessage();
				errorType = ErrorType.alertJsonError;
				mHandler.post(showMessage);
				Log.e("Exception", e.getMessage());
			}
			catch (Exception e)
			{
				errorMessage = getResources().getString(R.string.alertErrorOccurred) + e.getMessage();
				errorType = ErrorType.alertJsonError;
				mHandler.post(showMessage);
				Log.e("Exception", e.getMessage());
			}
		}
	};
	
	/**
	 * Check if the file already exist and write in it if it does not exist.
	 */
	private void genFile()
	{
		file = new File(filePath, fileName);
		
		// An existing file is not written here; the alert asks first, and its Yes button calls
		// writeFile with the same file and jsonString.
		if(file.exists())
		{
			errorType = ErrorType.alertFileAlreadyExists;
			mHandler.post(showMessage);
		}
		else
		{
			writeFile();
		}
	}

	/**
	 * Write the generated json string in the selected file and start the method to show the success message.
	 */
	private void writeFile()
	{
		try
		{
			// createNewFile leaves an existing file in place on the overwrite path, and
			// FileOutputStream then truncates it before the text is appended.
			file.deleteOnExit();
			file.createNewFile();		
			 
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(jsonString);
			 
			myOutWriter.close();
			fOut.close();
			// Success is recorded only after both streams close without an IOException; the post
			// below reports either outcome.
			errorType = ErrorType.toastExportFinished;
		}
		catch(IOException e)
		{
			errorType = ErrorType.alertFileCreatingError;
			Log.e("IOException", e.getMessage());
		}
		
		mHandler.post(showMessage);
	}

	/**
	 * Runnable to show success and error messages.
	 */
	Runnable showMessage = new Runnable()
	{
		public void run()
		{
			// No only hides the progress bar; Yes calls writeFile directly from the click listener
			// instead of on a new thread.
			if(errorType == ErrorType.alertFileAlreadyExists)
			{
				CustomAlertDialog builder = new CustomAlertDialog(getActivity());
				builder.setNegativeButton(R.string.generalNo, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						progressbar.setVisibility(View.INVISIBLE);
					}
				});

				builder.setPositiveButton(R.string.generalYes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						writeFile();
					}
				});

				builder.setMessage(R.string.alertFileAlreadyExists);

				AlertDialog alert = builder.create();
				alert.show();

				Button btn = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (btn != null)
				{
					btn.setBackgroundResource(R.drawable.custom_alert_button);
				}
			}
			else if(errorType == ErrorType.alertJsonError || errorType == ErrorType.alertFileCreatingError)
			{
				// build an error alert dialog and execute the end of the progress.
				CustomAlertDialog builder = new CustomAlertDialog(getActivity());

				builder.setIcon(R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.alertTitleAttention);

				builder.setNegativeButton(R.string.generalClose, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						progressbar.setVisibility(View.INVISIBLE);
					}
				});

				// JSON and other export exceptions show the stored errorMessage, while file
				// creation errors show a fixed string.
				if(errorType == ErrorType.alertJsonError)
				{
					builder.setMessage(errorMessage);
				}
				else
				{
					builder.setMessage(R.string.alertFileCouldNotBeCreated);
				}

				AlertDialog alert = builder.create();
				alert.show();

				Button btn = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (btn != null)
				{
					btn.setBackgroundResource(R.drawable.custom_alert_button);
				}
			}
			else if(errorType == ErrorType.toastExportFinished)
			{
				// show toast to ensure that the selected vocabulary successfully saved.
				String text = getString(R.string.backupManager_export_file_label, amountVocabulary, amountCategory, amountVocable);

				// Pluralises the label by text replacement. For example, amountVocabulary 2 turns
				// vocabulary into vocabularies and Vokabelheft into Vokabelhefte, and counts of 0
				// or 1 keep the singular. The trailing space in Vokabel keeps it from matching
				// inside Vokabelheft.
				if (amountVocabulary > 1)
				{
					text = text.replace("vocabulary", "vocabularies").replace("Vokabelheft", "Vokabelhefte");
				}
				if (amountCategory > 1)
				{
					text = text.replace("category", "categories").replace("Kategorie", "Kategorien");
				}
				if (amountVocable > 1)
				{
					text = text.replace("vocable", "vocables").replace("Vokabel ", "Vokabeln ");
				}

				// The summary ends with the chosen directory, not the file name.
				textViewExported.setText(text + filePath);
				Toast toast = Toast.makeText(getActivity(), getString(R.string.backupManager_export_file_success), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				progressbar.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	/**
	 * Runnable to show an alert.
	 */
	private Runnable showUpdate = new Runnable()
	{
		public void run()
		{
			if(!isInterrupted)
			{
				// An errorID of -1 means errorMessage holds the text; any other value is read as a
				// string resource id.
				if(errorID == -1)
				{
					onError(errorMessage);
				}
				else
				{
					onError(getResources().getString(errorID));
				}
			}
		}
	};

	/**
	 * Shows a error message.
	 * 
	 * @param message The message to show.
	 */
	private void onError(String message)
	{
		if(!getActivity().isFinishing() && !isInterrupted)
		{
			CustomAlertDialog builder = new CustomAlertDialog(getActivity());
			builder.setMessage(message);
			
			// Only the no-selection alert gets an empty listener; the other case passes null, and
			// both buttons close the dialog.
			if(errorID == R.string.alertNoVocabularySelected)
			{
				builder.setNeutralButton(R.string.generalClose, new DialogInterface.OnClickListener()
				{
				
					public void onClick(DialogInterface dialog, int which)
					{	
					}
				});
			}
			else
			{
				builder.setNeutralButton(R.string.generalClose, null);
			}
			
			AlertDialog alert = builder.create();
		    alert.show();
		    
		    Button btn = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
			if(btn != null)
			{
				btn.setBackgroundResource(R.drawable.custom_alert_button);
			}
		}
	}
}
