package quavano.android.networklink.services.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import quavano.android.networklink.MessageImpl;
import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.socket.Messenger;

/**
 * Represents a device that's been connected with.
 */
public class BluetoothClient {
	/**
	 * Null until the peer's greeting arrives; set from the greeting's "guid" value.
	 */
	public UUID id; // User ID
	public final BluetoothService service; // Containing service
	public final BluetoothSocket socket; // The Bluetooth socket
	public final Messenger messenger;
	public final String address;
	public boolean closed = false;

	/**
	 * Receives notices from a Messenger.
	 *
	 * Routes those events appropriately.
	 */
	private class Listener implements Messenger.Listener {
		@Override
		public void messageTimedOut(Message msg) {
		}

		@Override
		public void messageReceived(PendingMessage.Header header, Message msg) {
			// A null target marks an internal command between the two ends; anything with a target
			// is handed to the context.
			if (header.target == null) {
				// Internal command
				String cmd = (String)msg.getValue("cmd");

				// Commands other than "greeting" are ignored.
				if (cmd.equals("greeting")) {
					UUID uuid = (UUID)msg.getValue("guid");
					Log.i("BluetoothService", "User available via Bluetooth: " + uuid);
					// Set before userGreeted so the service already sees the peer's ID.
					id = uuid;
					service.userGreeted(BluetoothClient.this, uuid);
				}
			} else {
				service.getContext().messageAvailable(header, msg);
			}
		}

		@Override
		public void requestReceived(PendingMessage.Header header, Message msg, Messenger.RequestContext context) {
			service.getContext().requestAvailable(header, msg, context);
		}

		@Override
		public void messengerReadError(IOException err) {
			Log.e("BluetoothService", "Bluetooth messenger read error: " + err.toString());
			close();
		}

		@Override
		public void messengerSendError(IOException err, PendingMessage msg) {
			// Upstream these general errors
			Log.e("BluetoothService", "Bluetooth messenger send error: " + err.toString());
			close();

			// Only messages with a target are reported back; internal ones such as the greeting
			// fail silently.
			if (msg.header.target != null) {
				service.getContext().messageError(msg.header.target, msg.message, msg.settings);
			}
		}
	}

	/**
	 * Creates a new Bluetooth client wrapper from an existing socket.
	 */
	public BluetoothClient(BluetoothService service, BluetoothSocket socket) throws IOException {
		this.service = service;
		this.address = socket.getRemoteDevice().getAddress();
		this.messenger = new Messenger(new Listener());
		this.socket = socket;
	}

	/**
	 * Binds the messenger to the socket streams and greets the peer.
	 *
	 * Throws an exception if the socket streams cannot be obtained.
	 */
	public void bind() throws IOException {
		// Streams must be bound before pushing, or the greeting has nowhere to go.
		messenger.bind(socket.getInputStream(), socket.getOutputStream());

		// Send the local user ID to the peer
		MessageImpl msg = new MessageImpl();
		msg.setValue("cmd", "greeting");
		msg.setValue("guid", service.getContext().getLocalUserID());
		messenger.push(PendingMessage.createServer(msg));
	}

	/**
	 * "Aborts" the socket -- removes it from the service, and closes the socket.
	 */
	public void close() {
		try {
			// Only close the socket once.
			synchronized(this) {
				// close() can run from both the read and send paths; the flag, checked under the
				// lock, closes the socket once. clientDisconnected and the unbind below still run
				// on every call.
				if (!closed) {
					try {
						socket.close();
					} catch (IOException err) {
						err.printStackTrace();
					}

					closed = true;
				}
			}

			// This ensures that the service knows about the connection
			// closing, since this function can be called from the sending
			// thread, where an exception is encountered.
			service.clientDisconnected(this);

			// Detaching the messenger can throw; that is only logged.
			messenger.bind(null, null);
		} catch (IOException err) {
			Log.e("BluetoothClient", err.toString());
			err.printStackTrace();
		}
	}
}
