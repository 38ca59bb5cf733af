/*
 * Persists print job ids in SQLite so that a document id is accepted for printing at most once: a
 * job enters as pending, moves to its final state by update, and stays recorded.
 */
package bzh.caisse.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Local no-reprint ledger; unfinished jobs become unknown instead of pending forever. */
public final class JobLedger extends SQLiteOpenHelper {
  public JobLedger(Context context) {
    super(context, "print-jobs.db", null, 1);
    // Opening here runs onCreate for a new file, so the update always finds the table.
    getWritableDatabase().execSQL("UPDATE jobs SET state='unknown' WHERE state='pending'");
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE jobs(id TEXT PRIMARY KEY,state TEXT NOT NULL,updated INTEGER NOT NULL)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change makes opening throw; no upgrade path alters existing rows.
    throw new IllegalStateException("Migration requise");
  }

  /**
   * Null means the id has no row. The methods lock this ledger, so the worker and the print
   * listener never interleave writes.
   */
  public synchronized String state(String id) {
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT state FROM jobs WHERE id=?", new String[]{id})) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  /**
   * CONFLICT_IGNORE turns an existing id into -1, so false means the id was already recorded.
   */
  public synchronized boolean claim(String id) {
    ContentValues row = new ContentValues();
    row.put("id", id); row.put("state", "pending"); row.put("updated", System.currentTimeMillis());
    return getWritableDatabase().insertWithOnConflict("jobs", null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1;
  }

  /**
   * Throws unless exactly one row changed, that is, when the id was never claimed; EpsonPrinter
   * reports that case as unknown.
   */
  public synchronized void finish(String id, String state) {
    ContentValues row = new ContentValues();
    row.put("state", state); row.put("updated", System.currentTimeMillis());
    if (getWritableDatabase().update("jobs", row, "id=?", new String[]{id}) != 1)
      throw new IllegalStateException("Print journal missing");
  }
}
