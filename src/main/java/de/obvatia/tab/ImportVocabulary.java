/*
 * Lets the user pick a backup file and hands its decrypted JSON to the inherited import logic. The
 * import button opens an open-file dialog, whose callback stores the path, shows the progress bar,
 * clears the label through the handler and starts a thread running readFile. readFile reads the
 * whole file, passes it through MCrypt decrypt with the Backup type, parses an object and gives
 * its "data" array to checkVocabulariesExists. Each failure sets errorMessage and posts
 * showUpdate, and the three overridden callbacks hide the progress bar.
 */
package de.obvatia.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import de.obvatia.classes.Constants;
import de.obvatia.classes.JsonImportManager;
import de.obvatia.layout.SimpleFileDialog;
import de.obvatia.utils.Log;
import de.obvatia.utils.MCrypt;
import de.obvatia.vokabelheft.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportVocabulary extends JsonImportManager
{	
	private ProgressBar progressbar;
	
	/**
	 * Full path of the chosen file, as delivered by the one-argument dialog callback.
	 */
	private String filePath = "";
	
	private File file = null;
	
	/**
	 * Executed in onCreate when the view is created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// associate the fragment with the matching layout file
		View rootView = inflater.inflate(R.layout.fragment_backup_import, container, false);
		
		return rootView;
	}

	/**
	 * Executed in onCreate when the view is created.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// initialize the progress bar.
		progressbar = (ProgressBar)view.findViewById(R.id.progressBar1);

		// set the onclick listener of the import button.
		Button btnImport = (Button) view.findViewById(R.id.btnLoad);
		btnImport.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SimpleFileDialog fileOpenDialog =  new SimpleFileDialog(getActivity(), SimpleFileDialog.FileSelectType.FileOpen, new SimpleFileDialog.SimpleFileDialogListener()
				{
					// Only this one-argument callback does work for the open dialog; the
					// two-argument one is left empty.
					public void onChosenDir(String chosenDir)
					{
						// The code in this function will be executed when the dialog OK button is pushed
						filePath = chosenDir;
						progressbar.setVisibility(View.VISIBLE);
						labelText = "";
						mHandler.post(setLabelText);
						Thread importThread = new Thread(readFile);
						importThread.start();
					}
					
					public void onChosenDir(String chosenDir, String pFileName)
					{}
				});

			    fileOpenDialog.Default_File_Name = "";
			    fileOpenDialog.chooseFile_or_Dir();
			}
		});
	}
	
	/**
	 * Runnable where the selected file will be read and decrypted.
	 */
	Runnable readFile = new Runnable()
	{
		public void run()
		{
			file = new File(filePath);				
			Log.i("filePath", filePath);
			
			if(file.exists())
			{
				// initialize a new string for the decrypted data.
				StringBuilder text = new StringBuilder();
				JSONArray jsonArray = null;
				String textDecrypted = "";

				// read and decrypt the file data.
				try
				{	 
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;

					// readLine drops line terminators, so a newline is appended after each line,
					// giving decrypt the text with a trailing newline.
					while ((line = br.readLine()) != null)
					{
						text.append(line);
						text.append("\n");
					}
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					errorMessage = getResources().getString(R.string.alertErrorOccurred) + e.getMessage();
					mHandler.post(showUpdate);
					return; 
				}
				
				try
				{					
					MCrypt mcrypt = new MCrypt(MCrypt.CryptType.Backup);
					textDecrypted = mcrypt.decrypt(text.toString());

					Log.i("decrypted", textDecrypted);

					JSONObject jsonObject = new JSONObject(textDecrypted);
					// Without a "data" key jsonArray stays null, and the convert-data error below
					// is shown.
					if(jsonObject.has("data"))
					{
						jsonArray = jsonObject.getJSONArray("data");
					}
				}
				catch(JSONException e)
				{
					// check if a backup of an older version
					try
					{
						// Parsing is retried as a top-level array; if its first object has
						// "success", the outdated-backup message is shown. Otherwise, even when
						// this parse also fails, the generic convert-data message follows.
						JSONArray jsonArray1 = new JSONArray(textDecrypted);
						JSONObject jsonObject = jsonArray1.getJSONObject(0);
						if(jsonObject.has("success"))
						{
							errorMessage = getResources().getString(R.string.alertBackupOutdated);
							mHandler.post(showUpdate);
							return;
						}
					}
					catch(JSONException e1)
					{
						if(Constants.debug)
						{
							e1.printStackTrace();
						}
					}
					
					if(Constants.debug)
					{
						e.printStackTrace();
					}
					
					errorMessage = getResources().getString(R.string.alertConvertData);
					mHandler.post(showUpdate);
					return;
				}
				catch (Exception e)
				{
					// Covers failures other than JSON parsing, such as an exception thrown by
					// decrypt.
					if(Constants.debug)
					{
						e.printStackTrace();
					}
					
					errorMessage = getResources().getString(R.string.alertErrorOccurred) + e.getMessage();
					mHandler.post(showUpdate);
					return;
				}

				if(jsonArray != null)
				{	
					// start the import of the vocabularies.
					checkVocabulariesExists(jsonArray);
				}
				else
				{
					errorMessage = getResources().getString(R.string.alertConvertData);
					mHandler.post(showUpdate);
				}
			}
			else
			{
				System.out.println("Don't exist");
				// A missing file reports the path appended to the generic error text.
				errorMessage = getResources().getString(R.string.alertErrorOccurred) + filePath;
				mHandler.post(showUpdate);
			}
		}
	};
	
	@Override
	protected void errorHappened()
	{
		progressbar.setVisibility(View.INVISIBLE);
	}	
	
	@Override
	protected void importFinished()
	{
		progressbar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void canceledImport()
	{
		progressbar.setVisibility(View.INVISIBLE);
	}
}
