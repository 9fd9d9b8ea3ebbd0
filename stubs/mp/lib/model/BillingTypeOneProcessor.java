package mp.lib.model;

/** Stand-in for the billing library's processor of billing type 1; cancel ends its payment. */
public class BillingTypeOneProcessor extends DefaultPaymentProcessor {
    public void cancel() {
        stop();
    }
}
