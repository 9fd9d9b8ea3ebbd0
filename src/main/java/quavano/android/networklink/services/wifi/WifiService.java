/*
 * Runs the Wi-Fi transport: it announces the local user by UDP broadcast, turns peers it learns of
 * into socket connections, and routes outgoing messages to the connected client for a user ID.
 * initialize must be called first; it stores the ServiceContext that the other methods read, and
 * it starts the runner, server, discoverer and broadcast timer. userDiscovered reserves a peer's
 * address in clientMap and connects on the runner thread. userGreeted then registers the client by
 * user ID, and clientDisconnected removes it from both maps. isWifiAvailable polls the network
 * state and also reports changes in it to the context.
 */
package quavano.android.networklink.services.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import quavano.android.networklink.AsyncRunner;
import quavano.android.networklink.MessageImpl;
import quavano.android.networklink.MessageSerializer;
import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.SendSettings;
import quavano.android.networklink.UserLoginInfoImpl;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.MessageTransportService;
import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.ServiceContext;
import quavano.android.networklink.interfaces.User;
import quavano.android.networklink.interfaces.UserLoginInfo;

public class WifiService implements Service, MessageTransportService
{
	private ServiceContext context;

    private final WifiServer server = new WifiServer(this);

    private final AsyncRunner runner = new AsyncRunner("WifiService Runner");
    /**
     * Connected clients keyed by the user ID they announced. userGreeted fills it, forwardMessage
     * and isUserAvailable read it, and it is guarded by its own monitor.
     */
    private final Map<UUID, WifiClient> clientIDMap = new HashMap<UUID, WifiClient>();
    private final Timer broadcastTimer = new Timer();

    /**
     * Clients keyed by remote address, including DUMMY_CLIENT placeholders for connection attempts
     * still in progress. It is guarded by its own monitor, separate from clientIDMap's.
     */
    private final Map<InetAddress, WifiClient> clientMap = new HashMap<InetAddress, WifiClient>();
    /**
     * Last Wi-Fi state seen by isWifiAvailable; only a change in it triggers serviceAvailable or
     * serviceUnavailable on the context.
     */
    private boolean networkAvailable = false;

    private final WifiDiscoverer discoverer = new WifiDiscoverer(this);

    /**
     * Derives the UDP port from the domain, so devices on the same domain get the same port,
     * always in 2048..65535. A hash of 70000 gives 70000 % 65536 = 4464; a hash of 100 gives 100,
     * which is raised to 2048. Math.abs(Integer.MIN_VALUE) stays negative but is a multiple of
     * 65536, so it yields 0 and then 2048.
     */
    protected int getBroadcastPort()
    {
        return Math.max(Math.abs(context.getDomain().hashCode()) % 65536, 2048);
    }

    protected InetAddress getWifiAddress() throws IOException
    {
        WifiManager manager = (WifiManager) context.getActivity().getSystemService(Context.WIFI_SERVICE);

        // The connection info holds the IPv4 address as an int. Formatting it in dotted form lets
        // getByName parse it as a literal, without a name lookup.
        String ip = Formatter.formatIpAddress(manager.getConnectionInfo().getIpAddress());

        return InetAddress.getByName(ip);
    }

    protected String getWifiClientName()
    {
        return Build.MODEL;
    }

    /**
     * Checks the Wi-Fi network state; a null NetworkInfo counts as unavailable.
     */
    private boolean isWifiAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // The lock makes the compare, notify and store steps one unit, so two threads that see the
        // same change cannot both notify the context.
        synchronized(this)
        {
            boolean available = (info != null && info.isAvailable());
            if (available != networkAvailable)
            {
                if (available)
                    context.serviceAvailable();
                else
                    context.serviceUnavailable();

                networkAvailable = available;
            }

            return available;
        }
    }

    /**
     * Blocks, checking every five seconds, until Wi-Fi is available or the calling thread is
     * interrupted. On interruption it returns even though the network may still be down.
     */
    protected void ensureNetworkAvailability(String tag)
    {
        while (!Thread.currentThread().isInterrupted() && !isWifiAvailable())
        {
            Log.i(tag, "Waiting for network availability...");
            pause();
        }
    }

    protected void pause()
    {
        // Restores the interrupt flag that sleep cleared, so loops that test isInterrupted, such
        // as ensureNetworkAvailability, stop.
        try { Thread.sleep(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Matches by textual host address with a linear scan; an address held by a placeholder entry
     * also counts as connected.
     */
    protected boolean isClientConnected(String address)
    {
        synchronized (clientMap)
        {
            for (InetAddress connected : clientMap.keySet())
                if (connected.getHostAddress().equals(address))
                    return true;
            return false;
        }
    }

    /**
     * A client that greets under an existing user ID replaces the older client in the map first.
     * The older one is then closed after the lock is released, and the context is told the user is
     * available with the new client's name.
     */
    protected void userGreeted(WifiClient client)
    {
        WifiClient originalClient;

        synchronized (clientIDMap) { originalClient = clientIDMap.put(client.id, client); }

        if (originalClient != null)
            originalClient.close();

        context.userAvailable(client.id, getClientInfo(client));
    }

    private UserLoginInfo getClientInfo(WifiClient client)
    {
        UserLoginInfoImpl info = new UserLoginInfoImpl(this);
        info.setName(client.name);
        return info;
    }

    /**
     * Returns at once for an address already in clientMap, whether it is connected or still being
     * attempted. The connect itself runs later on the runner thread, so this method never blocks
     * on the network.
     */
    protected void userDiscovered(final UUID id, final InetAddress address, final int port, final String name)
    {
        synchronized (clientMap)
        {
            if (clientMap.containsKey(address))
                return;
            // placeholder entry so concurrent discoveries don't connect twice
            clientMap.put(address, DUMMY_CLIENT);
        }

        runner.queue(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i("WifiService", "Attempting to connect to user: " + address + " on port " + port);
                Socket socket = null;
                try
                {
                    socket = new Socket(address, port);

                    WifiClient client = new WifiClient(address, WifiService.this, socket, name);
                    client.bind();
                }
                catch (Exception e)
                {
                    // Drops the placeholder so a later discovery of this address can retry. The
                    // socket is closed only if the connect itself succeeded.
                    synchronized (clientMap) { clientMap.remove(address); }
                    if (socket != null)
                        try { socket.close(); } catch (IOException e2) { }
                    Log.e("WifiService", "Cannot connect to user " + address + ": " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Throws if the address is already present, and that includes a placeholder left by
     * userDiscovered.
     */
    protected void clientConnected(WifiClient client)
    {
        synchronized (clientMap)
        {
            if (clientMap.containsKey(client.address))
                throw new IllegalArgumentException("Client already connected");
            clientMap.put(client.address, client);
        }
    }

    /**
     * When the client has no ID, clientIDMap and the context are left untouched; the address entry
     * is removed in every case.
     */
    protected void clientDisconnected(WifiClient client)
    {
        if (client.id != null)
        {
            synchronized (clientIDMap) { clientIDMap.remove(client.id); }
            context.userUnavailable(client.id);
        }
        synchronized (clientMap) { clientMap.remove(client.address); }
    }

    protected ServiceContext getContext()
    {
        return context;
    }

    public boolean requiresManualAuthentication()
    {
        return false;
    }

    @Override
    public void serviceAvailable(Service service)
    {

    }

    @Override
    public void serviceUnavailable(Service service)
    {

    }

    /**
     * Must run before the other methods that use context. The broadcast task first runs after 1 s,
     * then with a 6 s fixed delay between runs. A run that waits for the network or the server
     * blocks the timer thread and pushes the next run back.
     */
    public void initialize(ServiceContext context)
    {
        this.context = context;

        runner.start();
        server.start();
        discoverer.start();

        broadcastTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                ensureNetworkAvailability("AvailabilityBroadcaster");

                // Port 0 from the server means it has no port yet, so this run pauses 5 s, sends
                // nothing, and leaves the next run to try again.
                if (server.getPortNumber() == 0)
                {
                    Log.i("WifiAvailabilityBroadcaster", "Server is not yet available");
                    pause();
                }
                else
                {
                    int port = getBroadcastPort();
                    Log.i("WifiAvailabilityBroadcaster", "Broadcasting presence on port " + port);

                    try
                    {
                        InetAddress address = getWifiAddress();
                        // The announcement carries the address, domain, local user ID, server port
                        // and device model name. It is serialized with the same MessageSerializer
                        // the stream sockets use.
                        MessageImpl msg = new MessageImpl();
                        msg.setValue("address", address.getHostAddress());
                        msg.setValue("domain", context.getDomain());
                        msg.setValue("guid", context.getLocalUserID());
                        msg.setValue("port", server.getPortNumber());
                        msg.setValue("name", getWifiClientName());

                        byte[] bytes = MessageSerializer.serialize(msg);
                        DatagramPacket data = new DatagramPacket(bytes, bytes.length);
                        // Sent to the configured broadcast address on the domain-derived port,
                        // from a fresh socket that is closed in finally. Any failure is logged and
                        // the next run retries.
                        data.setAddress(InetAddress.getByName(context.getConfiguration().broadcastAddress));
                        data.setPort(getBroadcastPort());

                        DatagramSocket socket = null;
                        try
                        {
                            socket = new DatagramSocket();
                            socket.setBroadcast(true);
                            socket.send(data);
                        }
                        finally
                        {
                            if (socket != null)
                                socket.close();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("WifiAvailabilityBroadcaster", "Error broadcasting presence: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }, 1000, 6000);
    }

    public void displayConnectDialog()
    {
        // doesn't apply to wi-fi
    }

    public void closeConnectDialog()
    {
        // doesn't apply to wi-fi
    }

    /**
     * Reflects the last state isWifiAvailable recorded, not a fresh check.
     */
    public ConnectionStatus getStatus()
    {
        return networkAvailable ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
    }

    public User[] getUsers()
    {
        return context.getUsers();
    }

    public String getName()
    {
        return "Wifi";
    }

    public String getIcon()
    {
        return null;
    }

    public void disconnect()
    {
        // we can't disconnect wi-fi
    }

    public boolean isDeviceSupported(Activity activity)
    {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /**
     * Returns true once the message is queued on the client's messenger, not once it is sent. A
     * null user, or a user with no greeted client, returns false.
     */
    public boolean forwardMessage(UUID user, Message message, SendSettings settings)
    {
        WifiClient client = null;
        if (user != null)
        {
            synchronized (clientIDMap) { client = clientIDMap.get(user); }
            if (client != null)
            {
                client.messenger.push(PendingMessage.createTarget(context.getLocalUserID(), message, settings));
                return true;
            }
        }
        return false;
    }

    public boolean isUserAvailable(UUID user)
    {
        synchronized (clientIDMap) { return clientIDMap.containsKey(user); }
    }

    public int getSendPriority()
    {
        return 25;
    }

    /**
     * One shared placeholder instance marks every address with a connection attempt in progress.
     */
    private static final WifiClient DUMMY_CLIENT = new WifiClient();
}
