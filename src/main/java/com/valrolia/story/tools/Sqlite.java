/*
 * Runs SQL against on-device SQLite files and returns rows as React Native bridge arrays. Each
 * open database is wrapped in an Sqlite3 and stored under a generated handle, and open, execute
 * and close look it up by that handle. The batch execute reuses idle handles from a per-path pool
 * and runs the queries in order. It can wrap them in BEGIN/COMMIT, with ROLLBACK on failure, and
 * puts the handle back in the pool afterwards. releaseAllDatabase closes every registered
 * database.
 */
package com.valrolia.story.tools;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Sqlite {

  private Map<String, Sqlite3> mReferencedObject = new HashMap<String, Sqlite3>();
  /**
   * Idle handles per database, keyed by the Secure.md5 value of the path; a handle sits here only
   * while no batch is using it.
   */
  private Map<String, ArrayList<String>> mPool = new HashMap<>();

  private String addRef(Sqlite3 database) {
    try {
      // The handle mixes the wrapper's class name, identity hash and current milliseconds; if
      // hashing throws, nothing is registered and null is returned.
      String handle = Secure.md5(database.getClass().getName() + database.hashCode() + (new Date()).getTime());
      mReferencedObject.put(handle, database);
      return handle;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private Sqlite3 getRef(String handle) {
    return mReferencedObject.get(handle);
  }

  private void removeRef(String handle) {
    mReferencedObject.remove(handle);
  }

  @Override
  protected void finalize() throws Throwable {
    for (Iterator<String> iterator = mReferencedObject.keySet().iterator(); iterator.hasNext(); ) {
      String handle = iterator.next();
      mReferencedObject.get(handle).close();
      iterator.remove();
    }
    super.finalize();
  }

  public String open(String path, boolean autoCreate) throws Exception {
    File file = new File(path);
    // With autoCreate false a missing file fails here; otherwise parent directories are made so
    // openOrCreateDatabase can create the file.
    if (!autoCreate && !file.exists()) throw new FileNotFoundException("data base not found");
    file.getParentFile().mkdirs();
    Sqlite3 database = new Sqlite3(file.getAbsolutePath());
    return this.addRef(database);
  }

  public ReadableArray execute(String hash, String sql, ArrayList<String> params) throws Exception {
    // A handle never returned by open, or already closed, gives null here and the call throws
    // NullPointerException.
    return this.getRef(hash).executeSQL(sql, params);
  }

  public void close(String hash) throws Exception {
    this.getRef(hash).close();
    this.removeRef(hash);
  }

  public class Sqlite3 {

    private SQLiteDatabase mDatabase;
    private String mPath;

    public Sqlite3(String path) {
      mPath = path;
      mDatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public ReadableArray executeSQL(String sql, ArrayList<String> params) throws JSONException {
      List<String> args = new ArrayList<String>();
      for (int i = 0; i < params.size(); i++) {
        args.add("" + params.get(i));
      }

      WritableArray result = new WritableNativeArray();
      int type = DatabaseUtils.getSqlStatementType(sql);
      switch (type) {
        case DatabaseUtils.STATEMENT_SELECT:
        case DatabaseUtils.STATEMENT_PRAGMA:
          // Closed once the rows are read, or when reading them fails.
          try (Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]))) {
            // Layout is a header row of column names, then one array per row, e.g.
            // [["id","name"],[1,"a"],[2,"b"]]; with no rows nothing is pushed, not even the names.
            if (c.getCount() > 0) {
              // keys
              WritableArray keys = new WritableNativeArray();
              int keyCount = c.getColumnCount();
              for (int i = 0; i < keyCount; i++) {
                keys.pushString(c.getColumnName(i));
              }
              result.pushArray(keys);
              // values
              do {
                // The cursor starts before row 0, so this first step lands on it; getCount > 0
                // guarantees one pass, and the loop stops after the row where isLast is true.
                c.moveToNext();
                WritableArray values = new WritableNativeArray();
                for (int i = 0; i < keyCount; i++) {
                  switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                      values.pushDouble(c.getLong(i));
                      break;
                    case Cursor.FIELD_TYPE_FLOAT:
                      values.pushDouble(c.getDouble(i));
                      break;
                    default:
                      values.pushString(c.getString(i));
                      break;
                  }
                }
                result.pushArray(values);
                if (c.isLast()) {
                  break;
                }
              } while (true);
            }
          }
          break;
        default:
          mDatabase.execSQL(sql, args.toArray(new String[0]));
          break;
      }
      return result;
    }

    public void close() {
      mDatabase.close();
    }


  }

  public interface QueryConfig {
    String dbpath();
    boolean transaction();
    boolean autocreate();
  }

  public static class Query {
    public String sql;
    public ArrayList<String> params;
  }

  public ReadableArray execute(QueryConfig config, ArrayList<Query> queries) throws Exception {
    String dbpath = config.dbpath();
    boolean transaction = config.transaction();
    boolean autocreate = config.autocreate();

    WritableArray result = new WritableNativeArray();

    String key = Secure.md5(dbpath);
    ArrayList<String> pool = mPool.containsKey(key) ? mPool.get(key) : new ArrayList<>();
    if (!mPool.containsKey(key)) {
      mPool.put(key, pool);
    }

    // take an idle connection out of the pool, or open a new one
    String hash = null;
    // While a batch runs, its handle is absent from the pool, so another batch on the same path
    // takes a different handle or opens a new one.
    if (pool.size() > 0) {
      hash = pool.get(0);
      pool.remove(0);
    }
    if (hash == null) {
      hash = open(dbpath, autocreate);
    }

    try {
      if (transaction)  execute(hash, "BEGIN;", new ArrayList<>());
      for (int i = 0 ; i < queries.size(); i++) {
        Query q = queries.get(i);
        result.pushArray(execute(hash, q.sql, q.params));
      }
      if (transaction)  execute(hash, "COMMIT;", new ArrayList<>());
    } catch (Exception e) {
      // The original exception is rethrown after ROLLBACK, so the caller gets no partial result.
      if (transaction)  execute(hash, "ROLLBACK;", new ArrayList<>());
      throw e;
    } finally {
      // Success or failure, the handle returns to the pool for reuse instead of being reopened.
      pool.add(hash);
    }

    return result;
  }

  public void releaseAllDatabase() {
    // Both maps are replaced before closing, so old handles become unknown; each failed close is
    // logged and the loop goes on.
    Collection<Sqlite3> refs = mReferencedObject.values();
    mReferencedObject = new HashMap<String, Sqlite3>();
    mPool = new HashMap<>();
    for (Sqlite3 s : refs) {
      try {
        s.close();
      } catch (Throwable e) {
        Log.d("SQLiteHelper", "" + e.getLocalizedMessage());
        e.printStackTrace();
      }
    }
  }
}
