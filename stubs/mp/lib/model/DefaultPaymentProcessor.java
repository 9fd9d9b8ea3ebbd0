package mp.lib.model;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mp.lib.DatabaseManager;
import mp.lib.InputRequest;

/**
 * Stand-in for the billing library's processor. Each payment runs on its own thread: it asks for
 * input (a billing action to pay, a plain action to cancel) until an action is handled, then marks
 * the payment pending (1) after the billing action or reset (0) after cancel, and reports it.
 * Nothing here bills a payment (2).
 */
public class DefaultPaymentProcessor implements PaymentProcessor {
    private final Map<String, String> parameters = new HashMap<String, String>();
    private volatile Listener listener;
    private volatile Action handled;
    private volatile Thread worker;

    @Override
    public void initialize(Context context, DatabaseManager databaseManager) {
    }

    @Override
    public void setConfiguration(ServiceConfiguration configuration) {
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public synchronized String getParameter(String key) {
        return parameters.get(key);
    }

    @Override
    public void process(final Payment payment, Map extras) {
        stop();
        handled = null;
        worker = new Thread("Payment " + payment.getBillingRef()) {
            @Override
            public void run() {
                BillingAction pay = new BillingAction("Pay");
                Action cancel = new Action("Cancel");
                while (handled == null) {
                    Listener l = listener;
                    if (l == null || worker != this) {
                        return;
                    }
                    l.onInputRequested(new InputRequest("Pay for " + payment.getBillingRef() + "?", Arrays.asList(pay, cancel)));
                }
                if (worker != this) {
                    return;
                }
                synchronized (payment) {
                    payment.setStatus(handled instanceof BillingAction ? 1 : 0);
                }
                Listener l = listener;
                if (l != null) {
                    l.onPaymentUpdated(payment);
                }
            }
        };
        worker.start();
    }

    @Override
    public void handleAction(Action action) {
        handled = action;
    }

    @Override
    public void stop() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
        }
    }
}
