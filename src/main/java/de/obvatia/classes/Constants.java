/*
 * Central store of the constants the app shares: database file name and schema version, table and
 * column names, preference keys, swipe thresholds, and the web API and backup format versions. Its
 * static builders assemble CREATE TABLE IF NOT EXISTS statements from those same column names, so
 * the schema they create matches the names used to read cursors. The per-book builders take the
 * table name as an argument because categories, vocables and flashcards each live in a separate
 * table per vocabulary book, which the export code addresses as "c_", "v_" and "f_" followed by
 * the book id.
 */
package de.obvatia.classes;

public class Constants {
    public static final String marketGooglePlay = "market://details?id=de.obvatia.vokabelheft";
    public static final String urlGooglePlay = "https://play.google.com/store/apps/details?id=de.obvatia.vokabelheft";
    public static final String urlHomepage = "http://vocab-notebook.example/";
    /**
     * Derived from urlHomepage, so changing the homepage moves the API address with it.
     */
    public static final String urlApi = urlHomepage + "api/api2.php";
    /**
     * Both version numbers are written into the meta block of every upload and export document
     * built by JsonExportManager.
     */
    public static final int WEB_API_VERSION = 2;
    public static final int BACKUP_VERSION = 2;
    /**
     * Not final, unlike the other constants, so it can be changed at runtime.
     */
    public static boolean debug = true;
    public static final String DATABASE_NAME = "vokabelheft.db";
    public static final int DATABASE_VERSION = 3;

    /** Konstanten für Tabelle Vocabulary (Liste der Vokabelbücher) */
    public static final String TABLE_HEFT = "vocabulary";
    /**
     * Primary key column of every table here except the flashcard table, which is keyed by
     * FC_VOCABLE_ID instead.
     */
    public static final String _ID = "_id";
    public static final String HEFT_TITLE = "title";
    public static final String HEFT_LANG1 = "lang1";
    public static final String HEFT_LANG2 = "lang2";
    public static final String HEFT_VERSION = "version";
    /**
     * Declared UNIQUE in createTableVocabulary, so two books cannot share a non-null hash; SQLite
     * still allows several rows with a NULL hash.
     */
    public static final String HEFT_HASH = "hash";
    
    /** Konstanten für Tabelle Category (jeweils für jedes Vokabelbuch (id) einzeln) */
    public static final String CAT_TITLE = "title";
    
    /** Konstanten für Tabelle Vocable (jeweils für jedes Vokabelbuch (id) einzeln) */
    public static final String VOC_CATEGORY = "category";
    public static final String VOC_VOCABLE1 = "vocable1";
    public static final String VOC_VOCABLE2 = "vocable2";
    
    /** Konstanten für Tabelle Favourites */
    public static final String TABLE_FAV = "favourites";
    /**
     * Together with FAV_VOCABLE_ID this forms a unique pair, so a vocable can be marked as a
     * favourite only once per book.
     */
    public static final String FAV_VOCABULARY_ID = "vocabularyID";
    public static final String FAV_VOCABLE_ID = "vocableID";
    
    /** SharedPreferences */
    public static final String SHARED_PREFERENCE = "preferences";
    public static final String PR_LAST_VERSION = "app_last_version";
    public static final String PR_FC_OVERVIEW_INPUT_TEST = "fc_overview_input_test";
    public static final String PR_FC_TEST_START = "fc_test_first_start";
    public static final String PR_FC_OVERVIEW_START = "fc_overview_first_start";
    
    /** Konstanten für Flashcards */
    public static final String FC_VOCABLE_ID = "vocableID";
    public static final String FC_PHASE_ID = "phaseID";
    
	/** Konstanten für Wischgesten */
    public static final int SWIPE_MIN_DISTANCE = 50;
    public static final int SWIPE_TAB_MIN_DISTANCE = 100;
    public static final int SWIPE_MAX_OFF_PATH = 300;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    /**
     * IF NOT EXISTS makes the statement harmless to run again when the table is already there; a
     * new book gets version 1 unless another value is inserted.
     */
    public static String createTableVocabulary() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_HEFT);
        sb.append(" (");
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(HEFT_TITLE).append(" TEXT DEFAULT NULL, ");
        sb.append(HEFT_LANG1).append(" TEXT DEFAULT NULL, ");
        sb.append(HEFT_LANG2).append(" TEXT DEFAULT NULL, ");
        sb.append(HEFT_VERSION).append(" INTEGER DEFAULT 1, ");
        sb.append(HEFT_HASH).append(" TEXT DEFAULT NULL, ");
        sb.append("UNIQUE (").append(_ID).append("), ");
        sb.append("UNIQUE (").append(HEFT_HASH).append(")");
        sb.append(");");
        
        return sb.toString();
    }
    
    /**
     * The name is inserted into the SQL verbatim. The category column holds the _id of a row in
     * the same book's category table, but no foreign key enforces that.
     */
    public static String createTableVocable(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(name);
        sb.append(" (");
        sb.append(Constants._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(VOC_CATEGORY).append(" INTEGER, ");
        sb.append(VOC_VOCABLE1).append(" TEXT DEFAULT NULL, ");
        sb.append(VOC_VOCABLE2).append(" TEXT DEFAULT NULL, ");
        sb.append("UNIQUE (").append(_ID).append(")");
        sb.append(");");
        
        return sb.toString();
    }
    
    public static String createTableCategory(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(name);
        sb.append(" (");
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(CAT_TITLE).append(" TEXT DEFAULT NULL,");
        sb.append("UNIQUE (").append(_ID).append("), ");
        // Titles are unique within one book's category table, so inserting a duplicate title there
        // fails.
        sb.append("UNIQUE (").append(CAT_TITLE).append(")");
        sb.append(");");
        
        return sb.toString();
    }
    
    public static String createTableFavourite() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Constants.TABLE_FAV);
        sb.append(" (");
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(FAV_VOCABULARY_ID).append(" INTEGER,");
        sb.append(FAV_VOCABLE_ID).append(" INTEGER,");
        sb.append("UNIQUE (").append(_ID).append("), ");
        sb.append("UNIQUE (").append(FAV_VOCABULARY_ID).append(",").append(FAV_VOCABLE_ID).append(")");
        sb.append(");");
        
        return sb.toString();
    }
    
    /**
     * Keyed directly by the vocable id with no AUTOINCREMENT, so each vocable has at most one row
     * holding its learning phase; the export treats a vocable with no row as phase 1.
     */
    public static String createTableFlashcard(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(name);
        sb.append(" (");
        sb.append(FC_VOCABLE_ID).append(" INTEGER PRIMARY KEY,");
        sb.append(FC_PHASE_ID).append(" INTEGER,");
        sb.append("UNIQUE (").append(FC_VOCABLE_ID).append(")");
        sb.append(");");
        
        return sb.toString();
    }
}
