/*
 * A serializable payment whose save inserts it on the first call (id 0) and updates it by id
 * afterwards, adding a status_queue row each time; find rebuilds a payment from the first matching
 * row, or returns null.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import mp.lib.DatabaseManager;

/**
 * Stand-in for the billing library's payment: its reference, the billing message that pays it,
 * when it began and its status (0 not paid, 1 pending, 2 billed). Saving stores it and queues the
 * status change for StatusUpdateService.
 */
public class Payment implements Serializable {
    private long id;
    private final String billingRef;
    private final String message;
    private final long timestamp;
    private int status;

    public Payment(String billingRef, String message, long timestamp) {
        this.billingRef = billingRef;
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getBillingRef() {
        return billingRef;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public synchronized void save(Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        SQLiteDatabase db = manager.openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("billing_ref", billingRef);
            values.put("message", message);
            values.put("timestamp", timestamp);
            values.put("status", status);
            if (id == 0) {
                id = db.insert("payments", null, values);
            } else {
                db.update("payments", values, "id = ?", new String[] {String.valueOf(id)});
            }
            ContentValues change = new ContentValues();
            change.put("payment_id", id);
            change.put("status", status);
            db.insert("status_queue", null, change);
        } finally {
            manager.closeDatabase();
        }
    }

    public static Payment find(SQLiteDatabase db, String message, String billingRef) {
        Cursor cursor = db.query("payments", new String[] {"id", "timestamp", "status"},
                "message = ? AND billing_ref = ?", new String[] {message, billingRef}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Payment payment = new Payment(billingRef, message, cursor.getLong(1));
            payment.id = cursor.getLong(0);
            payment.status = cursor.getInt(2);
            return payment;
        } finally {
            cursor.close();
        }
    }
}
