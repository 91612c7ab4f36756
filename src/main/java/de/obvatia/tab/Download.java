/*
 * Screen that lists the vocabularies a web API offers, lets the user pick subscriptions and then
 * downloads and imports them. The check button starts a background thread running
 * getAvailableVocabulary, which posts an encrypted request with hashed credentials, decrypts the
 * reply, fills vocIdToVocabulary by list position and posts ShowAvailableVocabulary to mHandler to
 * show a pre-checked multiple-choice list. The download button swaps the list for a progress view
 * and starts downloadVocabulary, which sends the selection built by getCheckedBoxes and passes the
 * returned data to the inherited checkVocabulariesExists. Failures set errorID or errorMessage and
 * post showUpdate; labelText, progress, isInterrupted and mHandler are inherited state shared by
 * both flows.
 */
package de.obvatia.tab;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.obvatia.classes.Constants;
import de.obvatia.classes.JsonImportManager;
import de.obvatia.classes.VocabularyAvailable;
import de.obvatia.utils.Common;
import de.obvatia.utils.Log;
import de.obvatia.utils.MCrypt;
import de.obvatia.vokabelheft.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Download extends JsonImportManager {

    private Button btnCheck, btnDownload;
    private ProgressBar progressbar;
    private ProgressBar progressbarStatus;

    private SharedPreferences settings;
    private HttpParams httpParameters;
    /**
     * Created once in onViewCreated and reused by both runnables; each request sets a new entity
     * on the same HttpPost before executing it.
     */
    private HttpClient httpclient;
    private HttpPost httppost;

    private ListView listView;
    private TextView textViewHeader;

    /**
     * Both stay at "" and -1 if the package lookup fails, and are sent in that form in every
     * request's meta block.
     */
    private String versionName = "";
    private int versionCode = -1;

    /**
     * Key i is the position of a vocabulary in the shown list, so keys must run 0..n-1 in the same
     * order as the adapter rows; filled on the background thread, read by ShowAvailableVocabulary
     * and getCheckedBoxes.
     */
    private SparseArray<VocabularyAvailable> vocIdToVocabulary = new SparseArray<VocabularyAvailable>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_webapi_download, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressbar = (ProgressBar) view.findViewById(R.id.progressBar1);
        progressbarStatus = (ProgressBar) view.findViewById(R.id.progressBar2);
        textViewHeader = (TextView) view.findViewById(R.id.textViewHeader);
        listView = (ListView) view.findViewById(R.id.listview);

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        httpParameters = new BasicHttpParams();
        // 12000 ms to open the connection, 17000 ms of silence allowed while reading.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 12000);
        HttpConnectionParams.setSoTimeout(httpParameters, 17000);
        httpclient = new DefaultHttpClient(httpParameters);
        // The URL is read from the api_url preference once here, so a changed preference only
        // applies when the view is created again.
        httppost = new HttpPost(settings.getString("api_url", "http://vocab-api.example/api/api2.php"));

        try {
            // On NameNotFoundException the catch logs it and the defaults above remain.
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NameNotFoundException", e.getMessage());
        }

        // HTML-formatted status header; downloadVocabulary resets labelText to the same value on
        // every run.
        labelText = "<b>Status</b><br />";
        btnCheck = (Button) view.findViewById(R.id.btnCheck);
        btnCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The spinner is shown on the UI thread; the request runs on a new thread because
                // Android rejects network access on the main thread.
                progressbar.setVisibility(View.VISIBLE);
                Thread thread = new Thread(getAvailableVocabulary);
                thread.start();
            }
        });

        btnDownload = (Button) view.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Views are swapped before the thread starts, so the progress view is already
                // showing while the selection is sent.
                lastViewChange();
                Thread thread = new Thread(downloadVocabulary);
                thread.start();

            }
        });
    }

    // Auswahlliste ausblenden und Fortschrittsanzeige einblenden
    private void lastViewChange() {
        btnDownload.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        textViewHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        btnDownload.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);
        textViewHeader.setVisibility(View.INVISIBLE);
        // Resets the inherited progress so the status bar starts empty for this import.
        progress = 0;
        progressbarStatus.setProgress(progress);
        textView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
        progressbarStatus.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
        textView.setVisibility(View.VISIBLE);
        progressbarStatus.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.VISIBLE);
    }

    // Verfügbare Vokabelhefte vom Webserver abfragen
    private Runnable getAvailableVocabulary = new Runnable() {

        @Override
        public void run() {
            // Checked only once at the start; after this point the request runs to completion.
            if(isInterrupted)
                return;

            // Both stored credentials must be non-empty; a username of only spaces passes here
            // even though it is trimmed to empty below.
            if (!settings.getString("username", "").equals("") && !settings.getString("password", "").equals("")) {
                if (!Common.isNetworkAvailable(getActivity())) {
                    errorID = R.string.alertNoInternet;
                    mHandler.post(showUpdate);
                    return;
                }

                try {
                    // Meta anhängen
                    JSONObject meta = new JSONObject();
                    meta.put("webApiAction", "getAvailableVocabulary");
                    meta.put("webApiVersion", Constants.WEB_API_VERSION);
                    meta.put("appVersionCode", versionCode);
                    meta.put("appVersionName", versionName);

                    // Nutzerdaten anhängen
                    JSONObject auth = new JSONObject();
                    // The username is trimmed and lowercased before hashing, so " Alice " and
                    // "alice" give the same value; the password is hashed exactly as stored.
                    auth.put("username", Common.sha1(Common.md5(settings.getString("username", "").trim().toLowerCase(Locale.getDefault()))));
                    auth.put("password", Common.sha1(Common.md5(settings.getString("password", ""))));

                    // Gesamtdatensatz zusammenbauen
                    JSONObject object = new JSONObject();
                    object.put("auth", auth);
                    object.put("meta", meta);

                    // json in ein HttpPost schreiben
                    MCrypt mcrypt = new MCrypt(MCrypt.CryptType.WebApi);
                    // The whole object, credentials included, is encrypted; only the meta block is
                    // logged.
                    String json = mcrypt.encrypt(object.toString());
                    Log.i("json", meta.toString());
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // The encrypted text travels as the single form field "data".
                    nameValuePairs.add(new BasicNameValuePair("data", json));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    int statusCode = response.getStatusLine().getStatusCode();
                    Log.i("HTTP Response", String.valueOf(statusCode) + "\n" + response.getStatusLine().getReasonPhrase());

                    // Any status from 200 to 399 counts as success, so a 302 still has its body
                    // read, while a 404 goes to the alertUrlError branch with code and reason.
                    if (statusCode >= 200 && statusCode <= 399) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            InputStream instream = entity.getContent();
                            String result = Common.convertStreamToString(instream);
                            instream.close();
                            // The reply is decrypted with the same MCrypt instance before parsing.
                            result = mcrypt.decrypt(result);
                            Log.i("HTTP Result", result);
                            // If the reply is not a JSON object the cast throws
                            // ClassCastException, which lands in the generic Exception handler.
                            object = (JSONObject) new JSONTokener(result).nextValue();
                            // result von PHP erfolgreich Webapi erfolgreich
                            if (object.getString("result").equals("success")) {
                                 // Liste der Vokabel vom Webserver
                                JSONArray vocabularies = object.getJSONArray("success");
                                 // Liste der Vokabelhefte, die man abonnieren kann
                                ArrayList<String> arrayVocabulary = new ArrayList<String>();
                                // Cleared before refilling so entries from an earlier check cannot
                                // survive into a shorter list.
                                vocIdToVocabulary.clear();
                                // Für alle Listeneinträge gemäß möglicher Abonnements befüllen
                                for (int i = 0; i < vocabularies.length(); i++) {
                                    JSONObject heftData = vocabularies.getJSONObject(i);
                                    arrayVocabulary.add(heftData.getString("title"));
                                    // A missing title, subscribe, version or hash field throws
                                    // JSONException, abandoning the whole list through the JSON
                                    // handler.
                                    VocabularyAvailable vocabulary = new VocabularyAvailable(heftData.getString("title"), heftData.getBoolean("subscribe"), heftData.getString("version"), heftData.getString("hash"));
                                    vocIdToVocabulary.put(i, vocabulary);
                                }
                                // The views are updated through mHandler rather than from this
                                // background thread.
                                ShowAvailableVocabulary runnable = new ShowAvailableVocabulary(arrayVocabulary);
                                mHandler.post(runnable);
                                return;
                            } else { // result von PHP Web API nicht erfolgreich
                                // The server's own error text is shown as it arrives.
                                errorMessage = object.getString("error");
                                mHandler.post(showUpdate);
                                return;
                            }
                        } else {
                            errorID = R.string.alertConvertData;
                            mHandler.post(showUpdate);
                            return;
                        }
                    } else {
                        errorMessage = getResources().getString(R.string.alertUrlError) + " [" + response.getStatusLine().getStatusCode() + "] " + response.getStatusLine().getReasonPhrase();
                        mHandler.post(showUpdate);
                        return;
                    }
                } catch (IOException e) { // Verbindung nicht mehr möglich
                    // Messages containing "timed out" get the URL-error prefix, all others the
                    // generic one; the exception message is appended either way.
                    errorMessage = (e.getMessage() != null && e.getMessage().contains("timed out") ? getResources().getString(R.string.alertUrlError) : getResources().getString(R.string.alertErrorOccurred));
                    errorMessage += e.getMessage() + "\n\n";
                    if (Constants.debug)
                        e.printStackTrace();
                    mHandler.post(showUpdate);
                    return;
                } catch (JSONException e) { // Json kann nicht ausgewertet werden
                    Log.e("JSONException", e.getMessage());
                    if (Constants.debug)
                        e.printStackTrace();
                    errorMessage = getResources().getString(R.string.alertConvertData) + "\n" + e.getMessage();
                    mHandler.post(showUpdate);
                    return;
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
                    if (Constants.debug)
                        e.printStackTrace();
                    errorMessage = getResources().getString(R.string.alertErrorOccurred) + "\n" + e.getMessage();
                    mHandler.post(showUpdate);
                    return;
                }
            } else {
                errorID = R.string.webApi_invalid_account;
                mHandler.post(showUpdate);
                return;
            }
        }
    };

    /**
     * Runs through mHandler and replaces the check button and spinner with the selectable list.
     */
    private class ShowAvailableVocabulary implements Runnable {

        private ArrayList<String> arrayVocabulary;

        public ShowAvailableVocabulary(final ArrayList<String> arrayVocabulary) {
            this.arrayVocabulary = arrayVocabulary;
        }

        @Override
        public void run() {
            // Checked again so a result that arrives after cancellation leaves the screen
            // unchanged.
            if (isInterrupted)
                return;

            btnCheck.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            progressbar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            btnCheck.setVisibility(View.INVISIBLE);
            progressbar.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);

            // Rows follow the order of arrayVocabulary, so row i matches key i in
            // vocIdToVocabulary.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, arrayVocabulary);

            listView.setAdapter(adapter);
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows the server marks as subscribed start checked, so the default selection
                // equals the current subscriptions.
                if (vocIdToVocabulary.get(i).getSubscribe())
                    listView.setItemChecked(i, true);
            }

            btnDownload.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
            listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
            textViewHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
            btnDownload.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            textViewHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the starting state, with only the check button visible.
     */
    private void resetView() {
        btnDownload.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);
        textViewHeader.setVisibility(View.INVISIBLE);
        progressbar.setVisibility(View.INVISIBLE);
        progressbarStatus.setVisibility(View.INVISIBLE);
        btnCheck.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
        btnCheck.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the request list of hash and subscribe pairs: every checked row with subscribe true,
     * and every unchecked row that was subscribed with subscribe false; unchecked rows never
     * subscribed are left out. Example: A subscribed and checked, B subscribed but unchecked, C
     * unsubscribed and unchecked give [{A,true},{B,false}]. If no row is checked the result is an
     * empty array even when unsubscriptions exist, which downloadVocabulary reports as no
     * selection.
     */
    private JSONArray getCheckedBoxes() {
        int count = listView.getAdapter().getCount();
        JSONArray vocabularyArray = new JSONArray();
        boolean oneSubscribed = false;

        for (int i = 0; i < count; i++) {
            JSONObject dataVocabulary = new JSONObject();

            try {
                dataVocabulary.put("hash", vocIdToVocabulary.get(i).getHash());
                dataVocabulary.put("subscribe", listView.isItemChecked(i));
            } catch (JSONException e) {
                Log.e("Exception", e.getMessage());
                if (Constants.debug)
                    e.printStackTrace();
                // A failed put reports the error in labelText and skips only that row; the others
                // are still processed.
                labelText += getResources().getString(R.string.alertErrorOccurred) + e.getMessage() + "\n\n";
                mHandler.post(setLabelText);
                continue;
            }
            // A checked row is always sent; an unchecked row only when its state differs from the
            // server's, meaning an unsubscription.
            if (listView.isItemChecked(i))
                vocabularyArray.put(dataVocabulary);
            else if (listView.isItemChecked(i) != vocIdToVocabulary.get(i).getSubscribe())
                vocabularyArray.put(dataVocabulary);

            if (listView.isItemChecked(i))
                oneSubscribed = true;
        }

        // Dropping everything when nothing is checked makes the caller report that no vocabulary
        // was selected.
        if(!oneSubscribed)
            vocabularyArray = new JSONArray();
        return vocabularyArray;
    }

    // Ausgewählte Vokabelhefte vom Webserver herunterladen und importieren
    private Runnable downloadVocabulary = new Runnable() {

        @Override
        public void run() {
            if (isInterrupted)
                return;
            // Reset per run so status lines from an earlier attempt are dropped.
            labelText = "<b>Status</b><br />";
            String result;

            try {
                labelText += getResources().getString(R.string.webApi_download_voc_dl) + "\n";
                mHandler.post(setLabelText);
                // Reads the list's checked rows from this background thread.
                JSONArray dataVocabulary = getCheckedBoxes();
                if (dataVocabulary.length() == 0) {
                    errorMessage = getResources().getString(R.string.alertNoVocabularySelected);
                    mHandler.post(showUpdate);
                    return;
                }

                Log.i("Vocabularies to Download", dataVocabulary.toString());

                // Meta anhängen
                JSONObject meta = new JSONObject();
                meta.put("webApiAction", "getVocabulary");
                meta.put("webApiVersion", Constants.WEB_API_VERSION);
                meta.put("appVersionCode", versionCode);
                meta.put("appVersionName", versionName);

                // Nutzerdaten anhängen
                JSONObject auth = new JSONObject();
                auth.put("username", Common.sha1(Common.md5(settings.getString("username", "").trim().toLowerCase(Locale.getDefault()))));
                auth.put("password", Common.sha1(Common.md5(settings.getString("password", ""))));

                // Gesamtdatensatz zusammenbauen
                JSONObject object = new JSONObject();
                object.put("meta", meta);
                object.put("auth", auth);
                // Carries the hash and subscribe pairs built by getCheckedBoxes.
                object.put("data", dataVocabulary);

                // json in ein HttpPost schreiben
                MCrypt mcrypt = new MCrypt(MCrypt.CryptType.WebApi);
                String json = mcrypt.encrypt(object.toString());
                Log.i("json", meta.toString());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("data", json));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.i("HTTPCode", String.valueOf(statusCode));

                // Uses the same 200..399 success range as the availability check.
                if (statusCode < 200 || statusCode > 399) {
                    errorMessage = getResources().getString(R.string.alertUrlError) + " [" + response.getStatusLine().getStatusCode() + "] " + response.getStatusLine().getReasonPhrase();
                    mHandler.post(showUpdate);
                    return;
                }

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    result = Common.convertStreamToString(instream);
                    instream.close();
                    result = mcrypt.decrypt(result);
                    Log.i("result", result);
                } else {
                    // A reply without an entity counts as unreadable data.
                    errorID = R.string.alertConvertData;
                    mHandler.post(showUpdate);
                    return;
                }
            } catch (IOException e) { // Verbindung nicht mehr möglich
                if (Constants.debug)
                    e.printStackTrace();
                errorMessage = (e.getMessage() != null && e.getMessage().contains("timed out") ? getResources().getString(R.string.alertUrlError) : getResources().getString(R.string.alertErrorOccurred));
                errorMessage += e.getMessage();
                mHandler.post(showUpdate);
                return;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage());
                if (Constants.debug)
                    e.printStackTrace();
                errorMessage = getResources().getString(R.string.alertErrorOccurred) + e.getMessage();
                mHandler.post(showUpdate);
                return;
            }

            // vom Webserver zurückkommender String prüfen
            if (result.equals("")) {
                // Every path that reaches this point has assigned result, since all other branches
                // return; an empty decrypted body still counts as unreadable.
                errorMessage = getResources().getString(R.string.alertConvertData);
                mHandler.post(showUpdate);
                return;
            } else {
                try {
                    // vom Webserver zurückkommenden String in Json Format wandeln (kommen dann je ein Objekt „meta“ und "data" zurück)
                    JSONObject object = (JSONObject) new JSONTokener(result).nextValue();

                    // wenn beide Objekte vorhanden sind, Daten weiter verarbeiten
                    if (object.has("meta") && object.has("data")) {
                        // A single element with result "error" is a server-side failure and its
                        // error text is shown; a single element lacking a result key throws
                        // JSONException and is reported as unreadable data.
                        JSONArray data = object.getJSONArray("data");
                        // nur ein Objekt "result":"error" wurde zurückgeliefert
                        if (data.length() == 1 && data.getJSONObject(0).getString("result").equals("error")) {
                            errorMessage = getResources().getString(R.string.alertErrorOccurred) + data.getJSONObject(0).getString("error");
                            mHandler.post(showUpdate);
                            return;
                        }
                        // ansonsten Vokabelhefte Updaten oder hinzufügen
                        else {
                            // Any other array, whatever its length, goes to the inherited
                            // checkVocabulariesExists to update or add vocabularies.
                            checkVocabulariesExists(data);
                        }
                    } else {
                        // Both meta and data must be present; otherwise the reply is treated as
                        // unreadable.
                        errorMessage = getResources().getString(R.string.alertConvertData);
                        mHandler.post(showUpdate);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e("JSONException", e.getMessage());
                    if (Constants.debug)
                        e.printStackTrace();
                    errorMessage = getResources().getString(R.string.alertConvertData);
                    mHandler.post(showUpdate);
                    return;
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
                    if (Constants.debug)
                        e.printStackTrace();
                    // This handler appends to whatever errorMessage already holds, whereas the
                    // handlers above replace it.
                    errorMessage += getResources().getString(R.string.alertErrorOccurred) + e.getMessage();
                    mHandler.post(showUpdate);
                    return;
                }
            }
        }
    };

    @Override
    protected void canceledImport() {
        // A cancelled import returns the screen to its starting state.
        resetView();
    }

    @Override
    protected void importFinished() {
        // Only the spinner is hidden; the status text and status bar stay visible with the final
        // state.
        progressbar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void errorHappened() {
        resetView();
    }

    @Override
    protected void updateProgress() {
        // Copies the inherited progress value into the status bar.
        progressbarStatus.setProgress(progress);
    }
}
