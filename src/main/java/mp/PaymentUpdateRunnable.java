package mp;

import mp.lib.model.Payment;

/** Runs on the main handler; the payment is dropped when no listener is bound. */
class PaymentUpdateRunnable implements Runnable {
    private final MpService service;
    private final Payment payment;

    PaymentUpdateRunnable(MpService service, Payment payment) {
        this.service = service;
        this.payment = payment;
    }

    @Override
    public void run() {
        if (service.listener != null) {
            service.listener.onPaymentUpdated(payment);
        }
    }
}
