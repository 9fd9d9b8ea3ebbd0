/*
 * Runs one payment on screen. onCreate reads the payment from the intent, then starts and binds
 * MpService with the same extras. Once connected, the service gets this activity as its listener
 * and is asked to run the payment. Its main-thread callbacks drive the screen: each input request
 * raises token and rebuilds the actions dialog, each action result replaces the status text, and a
 * payment update ends the screen. Links in the status text go through MpActivityListener.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mp.lib.ActionResult;
import mp.lib.InputRequest;
import mp.lib.model.Action;
import mp.lib.model.BillingAction;
import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.ServiceConfiguration;

/**
 * The payment screen. It starts and binds MpService with its own extras, becomes the service's
 * listener once bound, and runs the payment. Dialogs by id: 0 progress while a billing action
 * runs, 1 the current request's actions, 4 help, 16 the payment's state.
 */
public class MpActivity extends Activity implements PaymentProcessor.Listener {
    /** The payment to run, and on finishing the result, under this extra. */
    public static final String EXTRA_PAYMENT = "com.fortumo.android.extra.PAYMENT";

    /** Closes a dialog on the back key. */
    static final DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the release of the back key closes the dialog, and returning true consumes it;
            // every other key keeps the dialog's default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                return true;
            }
            return false;
        }
    };

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected, so onDestroy checks it
     * before detaching.
     */
    MpService service;
    /**
     * Read from the launching intent and replaced by each update the service reports; showContent
     * needs it set.
     */
    Payment payment;
    /** Counts input requests; the billing action started from a request carries its token. */
    int token;
    ServiceConfiguration serviceConfig;
    /**
     * The request that dialog 1 lists; while it is null, id 1 falls through to the superclass.
     */
    private InputRequest request;
    private TextView content;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MpService.LocalBinder) binder).getService();
            // The listener is bound before runPayment, so callbacks that the run posts to the main
            // thread reach this activity instead of being dropped.
            service.setListener(MpActivity.this);
            serviceConfig = service.paymentConfig;
            service.runPayment(payment);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede showContent, which reads the billing reference from it.
        payment = (Payment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
        content = new TextView(this);
        // Without a movement method, the links in the text would not respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        setContentView(content);
        showContent("Connecting to the payment service...");

        // Copying every extra hands the service its configuration bundle as well as the payment.
        // Starting the service before binding keeps it alive past the unbind in onDestroy.
        Intent intent = new Intent(this, MpService.class).putExtras(getIntent());
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // After this, the service's runnables find no listener and drop anything posted late,
            // so nothing reaches a destroyed screen.
            service.setListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    /** The payment, a status line and the screen's links, each handed to MpActivityListener. */
    private void showContent(String status) {
        // The reference and the status are HTML-escaped so their text cannot become markup; for
        // example, a tap on State leads to dialog 16.
        SpannableString text = new SpannableString(Html.fromHtml("<b>Payment " + TextUtils.htmlEncode(payment.getBillingRef())
                + "</b><br>" + TextUtils.htmlEncode(status) + "<br><a href=\"fortumo:dialog/action\">Pay</a>"
                + " | <a href=\"fortumo:dialog/state\">State</a> | <a href=\"fortumo:dialog/help\">Help</a>"
                + " | <a href=\"fortumo:dialog/terms\">Terms</a> | <a href=\"fortumo:dialog/restart\">Restart</a>"
                + " | <a href=\"fortumo:finish\">Close</a>"));
        final MpActivityListener listener = new MpActivityListener(this);
        // Each parsed span is swapped for one over the same range whose click goes to handleUrl
        // instead of the default viewer. The original is removed so a tap fires only once.
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new URLSpan(link.getURL()) {
                @Override
                public void onClick(View widget) {
                    listener.handleUrl(getURL());
                }
            }, text.getSpanStart(link), text.getSpanEnd(link), 0);
            text.removeSpan(link);
        }
        content.setText(text);
    }

    Dialog createTermsDialog() {
        return new AlertDialog.Builder(this).setTitle("Terms")
                .setMessage("The price is charged through your mobile operator once the payment is confirmed.").create();
    }

    /** Runs the payment again from its first request. */
    void restart() {
        service.runPayment(payment);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            // Not cancelable, so it stays up until the next request, result or update removes it.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Processing payment...");
            progress.setCancelable(false);
            return progress;
        } else if (id == 1 && request != null) {
            final List<Action> actions = request.getActions();
            String[] names = new String[actions.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = actions.get(i).getName();
            }
            return new AlertDialog.Builder(this).setTitle(request.getMessage()).setOnKeyListener(dialogKeyListener)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rows match actions by index; for example, the second row runs
                            // actions.get(1).
                            new MpActivityListener(MpActivity.this).onActionEvent(actions.get(which));
                        }
                    }).create();
        } else if (id == 4) {
            return new AlertDialog.Builder(this).setTitle("Help")
                    .setMessage("Choose Pay to pay for this item, or Cancel to leave without paying.").create();
        } else if (id == 16) {
            // The status is used as an index: 0 is Not paid, 1 Pending, 2 Paid.
            String[] states = {"Not paid", "Pending", "Paid"};
            return new AlertDialog.Builder(this).setTitle("Payment state").setMessage(states[payment.getStatus()]).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onInputRequested(InputRequest inputRequest) {
        request = inputRequest;
        token++;
        removeDialog(0);
        // Removing dialog 1 before showing it drops the cached dialog, so onCreateDialog rebuilds
        // the list from the new request. Removing dialog 0 closes the progress dialog.
        removeDialog(1);
        showDialog(1);
    }

    @Override
    public void onActionResult(ActionResult result) {
        removeDialog(0);
        showContent(result.getMessage());
    }

    /** A finished billing action coming back: the waiting processor goes on with it. */
    @Override
    public void startAction(BillingAction action, Payment actionPayment, int actionToken) {
        // Only the action is forwarded; the payment and the token are not used.
        service.deliverAction(action);
    }

    /** Ends the screen with the payment as its result. */
    @Override
    public void onPaymentUpdated(Payment updated) {
        payment = updated;
        removeDialog(0);
        removeDialog(1);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT, updated));
        finish();
    }
}
