package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import mp.lib.model.Payment;

/**
 * Stand-in for the billing back end's confirmation of a pending payment. With no back end, no
 * payment is confirmed: its status stays as it is.
 */
public class PaymentVerifier {
    public PaymentVerifier(Context context, SQLiteDatabase db) {
    }

    public void verify(Payment payment) {
        Log.i("PaymentVerifier", "No billing back end to confirm payment " + payment.getBillingRef());
    }
}
