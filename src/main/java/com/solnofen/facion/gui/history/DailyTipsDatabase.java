package com.solnofen.facion.gui.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for the read-only tips database shipped in the app's assets. onCreate and onUpgrade are
 * empty because the schema and rows come from the copied file.
 */
public class DailyTipsDatabase extends SQLiteOpenHelper {

	private static String DB_PATH = "/data/data/com.solnofen.facion.gui/databases/";

	private static String DB_NAME = "dailyTips.db";

	private SQLiteDatabase database;// your database

	private final Context context;

	public DailyTipsDatabase(Context context) {

		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 *
	 * @return true if it exists, false if it doesn't
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;

		try
		{
			String databasePath = context.getDatabasePath(DB_NAME).getPath();
			checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException e)
		{
			Log.d("DbError", "Database not found!");
		}

		if (checkDB != null)
		{
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copy the database from the local folder to the internal folder, called
	 * the first time the application is opened.
	 *
	 * @throws IOException
	 */
	private void copyDatabase() throws IOException {

		InputStream externalDbStream = context.getAssets().open(DB_NAME);

		String outFileName = context.getDatabasePath(DB_NAME).getPath();

		OutputStream localDbStream = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int bytesRead;
		// read returns -1 at end of stream, so the loop stops there; it also stops on a 0-byte
		// read.
		while ((bytesRead = externalDbStream.read(buffer)) > 0)
		{
			localDbStream.write(buffer, 0, bytesRead);
		}

		localDbStream.flush();
		localDbStream.close();
		externalDbStream.close();
	}

	public void onCreate(SQLiteDatabase database) {
	}

	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * Returns one random tip for langCode. openDatabase must have run first, because database is
	 * only assigned there.
	 */
	public String getRandomTip(String langCode) {

		String selectQuery = "select message from tips where lang_code = ? order by random() limit 1";
		Cursor cursor = this.database.rawQuery(selectQuery, new String[]{langCode});

		String tip = "";

		// A language with no tips leaves the empty string.
		if (cursor.moveToFirst())
		{
			tip = cursor.getString(0);
		}

		cursor.close();

		return tip;

	}

	/**
	 * Copies the bundled file only when nothing can be opened at the database path, so an existing
	 * file is kept as is.
	 */
	public void prepareDatabase() {

		boolean dbExist = databaseExists();
		if (!dbExist)
		{
			// Opening through the helper first creates the databases folder and a file there, so
			// the copy has a place to write and then overwrites that file.
			getReadableDatabase();
			try
			{
				this.copyDatabase();
			}
			catch (IOException e)
			{
				// IOException is rethrown as an Error, which a catch of Exception will not stop.
				throw new Error("Error copying database");
			}
		}
	}

	public void openDatabase() {

		database = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).toString(), null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public synchronized void close() {

		// database stays null until openDatabase is called, hence the check.
		if (database != null) database.close();
		super.close();
	}

}
