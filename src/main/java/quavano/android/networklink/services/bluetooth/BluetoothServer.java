package quavano.android.networklink.services.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Accepts connections on the server and attempts to associate
 * them.
 */
public class BluetoothServer {
	private final BluetoothService service;
	private BluetoothServerSocket serverSocket;
	/**
	 * A Thread can only be started once; start() relies on isAlive() and the thread not having
	 * finished.
	 */
	private final Thread serverThread = new Thread(new ServerRunner(), "Bluetooth Server Thread");

	private class ServerRunner implements Runnable {

		@Override
		public void run() {
			try {
				// Loop to monitor all incoming connections until interrupted
				while (!Thread.interrupted()) {
					try {
						// Wait for the connection
						BluetoothServerSocket listening = service.getAdapter().listenUsingRfcommWithServiceRecord("NAME", service.getAppID());

						// Published under the lock so stop() on another thread can close it.
						synchronized (BluetoothServer.this) {
							serverSocket = listening;
							// stop() ran before there was a socket to close: close it so accept ends.
							if (Thread.currentThread().isInterrupted()) {
								close();
							}
						}

						// Blocks until a peer connects. Closing the server socket makes this
						// throw, ending the loop through the outer catch.
						BluetoothSocket socket = listening.accept();
						BluetoothDevice device = socket.getRemoteDevice();

						Log.i("BluetoothService", "Connection accepted: " + device.getAddress() + ", Name:" + device.getName());

						// Wrap the accepted connection as a client.
						if (socket != null) {
							BluetoothClient client = null;

							try {
								client = new BluetoothClient(service, socket);
								service.clientConnected(client);
								client.bind();

								// In single-peer mode the first accepted peer closes the picker.
								if (service.getContext().getConfiguration().singlePeerOnly) {
									service.closeConnectDialog();
								}
							} catch (IllegalArgumentException err) {
								Log.e("BluetoothServer", "Exception accepting client: " + err.toString());
								if (client != null) {
									client.close();
								}
							} catch (IOException err) {
								// Make sure the socket is always closed...
								Log.e("BluetoothService", "Error accepting client: " + err.toString());
								err.printStackTrace();
								if (client != null) {
									client.close();
								}
							}
						}
					} finally {
						// Runs after every accept, whether or not it succeeded.
						close();
					}
				}
			} catch (IOException err) {
				Log.e("BluetoothService", err.toString());
				err.printStackTrace();
			}
		}
	}

	public BluetoothServer(BluetoothService service) {
		this.service = service;
	}

	private void close() {
		synchronized(this) {
			if (serverSocket != null) {
				try { serverSocket.close(); serverSocket = null; } catch (IOException err) { }
			}
		}
	}

	public void stop() {
		// Stop accepting connections.
		if (serverThread.isAlive()) {
			// Interrupting alone does not unblock accept(); the close below does.
			serverThread.interrupt();
		}

		// This should wake up the thread.
		close();
	}

	public void start() {
		// Start listening for new connections
		if (!serverThread.isAlive()) {
			serverThread.start();
		}
	}
}
