package com.quavano.network.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quavano.android.networklink.TestSupport;
import quavano.android.networklink.services.bluetooth.BluetoothTest;

/**
 * Start of the Unity bridge: the engine's part only (its activity, and the calls its scripts make
 * from the game thread) under Robolectric, with one nearby device that refuses to connect.
 * Prints the dialog the player sees and what reached UnitySendMessage.
 * Run with: mvn -q test -Dtest=StartUnityBridge
 */
@RunWith(RobolectricTestRunner.class)
public class StartUnityBridge {
    @Test
    public void start() throws Exception {
        TestSupport.device(true, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkLinkBridgeTest.fromGame(() -> {
            NetworkLinkBridge.setTranslationStrings("{\"ConnectDevice\": \"Pick a player\", \"Cancel\": \"Back\"}");
            NetworkLinkBridge.initialize();
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Local ID: " + NetworkLinkBridge.getLocalID());

        AlertDialog dialog = NetworkLinkBridgeTest.scan(activity);
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        BluetoothDevice device = BluetoothTest.device("00:11:22:33:44:55", "Nearby phone");
        BluetoothTest.found(device);
        BluetoothTest.outgoingSocket(device).close();
        BluetoothTest.row(dialog, 0).performClick();
        TestSupport.waitFor("the connect error", () -> NetworkLinkBridgeTest.unityCalls().size() == 2);

        NetworkLinkBridgeTest.fromGame(() -> {
            NetworkLinkBridge.sendMessage("Board", "Move", "e2e4");
            NetworkLinkBridge.sendMessageToPeer("00000000-0000-0000-0000-000000000001", "Chat", "Say", "hi");
            NetworkLinkBridge.stopScan();
            NetworkLinkBridge.disconnect();
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Dialog showing after stopScan: " + dialog.isShowing());
        System.out.println("Reached UnitySendMessage:");
        for (String call : NetworkLinkBridgeTest.unityCalls()) {
            System.out.println("  " + call);
        }
    }
}
