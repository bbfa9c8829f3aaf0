/*
 * Exposes SQLite databases to JavaScript as a React Native module, with integer handles standing
 * in for open connections. connect opens a database, stores it in mDatabases under its hashCode
 * and returns that number, which execute and disconnect then use to find it. execute converts the
 * bindings to strings and then sends statements that begin with SELECT to rawQuery, returning rows
 * as maps; every other statement goes to execSQL and resolves null. getConstants gives JavaScript
 * the open flags and the database directory, so a handle is only usable between connect and
 * disconnect.
 */
package com.valrolia.story.react.module;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SQLiteConnection extends ReactContextBaseJavaModule {

  private static String TAG = "SQLiteConnection";
  /**
   * Open databases keyed by the handle connect returned; only connect adds entries and only
   * disconnect removes them.
   */
  private Map<Integer, SQLiteDatabase> mDatabases = new HashMap<>();

  public SQLiteConnection(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("OPEN_READWRITE", SQLiteDatabase.OPEN_READWRITE);
    constants.put("OPEN_READONLY", SQLiteDatabase.OPEN_READONLY);
    constants.put("NO_LOCALIZED_COLLATORS", SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    constants.put("CREATE_IF_NECESSARY", SQLiteDatabase.CREATE_IF_NECESSARY);
    constants.put("ENABLE_WRITE_AHEAD_LOGGING", SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
    // getDatabasePath resolves a name inside the app's database directory, and taking its parent
    // yields the directory itself, so the placeholder file never has to exist.
    constants.put("DATABASE_PATH", getReactApplicationContext().getDatabasePath("$$").getParentFile().getAbsolutePath());

    return constants;
  }

  @ReactMethod
  public void deleteDatabase(String path, Promise promise) {
    // Resolves with deleteDatabase's boolean result instead of rejecting when nothing is deleted.
    promise.resolve(SQLiteDatabase.deleteDatabase(new File(path)));
  }

  @ReactMethod
  public void connect(String path, int flags, Callback callback) {
    try {
      // flags is a bitwise OR of the exported constants, for example OPEN_READWRITE |
      // CREATE_IF_NECESSARY to create a missing file.
      final SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, flags);
      // The hash becomes the handle JavaScript passes back to execute and disconnect.
      final Integer id = db.hashCode();
      mDatabases.put(id, db);
      // Error-first callback: null and the handle on success, only the error's text on failure
      // (the bridge carries no exception objects).
      callback.invoke(null, id);
    } catch (Throwable e) {
      callback.invoke("" + e);
    }
  }

  @ReactMethod
  public void disconnect(Integer dbid) {
    // An unknown handle is ignored, so calling disconnect twice closes the database once and the
    // second call does nothing.
    if(mDatabases.containsKey(dbid)) {
      mDatabases.remove(dbid).close();
    }
  }

  @ReactMethod
  public void execute(Integer dbid, String statement, ReadableArray bindings, Promise promise) {
    try {
      // An unknown handle yields a null database, and the resulting exception rejects the promise
      // like any SQL error.
      promise.resolve(this.execute(mDatabases.get(dbid), statement, toStringArray(bindings)));
    } catch (Throwable e) {
      promise.reject(e);
    }
  }

  private Object execute(SQLiteDatabase db, String statement, String[] args) {
    if(!statement.toUpperCase().trim().startsWith("SELECT")) {
      db.execSQL(statement, args);

      return null;
    }
    else {
      Cursor cursor = db.rawQuery(statement, args);
      WritableArray rows = new WritableNativeArray();

      while(cursor.moveToNext()) {
        int columnCount = cursor.getColumnCount();
        WritableMap row = new WritableNativeMap();

        for(int i = 0; i < columnCount; ++i) {
          String name = cursor.getColumnName(i);
          int type = cursor.getType(i);

          // Only string, integer and float columns are copied, so a NULL or BLOB column leaves its
          // key absent from the row map.
          if(type == Cursor.FIELD_TYPE_STRING)
            row.putString(name, cursor.getString(i));
          else if(type == Cursor.FIELD_TYPE_INTEGER)
            // Read as a 64-bit long; the bridge carries it as a double, exact up to 2^53.
            row.putDouble(name, cursor.getLong(i));
          else if(type == Cursor.FIELD_TYPE_FLOAT)
            row.putDouble(name, cursor.getDouble(i));
        }
        rows.pushMap(row);
      }
      cursor.close();

      return rows;
    }
  }

  /**
   * Every binding is passed as its string form, a whole number without a decimal part (the bridge
   * delivers numbers as doubles). A null binding stays null.
   */
  private String[] toStringArray(ReadableArray in) {
    ArrayList<String> args = new ArrayList<>(in.size());
    for (Object value : in.toArrayList()) {
      // For example 5.0 binds as "5" rather than "5.0", while 2.5 differs from its long value 2
      // and stays "2.5".
      if (value instanceof Double && (Double) value == ((Double) value).longValue()) value = ((Double) value).longValue();
      args.add(value == null ? null : value.toString());
    }
    return args.toArray(new String[]{});
  }

  /**
   * True when the trimmed, upper-cased statement starts with SELECT, INSERT, DELETE or UPDATE.
   */
  private boolean isProtectSQL(String statement) {
    statement = statement.toUpperCase().trim();
    return statement.startsWith("SELECT")
            || statement.startsWith("INSERT")
            || statement.startsWith("DELETE")
            || statement.startsWith("UPDATE");
  }
}
