/*
 * Receives events from the payment view and drives the owning activity and its service. Billing
 * actions start a payment action, and other actions are handed to the service. Special URLs open
 * or replace dialogs, restart the flow or finish it, and web links open in an external viewer.
 */
package mp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;

import mp.lib.PaymentViewListener;
import mp.lib.model.Action;
import mp.lib.model.BillingAction;

final class MpActivityListener implements PaymentViewListener {
    private MpActivity activity;

    MpActivityListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActionEvent(Action action) {
        // A billing action shows dialog 0 and starts a background action with the activity's
        // current payment and token; any other action closes dialog 1 and goes straight to the
        // service.
        if (action instanceof BillingAction) {
            activity.showDialog(0);
            activity.service.startAction((BillingAction) action, activity.payment, activity.token);
        } else {
            activity.removeDialog(1);
            activity.service.deliverAction(action);
        }
    }

	@Override
	public final void handleUrl(String url) {
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            final Dialog d = activity.createTermsDialog();
            d.setOnKeyListener(MpActivity.dialogKeyListener);
            d.show();
        } else if (url.equalsIgnoreCase("fortumo:dialog/help")) {
            activity.showDialog(4);
        } else if (url.equalsIgnoreCase("fortumo:dialog/action")) {
            activity.removeDialog(1);
            activity.showDialog(1);
        } else if (url.equalsIgnoreCase("fortumo:dialog/restart")) {
            activity.removeDialog(1);
            activity.restart();
        } else if (url.equalsIgnoreCase("fortumo:finish")) {
            activity.onPaymentUpdated(activity.payment);
        } else if (url.equalsIgnoreCase("fortumo:dialog/state")) {
            activity.showDialog(16);
        } else if ((url.indexOf("http://") == 0) || (url.indexOf("https://") == 0)) {
            try {
                // If starting the viewer throws, the link is silently dropped.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public final Braintree getBraintree() {
        // Builds a new encryptor on each call; returns null when there is no configuration or no
        // key, or when the constructor throws.
        if ((activity.serviceConfig != null) && (activity.serviceConfig.getBraintreeKey() != null)) {
            try {
                return new Braintree(activity.serviceConfig.getBraintreeKey());
            } catch (Exception ignore) {
            }
        }
        return null;
    }	
}
