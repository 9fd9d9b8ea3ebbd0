/*
 * Tests the Bluetooth service end to end with Robolectric's Bluetooth shadows as the device:
 * shadow devices are reported through ACTION_FOUND broadcasts, and a Peer is bound to the streams
 * of a shadow socket so it acts as the remote phone. The helpers open the device dialog by
 * answering the discoverable request, press dialog buttons and rows, and reach the link's server
 * socket through reflection to simulate incoming connections. The tests then connect or accept,
 * exchange greetings, messages, photos, requests and broadcasts, and check that closed streams,
 * ACL disconnects, disconnect() and Cancel remove users and stop discovery.
 */
package quavano.android.networklink.services.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavano.android.networklink.TestSupport.message;
import static quavano.android.networklink.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import quavano.android.networklink.NetworkManager;
import quavano.android.networklink.R;
import quavano.android.networklink.TestSupport;
import quavano.android.networklink.TestSupport.Peer;
import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.interfaces.User;
import quavano.android.networklink.test.NetworkLinkActivity;

/**
 * Connecting, accepting, sending, asking, broadcasting and losing peers over Bluetooth;
 * Robolectric's Bluetooth shadows are the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Its address is found again later under a second device object, which must not add a second
     * row.
     */
    private final BluetoothDevice phone = device("00:11:22:33:44:55", "Peer phone");

    @Before
    public void setUp() {
        // Each test runs on a device with Bluetooth and without Wifi, with the Bluetooth
        // permissions granted.
        TestSupport.device(true, false);
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The socket the link connects with; the shadow hands every device the same one. */
    public static BluetoothSocket outgoingSocket(BluetoothDevice device) throws IOException {
        // The service's app ID is the record UUID; mDevice is set by reflection so the shared
        // socket is tied to this device.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(new BluetoothService().getAppID());
        ReflectionHelpers.setField(socket, "mDevice", device);
        return socket;
    }

    public static Peer peer(BluetoothSocket socket) throws IOException {
        // The peer reads what the link writes into the socket's output and writes into what the
        // link reads, so the two ends cross.
        return new Peer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Presses Connect and answers the discoverable request as the system does; returns the device
     * dialog. A plain activity hands the result to the link as an app does.
     */
    public static AlertDialog openDeviceDialog(Activity activity, Runnable connect) {
        connect.run();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result code of 120 answers the discoverable request as granted, and idling the looper
        // lets the link start discovery and show its dialog.
        shadowOf(activity).receiveResult(request, 120, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static AlertDialog openDeviceDialog(Activity activity, NetworkLink link) {
        link.displayConnectDialog();
        // The link gets the request code of the activity it started itself, so it recognizes the
        // result as its own.
        link.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, 120, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void found(BluetoothDevice device) {
        // ACTION_FOUND with the device in EXTRA_DEVICE, as the system sends it; idling lets the
        // link's receiver add the row.
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button; the dialog handles it on the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ListAdapter rows(AlertDialog dialog) {
        // The device dialog's view is a ListView, and its adapter holds one row per found device.
        return ((ListView) shadowOf(dialog).getView()).getAdapter();
    }

    public static View row(AlertDialog dialog, int position) {
        // Builds the row's view afresh from the adapter, which is what tests click and read.
        return rows(dialog).getView(position, null, (ListView) shadowOf(dialog).getView());
    }

    public static BluetoothServerSocket serverSocket(NetworkLink link) {
        // The link's first service is read as the Bluetooth one; waitFor is needed because the
        // server's socket is set only once it starts listening.
        Object service = link.getServices()[0];
        Object server = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "discoverer"), "server");
        waitFor("the server to listen", () -> ReflectionHelpers.getField(server, "serverSocket") != null);
        return ReflectionHelpers.getField(server, "serverSocket");
    }

    static NetworkLink testAppLink() {
        return ReflectionHelpers.getStaticField(NetworkLinkActivity.class, "netLink");
    }

    static CharSequence latestDialogTitle() {
        // Idles first, so a dialog posted to the main looper is already the latest one when its
        // title is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void testAppConnectsToAPickedDeviceAndTalksWithIt() throws Exception {
        // The camera feature is turned on before the app starts; later the chooser is expected to
        // offer Send Photo.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        NetworkLinkActivity activity = TestSupport.launchTestApp();
        AlertDialog dialog = openDeviceDialog(activity, () -> activity.findViewById(R.id.connect_button).performClick());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("Connect to Device", shadowOf(dialog).getTitle().toString());

        found(phone);
        found(device("00:11:22:33:44:55", "Peer phone"));
        found(device("66:77:88:99:AA:BB", null));
        // Two objects with the same address make one row, and a device without a name is listed by
        // its address, leaving two rows.
        assertEquals(2, rows(dialog).getCount());
        assertEquals("Unnamed device at 66:77:88:99:AA:BB", ((TextView) row(dialog, 1)).getText().toString());

        // The peer is bound before connecting because the shadow gives the connect attempt the
        // same socket.
        Peer peer = peer(outgoingSocket(phone));
        row(dialog, 0).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The link greets first, and its greeting carries the test app's local user ID.
        waitFor("the greeting", () -> peer.greetedBy != null);
        assertEquals(testAppLink().getLocalUserID(), peer.greetedBy);
        // The name in this greeting does not show: the user list below gives the device's own
        // name.
        peer.greet("ignored over Bluetooth");

        ListView users = activity.findViewById(R.id.user_list);
        waitFor("the user list", () -> users.getAdapter().getCount() == 1);
        // Once a peer is connected, discovery has stopped.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        View entry = users.getAdapter().getView(0, null, users);
        assertEquals("Peer phone", ((TextView) entry.findViewById(R.id.name)).getText().toString());
        assertEquals("Bluetooth", ((TextView) entry.findViewById(R.id.service_name)).getText().toString());

        peer.send("text", "Hello");
        // Incoming text and photo messages each open a dialog titled with the sender's device
        // name.
        waitFor("the message dialog", () -> "Message from Peer phone".equals(String.valueOf(latestDialogTitle())));
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        peer.send("photo", new byte[] {1, 2, 3});
        waitFor("the photo dialog", () -> "Photo from Peer phone".equals(String.valueOf(latestDialogTitle())));

        // Tapping a user opens a chooser where item 0 sends a text and item 1 sends a photo.
        shadowOf(users).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send message to Peer phone", shadowOf(chooser).getTitle().toString());
        assertEquals("Send Photo", shadowOf(chooser).getItems()[1].toString());
        shadowOf(chooser).clickOnItem(0);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(text).getView()).setText("Hi there");
        press(text, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hi there", peer.next().getValue("text"));

        shadowOf(users).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Picking the photo starts the camera; the bitmap returned in the "data" extra reaches the
        // peer as a non-empty byte array under "photo".
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Intent photo = new Intent();
        photo.putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, photo);
        assertTrue(((byte[]) peer.next().getValue("photo")).length > 0);
        // A cancelled camera comes back without a capture.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, new Intent());

        // The peer's stream closing makes the user unavailable.
        shadowOf(outgoingSocket(phone)).getInputStreamFeeder().close();
        waitFor("the list to empty", () -> users.getAdapter().getCount() == 0);
    }

    @Test
    public void requestsAreAnsweredBothWays() throws Exception {
        NetworkLinkActivity activity = TestSupport.launchTestApp();
        AlertDialog dialog = openDeviceDialog(activity, () -> activity.findViewById(R.id.connect_button).performClick());
        found(phone);
        Peer peer = peer(outgoingSocket(phone));
        row(dialog, 0).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        peer.greet(null);
        // The peer greets without a name; the test goes on once the link lists exactly one user.
        waitFor("the user", () -> testAppLink().getUsers().length == 1);

        TestSupport.Answers answers = new TestSupport.Answers();
        peer.ask("Coffee?", answers, 60000);
        waitFor("the question", () -> "Question from Peer phone".equals(String.valueOf(latestDialogTitle())));
        // The question dialog's negative button answers the request with "No".
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("reply No", answers.next());

        User user = testAppLink().getUsers()[0];
        user.ask(message("text", "Tea?"), answers);
        assertEquals("Tea?", peer.next().getValue("text"));
        peer.requests.take().reply(message("text", "Yes"));
        assertEquals("reply Yes", answers.next());

        // The peer never answers this 100 ms request, so the listener gets its error.
        user.ask(message("text", "Cake?"), answers, 100, TimeUnit.MILLISECONDS);
        assertEquals("Cake?", peer.next().getValue("text"));
        assertEquals("error Cake?", answers.next());
    }

    @Test
    public void pickingAConnectedDeviceAgainKeepsItsFirstConnection() throws Exception {
        NetworkLinkActivity activity = TestSupport.launchTestApp();
        AlertDialog dialog = openDeviceDialog(activity, () -> activity.findViewById(R.id.connect_button).performClick());
        found(phone);
        BluetoothSocket socket = outgoingSocket(phone);
        Peer peer = peer(socket);
        row(dialog, 0).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        peer.greet(null);
        ListView users = activity.findViewById(R.id.user_list);
        waitFor("the user", () -> users.getAdapter().getCount() == 1);

        // The same phone is picked a second time while its first connection is still up.
        AlertDialog again = openDeviceDialog(activity, () -> activity.findViewById(R.id.connect_button).performClick());
        found(phone);
        row(again, 0).performClick();
        press(again, DialogInterface.BUTTON_POSITIVE);
        // The shadow hands both attempts one socket; the turned-away client closes it.
        waitFor("the second connection to be turned away", () -> !socket.isConnected());
        // The first connection survives: still one user, and a message sent to it reaches the
        // first peer.
        assertEquals(1, testAppLink().getUsers().length);
        testAppLink().getUsers()[0].send(message("text", "Still here"));
        assertEquals("Still here", peer.next().getValue("text"));

        // disconnect() empties the user list, and the peer sees its stream end as a read error.
        testAppLink().disconnect();
        waitFor("the list to empty", () -> users.getAdapter().getCount() == 0);
        waitFor("the peer to see the link close", () -> peer.readError);
    }

    @Test
    public void acceptedAndConnectedPeersGetBroadcastsUntilDisconnect() throws Exception {
        NetworkLinkActivity activity = TestSupport.launchTestApp();
        AlertDialog dialog = openDeviceDialog(activity, () -> activity.findViewById(R.id.connect_button).performClick());
        NetworkLink link = testAppLink();
        BluetoothDevice tablet = device("AA:BB:CC:DD:EE:FF", "Peer tablet");
        // deviceConnected on the shadow server socket acts as an incoming connection and returns
        // its socket; the link greets this accepted peer first too.
        Peer accepted = peer(shadowOf(serverSocket(link)).deviceConnected(tablet));
        waitFor("the greeting", () -> accepted.greetedBy != null);
        accepted.greet(null);
        ListView users = activity.findViewById(R.id.user_list);
        waitFor("the accepted user", () -> users.getAdapter().getCount() == 1);
        // Accepting a peer leaves the device dialog open, so a second peer can still be picked
        // from it.
        assertTrue(dialog.isShowing());

        found(phone);
        Peer connected = peer(outgoingSocket(phone));
        row(dialog, 0).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        connected.greet(null);
        waitFor("both users", () -> users.getAdapter().getCount() == 2);

        // A broadcast reaches both the accepted peer and the one the link connected to.
        link.broadcastMessage(message("text", "To all"));
        assertEquals("To all", accepted.next().getValue("text"));
        assertEquals("To all", connected.next().getValue("text"));

        // An ACL disconnect for the tablet removes only that user; the connected phone stays
        // listed.
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        acl.putExtra(BluetoothDevice.EXTRA_DEVICE, tablet);
        activity.sendBroadcast(acl);
        waitFor("the tablet to leave", () -> users.getAdapter().getCount() == 1);
        assertEquals(connected.id, link.getUsers()[0].getUniqueID());

        link.disconnect();
        waitFor("the list to empty", () -> users.getAdapter().getCount() == 0);
        waitFor("the peer to see the link close", () -> connected.readError);
    }

    @Test
    public void singlePeerDialogIsTranslatedAndConnectsOnOneTap() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.RecordingListener listener = new TestSupport.RecordingListener();
        NetworkManager.Configuration config = new NetworkManager.Configuration();
        config.domain = "single";
        config.listener = listener;
        // Single peer mode together with translations for the dialog's title and Cancel button.
        config.singlePeerOnly = true;
        Map<String, String> translations = new HashMap<String, String>();
        translations.put("ConnectDevice", "Mit Gerät verbinden");
        translations.put("Cancel", "Abbrechen");
        config.translations = translations;
        NetworkLink link = NetworkManager.getNetworkLink(activity, config);

        AlertDialog dialog = openDeviceDialog(activity, link);
        assertEquals("Mit Gerät verbinden", shadowOf(dialog).getTitle().toString());
        assertEquals("Abbrechen", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button is hidden, so tapping a row connects at once.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        found(phone);
        // The device refuses: the shadow fails connect on a closed socket.
        outgoingSocket(phone).close();
        row(dialog, 0).performClick();
        assertEquals("connecting: Peer phone", listener.next());
        assertEquals("connect error: Peer phone", listener.next());
        waitFor("the dialog to close", () -> !dialog.isShowing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        AlertDialog again = openDeviceDialog(activity, link);
        // An accepted peer that greets becomes available, and in single peer mode the dialog
        // closes on that first peer.
        Peer accepted = peer(shadowOf(serverSocket(link)).deviceConnected(phone));
        accepted.greet(null);
        assertEquals("available: Peer phone via Bluetooth", listener.next());
        waitFor("the dialog to close on the first peer", () -> !again.isShowing());
    }

    @Test
    public void cancelStopsDiscovery() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkManager.Configuration config = new NetworkManager.Configuration();
        config.domain = "cancel";
        config.listener = new TestSupport.RecordingListener();
        NetworkLink link = NetworkManager.getNetworkLink(activity, config);
        AlertDialog dialog = openDeviceDialog(activity, link);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Cancel stops discovery and dismisses the dialog.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        waitFor("discovery to stop", () -> !BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(dialog.isShowing());
    }
}
