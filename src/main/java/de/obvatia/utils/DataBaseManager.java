package de.obvatia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import de.obvatia.classes.Constants;

/**
 * The app's database. MainActivity opens it with init; every screen reaches it through instance().
 * The tables of each vocabulary (v_, c_ and f_ with its id) are made by the screens themselves.
 */
public class DataBaseManager extends SQLiteOpenHelper {

	private static DataBaseManager instance;
	private final Context context;
	/** The statement of the transaction that prepareQuery opened, bound by bindData. */
	private SQLiteStatement statement;

	private DataBaseManager(Context context) {
		super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
		this.context = context;
	}

	public static synchronized void init(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DataBaseManager(context.getApplicationContext());
		}
	}

	public static DataBaseManager instance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Constants.createTableVocabulary());
		db.execSQL(Constants.createTableFavourite());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public Cursor select(String sql) {
		return getWritableDatabase().rawQuery(sql, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public boolean isTableExists(String table) {
		Cursor cursor = getWritableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {table});
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	/** Runs a CREATE TABLE statement; false if it failed. */
	public boolean createTable(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
			return true;
		} catch (SQLException e) {
			Log.e("createTable", e.getMessage());
			return false;
		}
	}

	/** The new row's id, or -1 if the row was not inserted (a constraint failed). */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where) {
		return getWritableDatabase().update(table, values, where, null);
	}

	public int delete(String table, String where) {
		return getWritableDatabase().delete(table, where, null);
	}

	public void drop(String table) {
		getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + table);
	}

	/** Opens a transaction for the insert statement sql; bindData runs it, closeTransaction commits. */
	public void prepareQuery(String sql) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		statement = db.compileStatement(sql);
	}

	/** Inserts one category (_id, title) with the prepared statement. */
	public long bindData(long id, String title) {
		statement.clearBindings();
		statement.bindLong(1, id);
		statement.bindString(2, title);
		return statement.executeInsert();
	}

	/** Inserts one vocable (_id, vocable1, vocable2, category) with the prepared statement. */
	public long bindData(long id, String vocable1, String vocable2, long category) {
		statement.clearBindings();
		statement.bindLong(1, id);
		statement.bindString(2, vocable1);
		statement.bindString(3, vocable2);
		statement.bindLong(4, category);
		return statement.executeInsert();
	}

	public void closeTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		db.setTransactionSuccessful();
		db.endTransaction();
		statement.close();
	}
}
