/*
 * Listens for peer announcements on the service's broadcast port on a background thread. Each
 * round opens a new multicast socket, waits up to five seconds for one datagram, closes the
 * socket, and parses the payload. Packets from this device's own Wi-Fi address or another domain
 * are skipped; the rest report the sender's id, address, port and name to the service. stop
 * interrupts the thread and closes the current socket so a blocked receive ends at once.
 */
package quavano.android.networklink.services.wifi;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import quavano.android.networklink.MessageSerializer;
import quavano.android.networklink.interfaces.Message;

public class WifiDiscoverer
{
	private final WifiService service;
	private MulticastSocket socket;
	
	private Thread broadcastListenThread;
	
	public WifiDiscoverer(WifiService service)
	{
		broadcastListenThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				while(!Thread.interrupted())
				{
					service.ensureNetworkAvailability("WifiDiscoverer");
					// The receive timeout in milliseconds bounds how long the loop waits before it
					// checks for interruption again.
					final int timeout = 5000;
					
					try
					{
						InetAddress self = service.getWifiAddress();
						byte [] buffer = new byte[256];
						DatagramPacket packet = new DatagramPacket(buffer,buffer.length);
						MulticastSocket tmp = new MulticastSocket(service.getBroadcastPort());
						
						synchronized(WifiDiscoverer.this)
						{
							// Published under the lock so stop can close the socket while this
							// thread is blocked in receive.
							socket = tmp;
						}
						
						socket.setSoTimeout(timeout);
						socket.receive(packet);
						socket.close();
						
						InetAddress from = packet.getAddress();
						
						if (!packet.getAddress().equals(self))
						{
							Message msg = MessageSerializer.deserialize(buffer);
							UUID id = (UUID)msg.getValue("guid");
							String domain = (String)msg.getValue("domain");
							// Announcements from another domain are dropped and the loop starts
							// the next round.
							if (!domain.equals(service.getContext().getDomain()))
							{
								Log.i("WifiDiscoverer","Ignoring broadcast for domain: " + domain);
								continue;
							}
							int port = (Integer)msg.getValue("port");
							String name = (String)msg.getValue("name");
							
							service.userDiscovered(id, from, port, name);
						}
					}
					catch (SocketTimeoutException e)
					{
						// The socket of this round is replaced by a new one on the next loop
						socket.close();
					}
					catch (Exception e)
					{
						Log.e("WifiDiscoverer", "Error listening for broadcast: " + e.toString());
						e.printStackTrace();
						if (socket != null)
							socket.close();
					}
				}
			}
		}, "Local Network Discoverer");
		
		this.service = service;
	}
	
	public void start()
	{
		Log.i("WifiDiscoverer", "Starting network discovery...");
		
		broadcastListenThread.start();
	}
	
	public void stop()
	{
		try
		{
			broadcastListenThread.interrupt();
			
			// Closing the socket ends a pending receive with an exception, so the loop reaches its
			// interrupt check and join can return.
			synchronized(this)
			{
				if (socket != null)
				{
					socket.close();
				}
			}
			
			broadcastListenThread.join();
		}
		catch (Exception err)
		{
			Log.e("WifiDiscoverer", "Error stopping discoverer: " + err.toString());
			err.printStackTrace();
		}
	}
}
