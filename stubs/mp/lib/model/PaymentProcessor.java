package mp.lib.model;

import android.content.Context;

import java.util.Map;

import mp.lib.ActionResult;
import mp.lib.DatabaseManager;
import mp.lib.InputRequest;

/** Stand-in for the billing library's payment processor type and its callbacks. */
public interface PaymentProcessor {
    interface Listener {
        void onPaymentUpdated(Payment payment);

        /** May block until the input arrives. */
        void onInputRequested(InputRequest request);

        void onActionResult(ActionResult result);

        void startAction(BillingAction action, Payment payment, int token);
    }

    void initialize(Context context, DatabaseManager databaseManager);

    void setConfiguration(ServiceConfiguration configuration);

    void setListener(Listener listener);

    void setParameter(String key, String value);

    void process(Payment payment, Map extras);

    void handleAction(Action action);

    void stop();
}
