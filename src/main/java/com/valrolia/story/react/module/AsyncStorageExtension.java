/*
 * Lets JavaScript run raw SQL on the AsyncStorage database obtained from ReactDatabaseSupplier. It
 * also exports that library's table and column names, so queries can be written against them.
 * Constant values are read from the library by reflection, and fixed defaults are used when a
 * field cannot be read.
 */
package com.valrolia.story.react.module;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class AsyncStorageExtension extends ReactContextBaseJavaModule {

   public AsyncStorageExtension(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
       Map<String, Object> map = new HashMap<>();
       // The name is fixed here instead of read by reflection.
       map.put("DATABASE_NAME", "RKStorage");
       map.put("DATABASE_VERSION", getConstants("DATABASE_VERSION", 1));
       map.put("KEY_COLUMN", getConstants("KEY_COLUMN", "key"));
       map.put("VALUE_COLUMN", getConstants("VALUE_COLUMN", "value"));
       map.put("TABLE_CATALYST", getConstants("TABLE_CATALYST", "catalystLocalStorage"));
       return map;
    }

    /**
     * Looks up a field declared on ReactDatabaseSupplier by name. A static field ignores the
     * object passed to get. If the field does not exist or is not accessible, the failure is
     * printed and the given default is returned.
     */
    private Object getConstants(String name, Object defaultValue) {
        try {
            Field field = ReactDatabaseSupplier.class.getDeclaredField(name);
            return field.get(ReactDatabaseSupplier.class);
        } catch(NoSuchFieldException | IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return defaultValue;
    }

    @ReactMethod
   public void execute(String statement, Promise promise) {
        try {
            // Uses the database that the AsyncStorage library itself opens.
            SQLiteDatabase database = ReactDatabaseSupplier.getInstance(getReactApplicationContext()).get();
            statement = statement.trim();
            // A case-insensitive SELECT prefix on the trimmed text picks the row-returning path.
            // All other statements run through execSQL and resolve null.
            if (statement.toUpperCase().startsWith("SELECT")) {
                // Closed once the rows are read, or when reading them fails.
                try (Cursor cursor = database.rawQuery(statement, new String[] {})) {
                    WritableArray rows = new WritableNativeArray();
                    while (cursor.moveToNext()) {
                        int columnCount = cursor.getColumnCount();
                        WritableMap entry = new WritableNativeMap();
                        for (int i = 0; i < columnCount; i++) {
                            String columnName = cursor.getColumnName(i);
                            int columnType = cursor.getType(i);
                            // NULL and BLOB columns are left out of the row map. Example: key "a"
                            // with a NULL value yields {key: "a"}.
                            if (columnType == Cursor.FIELD_TYPE_STRING) {
                                entry.putString(columnName, cursor.getString(i));
                            } else if (columnType == Cursor.FIELD_TYPE_INTEGER) {
                                // 64-bit, carried by the bridge as a double
                                entry.putDouble(columnName, cursor.getLong(i));
                            } else if (columnType == Cursor.FIELD_TYPE_FLOAT) {
                                entry.putDouble(columnName, cursor.getDouble(i));
                            }
                        }
                        rows.pushMap(entry);
                    }
                    promise.resolve(rows);
                }
            } else {
                database.execSQL(statement);
                promise.resolve(null);
            }
        }catch (Throwable ex) {
            promise.reject(ex);
        }
    }

   @Override
   public String getName() {
       return "AsyncStorageExtension";
   }
}
