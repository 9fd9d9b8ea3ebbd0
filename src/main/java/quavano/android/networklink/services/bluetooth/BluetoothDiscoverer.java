package quavano.android.networklink.services.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

import quavano.android.networklink.AsyncRunner;

/**
 * Provides the logic to discover/advertise the local Bluetooth service
 * to other devices.
 */
public class BluetoothDiscoverer extends BroadcastReceiver implements BluetoothConnectDialog.ConnectListener {
	private final BluetoothService service;
	/**
	 * A single runner thread makes connection attempts one at a time, in queue order.
	 */
	private AsyncRunner runner = new AsyncRunner("Bluetooth Connector Thread");
	private final BluetoothServer server;
	private final BluetoothConnectDialog connectDialog;

	public BluetoothDiscoverer(BluetoothService service) {
		this.service = service;
		this.server = new BluetoothServer(service);
		this.connectDialog = new BluetoothConnectDialog(
				service.getContext().getConfiguration(), service.getContext().getActivity(), this,
				service.getContext().getConfiguration().singlePeerOnly);
	}

	/**
	 * Enables discovery of other devices.  Discovered devices will
	 * generate onReceive() events.
	 */
	public void startDiscovery() {
		// The receiver is registered before startDiscovery() so no ACTION_FOUND broadcast is
		// missed.
		server.start();
		runner.start();
		connectDialog.show();

		// Start discovery process from the Android side
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		service.getContext().getActivity().registerReceiver(this, filter);
		service.getAdapter().startDiscovery();
	}

	/**
	 * Stops discovery of other devices.
	 *
	 * Cancels discovery, stops the server and closes the dialog.
	 */
	public void stopDiscovery() {
		// Run on the connector thread.
		runner.queue(new Runnable() {
			// Queued on the runner, so it runs after already-queued work; in connectRequest it is
			// queued first, so discovery is cancelled before any connect attempt.
			@Override public void run() {
				try {
					// Unregistering a receiver that is not registered throws; ignoring it lets
					// stopDiscovery run more than once.
					service.getContext().getActivity().unregisterReceiver(BluetoothDiscoverer.this);
				} catch (Exception err) {
					// ignore
				}

				service.getAdapter().cancelDiscovery();
				server.stop();
				connectDialog.close();
			}
		});
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// When discovery finds a device
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		// The filter only registers ACTION_FOUND, but the action is checked anyway.
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Device found via Bluetooth discovery.  Send to our device dialog.
			Log.i("BluetoothDiscoverer", "Found device: " + device.getName());
			connectDialog.addDevice(device);
		}
	}

	/**
	 * Returns true if the device manufacturer is HTC.
	 */
	public boolean isAnHTCDevice () {
        String manufacturer = Build.MANUFACTURER;
        // Case-insensitive match on the manufacturer string.
        return manufacturer.toLowerCase().contains("htc");
    }

	/**
	 * Returns a BluetoothSocket representing this device.
	 */
	public BluetoothSocket getSocket(final BluetoothDevice device) throws IOException {
		BluetoothSocket socket;

		// On HTC devices, create the RFCOMM socket on channel 1 via reflection.
		if (isAnHTCDevice()) {
			final BluetoothDevice remoteDevice = service.getAdapter().getRemoteDevice(device.getAddress());
			try {
				Log.w("BluetoothDiscoverer", "Using HTC hack...");
				// Reflection on createRfcommSocket(int) with fixed channel 1 skips the
				// service-record lookup by app UUID. Any reflection failure becomes an
				// IOException, so callers handle both paths alike.
				Method m = remoteDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				socket = (BluetoothSocket)m.invoke(remoteDevice, 1);
			} catch (Exception err) {
				err.printStackTrace();
				throw new IOException("Cannot create socket: " + err.toString());
			}
		} else {
			// Obtain the socket to the particular device.  If this fails,
			// we must move on to connecting to the next device.
			socket = device.createRfcommSocketToServiceRecord(service.getAppID());
		}

		return socket;
	}

    @Override
    public void connectRequest(BluetoothDevice[] devices) {
        // Cancel automatic discovery
        stopDiscovery();

        // Each device gets its own task; a failure on one does not stop the others.
        for (final BluetoothDevice device : devices)  {
            Log.i("BluetoothDiscoverer", "Scheduling connection to: " + device.getName());

            // Let the UI know we're trying to do something
            String name = device.getName();
            service.getContext().deviceConnecting((name != null) ? name : "Unnamed Device");

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        BluetoothSocket socket = getSocket(device);

                        try {
                            Log.i("BluetoothDiscoverer", "Connecting to device: " + device.getName());
                            socket.connect();
                        } catch (IOException err) {
                            Log.e("BluetoothDiscoverer", "Unable to connect with device " + device.getName() + ": " + err.toString());
                            // The socket is closed before the error is reported, so a failed
                            // attempt leaves nothing open.
                            socket.close();
                            service.getContext().deviceConnectError(device.getName());
                            return;
                        }

                        BluetoothClient client = null;

                        try {
                            // Once clientConnected has run, any failure must close the client,
                            // which also tells the service it disconnected.
                            client = new BluetoothClient(service, socket);
                            service.clientConnected(client);
                            client.bind();
                        } catch (IllegalArgumentException err) {
                            // If we had any type of exception, need to close socket.
                            if (client != null) {
                            	client.close();
                            }
                            // The IOException case reaches the outer handler and reports a connect
                            // error; IllegalArgumentException escapes run().
                            throw err;
                        } catch (IOException err) {
                            if (client != null) {
                            	client.close();
                            }
                            throw err;
                        }
                    } catch (IOException err) {
                        Log.i("BluetoothDiscoverer", "Unable to pair with device " + device.getName() + ": " + err.toString());
                        service.getContext().deviceConnectError(device.getName());
                        err.printStackTrace();
                    }
                }
            };

            // Run connection
            runner.queue(r);
        }

        // After all the devices have been queued up, cause the runner to exit.
        // This ensures this thread doesn't just hang around forever (as a zombie)
        runner.queue(new Runnable() {
           // Queued last, so the interrupt only lands after every connection task has run. The
           // cancel path queues no interrupt.
           @Override
           public void run() { runner.interrupt(); }
        });
    }

    @Override
    public void connectCanceled() {
        stopDiscovery();
    }
}
