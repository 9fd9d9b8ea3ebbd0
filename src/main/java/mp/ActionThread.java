package mp;

import mp.lib.ActionResult;
import mp.lib.model.BillingAction;
import mp.lib.model.Payment;

/**
 * Runs a billing action off the main thread and hands its result to the service's main-thread
 * handler.
 */
final class ActionThread extends Thread {
    final MpService service;
    final Payment payment;
    final BillingAction action;
    final int token;

    ActionThread(MpService service, Payment payment, BillingAction action, int token) {
        super("ActionThread " + token);
        this.service = service;
        this.payment = payment;
        this.action = action;
        this.token = token;
    }

    @Override
    public void run() {
        ActionResult result = action.execute(service, payment);
        service.handler.post(new ResultRunnable(this, result));
    }
}
