package mp;

import mp.lib.model.Payment;

/** A billed payment found for an incoming billing message, handed to the listener as an update. */
final class CompletedPaymentRunnable extends PaymentUpdateRunnable {
    CompletedPaymentRunnable(MpService service, Payment payment) {
        super(service, payment);
    }
}
