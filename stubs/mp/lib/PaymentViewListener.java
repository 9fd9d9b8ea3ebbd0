package mp.lib;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.Action;

/** Stand-in for the billing library's payment view callbacks. */
public interface PaymentViewListener {
    void onActionEvent(Action action);

    void handleUrl(String url);

    Braintree getBraintree();
}
