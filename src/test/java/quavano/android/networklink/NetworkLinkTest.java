/*
 * Checks under Robolectric how NetworkManager hands out links for an activity, which services a
 * configuration loads, what the test app's screen shows, and how activity results, the lifecycle
 * and the listener thread model reach the Bluetooth service. Each test first sets the device's
 * features through TestSupport.device, builds an activity and then asks
 * NetworkManager.getNetworkLink for a link built from config(). The test that builds
 * NetworkLinkActivity itself clears the activity's static netLink field first, so a link left by
 * an earlier test is not reused.
 */
package quavano.android.networklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.MessageListener;
import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.test.NetworkLinkActivity;

/** The link per activity, the test app's screen, the lifecycle reaching the services. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLinkTest {
    /**
     * Only the domain and the service bitmask are set; every other field keeps the Configuration's
     * default.
     */
    private static NetworkManager.Configuration config(int services) {
        NetworkManager.Configuration config = new NetworkManager.Configuration();
        config.domain = "test.domain";
        config.services = services;
        return config;
    }

    @Test
    public void linksOfOneActivityKeepItsGuid() {
        TestSupport.device(true, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two calls for the same activity must agree on the local user ID, and that ID is kept as
        // a string in the activity's own preferences under NetworkManager.guidFile.
        NetworkLink first = NetworkManager.getNetworkLink(activity, config(NetworkManager.SERVICE_BLUETOOTH));
        NetworkLink second = NetworkManager.getNetworkLink(activity, config(NetworkManager.SERVICE_BLUETOOTH));

        assertEquals(first.getLocalUserID(), second.getLocalUserID());
        assertEquals(first.getLocalUserID().toString(),
                activity.getPreferences(0).getString(NetworkManager.guidFile, null));
        assertEquals("Bluetooth", first.getServices()[0].getName());
    }

    @Test
    public void servicesLoadOnlyWhenAskedForAndSupported() {
        TestSupport.device(true, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device has Bluetooth but not Wifi, so asking for Wifi alone yields no service,
        // asking for all yields just Bluetooth, and once Bluetooth is switched off even
        // SERVICE_ALL yields none.
        assertEquals(0, NetworkManager.getNetworkLink(activity, config(NetworkManager.SERVICE_WIFI)).getServices().length);
        assertEquals(1, NetworkManager.getNetworkLink(activity, config(NetworkManager.SERVICE_ALL)).getServices().length);
        TestSupport.device(false, false);
        assertEquals(0, NetworkManager.getNetworkLink(activity, config(NetworkManager.SERVICE_ALL)).getServices().length);
    }

    @Test
    public void screenShowsButtonsAndUserListAndConnectAsksToBeDiscoverable() {
        TestSupport.device(true, false);
        NetworkLinkActivity activity = TestSupport.launchTestApp();

        assertEquals("Connect", ((Button) activity.findViewById(R.id.connect_button)).getText().toString());
        assertEquals("Post", ((Button) activity.findViewById(R.id.post_button)).getText().toString());
        assertEquals("Invite", ((Button) activity.findViewById(R.id.invite_button)).getText().toString());
        // Work posted to the main looper runs only when it is idled, so the user list adapter is
        // read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.user_list)).getAdapter().getCount());

        activity.findViewById(R.id.connect_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
    }

    @Test
    public void activityResultAndDestroyReachTheBluetoothService() {
        TestSupport.device(true, false);
        // Clearing the static link makes this activity create a fresh one instead of reusing an
        // earlier test's.
        ReflectionHelpers.setStaticField(NetworkLinkActivity.class, "netLink", null);
        ActivityController<NetworkLinkActivity> controller = Robolectric.buildActivity(NetworkLinkActivity.class).setup();
        NetworkLinkActivity activity = controller.get();
        activity.findViewById(R.id.connect_button).performClick();
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // A cancelled discoverable request must leave discovery off.
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // A result code other than RESULT_CANCELED for the link's own request code starts
        // discovery and opens the device dialog.
        activity.onActivityResult(code, 300, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Connect to Device", shadowOf(dialog).getTitle().toString());

        // Taking the activity through pause, stop and destroy must stop the discovery that the
        // accepted request started.
        controller.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void uiThreadModelDeliversCallbacksOnTheMainThread() {
        TestSupport.device(true, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkManager.Configuration config = config(NetworkManager.SERVICE_BLUETOOTH);
        // With UI_THREAD the listener's callbacks are expected on the main looper's thread; the
        // ask below is made with no peer connected, and the test waits for its error callback.
        config.threadModel = NetworkManager.ListenerThreadModel.UI_THREAD;
        NetworkLink link = NetworkManager.getNetworkLink(activity, config);
        List<Thread> threads = new ArrayList<Thread>();
        link.ask(TestSupport.message("text", "anyone?"), new MessageListener() {
            public void messageReply(Message reply) {
            }

            public void messageError(Message message) {
                threads.add(Thread.currentThread());
            }
        });
        // waitFor idles the main looper on each pass, which is what lets a callback posted there
        // run and record its thread.
        TestSupport.waitFor("the error callback", () -> !threads.isEmpty());
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
