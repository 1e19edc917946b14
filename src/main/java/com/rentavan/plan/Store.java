/*
 * Persists the planner state held by StateLogic into a local SQLite database, and adds tables for
 * wrong-answer records and practice rounds. On construction it loads rows into the inherited
 * in-memory collections, then imports the legacy SharedPreferences JSON once. Most overridden
 * mutators call the superclass first and then write the affected row at once. Note edits instead
 * schedule a delayed full rewrite through writeNow, which flush, save and exportSnapshot also
 * reach. The wrong and eng_round tables live only in the database and are read and written
 * directly, with no in-memory copy.
 */
package com.rentavan.plan;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Store extends StateLogic {
  private static final String DB = "zsb.db";
  /**
   * Version 3 matches the last onUpgrade step; raising it needs a new oldV block there and the
   * same DDL in onCreate.
   */
  private static final int DB_VER = 3;
  private final SharedPreferences legacy;
  private final Db db;
  /**
   * Bound to the main looper, so the debounced saveTask runs on the main thread.
   */
  private final Handler saveHandler = new Handler(Looper.getMainLooper());
  /**
   * True while saveTask is queued; saveSoon, flush, save and saveTask itself keep this flag in
   * step with the handler queue.
   */
  private boolean savePending;
  /**
   * Clears the flag before writing, so an edit made during or after this write schedules a fresh
   * save.
   */
  private final Runnable saveTask = new Runnable() {
    @Override public void run() {
      savePending = false;
      writeNow();
    }
  };

  public Store(Context c) {
    legacy = c.getSharedPreferences("zsb_state", Context.MODE_PRIVATE);
    db = new Db(c.getApplicationContext());
    // loadAll runs before migrateLegacy so stored rows are in memory before any legacy JSON is
    // applied, and the later writeNow rewrites the tables from whatever state deserialize leaves.
    loadAll();
    migrateLegacy();
  }

  /**
   * Fills the inherited collections; only done rows with v=1 and hard rows with lv above 0 are
   * taken, and a NULL note text becomes an empty string.
   */
  private void loadAll() {
    SQLiteDatabase r = db.getReadableDatabase();
    Cursor c = r.rawQuery("SELECT d, i FROM done WHERE v=1", null);
    while (c.moveToNext()) done.add(key(c.getString(0), c.getString(1)));
    c.close();
    c = r.rawQuery("SELECT d FROM committed", null);
    while (c.moveToNext()) completed.add(c.getString(0));
    c.close();
    c = r.rawQuery("SELECT d, i, ms FROM timing", null);
    while (c.moveToNext()) timing.put(key(c.getString(0), c.getString(1)), c.getLong(2));
    c.close();
    c = r.rawQuery("SELECT d, i, t FROM notes", null);
    while (c.moveToNext()) notes.put(key(c.getString(0), c.getString(1)), c.getString(2) == null ? "" : c.getString(2));
    c.close();
    c = r.rawQuery("SELECT i, lv FROM hard WHERE lv>0", null);
    while (c.moveToNext()) hard.put(c.getString(0), c.getInt(1));
    c.close();
    // Closes the helper's shared connection; later getReadableDatabase or getWritableDatabase
    // calls reopen it.
    r.close();
  }

  /**
   * The 'migrated' kv row is written last, so any exception, which is swallowed, leaves the import
   * to be retried at the next construction.
   */
  private void migrateLegacy() {
    try {
      try (Cursor m = db.getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k='migrated'", null)) {
        if (m.getCount() > 0) return;
      }
      String raw = legacy.getString("state_json", null);
      // A missing or very short value counts as nothing to import and returns without setting the
      // marker, so this check repeats on every start.
      if (raw == null || raw.length() < 10) return;
      deserialize(raw);
      writeNow();
      db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO kv(k,v) VALUES('migrated',?)", new Object[]{nowIso()});
    } catch (Exception ignored) {}
  }

  @Override public void setDone(String d, String id, boolean checked) {
    super.setDone(d, id, checked);
    SQLiteDatabase w = db.getWritableDatabase();
    // Unchecking deletes the row rather than storing v=0, which agrees with loadAll reading only
    // v=1.
    if (checked) {
      ContentValues v = new ContentValues();
      v.put("d", d); v.put("i", id); v.put("v", 1);
      w.insertWithOnConflict("done", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    } else {
      w.delete("done", "d=? AND i=?", new String[]{d, id});
    }
  }

  @Override public void commitDay(String d) {
    super.commitDay(d);
    ContentValues v = new ContentValues();
    v.put("d", d);
    db.getWritableDatabase().insertWithOnConflict("committed", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  @Override public void uncommitDay(String d) {
    super.uncommitDay(d);
    db.getWritableDatabase().delete("committed", "d=?", new String[]{d});
  }

  @Override public void addTiming(String d, String id, long ms) {
    super.addTiming(d, id, ms);
    ContentValues v = new ContentValues();
    // Stores the value timingOf reports after the superclass update, not the ms argument, so the
    // row mirrors the in-memory figure.
    v.put("d", d); v.put("i", id); v.put("ms", timingOf(d, id));
    db.getWritableDatabase().insertWithOnConflict("timing", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  @Override public void bumpHard(String item) {
    super.bumpHard(item);
    saveHard(item);
  }

  @Override public void clearHard(String item) {
    super.clearHard(item);
    saveHard(item);
  }

  private void saveHard(String item) {
    SQLiteDatabase w = db.getWritableDatabase();
    // A missing level counts as 0; a level at or below 0 removes the row, so the table agrees with
    // loadAll's lv>0 filter.
    int level = hardLevel(item) == null ? 0 : hardLevel(item);
    if (level <= 0) w.delete("hard", "i=?", new String[]{item});
    else {
      ContentValues v = new ContentValues();
      v.put("i", item); v.put("lv", level);
      w.insertWithOnConflict("hard", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
  }

  // 记录一次"错":已存在则累计错次数,不存在则新建
  public void addWrong(String item, String type, String question, String day) {
    if (item == null || item.isEmpty()) return;
    if (question == null) question = "";
    if (question.length() > 80) question = question.substring(0, 80);
    SQLiteDatabase w = db.getWritableDatabase();
    int n = 0;
    // The read and the REPLACE are separate statements, and REPLACE also overwrites type, question
    // and ts. Example: a first miss stores n=1; a second miss of the same item reads 1 and stores
    // 2.
    Cursor c = w.rawQuery("SELECT n FROM wrong WHERE i=?", new String[]{item});
    while (c.moveToNext()) n = c.getInt(0);
    c.close();
    ContentValues v = new ContentValues();
    v.put("i", item); v.put("s", type == null ? "" : type); v.put("q", question);
    v.put("ts", System.currentTimeMillis()); v.put("n", n + 1);
    w.insertWithOnConflict("wrong", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  // type 为空则返回全部错题 id,否则按类型过滤
  public List<String> wrongIds(String type) {
    List<String> out = new ArrayList<>();
    SQLiteDatabase r = db.getReadableDatabase();
    // Newest first by ts, which addWrong refreshes on each miss, so a repeated item moves back to
    // the top.
    Cursor c = (type == null || type.isEmpty())
        ? r.rawQuery("SELECT i FROM wrong ORDER BY ts DESC", null)
        : r.rawQuery("SELECT i FROM wrong WHERE s=? ORDER BY ts DESC", new String[]{type});
    while (c.moveToNext()) out.add(c.getString(0));
    c.close();
    return out;
  }

  public int wrongCount() {
    int n = 0;
    Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM wrong", null);
    while (c.moveToNext()) n = c.getInt(0);
    c.close();
    return n;
  }

  public void removeWrong(String item) {
    db.getWritableDatabase().delete("wrong", "i=?", new String[]{item});
  }

  /**
   * Clears the five planner tables only; wrong, kv and eng_round rows stay.
   */
  @Override public void resetAll() {
    super.resetAll();
    SQLiteDatabase w = db.getWritableDatabase();
    w.delete("done", null, null); w.delete("committed", null, null);
    w.delete("timing", null, null); w.delete("notes", null, null); w.delete("hard", null, null);
  }

  @Override public void setNote(String d,String i,String t){
    // Notes are not written row by row; the whole state is rewritten after the debounce delay.
    super.setNote(d,i,t); saveSoon();
  }

  private void saveSoon(){
    // A burst of edits yields one write 700 ms after the first edit, not after the last.
    if(savePending)return;
    savePending=true;
    saveHandler.postDelayed(saveTask,700);
  }

  /**
   * Cancels any queued save and writes immediately, so the database matches memory when this
   * returns.
   */
  public void flush(){
    if(savePending){
      saveHandler.removeCallbacks(saveTask);
      savePending=false;
    }
    writeNow();
  }

  public void save() {
    // If a save is already queued, this skips; the queued task will do the write.
    if (savePending) return;
    writeNow();
  }

  /**
   * Replaces the five planner tables with the in-memory state inside one transaction. If any step
   * throws, endTransaction runs without success, so the previous rows remain.
   */
  private void writeNow(){
    SQLiteDatabase w = db.getWritableDatabase();
    w.beginTransaction();
    try {
      w.delete("done", null, null);
      w.delete("committed", null, null);
      w.delete("timing", null, null); w.delete("notes", null, null); w.delete("hard", null, null);
      for (String k : done) {
        // Composite keys are split at the first '|'; a key without one, or starting with it, is
        // skipped. Example: 'd1|x|y' gives d='d1' and i='x|y'.
        int p = k.indexOf('|');
        if (p <= 0) continue;
        ContentValues v = new ContentValues();
        v.put("d", k.substring(0, p)); v.put("i", k.substring(p + 1)); v.put("v", 1);
        w.insertWithOnConflict("done", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      for (String d : completed) {
        ContentValues v = new ContentValues();
        v.put("d", d);
        w.insertWithOnConflict("committed", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      for (Map.Entry<String, Long> e : timing.entrySet()) {
        int p = e.getKey().indexOf('|');
        if (p <= 0) continue;
        ContentValues v = new ContentValues();
        v.put("d", e.getKey().substring(0, p)); v.put("i", e.getKey().substring(p + 1)); v.put("ms", e.getValue());
        w.insertWithOnConflict("timing", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      for (Map.Entry<String, String> e : notes.entrySet()) {
        int p = e.getKey().indexOf('|');
        if (p <= 0) continue;
        ContentValues v = new ContentValues();
        v.put("d", e.getKey().substring(0, p)); v.put("i", e.getKey().substring(p + 1)); v.put("t", e.getValue());
        w.insertWithOnConflict("notes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      // Null or non-positive levels are left out, as in saveHard.
      for (Map.Entry<String, Integer> e : hard.entrySet()) if (e.getValue() != null && e.getValue() > 0) {
        ContentValues v = new ContentValues();
        v.put("i", e.getKey()); v.put("lv", e.getValue());
        w.insertWithOnConflict("hard", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      w.setTransactionSuccessful();
    } finally {
      w.endTransaction();
    }
  }

  public String exportSnapshot() {
    // Flushes first so any queued save is written before exportJson runs.
    flush();
    return exportJson();
  }

  /**
   * onCreate builds the full version-3 schema. onUpgrade adds only the tables introduced after
   * version 1, and its DDL repeats onCreate's so both paths end with the same tables.
   */
  static class Db extends SQLiteOpenHelper {
    Db(Context c) { super(c, DB, null, DB_VER); }
    @Override public void onCreate(SQLiteDatabase w) {
      w.execSQL("CREATE TABLE IF NOT EXISTS done (d TEXT NOT NULL, i TEXT NOT NULL, v INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (d, i))");
      w.execSQL("CREATE TABLE IF NOT EXISTS committed (d TEXT NOT NULL PRIMARY KEY)");
      w.execSQL("CREATE TABLE IF NOT EXISTS timing (d TEXT NOT NULL, i TEXT NOT NULL, ms INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (d, i))");
      w.execSQL("CREATE TABLE IF NOT EXISTS notes (t TEXT, d TEXT NOT NULL, i TEXT NOT NULL, PRIMARY KEY (d, i))");
      w.execSQL("CREATE TABLE IF NOT EXISTS hard (i TEXT NOT NULL PRIMARY KEY, lv INTEGER NOT NULL DEFAULT 0)");
      w.execSQL("CREATE TABLE IF NOT EXISTS wrong (i TEXT NOT NULL PRIMARY KEY, s TEXT, q TEXT, ts INTEGER NOT NULL DEFAULT 0, n INTEGER NOT NULL DEFAULT 1)");
      w.execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT NOT NULL PRIMARY KEY, v TEXT)");
      w.execSQL("CREATE TABLE IF NOT EXISTS eng_round (id INTEGER PRIMARY KEY AUTOINCREMENT,d TEXT NOT NULL, mode INTEGER NOT NULL, r INTEGER NOT NULL, w INTEGER NOT NULL, ms INTEGER NOT NULL, started INTEGER NOT NULL, rev TEXT UNIQUE, up INTEGER NOT NULL DEFAULT 0)");
      w.execSQL("CREATE INDEX IF NOT EXISTS idx_done_d ON done(d)");
      w.execSQL("CREATE INDEX IF NOT EXISTS idx_timing_d ON timing(d)");
      w.execSQL("CREATE INDEX IF NOT EXISTS idx_wrong_s ON wrong(s)");
    }
    @Override public void onUpgrade(SQLiteDatabase w, int oldV, int newV) {
      if (oldV < 2) {
        w.execSQL("CREATE TABLE IF NOT EXISTS wrong (i TEXT NOT NULL PRIMARY KEY, s TEXT, q TEXT, ts INTEGER NOT NULL DEFAULT 0, n INTEGER NOT NULL DEFAULT 1)");
        w.execSQL("CREATE INDEX IF NOT EXISTS idx_wrong_s ON wrong(s)");
      }
      // The blocks are cumulative, so upgrading from version 1 runs both.
      if (oldV < 3) {
        w.execSQL("CREATE TABLE IF NOT EXISTS eng_round (id INTEGER PRIMARY KEY AUTOINCREMENT,d TEXT NOT NULL, mode INTEGER NOT NULL, r INTEGER NOT NULL, w INTEGER NOT NULL, ms INTEGER NOT NULL, started INTEGER NOT NULL, rev TEXT UNIQUE, up INTEGER NOT NULL DEFAULT 0)");
      }
    }
  }

  public static class EngRound {
    public long id;
    public String day = "";
    public int mode;
    public int right;
    public int wrong;
    public long ms;
    public long started;
    public String rev = "";
    public boolean uploaded;
    public int total() { return right + wrong; }
    /**
     * Integer percentage, truncated: 7 right and 2 wrong gives 700/9 = 77, and no answers gives 0.
     */
    public int rate() { return total() == 0 ? 0 : right * 100 / total(); }
  }

  public void addEngRound(EngRound r) {
    if (r == null) return;
    ContentValues v = new ContentValues();
    v.put("d", r.day); v.put("mode", r.mode); v.put("r", r.right); v.put("w", r.wrong);
    v.put("ms", r.ms); v.put("started", r.started); v.put("rev", r.rev);
    v.put("up", r.uploaded ? 1 : 0);
    // CONFLICT_IGNORE with the UNIQUE rev column drops a round whose rev is already stored, so
    // re-adding the same round changes nothing.
    db.getWritableDatabase().insertWithOnConflict("eng_round", null, v, SQLiteDatabase.CONFLICT_IGNORE);
  }

  public List<EngRound> engRounds(String fromDay) {
    List<EngRound> out = new ArrayList<>();
    Cursor c = (fromDay == null || fromDay.isEmpty())
        ? db.getReadableDatabase().rawQuery("SELECT id,d,mode,r,w,ms,started,rev,up FROM eng_round ORDER BY started DESC", null)
        : db.getReadableDatabase().rawQuery("SELECT id,d,mode,r,w,ms,started,rev,up FROM eng_round WHERE d>=? ORDER BY started DESC", new String[]{fromDay});
    while (c.moveToNext()) {
      EngRound r = new EngRound();
      r.id = c.getLong(0); r.day = c.getString(1); r.mode = c.getInt(2);
      r.right = c.getInt(3); r.wrong = c.getInt(4); r.ms = c.getLong(5);
      r.started = c.getLong(6); r.rev = c.getString(7) == null ? "" : c.getString(7);
      r.uploaded = c.getInt(8) != 0;
      out.add(r);
    }
    c.close();
    return out;
  }

  public List<EngRound> pendingEngRounds() {
    List<EngRound> out = new ArrayList<>();
    // Reads every round, newest first, then filters in memory.
    for (EngRound r : engRounds(null)) if (!r.uploaded) out.add(r);
    return out;
  }

  public void markEngUploaded(String rev) {
    if (rev == null || rev.isEmpty()) return;
    ContentValues v = new ContentValues();
    v.put("up", 1);
    // Matches by rev; an unknown rev updates nothing.
    db.getWritableDatabase().update("eng_round", v, "rev=?", new String[]{rev});
  }

  public int[] engDaily(String day) {
    // Slots hold round count, total right, total wrong and total milliseconds.
    int[] out = new int[4];
    Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*), SUM(r), SUM(w), SUM(ms) FROM eng_round WHERE d=?", new String[]{day});
    if (c.moveToNext()) {
      // Time is clamped, so a sum of 3,000,000,000 ms is stored as 2,147,483,647. With no matching
      // rows, COUNT is 0 and each SUM is NULL.
      out[0] = c.getInt(0); out[1] = c.getInt(1); out[2] = c.getInt(2); out[3] = (int) Math.min(Integer.MAX_VALUE, c.getLong(3));
    }
    c.close();
    return out;
  }
}
