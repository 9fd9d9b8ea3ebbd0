package mp.lib.model;

import android.content.Context;

import mp.lib.ActionResult;

/**
 * Stand-in for the billing library's action that asks the back end to bill a payment. There is
 * no back end: the request is only noted as sent, and the payment stays unpaid.
 */
public class BillingAction extends Action {
    public BillingAction(String name) {
        super(name);
    }

    public ActionResult execute(Context context, Payment payment) {
        return new ActionResult("Payment request for " + payment.getBillingRef() + " sent");
    }
}
