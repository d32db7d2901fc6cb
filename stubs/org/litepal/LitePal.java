/*
 * Stand-in for the LitePal ORM library, which no registry reachable here serves: holds the
 * database ("litepal.db" in the app's database folder) that org.litepal.crud.DataSupport uses.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public class LitePal {
	private static Context context;
	private static SQLiteOpenHelper helper;
	/** Model classes whose table has been created in the current database. */
	private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	/** Called once at the app's start; a new application context opens a new database. */
	public static synchronized void initialize(Context c) {
		Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		if (app == context) return;
		if (helper != null) helper.close();
		context = app;
		// The file name and version 1 are fixed here, while real LitePal reads the database name,
		// its version and the list of model classes to map from assets/litepal.xml.
		helper = new SQLiteOpenHelper(app, "litepal.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		createdTables.clear();
	}

	/** The database, with the table of modelClass created by createSql when first asked for. */
	public static synchronized SQLiteDatabase getDatabase(Class<?> modelClass, String createSql) {
		if (helper == null)
			throw new IllegalStateException("LitePal.initialize(Context) has not been called");
		SQLiteDatabase db = helper.getWritableDatabase();
		if (createdTables.add(modelClass)) db.execSQL(createSql);
		return db;
	}
}
