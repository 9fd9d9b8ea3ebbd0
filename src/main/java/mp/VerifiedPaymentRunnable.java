package mp;

import mp.lib.model.Payment;

/** A pending payment checked again for an incoming billing message, handed to the listener as an update. */
final class VerifiedPaymentRunnable extends PaymentUpdateRunnable {
    VerifiedPaymentRunnable(MpService service, Payment payment) {
        super(service, payment);
    }
}
