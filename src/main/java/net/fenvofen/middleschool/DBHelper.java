/*
 * Owns the app's bundled SQLite database file at version 1 and creates its three content tables on
 * first open; a single shared instance is kept in a static field for the pages that query them.
 */
package net.fenvofen.middleschool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 软件自带内容的数据库：科目(Subject)、目录索引(choiceIndex)、文章(Content)
 * 数据由 ReadFile.ReadContent 从 assets 读入
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "middleschool.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * 全局共用的实例，启动时创建
	 */
	public static DBHelper helper;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not yet exist, so the tables start empty; PgMain
	 * counts Subject rows and imports content when the count is zero, and the if-not-exists
	 * clauses leave existing tables as they are.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 科目
		db.execSQL("create table if not exists Subject (SubjectID integer primary key, Name text)");
		// 目录索引
		db.execSQL("create table if not exists choiceIndex (SubjectID integer, qid integer)");
		// 文章
		db.execSQL("create table if not exists Content (ContentID integer primary key, SubjectID integer,"
				+ " Sorting integer, Title text, Remark text, ScrollTop integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
