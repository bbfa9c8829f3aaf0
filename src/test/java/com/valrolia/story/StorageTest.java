/*
 * Robolectric tests for the app's storage modules driven through Bridge: BNAdditionalApi's file
 * calls and batched queryDatabase, AsyncStorageExtension reading React Native's AsyncStorage
 * table, and SQLiteConnection's handle-based calls. Each test starts a fresh bridge. The query and
 * sql helpers build the maps and arrays queryDatabase takes and turn a rejection into its error
 * code string, so a failure shows up as a String result. Results cross the bridge as lists and
 * maps whose numbers are doubles.
 */
package com.valrolia.story;

import static com.valrolia.story.host.Bridge.array;
import static com.valrolia.story.host.Bridge.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.ReadableArray;
import com.valrolia.story.host.Bridge;
import com.valrolia.story.tools.Secure;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private Bridge bridge;

  @Before
  public void start() {
    bridge = Bridge.start(RuntimeEnvironment.getApplication());
  }

  /**
   * Resolves to the batch's results, one list per statement; on rejection it returns the error's
   * code, so callers can tell failure by type.
   */
  private Object query(String name, boolean transaction, boolean autoCreate, Object... statements) {
    Bridge.Result result = bridge.call("BNAdditionalApi", "queryDatabase",
        map("name", name, "transaction", transaction, "autoCreate", autoCreate), array(statements));
    return result.resolved() ? result.value() : result.error().getString("code");
  }

  /**
   * One statement map with its parameters as a bridge array.
   */
  private static Object sql(String sql, Object... params) {
    return map("sql", sql, "params", array(params));
  }

  @Test
  public void homedirListsAndRemovesFilesAndTrees() throws Exception {
    String home = (String) bridge.call("BNAdditionalApi", "homedir").value();
    // homedir is the app's external files directory.
    assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath(), home);
    Files.write(new File(home, "a.txt").toPath(), "abc".getBytes());
    assertTrue(new File(home, "tree/sub").mkdirs());
    Files.write(new File(home, "tree/sub/b.txt").toPath(), "b".getBytes());
    assertTrue(new File(home, "empty").mkdirs());

    List<?> listed = (List<?>) bridge.call("BNAdditionalApi", "listDir", home).value();
    // listDir is not recursive: it gives a.txt, tree and empty, without tree/sub.
    assertEquals(3, listed.size());
    for (Object node : listed) {
      Map<?, ?> entry = (Map<?, ?>) node;
      boolean file = entry.get("path").toString().endsWith("a.txt");
      assertEquals(file, entry.get("isFile"));
      assertEquals(!file, entry.get("isDirectory"));
      // length is given only for files, 3 for the three bytes of abc, and is null for directories.
      assertEquals(file ? 3.0 : null, entry.get("length"));
    }

    assertEquals(true, bridge.call("BNAdditionalApi", "remove", home + "/a.txt", false).value());
    // Without the recursive flag a non-empty directory is not removed and the call returns false,
    // with its files kept.
    assertEquals(false, bridge.call("BNAdditionalApi", "remove", home + "/tree", false).value());
    assertTrue(new File(home, "tree/sub/b.txt").exists());
    assertEquals(true, bridge.call("BNAdditionalApi", "remove", home + "/tree", true).value());
    // Recursive removal also removes an empty directory; a missing path returns false rather than
    // rejecting.
    assertEquals(true, bridge.call("BNAdditionalApi", "remove", home + "/empty", true).value());
    assertEquals(false, bridge.call("BNAdditionalApi", "remove", home + "/missing", true).value());
    assertEquals(0, new File(home).list().length);
    // Listing a missing directory rejects.
    assertTrue(bridge.call("BNAdditionalApi", "listDir", home + "/missing").rejected());
  }

  @Test
  public void queryDatabaseRunsABatchInTheHashedFile() {
    Object results = query("library", true, true,
        sql("CREATE TABLE books (id INTEGER, title TEXT, price REAL)"),
        sql("INSERT INTO books VALUES (?, ?, ?)", "1", "Dune", "9.5"),
        sql("INSERT INTO books VALUES (?, ?, ?)", "2", "Emma", "4.25"),
        sql("SELECT * FROM books WHERE id > ? ORDER BY id", "0"));
    // Statements with no result set give empty lists; the select gives its column names as the
    // first row and then one row per match. Parameters are sent as strings, but the column types
    // make "1" come back as 1.0 and "9.5" as 9.5.
    assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList(
        Arrays.asList("id", "title", "price"), Arrays.asList(1.0, "Dune", 9.5), Arrays.asList(2.0, "Emma", 4.25))), results);
    String home = (String) bridge.call("BNAdditionalApi", "homedir").value();
    // The database file is named by the MD5 of the database name.
    assertTrue(new File(home, Secure.md5("library")).exists());
    // With autoCreate false the existing file is opened; a select with no match gives an empty
    // list, without even the header row.
    assertEquals(Arrays.asList(Arrays.asList()), query("library", false, false, sql("SELECT * FROM books WHERE id > 5")));
  }

  @Test
  public void aFailingStatementRollsTheTransactionBackAndAMissingDatabaseRejects() {
    query("library", false, true, sql("CREATE TABLE books (id INTEGER)"));
    // The second insert fails on a missing table, and with transaction true the first insert is
    // rolled back too.
    Object failed = query("library", true, false,
        sql("INSERT INTO books VALUES (?)", "1"), sql("INSERT INTO nowhere VALUES (?)", "2"));
    assertTrue(failed instanceof String);
    // books is still empty afterwards.
    assertEquals(Arrays.asList(Arrays.asList()), query("library", false, false, sql("SELECT * FROM books")));
    // A missing database with autoCreate false fails, and no file is created for it.
    assertTrue(query("never-made", false, false, sql("SELECT 1")) instanceof String);
    assertFalse(new File((String) bridge.call("BNAdditionalApi", "homedir").value(), Secure.md5("never-made")).exists());
  }

  @Test
  public void handlesArePooledUntilReleased() {
    // a temporary table lives only as long as its connection
    query("pool", false, true, sql("CREATE TEMP TABLE seen (x)"), sql("INSERT INTO seen VALUES (?)", "a"));
    // The temp table is still there, so the second call reused the pooled connection.
    assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("x"), Arrays.asList("a"))),
        query("pool", false, true, sql("SELECT x FROM seen")));
    // After releaseAllDatabase the next call opens a new connection without the temp table, and
    // the select fails.
    assertTrue(bridge.call("BNAdditionalApi", "releaseAllDatabase").resolved());
    assertTrue(query("pool", false, true, sql("SELECT x FROM seen")) instanceof String);
  }

  @Test
  public void asyncStorageExtensionReadsWhatAsyncStorageStored() {
    Map<String, Object> constants = bridge.constants("AsyncStorageExtension");
    // The constants name AsyncStorage's database, table and columns, so script can write its own
    // SQL against them.
    assertEquals("RKStorage", constants.get("DATABASE_NAME"));
    assertEquals("catalystLocalStorage", constants.get("TABLE_CATALYST"));
    assertEquals("key", constants.get("KEY_COLUMN"));
    assertEquals("value", constants.get("VALUE_COLUMN"));
    assertEquals(1.0, constants.get("DATABASE_VERSION"));

    // Writes through React Native's AsyncStorage module; await waits for its asynchronous result.
    Bridge.Result stored = bridge.call("RNC_AsyncSQLiteDBStorage", "multiSet",
        array(array("theme", "dark"), array("font", "serif"))).await();
    assertNull(stored.value());

    // Leading spaces and lower case still count as a select, whose rows come back as key and value
    // maps.
    String select = "  select key, value from catalystLocalStorage order by key";
    assertEquals(Arrays.asList(map("key", "font", "value", "serif").toHashMap(), map("key", "theme", "value", "dark").toHashMap()),
        bridge.call("AsyncStorageExtension", "execute", select).value());
    // Statements other than selects resolve with null.
    Bridge.Result deleted = bridge.call("AsyncStorageExtension", "execute", "DELETE FROM catalystLocalStorage WHERE key = 'font'");
    assertTrue(deleted.resolved());
    assertNull(deleted.value());
    assertEquals(1, ((List<?>) bridge.call("AsyncStorageExtension", "execute", select).value()).size());
    // SQL errors reject.
    assertTrue(bridge.call("AsyncStorageExtension", "execute", "SELECT * FROM nowhere").rejected());
    // Integers come back as doubles, so 1700000000000 reads as 1.7e12.
    assertEquals(Arrays.asList(map("read", 1.7e12).toHashMap()),
        bridge.call("AsyncStorageExtension", "execute", "SELECT 1700000000000 AS read").value());
  }

  @Test
  public void sqliteConnectionCreatesQueriesAndDeletesADatabase() {
    Map<String, Object> constants = bridge.constants("SQLiteConnection");
    String folder = (String) constants.get("DATABASE_PATH");
    // DATABASE_PATH is the folder Android keeps app databases in.
    assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("x").getParent(), folder);
    String path = folder + "/notes.db";
    // Flags are passed as a double; CREATE_IF_NECESSARY lets connect create notes.db.
    double flags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE;
    assertEquals((double) SQLiteDatabase.CREATE_IF_NECESSARY, constants.get("CREATE_IF_NECESSARY"));

    // connect answers through a callback whose first argument is an error, null on success, and
    // whose second is the database handle.
    ReadableArray connected = bridge.call("SQLiteConnection", "connect", path, flags).args();
    assertTrue(connected.isNull(0));
    int db = connected.getInt(1);
    // Statements with no rows resolve with null.
    assertNull(bridge.call("SQLiteConnection", "execute", db, "CREATE TABLE notes (n INTEGER, t TEXT, r REAL, b BLOB, z)", array()).value());
    bridge.call("SQLiteConnection", "execute", db, "INSERT INTO notes VALUES (?, ?, ?, x'00', NULL)", array(7, "first", 0.5));
    bridge.call("SQLiteConnection", "execute", db, "INSERT INTO notes VALUES (?, ?, ?, x'01', NULL)", array(8, "second", 1.5));
    // Rows are maps by column name; the blob column b and the NULL column z are left out of the
    // row.
    assertEquals(Arrays.asList(map("n", 8, "t", "second", "r", 1.5).toHashMap()), bridge.call(
        "SQLiteConnection", "execute", db, "select * from notes where n > ?", array(7)).value());
    assertEquals(Arrays.asList(map("read", 1.7e12).toHashMap()), bridge.call(
        "SQLiteConnection", "execute", db, "SELECT 1700000000000 AS read", array()).value());

    // After disconnect the handle no longer works.
    bridge.call("SQLiteConnection", "disconnect", db);
    assertTrue(bridge.call("SQLiteConnection", "execute", db, "SELECT 1", array()).rejected());
    // deleteDatabase returns true and removes the file.
    assertEquals(true, bridge.call("SQLiteConnection", "deleteDatabase", path).value());
    assertFalse(new File(path).exists());

    // Without CREATE_IF_NECESSARY a missing file cannot be opened, and the callback gets only an
    // error message.
    ReadableArray missing = bridge.call("SQLiteConnection", "connect", path, (double) SQLiteDatabase.OPEN_READWRITE).args();
    assertNotNull(missing.getString(0));
    assertEquals(1, missing.size());
  }
}
