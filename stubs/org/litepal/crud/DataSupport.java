/*
 * Stand-in for the LitePal ORM library, which no registry reachable here serves: the base class
 * of the app's beans, over Android's SQLite, with only the members the app calls.
 * One table per model class (named as the class), one column per non-static, non-transient field
 * of a simple type (named as the field), "id" is the row id, booleans are stored as 1/0, and
 * @Column(unique = true) makes the column UNIQUE. Tables are created on first use.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

public class DataSupport {
	/** Row id of a model that has no field named id. */
	private long baseObjId;

	/** conditions[0] is the where clause, the rest are its values. */
	public static Query where(String... conditions) {
		return new Query(conditions);
	}

	public static class Query {
		private final String[] conditions;

		Query(String[] conditions) {
			this.conditions = conditions;
		}

		public <T> List<T> find(Class<T> modelClass) {
			List<T> list = new ArrayList<T>();
			// Rows come back sorted by id here, while a real LitePal where(...).find adds no ORDER
			// BY unless order(...) is called.
			Cursor cursor = db(modelClass).query(table(modelClass), null, clause(conditions),
					args(conditions), null, null, "id");
			try {
				while (cursor.moveToNext())
					list.add(fromCursor(modelClass, cursor));
			} finally {
				cursor.close();
			}
			return list;
		}
	}

	public static <T> T find(Class<T> modelClass, long id) {
		List<T> list = where("id = ?", String.valueOf(id)).find(modelClass);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Returns the number of rows changed. */
	public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
		return db(modelClass).update(table(modelClass), values, clause(conditions), args(conditions));
	}

	public static int deleteAll(Class<?> modelClass, String... conditions) {
		return db(modelClass).delete(table(modelClass), clause(conditions), args(conditions));
	}

	/** Inserts the row, or updates it when it is saved already; the new row id is set. */
	public synchronized boolean save() {
		SQLiteDatabase db = db(getClass());
		ContentValues values = new ContentValues();
		for (Field f : fields(getClass())) {
			if (!isId(f)) put(values, f.getName(), get(f, this));
		}
		long id = getBaseObjId();
		if (id > 0) {
			if (db.update(table(getClass()), values, "id = ?", new String[] { String.valueOf(id) }) > 0)
				return true;
			values.put("id", id);
		}
		id = db.insert(table(getClass()), null, values);
		if (id == -1) return false;
		setBaseObjId(id);
		return true;
	}

	public synchronized int delete() {
		if (!isSaved()) return 0;
		int rows = db(getClass()).delete(table(getClass()), "id = ?",
				new String[] { String.valueOf(getBaseObjId()) });
		setBaseObjId(0);
		return rows;
	}

	public boolean isSaved() {
		return getBaseObjId() > 0;
	}

	private long getBaseObjId() {
		Field idField = idField(getClass());
		if (idField == null) return baseObjId;
		Number id = (Number) get(idField, this);
		return id == null ? 0 : id.longValue();
	}

	private void setBaseObjId(long id) {
		baseObjId = id;
		Field idField = idField(getClass());
		if (idField != null) set(idField, this, id);
	}

	private static String table(Class<?> modelClass) {
		return "\"" + modelClass.getSimpleName() + "\"";
	}

	private static SQLiteDatabase db(Class<?> modelClass) {
		// A table appears the first time any method here touches its model class, while real
		// LitePal creates the tables of the classes listed in litepal.xml when it opens the
		// database.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(modelClass)
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : fields(modelClass)) {
			if (isId(f)) continue;
			Class<?> t = f.getType();
			sql.append(", \"").append(f.getName()).append("\" ").append(t == String.class ? "TEXT"
					: t == float.class || t == Float.class || t == double.class || t == Double.class
					? "REAL" : "INTEGER");
			Column column = f.getAnnotation(Column.class);
			if (column != null && column.unique()) sql.append(" UNIQUE");
		}
		return LitePal.getDatabase(modelClass, sql.append(")").toString());
	}

	private static String clause(String[] conditions) {
		return conditions == null || conditions.length == 0 ? null : conditions[0];
	}

	private static String[] args(String[] conditions) {
		return conditions == null || conditions.length < 2 ? null
				: Arrays.copyOfRange(conditions, 1, conditions.length);
	}

	/** The columns: the model's fields down to (not including) DataSupport. */
	private static List<Field> fields(Class<?> modelClass) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				Class<?> t = f.getType();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
				// Fields of type short or Date are skipped here, so they are never saved or
				// loaded, though real LitePal maps both to columns.
				if (t.isPrimitive() && t != char.class && t != byte.class && t != short.class
						|| t == String.class || t == Integer.class || t == Long.class
						|| t == Boolean.class || t == Float.class || t == Double.class) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static boolean isId(Field f) {
		Class<?> t = f.getType();
		return f.getName().equalsIgnoreCase("id")
				&& (t == int.class || t == long.class || t == Integer.class || t == Long.class);
	}

	private static Field idField(Class<?> modelClass) {
		for (Field f : fields(modelClass)) {
			if (isId(f)) return f;
		}
		return null;
	}

	private static void put(ContentValues values, String key, Object o) {
		if (o == null) values.putNull(key);
		else if (o instanceof Boolean) values.put(key, (Boolean) o ? 1 : 0);
		else if (o instanceof String) values.put(key, (String) o);
		else if (o instanceof Float || o instanceof Double) values.put(key, ((Number) o).doubleValue());
		else values.put(key, ((Number) o).longValue());
	}

	private static <T> T fromCursor(Class<T> modelClass, Cursor cursor) {
		try {
			Constructor<T> ctor = modelClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			T model = ctor.newInstance();
			for (Field f : fields(modelClass)) {
				int i = cursor.getColumnIndex(isId(f) ? "id" : f.getName());
				if (i < 0 || cursor.isNull(i)) continue;
				Class<?> t = f.getType();
				if (t == String.class) f.set(model, cursor.getString(i));
				else if (t == boolean.class || t == Boolean.class) f.set(model, cursor.getLong(i) != 0);
				else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(i));
				else if (t == double.class || t == Double.class) f.set(model, cursor.getDouble(i));
				else set(f, model, cursor.getLong(i));
			}
			((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
			return model;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object get(Field f, Object model) {
		try {
			return f.get(model);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets an int or long field (primitive or boxed) from a long. */
	private static void set(Field f, Object model, long value) {
		try {
			Class<?> t = f.getType();
			f.set(model, t == int.class || t == Integer.class ? (Object) (int) value : (Object) value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
