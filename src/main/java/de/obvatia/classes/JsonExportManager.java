/*
 * Fragment base that turns vocabulary books stored in the local SQLite database into JSON, either
 * one book wrapped with hashed credentials for upload or a list of books for a file export.
 * onViewCreated must run before either builder, because it sets up the database manager, handler,
 * status view, preferences and app version fields that they read. Both builders share generateMeta
 * and generateJsonVocabulary; the latter reads the book row, its c_, v_ and f_ tables, and the
 * shared favourites table. Status text is appended to labelText and shown through setLabelText on
 * the handler's thread, except while the fragment is paused.
 */
package de.obvatia.classes;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import de.obvatia.utils.Common;
import de.obvatia.utils.DataBaseManager;
import de.obvatia.utils.Log;
import de.obvatia.vokabelheft.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonExportManager extends Fragment
{
    /**
     * Set in onPause and cleared in onResume and onViewCreated; setLabelText checks it so the
     * status view is not touched while paused.
     */
    protected boolean       isInterrupted           = false;
    protected DataBaseManager dataBase;
    protected Handler       mHandler;
    protected SharedPreferences settings;
    protected TextView      textViewStatus;
    protected int           errorID                 = -1;
    protected String        errorMessage            = "";
    /**
     * Only appended to, never cleared here, so the status view shows every message added since the
     * fragment was created.
     */
    protected String        labelText               = "";
    /**
     * If the package lookup fails, versionName stays empty and versionCode stays -1, and those
     * defaults go into the meta block.
     */
    protected String        versionName             = "";
    protected int           versionCode             = -1;
    /**
     * amountVocabulary is overwritten by generateJsonExport, while amountCategory and
     * amountVocable are only added to, once per book built, so they sum over all books processed
     * by this instance.
     */
    protected int           amountVocabulary        = 0;
    protected int           amountCategory          = 0;
    protected int           amountVocable           = 0;

    @Override
    public void onPause ()
    {
        super.onPause();
        isInterrupted = true;
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        isInterrupted = false;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isInterrupted = false;

        dataBase = DataBaseManager.instance();
        // A Handler created with no arguments binds to the current thread's looper, so runnables
        // posted to it, such as setLabelText, run on the thread that created the view.
        mHandler = new Handler();
        textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        try
        {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("NameNotFoundException", e.getMessage());
        }
    }

    /**
     * erstellt im JSON-Format ein Objekt mit allen Infos zum Upload in die Cloud
     *
     * @param vocID ID des Vokabelhefts
     * @return  JSONObject
     * @throws JSONException
     * @throws Exception
     */
    protected JSONObject generateJsonUpload (int vocID) throws JSONException, Exception
    {
        JSONObject meta, auth, vocabulary, info;

        meta = generateMeta();

        auth = new JSONObject();
        // The username is trimmed and lower-cased with the default locale before being passed
        // through Common.md5 and then Common.sha1. The password below gets the same two calls but
        // no trimming or case change, so spaces and case in it still matter. A missing preference
        // falls back to an empty string before hashing.
        auth.put("username", Common.sha1(Common.md5(settings.getString("username", "").trim().toLowerCase(Locale.getDefault()))));
        auth.put("password", Common.sha1(Common.md5(settings.getString("password", ""))));

        vocabulary = generateJsonVocabulary(vocID);

        info = new JSONObject();
        info.put("auth", auth);
        info.put("meta", meta);
        info.put("data", vocabulary);

        // Appends the localized upload message with the book title, then posts setLabelText so the
        // view is refreshed on the handler's thread.
        labelText += getResources().getString(R.string.webApi_upload_uploadVocab,
                                              vocabulary.getJSONObject("vocabulary").getString("title"));
        mHandler.post(setLabelText);

        // Zugangsdaten nicht mitloggen
        Log.i("json", new JSONObject(info, new String[] {"meta", "data"}).toString());

        return (info);
    }

    /**
     * erstellt im JSON-Format ein Objekt mit allen Infos zum Export in eine Datei
     *
     * @param listVocID IDs der Vokabelhefte
     * @return JSONObject
     * @throws JSONException
     * @throws Exception
     */
    protected JSONObject generateJsonExport (ArrayList<Integer> listVocID) throws JSONException, Exception
    {
        JSONArray array;
        JSONObject meta, info;

        array = new JSONArray();

        // Books go into the array in the order of the given ids.
        for (int i = 0; i < listVocID.size(); i++)
        {
            array.put(generateJsonVocabulary(listVocID.get(i)));
        }

        // Counts the ids passed in, not the books actually found.
        amountVocabulary = listVocID.size();

        meta = generateMeta();

        info = new JSONObject();
        info.put("meta", meta);
        info.put("data", array);

        return (info);
    }

    private JSONObject generateMeta () throws JSONException, Exception
    {
        // The same meta block is used for uploads and file exports, so an export also carries the
        // webApiAction value "uploadVocabulary".
        JSONObject meta = new JSONObject();
        meta.put("webApiAction", "uploadVocabulary");
        meta.put("webApiVersion", Constants.WEB_API_VERSION);
        meta.put("backupVersion", Constants.BACKUP_VERSION);
        meta.put("appVersionCode", versionCode);
        meta.put("appVersionName", versionName);

        return (meta);
    }

    /**
     * Returns null unless the id matches exactly one book row. Otherwise the result holds the
     * book's fields plus separate category and vocable blocks, each with its own result and error
     * entries, so a missing per-book table produces an error block instead of an exception.
     */
    private JSONObject generateJsonVocabulary (int vocID) throws JSONException, Exception
    {
        Cursor cursor;
        JSONObject vocabulary, category, vocable, result;
        ArrayList<Integer> favList;

        result = null;
        cursor = dataBase.select("SELECT * FROM " + Constants.TABLE_HEFT + " WHERE " + Constants._ID + "='" + vocID + "'");
        if (cursor.getCount() == 1)
        {
            cursor.moveToFirst();

            int vocabularyID = cursor.getInt(cursor.getColumnIndex(Constants._ID));
            JSONObject jsonCategory;

            // JSON-Array Category erstellen
            category = new JSONObject();
            if (dataBase.isTableExists("c_" + vocabularyID) == true)
            {
                JSONArray arrayCategory = new JSONArray();
                Cursor cursorCategory = dataBase.select("SELECT * FROM c_" + vocabularyID);
                while (cursorCategory.moveToNext())
                {
                    jsonCategory = new JSONObject();
                    jsonCategory.put("id", cursorCategory.getString(cursorCategory.getColumnIndex(Constants._ID)));
                    jsonCategory.put("name", cursorCategory.getString(cursorCategory.getColumnIndex(Constants.CAT_TITLE)));
                    arrayCategory.put(jsonCategory);
                }
                cursorCategory.close();

                // Adds this book's categories to the running total.
                amountCategory += arrayCategory.length();

                category.put("result", "success");
                category.put("error", "");
                category.put("data", arrayCategory);
            }
            else
            {
                category.put("result", "error");
                category.put("error", getString(R.string.categorieErrorTableNotExists));
            }

            // JSON-Array Vocable erstellen
            vocable = new JSONObject();
            if (dataBase.isTableExists("v_" + vocabularyID) == true)
            {
                // Liste den Phasen für jedes Vokabelpaar
                SparseIntArray listFC = new SparseIntArray();
                if (dataBase.isTableExists("f_" + vocabularyID) == true)
                {
                    Cursor cursorFlashcard = dataBase.select("SELECT * FROM f_" + vocabularyID);
                    while (cursorFlashcard.moveToNext())
                    {
                        listFC.put(cursorFlashcard.getInt(cursorFlashcard.getColumnIndex(Constants.FC_VOCABLE_ID)), cursorFlashcard.getInt(cursorFlashcard.getColumnIndex(Constants.FC_PHASE_ID)));
                    }
                    cursorFlashcard.close();
                }

                // Liste der Favouriten
                favList = new ArrayList<Integer>();
                // The favourites table is shared by all books, so it is filtered by this book's
                // id.
                Cursor cursorFav = dataBase.select("SELECT * FROM " + Constants.TABLE_FAV + " WHERE " + Constants.FAV_VOCABULARY_ID + "='" + vocabularyID + "'");
                while (cursorFav.moveToNext())
                {
                    favList.add(cursorFav.getInt(cursorFav.getColumnIndex(Constants.FAV_VOCABLE_ID)));
                }
                cursorFav.close();

                // Liste der Vokabeln
                JSONArray arrayVocable = new JSONArray();
                Cursor cursorVocable = dataBase.select("SELECT * FROM v_" + vocabularyID);
                while (cursorVocable.moveToNext())
                {
                    int vocableID = cursorVocable.getInt(cursorVocable.getColumnIndex(Constants._ID));
                    boolean isFav = false;
                    // A vocable is marked as a favourite when its id appears among this book's
                    // favourite rows.
                    if (favList.contains(vocableID) == true) isFav = true;
                    JSONObject jsonVocable = new JSONObject();
                    jsonVocable.put("id", vocableID);
                    jsonVocable.put("catID", cursorVocable.getInt(cursorVocable.getColumnIndex(Constants.VOC_CATEGORY)));
                    jsonVocable.put("lang1", cursorVocable.getString(cursorVocable.getColumnIndex(Constants.VOC_VOCABLE1)));
                    jsonVocable.put("lang2", cursorVocable.getString(cursorVocable.getColumnIndex(Constants.VOC_VOCABLE2)));
                    jsonVocable.put("fav", isFav);
                    // Vocables with no flashcard row get phase 1. For example, with f_3 holding
                    // (7, 4), vocable 7 exports phase 4 and vocable 8 exports phase 1.
                    jsonVocable.put("phase", listFC.get(vocableID, 1));
                    arrayVocable.put(jsonVocable);
                }
                cursorVocable.close();

                amountVocable += arrayVocable.length();

                vocable.put("result", "success");
                vocable.put("error", "");
                vocable.put("data", arrayVocable);
            }
            else
            {
                vocable.put("result", "error");
                vocable.put("error", getString(R.string.vocablesErrorTableNotExists));
            }

            vocabulary = new JSONObject();
            vocabulary.put("title", cursor.getString(cursor.getColumnIndex(Constants.HEFT_TITLE)));
            vocabulary.put("lang1", cursor.getString(cursor.getColumnIndex(Constants.HEFT_LANG1)));
            vocabulary.put("lang2", cursor.getString(cursor.getColumnIndex(Constants.HEFT_LANG2)));
            // Read with getString although the column is INTEGER, so the JSON holds the version as
            // text, for example "1".
            vocabulary.put("version", cursor.getString(cursor.getColumnIndex(Constants.HEFT_VERSION)));
            vocabulary.put("hash", cursor.getString(cursor.getColumnIndex(Constants.HEFT_HASH)));
            vocabulary.put("category", category);
            vocabulary.put("vocable", vocable);

            // Closed only after every book column has been read; the else branch closes it too, so
            // both paths release the cursor.
            cursor.close();

            result = new JSONObject();
            result.put("result", "success");
            result.put("error", "");
            result.put("vocabulary", vocabulary);
        }
        else
        {
            cursor.close();
        }

        return(result);
    }

    /**
     * Posted to mHandler after each status change. It converts newlines to <br /> because
     * Html.fromHtml does not keep raw line breaks. While paused the view is left alone, but the
     * text stays in labelText and appears with the next update.
     */
    protected Runnable setLabelText = new Runnable()
    {
        @Override
        public void run ()
        {
            if (isInterrupted == false)
            {
                String msg = labelText.replaceAll("\n", "<br />");
                textViewStatus.setText(Html.fromHtml(msg), TextView.BufferType.SPANNABLE);
            }
        }
    };
}
