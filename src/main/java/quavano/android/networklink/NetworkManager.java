package quavano.android.networklink;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.interfaces.NetworkListener;

/**
 * 
 * Manager class for creating network link object.<br>
 * <br>
 * The NetworkManager also loads up all services offered by network link, but only when a new network link object is created.
 * 
 * <br><br><b>Example usage:</b><br>
 * NetworkManager.Configuration config = new NetworkManager.Configuration();<br>
 * config.domain = "your.domain";<br><br>
 * 
 * NetworkLink mNetworkLink = NetworkManager.getNetworkLink(this, config);
 * 
 *
 */
public class NetworkManager
{
  static final String guidFile = "__NETWORK_USER_GUID";
  /**
   * Bit flags that can be combined in Configuration.services with |.
   */
  public static int SERVICE_WIFI = 1;
  public static int SERVICE_BLUETOOTH = 2;
  public static int SERVICE_ALL = -1;
  
  /**
   * The ID is stored in the activity's private preferences, so each activity keeps its own stable
   * ID and a new one is generated only on first use. A malformed stored value makes
   * UUID.fromString throw.
   */
  private static UUID loadUniqueID(Activity context)
  {
    SharedPreferences prefs = context.getPreferences(0);
    String id = prefs.getString(guidFile, null);
    UUID guid;
    if (id == null)
    { 
      guid = UUID.randomUUID();
      Log.i("NetworkManager", "Generated new GUID: "+guid);
      prefs.edit().putString(guidFile, guid.toString()).commit();
    }
    else {
      Log.i("NetworkManager", "Re-using ID: "+id);
      guid = UUID.fromString(id);
    }    
    return guid;
  }
  
  /**
   * Each call builds a new link, loading services and reading or creating the ID again.
   */
  public static NetworkLink getNetworkLink(Activity context, Configuration config)
  {
    return new NetworkLinkImpl(context, loadUniqueID(context), config);
  }
  
  /**
   *
   * Configuration object for network link object.
   */
  public static final class Configuration {
    /** Domain the network link should operate under. */
    public String domain;
    /** Listener used for receiving network events */
    public NetworkListener listener;
    /** 
     * Which service(s) to use when creating the NetworkLink object.<br>
     * Can be any combination of SERVICE_BLUETOOTH | SERVICE_WIFI or SERVICE_ALL to use all services. */
    public int services = SERVICE_ALL;
    /** A map that translates tags to user friendly names */
    public Map<String, String> translations;
    /** 
     * Devices will only connect to one peer when connected. */
    public boolean singlePeerOnly = false;
    /** Sets which threads callback's can come in at. */
    public ListenerThreadModel threadModel = ListenerThreadModel.ANY_THREAD;
    /**
     * The amount of time to wait between connect attempts, in milliseconds.
     */
    public int connectAttemptInterval = 5000;
    /**
     * Where Wifi presence broadcasts are sent; the system property networklink.broadcast overrides
     * the limited broadcast address.
     */
    public String broadcastAddress = System.getProperty("networklink.broadcast", "255.255.255.255");
  }
  
  /**
   *
   *
   *Enumeration to use for ListenerThreadModel values
   */
  public static enum ListenerThreadModel
  {
    /**
     * Listener callbacks can come in from any thread
     */
    ANY_THREAD, 
    /**
     * Listener callbacks are called on the UI Thread.
     */
    UI_THREAD;
  }
}
