/*
 * Opens the downloaded dictionary SQLite file on external storage through SQLiteOpenHelper, and
 * refuses to open it when the file is missing, so the helper never creates an empty one. The
 * tables come only from the downloaded file, so onCreate and onUpgrade do nothing.
 */
package net.fenvofen.middleschool;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

/**
 * 字词库数据库，由 PgDictionaryDown 下载 FindCharacter.zip 后解压到存储卡的 .fenvofen/recite/ 中
 */
public class DictionaryDBHelper extends SQLiteOpenHelper {
	/**
	 * 字词库文件的完整路径（压缩包中的 FindCharacter.db）
	 */
	public static String DATABASE_NAME = Environment.getExternalStorageDirectory()
			+ "/.fenvofen/recite/FindCharacter.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * 全局共用的实例，字词库存在时创建
	 */
	public static DictionaryDBHelper helper;

	public DictionaryDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 只打开已下载的字词库：文件不在（未下载或已删除）时不新建空库，否则页面会当作已下载。
	 * 各页面和线程共用同一个库对象，所以每次取用都加一个引用，调用者用完 close 时只放掉自己的那个，
	 * 不会关掉别的线程正在查询的库
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		// getDatabaseName returns the full path given to the constructor, so a missing file ends
		// here with SQLiteCantOpenDatabaseException, before super can create it.
		if (!new File(getDatabaseName()).exists()) {
			throw new SQLiteCantOpenDatabaseException("字词库未下载：" + getDatabaseName());
		}
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 表由下载的字词库自带，这里不建表
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
