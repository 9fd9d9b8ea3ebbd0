/*
 * Plays the host's part in the network link tests: it sets the device's features and permissions,
 * launches the test app afresh, and waits for conditions while running the main looper. Peer is
 * the remote end of a connection, driving the project's Messenger over a pair of streams, queueing
 * what reaches it and recording greetings and read errors. Answers and RecordingListener turn
 * callbacks into strings on blocking queues that tests poll with a timeout, and message() builds
 * the one-key messages they send.
 */
package quavano.android.networklink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.MessageListener;
import quavano.android.networklink.interfaces.NetworkListener;
import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.User;
import quavano.android.networklink.socket.Messenger;
import quavano.android.networklink.test.NetworkLinkActivity;

/** The host's part in tests: the device's features and permissions, and a remote peer. */
public final class TestSupport {
    /**
     * Only static helpers and nested classes; no instances.
     */
    private TestSupport() {}

    /** The device's features and Bluetooth permissions; with Wifi, it is at 127.0.0.1. */
    public static void device(boolean bluetooth, boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, bluetooth);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, wifi);
        // The Bluetooth permissions are granted whatever the bluetooth flag says; only the feature
        // flag differs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        if (wifi) {
            // The Wifi manager's connection info reports the loopback address, so a Wifi service
            // would see the device at 127.0.0.1.
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
    }

    /** Launches the test app as the launcher does; its link is kept in a static field, so a new process is emulated. */
    public static NetworkLinkActivity launchTestApp() {
        // Without clearing the static link, the new activity would pick up the link of a test run
        // before it.
        ReflectionHelpers.setStaticField(NetworkLinkActivity.class, "netLink", null);
        return Robolectric.buildActivity(NetworkLinkActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is ten seconds from the call; each pass idles the main looper so posted
        // callbacks run, then sleeps 20 ms so background threads can move on before the condition
        // is checked again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on a timeout.
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt aborts the wait as an unchecked exception rather than being
                // ignored.
                throw new RuntimeException(e);
            }
        }
    }

    /** The device on the other end: the project's Messenger bound to the connection's streams. */
    public static class Peer implements Messenger.Listener {
        /**
         * A fresh random ID per peer; greet sends it as the guid and send and ask pass it as the
         * message's target.
         */
        public final UUID id = UUID.randomUUID();
        /**
         * The peer itself is the Messenger's listener, so every frame the Messenger reads comes
         * back through the callbacks below.
         */
        public final Messenger messenger = new Messenger(this);
        public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        /**
         * Reply contexts are queued in the order requests arrive, so a test's take() answers the
         * oldest one first.
         */
        public final BlockingQueue<Messenger.RequestContext> requests = new LinkedBlockingQueue<Messenger.RequestContext>();
        /**
         * Volatile because these fields are written from the Messenger's callbacks while waitFor
         * reads them on the test thread.
         */
        public volatile UUID greetedBy;
        public volatile boolean readError;

        public Peer(InputStream in, OutputStream out) throws IOException {
            // Binding starts the Messenger on the given streams, so a Peer is ready as soon as it
            // is constructed.
            messenger.bind(in, out);
        }

        /**
         * A greeting carries cmd "greeting" and the peer's guid, and a name only when one is
         * given; it is pushed as a server message rather than one aimed at a target.
         */
        public void greet(String name) {
            MessageImpl msg = new MessageImpl();
            msg.setValue("cmd", "greeting");
            msg.setValue("guid", id);
            if (name != null) {
                msg.setValue("name", name);
            }
            messenger.push(PendingMessage.createServer(msg));
        }

        public void send(String key, Object value) {
            // Plain settings with no listener, so the message is sent without waiting for any
            // reply.
            messenger.push(PendingMessage.createTarget(id, message(key, value), new SendSettings()));
        }

        /** Sends a request that waits up to timeoutMillis for its reply. */
        public void ask(String text, MessageListener answers, long timeoutMillis) {
            SendSettings settings = new SendSettings();
            settings.listener = answers;
            // The timeout is an absolute time, not a duration: a timeoutMillis of 100 gives the
            // current time plus 100 ms.
            settings.timeout = System.currentTimeMillis() + timeoutMillis;
            messenger.push(PendingMessage.createTarget(id, message("text", text), settings));
        }

        public Message next() throws InterruptedException {
            // Up to ten seconds; a null from poll means nothing arrived, and the test fails there.
            Message msg = received.poll(10, TimeUnit.SECONDS);
            if (msg == null) {
                fail("No message reached the peer");
            }
            return msg;
        }

        @Override
        public void messageReceived(PendingMessage.Header header, Message message) {
            // A greeting with no target header only records the sender's guid, so next() never
            // returns greetings; every other message is queued.
            if (header.target == null && "greeting".equals(message.getValue("cmd"))) {
                greetedBy = (UUID) message.getValue("guid");
            } else {
                received.add(message);
            }
        }

        @Override
        public void requestReceived(PendingMessage.Header header, Message message, Messenger.RequestContext ctx) {
            // Requests are queued in received as well, so next() returns them like any message,
            // and their context is kept for the reply.
            received.add(message);
            requests.add(ctx);
        }

        @Override
        public void messengerReadError(IOException error) {
            // Set when reading from the bound stream fails, as it does once the other end closes
            // the connection.
            readError = true;
        }

        @Override
        public void messengerSendError(IOException error, PendingMessage message) {
        }

        @Override
        public void messageTimedOut(Message message) {
        }
    }

    /** Notes each reply as "reply TEXT" and each error as "error TEXT". */
    public static class Answers implements MessageListener {
        /**
         * Replies and errors share one queue, so next() gives them in the order they arrived.
         */
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

        public void messageReply(Message reply) {
            answers.add("reply " + reply.getValue("text"));
        }

        public void messageError(Message message) {
            answers.add("error " + message.getValue("text"));
        }

        /** The next answer; the Messenger sweeps for timeouts every five seconds. */
        public String next() throws InterruptedException {
            // Twelve seconds is longer than the five-second sweep, so an expired request's error
            // arrives in time; on a timeout this returns null instead of failing.
            return answers.poll(12, TimeUnit.SECONDS);
        }

        public boolean isEmpty() {
            return answers.isEmpty();
        }
    }

    /** A NetworkListener that notes each event as "event: detail". */
    public static class RecordingListener implements NetworkListener {
        /**
         * Events are queued in the order they occur; serviceConnected and serviceDisconnected add
         * none.
         */
        public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public String next() throws InterruptedException {
            String event = events.poll(10, TimeUnit.SECONDS);
            if (event == null) {
                fail("No event reached the listener");
            }
            return event;
        }

        public void userAvailable(User user) {
            events.add("available: " + user.getLoginInfo().getName() + " via " + user.getLoginInfo().getServiceName());
        }

        public void userUnavailable(User user) {
            events.add("unavailable: " + user.getUniqueID());
        }

        public void serviceConnected(Service service) {
        }

        public void serviceDisconnected(Service service) {
        }

        public void messageReceived(User other, Message message) {
            events.add("message: " + message.getValue("text"));
        }

        public void requestReceived(User other, Message message, Messenger.RequestContext ctx) {
            events.add("request: " + message.getValue("text"));
            // Every request is answered at once through its context, with "re: " put before the
            // request's text.
            ctx.reply(message("text", "re: " + message.getValue("text")));
        }

        public void deviceConnecting(String name) {
            events.add("connecting: " + name);
        }

        public void deviceConnectError(String name) {
            events.add("connect error: " + name);
        }
    }

    /**
     * One key and one value, the shape that most messages in these tests take.
     */
    public static MessageImpl message(String key, Object value) {
        MessageImpl msg = new MessageImpl();
        msg.setValue(key, value);
        return msg;
    }
}
