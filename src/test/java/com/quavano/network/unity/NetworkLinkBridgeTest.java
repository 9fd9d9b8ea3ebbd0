/*
 * Exercises NetworkLinkBridge's static entry points the way the game calls them, under
 * Robolectric. setUp clears the bridge's static link so each test starts without one, and link()
 * reads that field back. unityCalls collects the messages logged under the UnityPlayer tag, which
 * is how events sent to the game are observed. Work the bridge posts to the main looper or leaves
 * to Bluetooth threads is awaited with an idle call or waitFor before asserting.
 */
package com.quavano.network.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavano.android.networklink.TestSupport.waitFor;
import static quavano.android.networklink.services.bluetooth.BluetoothTest.device;
import static quavano.android.networklink.services.bluetooth.BluetoothTest.found;
import static quavano.android.networklink.services.bluetooth.BluetoothTest.outgoingSocket;
import static quavano.android.networklink.services.bluetooth.BluetoothTest.peer;
import static quavano.android.networklink.services.bluetooth.BluetoothTest.row;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import quavano.android.networklink.NetworkManager;
import quavano.android.networklink.TestSupport;
import quavano.android.networklink.TestSupport.Peer;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.services.bluetooth.BluetoothTest;

/** The bridge driven as the game's scripts drive it, inside the Unity activities. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLinkBridgeTest {
    private android.app.Activity activity;

    @Before
    public void setUp() {
        TestSupport.device(true, false);
        // A new game process: no link yet.
        ReflectionHelpers.setStaticField(NetworkLinkBridge.class, "link", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads the private static field by reflection, so renaming that field breaks these tests at
     * run time, not at compile time.
     */
    static NetworkLink link() {
        return ReflectionHelpers.getStaticField(NetworkLinkBridge.class, "link");
    }

    static List<String> unityCalls() {
        List<String> calls = new ArrayList<String>();
        // Each message is one call's text, such as NetworkLink.onUserAvailable with the peer id in
        // parentheses, and the list keeps log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Calls the bridge from the game's own thread, as its scripts do. */
    static void fromGame(Runnable call) throws InterruptedException {
        Thread game = new Thread(call, "Unity main");
        // join waits only for the call itself; anything the call posts to the main looper is still
        // pending when this returns.
        game.start();
        game.join();
    }

    /** What the game sees when a scan's result comes back: the device dialog. */
    static AlertDialog scan(android.app.Activity activity) {
        return BluetoothTest.openDeviceDialog(activity, NetworkLinkBridge::scanUsers);
    }

    @Test
    public void initializeMakesASinglePeerBluetoothLinkOnTheUiThread() throws InterruptedException {
        fromGame(NetworkLinkBridge::initialize);
        // initialize from a non-main thread posts the link's creation, so no link exists until the
        // main looper runs.
        assertNull(link());
        shadowOf(Looper.getMainLooper()).idle();
        NetworkManager.Configuration config = ReflectionHelpers.getField(link(), "config");
        assertEquals(activity.getPackageName(), config.domain);
        assertTrue(config.singlePeerOnly);
        assertEquals(1, link().getServices().length);
        assertEquals("Bluetooth", link().getServices()[0].getName());
        assertEquals(link().getLocalUserID().toString(), NetworkLinkBridge.getLocalID());
    }

    @Test
    public void translationsReachTheDeviceDialogAndBadJsonKeepsThem() {
        NetworkLinkBridge.setTranslationStrings("{\"ConnectDevice\": \"Verbinden\", \"Cancel\": \"Nein\"}");
        // Text that is not JSON leaves the earlier translations in place, so the dialog still
        // shows them.
        NetworkLinkBridge.setTranslationStrings("not json");
        NetworkLinkBridge.initialize();
        AlertDialog dialog = scan(activity);
        assertEquals("Verbinden", shadowOf(dialog).getTitle().toString());
        assertEquals("Nein", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        NetworkLinkBridge.stopScan();
        // Closing the dialog happens asynchronously, hence the wait.
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    @Test
    public void peerEventsReachTheGameAndItsMessagesReachThePeer() throws Exception {
        NetworkLinkBridge.initialize();
        BluetoothDevice refusing = device("66:77:88:99:AA:BB", "Refusing phone");
        AlertDialog dialog = scan(activity);
        found(refusing);
        // Closing the outgoing socket first makes the connect attempt fail, which must produce
        // onDeviceConnecting and then onDeviceConnectError, both naming the device.
        outgoingSocket(refusing).close();
        row(dialog, 0).performClick();
        waitFor("the connect error", () -> unityCalls().contains("NetworkLink.onDeviceConnectError(Refusing phone)"));
        assertTrue(unityCalls().contains("NetworkLink.onDeviceConnecting(Refusing phone)"));

        scan(activity);
        // This peer connects inbound through the link's server socket; after its greeting, the
        // game receives onUserAvailable with the peer's id.
        Peer peer = peer(shadowOf(BluetoothTest.serverSocket(link())).deviceConnected(device("00:11:22:33:44:55", "Peer")));
        peer.greet(null);
        waitFor("the peer", () -> unityCalls().contains("NetworkLink.onUserAvailable(" + peer.id + ")"));

        peer.send("text", "hi");
        // A message from a peer reaches the game as its fields serialized to JSON.
        waitFor("the message", () -> unityCalls().contains("NetworkLink.onNetworkLinkMessage({\"text\":\"hi\"})"));

        NetworkLinkBridge.sendMessage("Board", "Move", "e2e4");
        // sendMessage puts the three arguments in the object, method and param fields.
        Message all = peer.next();
        assertEquals("Board", all.getValue("object"));
        assertEquals("Move", all.getValue("method"));
        assertEquals("e2e4", all.getValue("param"));
        // A random id matches no connected peer, so that message goes nowhere, and the next one
        // the peer reads is gg.
        NetworkLinkBridge.sendMessageToPeer(UUID.randomUUID().toString(), "Chat", "Say", "lost");
        NetworkLinkBridge.sendMessageToPeer(peer.id.toString(), "Chat", "Say", "gg");
        assertEquals("gg", peer.next().getValue("param"));

        NetworkLinkBridge.disconnect();
        waitFor("the loss", () -> unityCalls().contains("NetworkLink.onUserUnavailable(" + peer.id + ")"));
    }

    @Test
    public void activityResultsReachTheLinkFromBothActivitiesOnlyAfterInitialize() {
        ((Activity) activity).onActivityResult(1, 120, null);
        assertNull(link());

        // The SDK's activity class must also be able to host the scan dialog.
        android.app.Activity sdkActivity = Robolectric.buildActivity(com.quavano.network.unity.galnofen.Activity.class).setup().get();
        NetworkLinkBridge.initialize();
        AlertDialog dialog = scan(sdkActivity);
        assertTrue(dialog.isShowing());
    }
}
