/*
 * Connects Bluetooth peers to the service context. Connected clients are tracked by device
 * address, and once a client's greeting supplies a user UUID it is also indexed by that UUID and
 * reported as available. initialize must run first: it sets the context that most other methods
 * use and registers this receiver for ACL disconnect broadcasts. displayConnectDialog asks the
 * system to make the device discoverable, and any result other than cancel starts a
 * BluetoothDiscoverer. forwardMessage hands outgoing messages to a greeted client's messenger, and
 * disconnects end in clientDisconnected, which drops both map entries.
 */
package quavano.android.networklink.services.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import quavano.android.networklink.AsyncRunner;
import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.SendSettings;
import quavano.android.networklink.UserLoginInfoImpl;
import quavano.android.networklink.interfaces.ActivityService;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.MessageTransportService;
import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.ServiceContext;
import quavano.android.networklink.interfaces.User;

public class BluetoothService extends BroadcastReceiver implements Service, MessageTransportService, ActivityService
{
	private static final UUID appUUID = UUID.fromString("e3a5c8f0-8ea0-11e1-b0c4-0800200c9a66");

	private final BluetoothAdapter	bluetooth;
	private ServiceContext			context;
	private final int				REQUEST_DISCOVERABLE = 19153956;
	/**
	 * Keyed by remote device address; holds every connected client, greeted or not.
	 */
	private final Map<String,BluetoothClient>	clients;
	/**
	 * Keyed by user UUID; only clients whose greeting has arrived are here, so it decides
	 * availability and routing.
	 */
	private final Map<UUID,BluetoothClient>	clientIDMap;
	private BluetoothDiscoverer		discoverer;
	private AsyncRunner				runner;
	
	public BluetoothService()
	{
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		clients = new HashMap<String,BluetoothClient>();
		clientIDMap = new HashMap<UUID,BluetoothClient>();
		discoverer = null;
		runner = new AsyncRunner();
	}
	
	public UUID getAppID()
	{
		return appUUID;
	}
	
	public BluetoothAdapter getAdapter()
	{
		return bluetooth;
	}
	
	/**
	 * Indexes the client under the UUID from its greeting, then tells the context the user is
	 * available, using the remote device's name as the display name.
	 */
	protected void userGreeted(BluetoothClient client, UUID id)
	{
		synchronized(clientIDMap)
		{
			clientIDMap.put(id, client);
		}
		
		UserLoginInfoImpl info = new UserLoginInfoImpl(this);
		info.setName(client.socket.getRemoteDevice().getName());
		info.setImageURL("http://icons.example/icons/switch/256/Bluetooth-icon.png");
		
		context.userAvailable(id, info);
	}
	
	/**
	 * A second client for an address already in the map is rejected with IllegalArgumentException
	 * rather than replacing the first.
	 */
	protected void clientConnected(BluetoothClient client)
	{
		String address = client.address;
		Log.i("BluetoothService", "Client connected: " + address);
		
		synchronized(clients)
		{
			if (clients.containsKey(address))
			{
				throw new IllegalArgumentException("Client already connected: " + address);
			}
			else
			{
				clients.put(address, client);
			}
		}
	}
	
	protected ServiceContext getContext()
	{
		return context;
	}
	
	protected void clientDisconnected(BluetoothClient client)
	{
		synchronized(clients)
		{
			// The two-argument remove drops the entry only if it still maps to this exact client,
			// so a newer client for the same address is kept.
			clients.remove(client.address, client);
		}
		
		// Only greeted clients have an id, so ungreeted ones were never announced and need no
		// unavailable notice.
		if (client.id != null)
		{
			synchronized(clientIDMap)
			{
				clientIDMap.remove(client.id);
			}
			context.userUnavailable(client.id);
		}
	}
	
	/**
	 * Returns false for a null or ungreeted user; true means the message was queued on the
	 * client's messenger, not that it arrived.
	 */
	@Override
	public boolean forwardMessage(UUID user, Message message,
			SendSettings settings)
	{
		boolean sent = false;
		
		if (user != null)
		{
			synchronized(clientIDMap)
			{
				BluetoothClient c = clientIDMap.get(user);
				
				if (c != null)
				{
					c.messenger.push(PendingMessage.createTarget(context.getLocalUserID(), message, settings));
					sent = true;
				}
			}
		}
		
		return sent;
	}

	@Override
	public boolean isUserAvailable(UUID user)
	{
		synchronized(clientIDMap)
		{
			return clientIDMap.containsKey(user);
		}
	}

	@Override
	public void serviceAvailable(Service service)
	{
	}

	@Override
	public void serviceUnavailable(Service service)
	{
	}
	
	@Override
	public int getSendPriority()
	{
		return 50;
	}

	@Override
	public boolean requiresManualAuthentication()
	{
		return true;
	}
	
	@Override
	public void initialize(ServiceContext context)
	{
		runner.start();
		this.context = context;
		
		// Registered for the link's whole life, which can outlast the activity (the test app keeps
		// its link for the next one), so on the application and not on the activity.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.getActivity().getApplicationContext().registerReceiver(this, filter);
	}

	@Override
	public ConnectionStatus getStatus()
	{
		return ConnectionStatus.CONNECTED;
	}

	@Override
	public User[] getUsers()
	{
		return context.getUsers();
	}

	@Override
	public String getName()
	{
		return "Bluetooth";
	}

	@Override
	public String getIcon()
	{
		return null;
	}

	@Override
	public void displayConnectDialog()
	{
		if (bluetooth != null)
		{
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		    // The answer comes back through onActivityResult with this request code.
		    context.getActivity().startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
		}
	}

	@Override
	public void disconnect()
	{
		Log.i("BluetoothService", "Disconnecting...");
		
		BluetoothClient [] cl;
		synchronized(clients)
		{
			// Copies the clients under the lock and closes them outside it, so the loop never
			// iterates the live map while closing.
			cl = clients.values().toArray(new BluetoothClient[clients.size()]);
		}
		
		for(BluetoothClient c:cl)
		{
			Log.i("BluetoothService", "Closing connection to client: " + c.id);
			c.close();
		}
		
		Log.i("BluetoothService", "Disconnection complete.");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_DISCOVERABLE)
		{
			// Any result except cancel counts as accepted and starts a fresh discoverer, replacing
			// the field.
			if (resultCode != Activity.RESULT_CANCELED)
			{
				discoverer = new BluetoothDiscoverer(this);
				discoverer.startDiscovery();
			}
		}
	}

	@Override
	public void onResume()
	{
		
	}
	
	@Override
	public void onDestroy()
	{
		bluetooth.cancelDiscovery();
	}

	@Override
	public boolean isDeviceSupported(Activity activity)
	{
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}

	@Override
	public void closeConnectDialog()
	{		
		// Clearing the field makes repeated calls do nothing.
		if (discoverer != null)
		{
			discoverer.stopDiscovery();
			discoverer = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
	    {
			Log.i("BluetoothService", "Device low-level disconnection: " + device.getName());
			Log.i("BluetoothService", "Device address: " + device.getAddress());
			
			BluetoothClient client;
			Object [] cl;
			
			synchronized(clients)
			{
				// The broadcast's device address is the key into clients; a device with no client
				// is only logged.
				client = clients.get(device.getAddress());
				cl = clients.values().toArray();
			}
			
			for(Object c : cl)
			{
				Log.i("BluetoothService", "Client: " + c.toString());
			}
			
			Log.i("BluetoothService", "Device client: " + client);
			
			if (client != null)
			{
				client.close();
			}
		}
	}
}
