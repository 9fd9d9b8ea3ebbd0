/*
 * Keeps one process-wide helper and reference-counts a shared writable connection: the first
 * openDatabase opens it, and the close that brings the count back to zero closes it.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the billing library's database: payments and their queued status changes in
 * SQLite, one shared connection whose opens and closes are counted.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static DatabaseManager instance;
    private SQLiteDatabase database;
    private int openCount;

    private DatabaseManager(Context context) {
        super(context, "mp.db", null, 1);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE payments (id INTEGER PRIMARY KEY AUTOINCREMENT, billing_ref TEXT, message TEXT, timestamp INTEGER, status INTEGER)");
        db.execSQL("CREATE TABLE status_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, payment_id INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount++ == 0) {
            database = getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (--openCount == 0) {
            database.close();
        }
    }
}
