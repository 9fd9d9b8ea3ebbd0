/*
 * Static bridge between Unity script calls and a Bluetooth peer-to-peer link. Unity calls the
 * public methods, and link events come back as UnitySendMessage calls on the scene object named by
 * UNITY_OBJECT. initialize must run before the other link methods, because they use the shared
 * link field it sets. That field is set later on the UI thread, not when initialize returns.
 * Outgoing messages carry three values (target object, method and parameter) and are either
 * broadcast or sent to one peer chosen by UUID string.
 */
package com.quavano.network.unity;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import quavano.android.networklink.MessageImpl;
import quavano.android.networklink.NetworkManager;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.interfaces.NetworkListener;
import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.User;
import quavano.android.networklink.socket.Messenger;

public class NetworkLinkBridge {
	/**
	 * Name of the Unity scene object that receives every callback sent from the listener below.
	 */
	private static String UNITY_OBJECT = "NetworkLink";
	private static NetworkLink link;
	
	/**
	 * Turns link events into Unity callbacks; each forwarded callback passes one string, which is
	 * the message text, the user's UUID or the device name.
	 */
	private static class BridgeNetworkListener implements NetworkListener {
		@Override
		public void messageReceived(User user, Message message) {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onNetworkLinkMessage", message.toString());
		}

		@Override
		public void requestReceived(User user, Message message, Messenger.RequestContext requestContext) {
		}

		@Override
		public void serviceConnected(Service service) {
		}

		@Override
		public void serviceDisconnected(Service service) {
		}

		@Override
		public void userAvailable(User user) {
			Log.i("NetworkLinkBridge", "User is available: " + user.getUniqueID());
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onUserAvailable", user.getUniqueID().toString());
		}

		@Override
		public void userUnavailable(User user) {
			Log.i("NetworkLinkBridge", "User is unavailable: " + user.getUniqueID());
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onUserUnavailable", user.getUniqueID().toString());
		}

		@Override
		public void deviceConnectError(String deviceName) {
			Log.i("NetworkLinkBridge", "Device connection error: " + deviceName);
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onDeviceConnectError", deviceName);
		}

		@Override
		public void deviceConnecting(String deviceName) {
			Log.i("NetworkLinkBridge", "Connecting to device: " + deviceName);
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onDeviceConnecting", deviceName);
		}
	}
	
	/**
	 * Filled by setTranslationStrings; initialize passes this same map object into the
	 * configuration, so entries should be added before initialize to be present when the link is
	 * built.
	 */
	private static Map<String, String> translationStrings = new HashMap<String, String>();
	
	public static void initialize() {
		Log.e("NetworkLinkBridge", "Initializing NetworkLink");
		// The link is created on the UI thread, so link stays null until this runnable has run.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NetworkManager.Configuration config = new NetworkManager.Configuration();
				config.translations = translationStrings;
				config.domain = UnityPlayer.currentActivity.getPackageName();
				config.services = NetworkManager.SERVICE_BLUETOOTH;
				config.listener = new BridgeNetworkListener();
				config.singlePeerOnly = true;

				link = NetworkManager.getNetworkLink(UnityPlayer.currentActivity, config);
			}
			
		});
	}
	
	public static void scanUsers() {
		Log.e("NetworkLinkBridge", "Displaying connect dialog");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				link.displayConnectDialog();				
			}
		});
	}
	
	public static void stopScan() {
		Log.e("NetworkLinkBridge", "Closing the connect dialog");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				link.closeConnectDialog();
			}
		});
	}
	
	public static void sendMessage(String unityObj, String method, String param) {
		MessageImpl message = new MessageImpl();
		message.setValue("object", unityObj);
		message.setValue("method", method);
		message.setValue("param", param);
		link.broadcastMessage(message);
	}

	/**
	 * The user string must be a UUID in standard form, since UUID.fromString throws on anything
	 * else; a well-formed but unknown ID is only logged, and the message is dropped.
	 */
	public static void sendMessageToPeer(String user, String unityObj, String method, String param) {
		User peer = link.getUserByID(UUID.fromString(user));
		if (peer == null) {
			Log.e("NetworkLinkBridge", "Cannot send message to unknown user: " + user);
		} else {
			MessageImpl message = new MessageImpl();
			message.setValue("object", unityObj);
			message.setValue("method", method);
			message.setValue("param", param);
			peer.send(message);
		}		
	}
	
	/**
	 * Expects a JSON object of string pairs, so {"ok":"Yes"} stores ok -> Yes. A repeated key
	 * replaces the old value. On a parse or value error the error is printed and swallowed, and
	 * any pairs already added stay in the map.
	 */
	public static void setTranslationStrings(String strings) {
		// parse the string as an object
		try {
			JSONObject obj = new JSONObject(strings);
			
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Log.i("NetworkLinkBridge", "Adding translation string " + key + " -> " + obj.getString(key));
				translationStrings.put(key, obj.getString(key));
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * The null check lets activity results arrive before initialize has created the link.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (link != null) {
			link.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static void disconnect() {
		Log.e("NetworkLinkBridge", "Disconnecting");
		if (link != null) {
			link.disconnect();
		}
	}
	
	public static String getLocalID() {
		return link.getLocalUserID().toString();
	}	
}
