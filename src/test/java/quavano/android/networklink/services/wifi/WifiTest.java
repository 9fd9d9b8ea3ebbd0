/*
 * Checks the Wifi service of a link end to end under Robolectric, with real sockets at other
 * loopback addresses acting as the peers. setUp builds a link that runs Wifi alone and has a fresh
 * domain for each test. presence() reads the link's own broadcast from the broadcast port, and
 * announce() sends a peer's broadcast from a server socket's address. The first test covers
 * discovery, greeting, messages and requests both ways, and disconnect, over a connection the link
 * opens. The second covers a connection that the peer opens to the advertised port.
 */
package quavano.android.networklink.services.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quavano.android.networklink.TestSupport.message;
import static quavano.android.networklink.TestSupport.waitFor;

import android.app.Activity;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quavano.android.networklink.MessageImpl;
import quavano.android.networklink.MessageSerializer;
import quavano.android.networklink.NetworkManager;
import quavano.android.networklink.TestSupport;
import quavano.android.networklink.TestSupport.Peer;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.interfaces.User;

/** Peers found, joined and sent to over Wifi: this test's sockets at other loopback addresses. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Link events land here, and the tests read them back one at a time with next(), as strings
     * such as "available: <name> via Wifi".
     */
    private final TestSupport.RecordingListener listener = new TestSupport.RecordingListener();
    private final NetworkManager.Configuration config = new NetworkManager.Configuration();
    private NetworkLink link;
    private WifiService wifi;

    @Before
    public void setUp() throws Exception {
        TestSupport.device(false, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        config.listener = listener;
        config.services = NetworkManager.SERVICE_WIFI;
        // The random UUID suffix gives each test its own domain, so broadcasts from other links on
        // the same port carry a different domain.
        config.domain = "wifi.test." + UUID.randomUUID();
        link = NetworkManager.getNetworkLink(activity, config);
        // Only Wifi is configured, so the first service is expected to be the WifiService; if it
        // is not, the cast throws ClassCastException.
        wifi = (WifiService) link.getServices()[0];
    }

    /** Waits for the link's next presence broadcast. */
    private Message presence() throws Exception {
        try (MulticastSocket socket = new MulticastSocket(wifi.getBroadcastPort())) {
            // After 15 seconds without a broadcast, receive throws SocketTimeoutException, so a
            // silent link fails the test instead of hanging it.
            socket.setSoTimeout(15000);
            // DatagramPacket truncates a datagram longer than the buffer, so a broadcast over 256
            // bytes would reach deserialize cut off.
            byte[] buffer = new byte[256];
            socket.receive(new DatagramPacket(buffer, buffer.length));
            return MessageSerializer.deserialize(buffer);
        }
    }

    /** A peer's own presence broadcast, sent from the peer's address. */
    private void announce(String domain, ServerSocket server) throws Exception {
        MessageImpl msg = new MessageImpl();
        msg.setValue("domain", domain);
        msg.setValue("guid", UUID.randomUUID());
        msg.setValue("port", server.getLocalPort());
        msg.setValue("name", "Peer laptop");
        byte[] bytes = MessageSerializer.serialize(msg);
        // The message carries a port but no address, and the test expects a connection at
        // 127.0.0.2. The link must therefore take the peer's address from the packet's source,
        // which binding to the server's address sets; port 0 picks any free source port.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(server.getInetAddress(), 0))) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(config.broadcastAddress), wifi.getBroadcastPort()));
        }
    }

    @Test
    public void announcedPeerOfTheDomainIsConnectedAndTalksBothWays() throws Exception {
        Message presence = presence();
        assertEquals(config.domain, presence.getValue("domain"));
        assertEquals(link.getLocalUserID(), presence.getValue("guid"));
        assertEquals(Build.MODEL, presence.getValue("name"));
        assertEquals("127.0.0.1", presence.getValue("address"));
        assertTrue((Integer) presence.getValue("port") > 0);

        InetAddress peerAddress = InetAddress.getByName("127.0.0.2");
        Socket socket = null;
        // Both servers share the peer address on separate free ports: one is announced with this
        // link's domain, the other with a foreign domain.
        try (ServerSocket server = new ServerSocket(0, 5, peerAddress);
                ServerSocket elsewhere = new ServerSocket(0, 5, peerAddress)) {
            server.setSoTimeout(1000);
            // The short timeout only bounds the final check that the foreign-domain server was
            // never connected to.
            elsewhere.setSoTimeout(100);
            // Up to 10 rounds, each about 1.3 seconds at most: the foreign announce, a 300 ms
            // pause, the own-domain announce, then up to 1 second waiting for the link to connect.
            for (int attempt = 0; socket == null && attempt < 10; attempt++) {
                announce("other.domain", elsewhere);
                // The discoverer listens afresh after each packet, so the peers do not announce at once.
                Thread.sleep(300);
                announce(config.domain, server);
                try {
                    socket = server.accept();
                } catch (SocketTimeoutException retry) {
                }
            }
            // The foreign server must time out within 100 ms. fail throws AssertionError, which
            // the catch below does not take.
            try {
                elsewhere.accept();
                fail("A peer of another domain was connected to");
            } catch (SocketTimeoutException expected) {
            }
        }
        // The accepted socket stays open after the try has closed both servers.
        Peer peer = new Peer(socket.getInputStream(), socket.getOutputStream());
        // The link greets first with its own ID; the peer's greeting back is what makes the
        // listener report the user as available.
        waitFor("the greeting", () -> link.getLocalUserID().equals(peer.greetedBy));
        peer.greet("Peer laptop");
        assertEquals("available: Peer laptop via Wifi", listener.next());

        // The link's user for the peer is looked up by the ID the peer greeted with, which ties
        // the sends below to this socket.
        User user = link.getUserByID(peer.id);
        user.send(message("text", "Hi laptop"));
        assertEquals("Hi laptop", peer.next().getValue("text"));
        peer.send("text", "Hi link");
        assertEquals("message: Hi link", listener.next());

        TestSupport.Answers answers = new TestSupport.Answers();
        // The recording listener answers the request itself, and its reply comes back as "re:
        // Ready?".
        peer.ask("Ready?", answers, 60000);
        assertEquals("request: Ready?", listener.next());
        assertEquals("reply re: Ready?", answers.next());
        user.ask(message("text", "Go?"), answers, 60, TimeUnit.SECONDS);
        assertEquals("Go?", peer.next().getValue("text"));
        // The peer queues the link's request, and replying to it completes the user.ask above with
        // "Go!".
        peer.requests.take().reply(message("text", "Go!"));
        assertEquals("reply Go!", answers.next());

        // Closing the peer's end must make the link report the user unavailable by its ID.
        socket.close();
        assertEquals("unavailable: " + peer.id, listener.next());
    }

    @Test
    public void peerConnectingToTheServerIsAccepted() throws Exception {
        int port = (Integer) presence().getValue("port");
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.3"), 0);
        Peer peer = new Peer(socket.getInputStream(), socket.getOutputStream());
        waitFor("the greeting", () -> link.getLocalUserID().equals(peer.greetedBy));
        peer.greet("Peer tablet");
        assertEquals("available: Peer tablet via Wifi", listener.next());
        assertTrue(wifi.isClientConnected("127.0.0.3"));
        peer.send("text", "Accepted");
        assertEquals("message: Accepted", listener.next());
    }
}
