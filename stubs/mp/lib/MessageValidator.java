package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Stand-in for the billing back end's check of an incoming billing message. With no back end to
 * confirm it, no message is accepted, so no payment is recorded for it.
 */
public class MessageValidator {
    public MessageValidator(Context context, SQLiteDatabase db) {
    }

    public void validate(String message, String receivedAt, String billingRef) {
        Log.i("MessageValidator", "No billing back end to confirm message " + billingRef + " received at " + receivedAt);
    }
}
