// Stand-in for afinal's FinalDb (net.tsz.afinal), which no registry serves: stores plain beans in
// Android's SQLite, one table per class, one column per field, the field "id" as primary key.
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {
    private static final String DB_NAME = "afinal.db";
    private static final Map<String, FinalDb> OPEN = new HashMap<String, FinalDb>();

    private final SQLiteDatabase db;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    private FinalDb(SQLiteDatabase db) {
        this.db = db;
    }

    /** The database handed out last. */
    private static FinalDb last;

    /**
     * One instance per database file, shared by every caller. A caller with no context yet (a
     * fragment told it is visible before it is attached) gets the one handed out last.
     */
    public static synchronized FinalDb create(Context context) {
        if (context == null) {
            return last;
        }
        String path = context.getDatabasePath(DB_NAME).getPath();
        FinalDb finalDb = OPEN.get(path);
        if (finalDb == null || !finalDb.db.isOpen()) {
            finalDb = new FinalDb(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
            OPEN.put(path, finalDb);
        }
        last = finalDb;
        return finalDb;
    }

    /** Inserts the entity, or each element of a collection. A row with the same id is replaced. */
    public synchronized void save(Object entity) {
        if (entity instanceof Collection) {
            db.beginTransaction();
            try {
                for (Object o : (Collection<?>) entity) {
                    save(o);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return;
        }
        ensureTable(entity.getClass());
        Map<String, Object> values = values(entity, true);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String name : values.keySet()) {
            cols.append(cols.length() == 0 ? "" : ", ").append('"').append(name).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        db.execSQL("INSERT OR REPLACE INTO \"" + table(entity.getClass()) + "\" (" + cols + ") VALUES ("
                + marks + ")", values.values().toArray());
    }

    /** Updates the row with the entity's id; fields the entity leaves null keep their stored values. */
    public synchronized void update(Object entity) {
        ensureTable(entity.getClass());
        Map<String, Object> values = values(entity, false);
        Object id = values.remove("id");
        if (id == null || values.isEmpty()) {
            return;
        }
        StringBuilder sets = new StringBuilder();
        for (String name : values.keySet()) {
            sets.append(sets.length() == 0 ? "\"" : ", \"").append(name).append("\" = ?");
        }
        List<Object> args = new ArrayList<Object>(values.values());
        args.add(id);
        db.execSQL("UPDATE \"" + table(entity.getClass()) + "\" SET " + sets + " WHERE \"id\" = ?",
                args.toArray());
    }

    /** Deletes every row of the class's table. */
    public synchronized void deleteAll(Class<?> clazz) {
        ensureTable(clazz);
        db.execSQL("DELETE FROM \"" + table(clazz) + "\"");
    }

    public synchronized <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, null, null);
    }

    public synchronized <T> T findById(Object id, Class<T> clazz) {
        List<T> list = query(clazz, "\"id\" = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> List<T> query(Class<T> clazz, String where, String[] args) {
        ensureTable(clazz);
        List<T> result = new ArrayList<T>();
        Cursor c = db.rawQuery("SELECT * FROM \"" + table(clazz) + "\""
                + (where == null ? "" : " WHERE " + where) + " ORDER BY rowid", args);
        try {
            while (c.moveToNext()) {
                T entity = newInstance(clazz);
                for (Field f : fields(clazz)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(entity, read(c, i, f.getType()));
                    }
                }
                result.add(entity);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            c.close();
        }
        return result;
    }

    private void ensureTable(Class<?> clazz) {
        if (tables.contains(clazz)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table(clazz) + "\" (");
        String sep = "";
        for (Field f : fields(clazz)) {
            sql.append(sep).append('"').append(f.getName()).append("\" ").append(sqlType(f.getType()));
            // Only a field named exactly id becomes the key, and it is not autoincrement, so an
            // int id left at 0 is saved as 0 and such rows replace one another; afinal also
            // accepts _id or an Id-annotated field and lets SQLite number int and long ids.
            if (f.getName().equals("id")) {
                sql.append(" PRIMARY KEY");
            }
            sep = ", ";
        }
        db.execSQL(sql.append(')').toString());
        tables.add(clazz);
    }

    private static String table(Class<?> clazz) {
        return clazz.getName().replace('.', '_').replace('$', '_');
    }

    /** The storable fields: non-static, non-transient, of a type with a column type. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                        && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * Only these types get a column; fields of other types, such as float or Date, are silently
     * left out, though afinal stores them.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class) {
            return "REAL";
        }
        return null;
    }

    /** Column name to SQL parameter value; nulls are kept only when withNulls is set. */
    private static Map<String, Object> values(Object entity, boolean withNulls) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        try {
            for (Field f : fields(entity.getClass())) {
                Object v = f.get(entity);
                if (v instanceof Boolean) {
                    v = ((Boolean) v) ? 1L : 0L;
                }
                if (v != null || withNulls) {
                    values.put(f.getName(), v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) {
            return c.getString(i);
        }
        if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        }
        if (t == long.class || t == Long.class) {
            return c.getLong(i);
        }
        if (t == boolean.class || t == Boolean.class) {
            return c.getInt(i) != 0;
        }
        return c.getDouble(i);
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("FinalDb needs a no-argument constructor in " + clazz.getName(), e);
        }
    }
}
