/*
 * Forwards Android content-provider change notifications to JavaScript. start resolves a static
 * Uri field named by a "Class.FIELD" string and registers an observer on that Uri and its
 * descendants. It answers with a numeric handle that stop takes back. Each change queries the
 * changed Uri, reads its last row, and emits a ContentObserver.onChange event. Registered
 * observers are held in one map, which stop and invalidate empty.
 */
package com.valrolia.story.react.module;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ContentObserver extends ReactContextBaseJavaModule {
    private static String TAG = ContentObserver.class.getSimpleName();
    /**
     * Keyed by the observer's hashCode, boxed as Integer. The int passed to stop boxes to an equal
     * key.
     */
    private Map<Number, android.database.ContentObserver> mObservers = new HashMap<>();
    public ContentObserver(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }
    @ReactMethod
    public void start(final String sourceUri, Promise promise) {
        try {
            Uri uri = resolveSourceUri(sourceUri);
            android.database.ContentObserver observer = new android.database.ContentObserver(
                    new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // sourceUri is the original "Class.FIELD" string, and it reaches JavaScript as
                    // the event's type.
                    ContentObserver.this.onChange(this, sourceUri, selfChange, uri);
                }
            };
            getReactApplicationContext().getContentResolver().registerContentObserver(uri, true, observer);
            int observerHash = observer.hashCode();
            mObservers.put(observerHash, observer);
            // The hash is the only handle JavaScript receives. It is the value to pass to stop,
            // and it matches the observer field of emitted events.
            promise.resolve(observerHash);
        } catch (Throwable ex) {
            Log.e(TAG, ""+ex);
            ex.printStackTrace();
            promise.reject(ex);
        }
    }

    @ReactMethod
    void stop(int observerHash) {
        // Unknown or already-stopped handles are ignored.
        if (!mObservers.containsKey(observerHash)) {
            return;
        }

        android.database.ContentObserver observer = mObservers.get(observerHash);
        mObservers.remove(observerHash);
        getReactApplicationContext().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * The bridge is torn down: observers that JavaScript never stopped are unregistered too.
     */
    @Override
    public void invalidate() {
        for (android.database.ContentObserver observer : mObservers.values()) {
            getReactApplicationContext().getContentResolver().unregisterContentObserver(observer);
        }
        mObservers.clear();
    }

    private void onChange(android.database.ContentObserver observer, String type, boolean selfChange, Uri uri) {
        WritableMap params = new WritableNativeMap();
        // Example event: {observer: 123, type:
        // "android.provider.MediaStore$Images$Media.EXTERNAL_CONTENT_URI", uri: "...", data:
        // [lastRow]}.
        params.putInt("observer", observer.hashCode());
        params.putString("type", type);
        params.putString("uri", uri.toString());
        WritableArray data = new WritableNativeArray();
        Cursor cursor = null;
        try {
            cursor = getReactApplicationContext().getContentResolver().query(uri, null, null, null, null);
            // Only the last row of the changed Uri is sent, so data holds at most one map.
            cursor.moveToLast();

            int columnCount = cursor.getColumnCount();
            WritableMap node = new WritableNativeMap();
            for (int i = 0; i < columnCount; i++) {
                String columnName = cursor.getColumnName(i);
                int columnType = cursor.getType(i);
                if (columnType == Cursor.FIELD_TYPE_FLOAT) {
                    node.putDouble(columnName, cursor.getDouble(i));
                } else if (columnType == Cursor.FIELD_TYPE_INTEGER) {
                    // 64-bit, carried by the bridge as a double
                    node.putDouble(columnName, cursor.getLong(i));
                } else if (columnType == Cursor.FIELD_TYPE_STRING) {
                    node.putString(columnName, cursor.getString(i));
                }
            }

            data.pushMap(node);
        } catch (Throwable ex) {
            Log.e(TAG, ""+ex);
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        params.putArray("data", data);
        Log.d(TAG, "Emit.onChange: " + uri);
        emit("onChange", params);
    }

    private void emit(String event, Object args) {
        // The event name is prefixed with this module's name, giving ContentObserver.onChange.
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit(TAG + "." + event, args);
    }

    private Uri resolveSourceUri(String sourceUri)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // Everything after the last dot is the field name. Nested classes therefore need the
        // binary form with $, as in android.provider.MediaStore$Images$Media.EXTERNAL_CONTENT_URI.
        // A string with no dot throws here, which rejects start.
        int lastIndexOfDot = sourceUri.lastIndexOf('.');
        String className = sourceUri.substring(0, lastIndexOfDot);
        String fieldName = sourceUri.substring(lastIndexOfDot + 1);
        Field field = Class.forName(className).getDeclaredField(fieldName);
        // A null target means the field must be static.
        return (Uri)field.get(null);
    }
}
