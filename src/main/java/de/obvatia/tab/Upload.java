/*
 * Lets the user pick up to three vocabularies from the local database and uploads each one as
 * encrypted JSON to a web API. When the view is created, it builds an HTTP client with timeouts
 * and starts a thread that reads vocabulary titles and IDs, then posts them to mHandler to fill
 * the multi-selection spinner. The button checks the selection, the stored account and the
 * network, then runs the upload runnable on a new thread. Outcomes go into the shared fields
 * labelText, errorID and errorMessage, and runnables posted to mHandler turn them into label text,
 * a toast or an alert dialog.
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
import android.widget.Toast;

import de.obvatia.classes.Constants;
import de.obvatia.classes.JsonExportManager;
import de.obvatia.layout.CustomAlertDialog;
import de.obvatia.layout.MultiSelectionSpinner;
import de.obvatia.utils.Common;
import de.obvatia.utils.Log;
import de.obvatia.utils.MCrypt;
import de.obvatia.vokabelheft.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Upload selected vocabularies to the web API
 */
public class Upload extends JsonExportManager {
  private HttpClient httpclient;
  private HttpPost httppost;
  private HttpParams httpParameters;
  
  private ProgressBar progressbar;
  private Button btn;
  private MultiSelectionSpinner spinner;
  
  /**
   * Parallel to vocabularyIDs: spinner position n shows listVocabulary[n], and
   * vocabularyIDs.get(n) holds that row's _id, so the third row read maps position 2 to its _id.
   */
  private List<String> listVocabulary = new ArrayList<String>();
  private SparseIntArray vocabularyIDs = new SparseIntArray();
  
  /**
   * Runs on a background thread started in onViewCreated, reading every vocabulary row in cursor
   * order so spinner positions match the stored IDs.
   */
  Runnable getVocabularies = new Runnable() {
    public void run() {
      if (!isInterrupted) {
        // Both collections are cleared first so positions stay aligned if the runnable runs again.
        vocabularyIDs.clear();
        listVocabulary.clear();
        Cursor cursor = dataBase.select("SELECT * FROM vocabulary");
        int position = 0;
        while (cursor.moveToNext()) {
          // put vocabulary ID to list
          vocabularyIDs.put(position, cursor.getInt(cursor.getColumnIndex("_id")));
          
          listVocabulary.add(cursor.getString(cursor.getColumnIndex("title")));
          position++;
        }
        cursor.close();
        
        // The spinner is filled through mHandler instead of from this worker thread.
        mHandler.post(insertVocabulary);
      }
    }
  };
  
  private Runnable insertVocabulary = new Runnable() {
    public void run() {
      if (!isInterrupted) {
        spinner.setItems(listVocabulary);
        // With no rows, the button is disabled and the spinner title shows the no-vocabulary
        // notice, so an upload can't start.
        if (listVocabulary.size() == 0) {
          btn.setEnabled(false);
          spinner.setTitle(R.string.alertNoVocabularyAvailable);
        }
      }
    }
  };
  
  /**
   * Runs on the thread started by the button, uploading the selected vocabularies one after
   * another. The first failure posts showUpdate with errorID or errorMessage and returns, so later
   * selections are skipped. Only when every iteration finishes does it set errorID to -2 for the
   * finished toast.
   */
  Runnable manageVocabularies = new Runnable() {
    public void run() {
      if (!isInterrupted) {
        List<Integer> listIds = spinner.getSelectedIndicies();
        
        for (int j = 0; j < listIds.size(); j ++) {
          int i = listIds.get(j);
          
          try {
            
            // Reset for each vocabulary, so the check against the server's counter below refers to
            // this vocabulary alone.
            amountCategory = 0;
            amountVocable = 0;
            
            String data = generateJsonUpload(vocabularyIDs.get(i)).toString();
            // An empty payload ends the whole run at once, skipping any remaining selections.
            if (data.equals("")) {
              return;
            } else {
              
              //// prepare encoding
              MCrypt mcrypt = new MCrypt(MCrypt.CryptType.WebApi);
              // The same MCrypt instance decrypts the server's reply further down.
              data = mcrypt.encrypt(data);
              
              
              //// execute http post
              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
              nameValuePairs.add(new BasicNameValuePair("data", data));
              // The single HttpPost is reused, so each iteration replaces its entity with this
              // vocabulary's form field "data".
              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
              HttpResponse response = httpclient.execute(httppost);
              
              
              //// check HTTP response
              int httpCode = response.getStatusLine().getStatusCode();
              Log.i("HTTPCode", String.valueOf(httpCode));
              // Any 2xx or 3xx status counts as a reply to read, and any other status becomes an
              // error message that includes the code and reason phrase.
              if (httpCode >= 200 && httpCode <= 399) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                  InputStream instream = entity.getContent();
                  String result = Common.convertStreamToString(instream);
                  instream.close();
                  
                  Log.i("result", result);
                  
                  
                  //// decode data
                  result = mcrypt.decrypt(result);
                  Log.i("HTTP Result", result);
                  
                  JSONObject jObject = (JSONObject) new JSONTokener(result).nextValue();
                  
                  // On "success", the server's category and vocable counts are compared with the
                  // local ones. For example, server 2/40 against local 2/40 adds the success text,
                  // while 2/39 adds the red failure text. Any other result adds the server's
                  // "error" value in red.
                  if (jObject.getString("result").equals("success")) {
                    JSONObject jsonCounter = jObject.getJSONObject("counter");
                    labelText += getResources().getString(R.string.webApi_upload_uploadAmount, jsonCounter.getInt("category"), amountCategory, jsonCounter.getInt("vocable"), amountVocable);
                    if (jsonCounter.getInt("category") == amountCategory && jsonCounter.getInt("vocable") == amountVocable) {
                      labelText += getResources().getString(R.string.webApi_upload_successful);
                    } else {
                      labelText += formatError(getResources().getString(R.string.webApi_upload_unsuccessful));
                    }
                    
                    mHandler.post(setLabelText);
                  } else {
                    labelText += formatError(getResources().getString(R.string.alertErrorOccurred) + jObject.getString("error")) + "\n\n";
                    mHandler.post(setLabelText);
                  }
                  
                } else {
                  // Only errorID is set here, so showUpdate shows this resource string and leaves
                  // errorMessage unused.
                  errorID = R.string.alertConvertData;
                  mHandler.post(showUpdate);
                  return;
                }
                
              } else {
                errorMessage = getResources().getString(R.string.alertUrlError) + " [" + response.getStatusLine().getStatusCode() + "] " + response.getStatusLine().getReasonPhrase();
                mHandler.post(showUpdate);
                return;
              }
            }
          } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
            if (Constants.debug) {
              e.printStackTrace();
            }
            
            errorMessage = getResources().getString(R.string.alertConvertData) + "\n" + e.getMessage();
            mHandler.post(showUpdate);
            return;
          } catch (IOException e) {
            // A message containing "timed out" gets the URL error prefix and any other I/O failure
            // gets the generic one, with the exception text appended in both cases.
            if (e.getMessage() != null && e.getMessage().contains("timed out")) {
              errorMessage = getResources().getString(R.string.alertUrlError);
            } else {
              errorMessage = getResources().getString(R.string.alertErrorOccurred);
            }
            errorMessage += e.getMessage();
            if (Constants.debug) {
              e.printStackTrace();
            }
            mHandler.post(showUpdate);
            return;
          } catch (Exception e) {
            Log.e("Exception", e.getMessage());
            if (Constants.debug) {
              e.printStackTrace();
            }
            
            errorMessage = getResources().getString(R.string.alertUrlError) + e.getMessage();
            mHandler.post(showUpdate);
            return;
          }
        }
        
        // -2 tells showUpdate that every selected vocabulary went through without an early return.
        errorID = -2;
        mHandler.post(showUpdate);
      }
    }
  };
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // inflate layout
    View rootView = inflater.inflate(R.layout.fragment_webapi_upload, container, false);
    return rootView;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    progressbar = (ProgressBar) view.findViewById(R.id.progressBar);
    
    //// http connection
    // get HTTP parameter
    httpParameters = new BasicHttpParams();
    
    // Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used.
    int timeoutConnection = 12000;
    // 12000 ms, so connecting gives up after 12 seconds.
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    
    // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
    int timeoutSocket = 17000;
    // 17000 ms of waiting for data before a read fails with an IOException.
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    
    // create HTTP client
    httpclient = new DefaultHttpClient(httpParameters);
    // The endpoint comes from the "api_url" setting and falls back to a built-in default when
    // unset.
    httppost = new HttpPost(settings.getString("api_url", "http://vocab-api.example/api/api2.php"));
    
    
    //// button
    btn = (Button) view.findViewById(R.id.btn);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Resets the shared state before each attempt, and errorID -1 makes showUpdate use
        // errorMessage unless a later step sets errorID.
        labelText = "";
        errorID = -1;
        textViewStatus.setText("");
        
        List<Integer> listIds = spinner.getSelectedIndicies();
        
        // Checks run in this order and stop at the first failure: between one and three selections
        // (four gives the maximum-count message), then a non-empty username and password, then a
        // network connection.
        if (listIds.size() < 1) {
          errorID = R.string.alertNoVocabularySelected;
          mHandler.post(showUpdate);
        } else if (listIds.size() > 3) {
          errorID = R.string.alertMaxVocabulariesToUpload;
          mHandler.post(showUpdate);
        } else if (settings.getString("username", "").equals("") || settings.getString("password", "").equals("")) {
          errorID = R.string.webApi_invalid_account;
          mHandler.post(showUpdate);
        } else if (!Common.isNetworkAvailable(getActivity())) {
          errorID = R.string.alertNoInternet;
          mHandler.post(showUpdate);
        } else {
          // The progress bar shown here is hidden again by showUpdate, which every failing branch
          // and the final success post.
          progressbar.setVisibility(View.VISIBLE);
          Thread thread = new Thread(manageVocabularies);
          thread.start();
        }
      }
    });
    
    spinner = (MultiSelectionSpinner) view.findViewById(R.id.selectionSpinner);
    spinner.setTitle(R.string.backupManager_dialog_title);
    
    // Started after spinner is assigned, because insertVocabulary later calls methods on it.
    Thread thread = new Thread(getVocabularies);
    thread.start();
  }

  
  private void uploadFinished() {
    Toast toast = Toast.makeText(getActivity(), getString(R.string.webApi_upload_finished), Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }
  
  /**
   * Wraps the message in red font markup before it is appended to labelText.
   */
  private String formatError(String msg) {
    return "<font color='red'>" + msg + "</font>";
  }
  
  /**
   * Runs through mHandler and picks the outcome by errorID: -2 shows the finished toast, -1
   * reports errorMessage, and any other value is read as a string resource ID.
   */
  private Runnable showUpdate = new Runnable() {
    public void run() {
      if (!isInterrupted) {
        progressbar.setVisibility(View.INVISIBLE);
        
        if (errorID == -2) {
          uploadFinished();
        } else if (errorID == -1) {
          onError(errorMessage);
        } else {
          onError(getResources().getString(errorID));
        }
      }
    }
  };
  
  /**
   * Does nothing once the activity is finishing or the fragment is interrupted. Otherwise it
   * appends the message to the label and shows a dialog with one close button, where both the
   * empty listener and the null listener simply close it. The neutral button is styled only after
   * show(), since AlertDialog.getButton returns null before the dialog is shown.
   */
  private void onError(String message) {
    if (!getActivity().isFinishing() && !isInterrupted) {
      labelText += "\n" + message + "\n\n";
      mHandler.post(setLabelText);
      
      CustomAlertDialog dlg = new CustomAlertDialog(getActivity());
      dlg.setMessage(message);
      if (errorID == R.string.alertNoVocabularySelected) {
        dlg.setNeutralButton(R.string.generalClose, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        });
      } else {
        dlg.setNeutralButton(R.string.generalClose, null);
      }
      
      AlertDialog dialog = dlg.create();
      dialog.show();
      
      Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      if (nbutton != null) {
        nbutton.setBackgroundResource(R.drawable.custom_alert_button);
      }
    }
  }
}
