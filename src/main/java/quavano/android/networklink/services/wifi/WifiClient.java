/*
 * Wraps one TCP connection to a Wi-Fi peer. The accepting side builds it, calls bind to attach the
 * socket streams to a Messenger and send a greeting, and the inner Listener routes incoming
 * traffic. A peer's greeting sets id and name and reports the client to the service. Other traffic
 * goes to the service context. A read or send error closes the client once, which also tells the
 * service it disconnected.
 */
package quavano.android.networklink.services.wifi;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.UUID;

import quavano.android.networklink.MessageImpl;
import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.socket.Messenger;

public class WifiClient
{
	public final InetAddress	address;
	public final WifiService	service;
	public boolean				closed = false;
	public String				name;
	
	public UUID					id;
	public final Messenger		messenger;
	public final Socket			socket;
	
	private class Listener implements Messenger.Listener
	{

		@Override
		public void messageReceived(PendingMessage.Header header, Message msg)
		{
			// A null target marks a connection-level message; of these only the greeting command
			// is handled, and the rest are dropped.
			if (header.target == null)
			{
				if (((String)msg.getValue("cmd")).equals("greeting"))
				{
					UUID uuid = (UUID)msg.getValue("guid");
					Log.i("WifiClient", "User available via Wifi: " + uuid);
					id = uuid;
					name = (String)msg.getValue("name");
					service.userGreeted(WifiClient.this);
				}
			}
			else
			{
				service.getContext().messageAvailable(header, msg);
			}
		}

		@Override
		public void requestReceived(PendingMessage.Header header, Message msg, Messenger.RequestContext context)
		{
			service.getContext().requestAvailable(header, msg, context);
		}

		@Override
		public void messengerReadError(IOException err)
		{
			Log.e("WifiClient", "Messenger read error: " + err.toString());
			close();
		}

		@Override
		public void messengerSendError(IOException err, PendingMessage msg)
		{
			Log.e("WifiClient", "Messenger send error: " + err.toString());
			close();
			
			// The client is closed first; only messages with a target are reported back to the
			// context as failed.
			if (msg.header.target != null)
			{
				service.getContext().messageError(msg.header.target, msg.message, msg.settings);
			}
		}

		@Override
		public void messageTimedOut(Message msg)
		{
			// Nothing.
		}
	}
	
	public WifiClient()
	{
		this.address = null;
		this.service = null;
		this.messenger = null;
		this.socket = null;
		this.name = null;
	}
	
	public WifiClient(InetAddress address, WifiService service, Socket socket, String name) throws IOException
	{
		this.address = address;
		this.service = service;
		this.messenger = new Messenger(new Listener());
		this.socket = socket;
		this.name = name;
		
		// Disables Nagle's algorithm so small messages go out at once instead of waiting to be
		// batched.
		socket.setTcpNoDelay(true);
	}
	
	/**
	 * Must follow construction: the streams are attached before the greeting is pushed, announcing
	 * the local user ID and this device's Wi-Fi name.
	 */
	public void bind() throws IOException
	{
		messenger.bind(socket.getInputStream(), socket.getOutputStream());
		
		MessageImpl msg = new MessageImpl();
		msg.setValue("cmd", "greeting");
		msg.setValue("guid", this.service.getContext().getLocalUserID());
		msg.setValue("name", this.service.getWifiClientName());
		
		messenger.push(PendingMessage.createServer(msg));
	}
	
	public void close()
	{
		try {
			synchronized (this)
			{
				// The closed flag, checked under this object's lock, makes close run once even
				// when read errors, send errors and outside callers all call it.
				if (!closed)
				{
					service.clientDisconnected(this);
					messenger.bind(null, null);
					try {
						socket.close();
					} catch (IOException e2) {
						// Do nothing
					}
					this.closed = true;
				}	
			}
		} catch (IOException e) {
			Log.e("WifiClient",e.toString());
		}
	}
}
