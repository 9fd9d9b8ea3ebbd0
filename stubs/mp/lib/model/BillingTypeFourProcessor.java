package mp.lib.model;

/** Stand-in for the billing library's processor of billing type 4; cancel ends its payment. */
public class BillingTypeFourProcessor extends DefaultPaymentProcessor {
    public void cancel() {
        stop();
    }
}
