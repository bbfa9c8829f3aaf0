/*
 * Exposes to JavaScript a mixed set of native helpers: Facebook app id access, Umeng page and
 * event logging, file-system listing and removal, and SQLite queries against per-name database
 * files. Every bridge method answers through its Promise. File and database work shares
 * getHomeDir, so databases live in the same directory that homedir reports. All database calls go
 * through the one Sqlite instance held by this module, and releaseAllDatabase is called on that
 * same instance.
 */
package com.valrolia.story.react.module;

import com.valrolia.story.tools.Secure;
import com.valrolia.story.tools.Sqlite;
import com.facebook.FacebookSdk;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

@ReactModule(name = AdditionalApi.MODULE_NAME)

public class AdditionalApi extends ReactContextBaseJavaModule{

    public static final String MODULE_NAME = "BNAdditionalApi";
    /**
     * One helper for the module's lifetime, shared by queryDatabase and releaseAllDatabase.
     */
    private Sqlite sqlite = new Sqlite();

    public AdditionalApi(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setFaceBookAppId(String facebookAppId, Promise promise) {
        // An empty id turns this into a getter that resolves the current id. Any other value
        // replaces the id and resolves true.
        if (facebookAppId.length() == 0) {
            promise.resolve(FacebookSdk.getApplicationId());
        } else {
            FacebookSdk.setApplicationId(facebookAppId);
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void logScreenChange(String screenName, String nextScreenName, Promise promise) {
        // The old screen's page is closed before the new one is opened, so both calls can come
        // from one navigation. Either name may be null or empty to skip its half.
        try {
            if (screenName != null && screenName.length() > 0) {
                MobclickAgent.onPageEnd(screenName);
            }
            if (nextScreenName != null && nextScreenName.length() > 0) {
                MobclickAgent.onPageStart(nextScreenName);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        promise.resolve(true);
    }
    @ReactMethod
    void logEvent(String key, ReadableMap data, Promise promise) {
        // A logging failure is only printed, and the promise still resolves true.
        try {
            MobclickAgent.onEventObject(getCurrentActivity(), key, data.toHashMap());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private String getHomeDir() {
        // The app-specific external directory is preferred. If it is missing or cannot be created,
        // the exception path falls back to internal storage, so this never returns null.
        try {
            File dir = getReactApplicationContext().getExternalFilesDir(null);
            dir.mkdirs();
            if (!dir.exists()) {
                // Forces the fallback when mkdirs could not create the directory.
                throw new Exception("");
            }
            return dir.getAbsolutePath();
        }catch (Exception ex) {
            return getReactApplicationContext().getFilesDir().getAbsolutePath();
        }
    }

    @ReactMethod
    void homedir(Promise promise) {
        try {
            promise.resolve(getHomeDir());
        }catch(Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void listDir(String path, Promise promise){
        try{
            // Lists only direct children, each as a map with path and type flags. A path that is
            // not a listable directory makes the loop throw, and the promise is rejected.
            File file = new File(path);
            WritableArray files=new WritableNativeArray();
            for(File f:file.listFiles()) {
                WritableMap node = new WritableNativeMap();
                node.putString("path", f.getAbsolutePath());
                node.putBoolean("isFile", f.isFile());
                node.putBoolean("isDirectory", f.isDirectory());
                if (f.isFile()) {
                    // Size is sent only for files, as a double because the bridge has no long
                    // type.
                    node.putDouble("length", f.length());
                }
                files.pushMap(node);
            }
            promise.resolve(files);
        } catch(Throwable ex){
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void remove(String path, boolean recursive, Promise promise) {
        try {
            promise.resolve(remove(new File(path), recursive));
        } catch(Throwable ex) {
            promise.reject(ex);
        }
    }

    /**
     * Resolves true only when everything was deleted. A plain file is deleted directly. A
     * directory is deleted only when recursive is true and every child was removed first, since a
     * non-empty directory cannot be deleted. The first failing child stops the walk and leaves its
     * later siblings in place. A directory with recursive false returns false untouched. Example:
     * dir/{a, b}, where deleting a fails, returns false, and b and dir remain.
     */
    private boolean remove(File file, boolean recursive) {
        if (file.isFile()) {
            return file.delete();
        }

        if (file.isDirectory() && recursive) {
            boolean ok = true;
            for (File f: file.listFiles()) {
                // ok is overwritten on each pass, which is valid only because the break leaves the
                // loop at the first false.
                ok = remove(f, recursive);
                if (!ok) {
                    break;
                }
            }
            if (!ok) {
                return ok;
            }
            return file.delete();
        }
        return false;
    }

    @ReactMethod
    void queryDatabase(ReadableMap config, ReadableArray statements, Promise promise) {
        try {
            String name = config.getString("name");
            final boolean transaction = config.getBoolean("transaction");
            final boolean autocreate = config.getBoolean("autoCreate");
            // The database file name is the MD5 of the logical name, placed in the home directory.
            // The same name therefore always maps to the same file.
            final String dbpath = getHomeDir() + "/" + Secure.md5(name);
            ArrayList<Sqlite.Query> queries = new ArrayList<>();
            for (int i = 0; i < statements.size(); i++) {
                ReadableMap statement = statements.getMap(i);
                Sqlite.Query query = new Sqlite.Query();
                query.sql = statement.getString("sql");
                query.params = new ArrayList<>();
                ReadableArray params = statement.getArray("params");
                for (int j = 0; j < params.size(); j++) {
                    // Every parameter is read as a string, so JavaScript must send numbers already
                    // converted.
                    String param = params.getString(j);
                    query.params.add(param);
                }
                queries.add(query);
            }
            // Passes the config values as a QueryConfig whose accessors return the captured
            // finals, together with the statement list.
            promise.resolve(sqlite.execute(new Sqlite.QueryConfig() {
                @Override
                public String dbpath() { return dbpath; }

                @Override
                public boolean transaction() { return transaction; }

                @Override
                public boolean autocreate() { return autocreate; }
            }, queries));
        }catch(Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void releaseAllDatabase(Promise promise) {
        sqlite.releaseAllDatabase();
        promise.resolve(null);
    }
}
