package mp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mp.lib.model.Payment;
import mp.lib.model.StatusUpdateQueue;
import quavano.android.networklink.TestSupport;

/**
 * Start of the payment screen: the app's part only (MpActivity started with a service bundle and
 * a payment; the system creating and binding MpService) under Robolectric. Prints the screen and
 * its dialogs while the user pays.
 * Run with: mvn -q test -Dtest=StartPayment
 */
@RunWith(RobolectricTestRunner.class)
public class StartPayment {
    @Test
    public void start() {
        MpActivity activity = MpTest.launch(MpTest.serviceBundle(1, null), new Payment("order-42", "PAY 42", System.currentTimeMillis()));
        printScreen(activity);
        AlertDialog actions = MpTest.dialog(activity, 1);
        System.out.println("Dialog: " + shadowOf(actions).getTitle());
        for (CharSequence item : shadowOf(actions).getItems()) {
            System.out.println("  - " + item);
        }
        System.out.println("Picking " + shadowOf(actions).getItems()[0]);
        shadowOf(actions).clickOnItem(0);
        System.out.println("Dialog: " + shadowOf(MpTest.dialog(activity, 0)).getMessage());
        TestSupport.waitFor("the payment update", activity::isFinishing);
        printScreen(activity);
        Payment result = (Payment) shadowOf(activity).getResultIntent().getSerializableExtra(MpActivity.EXTRA_PAYMENT);
        String[] states = {"not paid", "pending", "paid"};
        System.out.println("Screen closed; payment " + result.getBillingRef() + " is " + states[result.getStatus()]);
        StatusUpdateQueue queue = new StatusUpdateQueue(RuntimeEnvironment.getApplication());
        queue.load();
        System.out.println("Status changes queued for StatusUpdateService: " + queue.size());
    }

    private static void printScreen(MpActivity activity) {
        System.out.println("Screen:\n  " + MpTest.content(activity).getText().toString().replace("\n", "\n  "));
    }
}
