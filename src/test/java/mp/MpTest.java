/*
 * Tests MpActivity and MpService together under Robolectric. setUp resets the DatabaseManager
 * singleton and gives the telephony manager a network operator code. launch wires a service to the
 * screen the way the system would and waits for the payment's first input request to show dialog
 * 1. Results are read from the screen's result intent, the database, the status update queue and
 * the started services, after idling the main looper or waiting on background threads.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavano.android.networklink.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.KeyEvent;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import mp.lib.DatabaseManager;
import mp.lib.model.BillingAction;
import mp.lib.model.BillingTypeFourProcessor;
import mp.lib.model.BillingTypeOneProcessor;
import mp.lib.model.DefaultPaymentProcessor;
import mp.lib.model.Payment;
import mp.lib.model.ServiceConfiguration;
import mp.lib.model.StatusUpdateQueue;

/** The payment screen and its service, as they join. */
@RunWith(RobolectricTestRunner.class)
public class MpTest {
    /**
     * The extra under which the service finds its configuration bundle; launch and startService
     * both put the bundle there.
     */
    static final String EXTRA_SERVICE = "com.fortumo.android.extra.SERVICE";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A new process: the database manager's singleton starts over.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        // The default processor is expected to split this into mcc 310 and mnc 260.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
    }

    static Bundle serviceBundle(int billingType, String braintreeKey) {
        Bundle bundle = new Bundle();
        bundle.putInt(ServiceConfiguration.SERVICE_COUNT, 1);
        bundle.putInt(ServiceConfiguration.BILLING_TYPE, billingType);
        bundle.putString(ServiceConfiguration.BRAINTREE_KEY, braintreeKey);
        return bundle;
    }

    static MpService startService(Bundle bundle) {
        return Robolectric.buildService(MpService.class, new Intent().putExtra(EXTRA_SERVICE, bundle)).create().startCommand(0, 1).get();
    }

    /** The system's part: the service created for the screen's intent and its binder handed to the screen. */
    static MpActivity launch(Bundle bundle, Payment payment) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MpActivity.class).putExtra(EXTRA_SERVICE, bundle).putExtra(MpActivity.EXTRA_PAYMENT, payment);
        // Built from the screen's own intent, so the service reads the same bundle and payment.
        MpService service = Robolectric.buildService(MpService.class, intent).create().startCommand(0, 1).get();
        // Registering the binder makes the screen's bindService connect to this instance, whose
        // onServiceConnected then starts the payment.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class), service.onBind(intent));
        MpActivity activity = Robolectric.buildActivity(MpActivity.class, intent).setup().get();
        // The first request is the point where token becomes 1 and dialog 1 exists, which every
        // launching test relies on.
        waitFor("the payment's first request", () -> shadowOf(activity).getDialogById(1) != null);
        return activity;
    }

    static AlertDialog dialog(MpActivity activity, int id) {
        return (AlertDialog) shadowOf(activity).getDialogById(id);
    }

    static TextView content(MpActivity activity) {
        return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void clickLink(MpActivity activity, String url) {
        TextView content = content(activity);
        Spanned text = (Spanned) content.getText();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            if (link.getURL().equals(url)) {
                // Calls the replacement span, which routes the URL to MpActivityListener; idling
                // then runs whatever that posted.
                link.onClick(content);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object processor(MpService service) {
        // Read by reflection; null when the bundle declares no services.
        return ReflectionHelpers.getField(service, "processor");
    }

    @Test
    public void billingTypePicksTheProcessorAndTheDeviceGivesMccAndMnc() {
        // Billing types 1 and 4 get their own processors, and any other value, such as 7, gets the
        // default one, which also takes mcc and mnc from the operator code.
        assertEquals(BillingTypeOneProcessor.class, processor(startService(serviceBundle(1, null))).getClass());
        assertEquals(BillingTypeFourProcessor.class, processor(startService(serviceBundle(4, null))).getClass());
        DefaultPaymentProcessor other = (DefaultPaymentProcessor) processor(startService(serviceBundle(7, null)));
        assertEquals(DefaultPaymentProcessor.class, other.getClass());
        assertEquals("310", other.getParameter("mcc"));
        assertEquals("260", other.getParameter("mnc"));
        Bundle none = serviceBundle(1, null);
        none.putInt(ServiceConfiguration.SERVICE_COUNT, 0);
        // A service count of 0 leaves no processor at all.
        assertNull(processor(startService(none)));
    }

    @Test
    public void payingThroughTheRequestsBillingActionLeavesThePaymentPendingSavedAndQueued() {
        MpActivity activity = launch(serviceBundle(7, null), new Payment("ref-1", "PAY 1", System.currentTimeMillis()));
        AlertDialog actions = dialog(activity, 1);
        assertEquals("Pay for ref-1?", shadowOf(actions).getTitle().toString());
        assertEquals("Cancel", shadowOf(actions).getItems()[1].toString());
        // Item 0 is the paying action and item 1 is Cancel; choosing 0 runs the billing action in
        // the background with the progress dialog up.
        shadowOf(actions).clickOnItem(0);
        assertTrue(shadowOf(activity).getDialogById(0).isShowing());

        waitFor("the payment update", activity::isFinishing);
        Payment result = (Payment) shadowOf(activity).getResultIntent().getSerializableExtra(MpActivity.EXTRA_PAYMENT);
        // Status 1 is pending: the payment is saved with it, one status update is queued, and
        // StatusUpdateService is started.
        assertEquals(1, result.getStatus());
        assertEquals(1, Payment.find(DatabaseManager.getInstance(app).openDatabase(), "PAY 1", "ref-1").getStatus());
        StatusUpdateQueue queue = new StatusUpdateQueue(app);
        queue.load();
        assertEquals(1, queue.size());
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(StatusUpdateService.class.getName())));
    }

    @Test
    public void cancelResetsThePayment() {
        MpActivity activity = launch(serviceBundle(7, null), new Payment("ref-1", "PAY 1", System.currentTimeMillis()));
        // Cancel finishes the screen with status 0.
        shadowOf(dialog(activity, 1)).clickOnItem(1);
        waitFor("the payment update", activity::isFinishing);
        assertEquals(0, ((Payment) shadowOf(activity).getResultIntent().getSerializableExtra(MpActivity.EXTRA_PAYMENT)).getStatus());

        Payment pending = new Payment("ref-5", "PAY 5", System.currentTimeMillis());
        pending.setStatus(1);
        // With billing type 7, cancelPayment leaves a pending payment at status 1; with type 4 it
        // resets the payment to 0.
        startService(serviceBundle(7, null)).cancelPayment(pending);
        assertEquals(1, pending.getStatus());
        startService(serviceBundle(4, null)).cancelPayment(pending);
        assertEquals(0, pending.getStatus());
    }

    @Test
    public void incomingBillingMessagesReachOnlyKnownPendingOrBilledPayments() {
        MpService service = startService(serviceBundle(7, null));
        StringBuilder updates = new StringBuilder();
        // A plain instance serves only as listener; it is never created as an activity, so only
        // onPaymentUpdated is exercised.
        service.setListener(new MpActivity() {
            @Override
            public void onPaymentUpdated(Payment payment) {
                updates.append(payment.getBillingRef()).append(' ');
            }
        });
        long now = System.currentTimeMillis();
        Payment pending = new Payment("ref-2", "PAY 2", now);
        pending.setStatus(1);
        pending.save(app);
        // Four hours old, as is the billed payment below.
        Payment old = new Payment("ref-3", "PAY 3", now - 4 * 3600 * 1000L);
        old.setStatus(1);
        old.save(app);
        Payment billed = new Payment("ref-4", "PAY 4", now - 4 * 3600 * 1000L);
        billed.setStatus(2);
        billed.save(app);

        assertFalse(service.processPayment("ref-x", "UNKNOWN", "now"));
        assertTrue(service.processPayment("ref-2", "PAY 2", "now"));
        // A pending payment is accepted only when recent, a billed one whatever its age, and an
        // unknown one never.
        assertFalse(service.processPayment("ref-3", "PAY 3", "now"));
        assertTrue(service.processPayment("ref-4", "PAY 4", "now"));
        // The listener hears of them on the main thread.
        assertEquals("", updates.toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Updates arrive in posting order, ref-2 before ref-4.
        assertEquals("ref-2 ref-4 ", updates.toString());
    }

    @Test
    public void deliveredResultsWakeTheWaitingProcessor() {
        MpActivity activity = launch(serviceBundle(7, null), new Payment("ref-1", "PAY 1", System.currentTimeMillis()));
        assertEquals(1, activity.token);
        // The delivered entries become processor parameters and let the waiting processor go on to
        // its next request, so token reaches 2.
        activity.service.deliverResults(Collections.singletonMap("msisdn", "5550100"));
        waitFor("the next request", () -> activity.token == 2);
        assertEquals("5550100", ((DefaultPaymentProcessor) processor(activity.service)).getParameter("msisdn"));
    }

    @Test
    public void anActionsResultClearsTheTokenOnlyWhenNoNewerActionReplacedIt() throws InterruptedException {
        MpActivity activity = launch(serviceBundle(7, null), new Payment("ref-1", "PAY 1", System.currentTimeMillis()));
        MpService service = activity.service;
        service.startAction(new BillingAction("Pay"), activity.payment, 1);
        // Sleeps while the looper stays idle, that is, until the first action's thread has posted
        // its result, which stays queued.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        service.startAction(new BillingAction("Pay"), activity.payment, 2);
        // The second action set actionToken to 2 first; the result now run carries token 1, so it
        // leaves the token alone.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, service.actionToken);
        // Only the result of the action with token 2 clears the token to 0.
        waitFor("the newer result", () -> service.actionToken == 0);
    }

    @Test
    public void linksOfTheScreenAndTheWebReachTheirTargets() {
        MpActivity activity = launch(serviceBundle(7, null), new Payment("ref-1", "PAY 1", System.currentTimeMillis()));
        clickLink(activity, "fortumo:dialog/help");
        assertTrue(dialog(activity, 4).isShowing());
        clickLink(activity, "fortumo:dialog/state");
        // A new payment has status 0, shown as Not paid.
        assertEquals("Not paid", shadowOf(dialog(activity, 16)).getMessage().toString());
        clickLink(activity, "fortumo:dialog/terms");
        // The terms dialog has no id, so it is found as the latest dialog shown.
        Dialog terms = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Terms", shadowOf((AlertDialog) terms).getTitle().toString());
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(terms.isShowing());

        // Dismissed first, so that the action link visibly reopens it.
        dialog(activity, 1).dismiss();
        clickLink(activity, "fortumo:dialog/action");
        assertTrue(dialog(activity, 1).isShowing());
        clickLink(activity, "fortumo:dialog/restart");
        // Restart runs the payment again, and its first request raises token from 1 to 2.
        waitFor("the restarted payment's request", () -> activity.token == 2);

        MpActivityListener listener = new MpActivityListener(activity);
        listener.handleUrl("https://pay.example/help");
        // An https link opens in another activity with the URL as data; an unknown dialog name and
        // a mailto link start nothing.
        assertEquals("https://pay.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
        listener.handleUrl("fortumo:dialog/unknown");
        listener.handleUrl("mailto:help@pay.example");
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickLink(activity, "fortumo:finish");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void braintreeNeedsAValidPublicKey() throws Exception {
        // A generated RSA public key, encoded and then Base64, is accepted; a string that is not a
        // key and a missing key both make getBraintree return null.
        String key = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        MpActivity activity = launch(serviceBundle(7, key), new Payment("ref-1", "PAY 1", System.currentTimeMillis()));
        MpActivityListener listener = new MpActivityListener(activity);
        assertNotNull(listener.getBraintree());
        activity.serviceConfig = new ServiceConfiguration(app, serviceBundle(7, "bm90IGEga2V5"));
        assertNull(listener.getBraintree());
        activity.serviceConfig = new ServiceConfiguration(app, serviceBundle(7, null));
        assertNull(listener.getBraintree());
    }
}
