/*
 * Accepts incoming Wi-Fi peer connections on a background thread. The listening socket is bound to
 * port 0, so the system picks a free port, which getPortNumber reports. Each accepted socket
 * becomes a WifiClient that is registered with the service and then bound, which sends the
 * greeting. When accept fails, the socket is dropped and a new one, possibly on another port, is
 * opened on the next loop. stop interrupts the thread and closes the listening socket, which ends
 * any accept in progress.
 */
package quavano.android.networklink.services.wifi;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiServer
{
	private final Thread serverThread;
	private final WifiService service;
	private int portNumber;
	private ServerSocket serverSocket;
	
	public WifiServer(WifiService service)
	{
		serverThread = new Thread(new ServerRunner(), "Wifi Server Thread");
		this.service = service;
	}
	
	public int getPortNumber()
	{
		return this.portNumber;
	}
	
	private class ServerRunner implements Runnable
	{

		@Override
		public void run()
		{
			while(!Thread.interrupted())
			{
				service.ensureNetworkAvailability("WifiServer");
				// Read once: stop() may null the field while this thread is in accept.
				ServerSocket listening = serverSocket;
				
				try
				{
					if (listening == null)
					{
						ServerSocket tmp = new ServerSocket(0);
						
						portNumber = tmp.getLocalPort();
						serverSocket = listening = tmp;
						Log.i("WifiServer", "Server now listening on port " + portNumber);
					}
				}
				catch (IOException err)
				{
					Log.e("WifiServer", "Unable to create server socket: " + err.toString());
					err.printStackTrace();
					
					// When no socket can be opened, the service is paused before the loop tries
					// again.
					service.pause();
					
					continue;
				}
				
				Socket socket;
				
				try
				{
					socket = listening.accept();
				}
				catch (IOException err)
				{
					try
					{
						listening.close();
					}
					catch (IOException e){}
					
					Log.e("WifiServer", "Unable to accept client: " + err.toString());
					// Clearing the field makes the next loop open a new socket, and portNumber
					// changes with it.
					serverSocket = null;
					err.printStackTrace();
					
					continue;
				}
				
				Log.i("WifiServer", "Connection accepted: " + socket.getRemoteSocketAddress());
				
				WifiClient client = null;
				
				try
				{
					client = new WifiClient(((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress(),service,socket,"Unknown Device");
					service.clientConnected(client);
					client.bind();
				}
				catch (IllegalArgumentException e)
				{
					if (client != null)
					{
						client.close();
					}
				}
				catch (IOException err)
				{
					Log.e("WifiServer", "Error accepting client: " + err.toString());
					err.printStackTrace();
					
					if (client != null)
					{
						client.close();
					}
					else
					{
						// No client was built, so the raw socket is closed here instead.
						try { socket.close(); } catch (IOException e) {}
					}
				}
			}
		}
	}
	
	private void close()
	{
		synchronized(this)
		{
			if (serverSocket != null)
			{
				try
				{
					serverSocket.close();
				} catch (IOException e)
				{
					// Ignore.
				}
				
				serverSocket = null;
				// Zero shows no server is listening until the thread opens a new socket.
				portNumber = 0;
			}
		}
	}
	
	public void stop()
	{
		if (serverThread.isAlive())
		{
			// Interrupting before closing means that when the closed socket makes accept fail, the
			// loop sees the interrupt and exits.
			serverThread.interrupt();
		}
		close();
	}
	public void start()
	{
		if (!serverThread.isAlive())
		{
			serverThread.start();
		}
	}
	
}
