/*
 * Runs a set of network services (Bluetooth and Wifi) behind one link. The constructor picks
 * services from the configuration's bitmask, gives each one its own ServiceContextImpl and then
 * starts a background runner. Services report users, messages and connection changes back through
 * that context. Those reports update the shared user map and reach the configured NetworkListener
 * either on the runner thread or on the activity's UI thread. Outgoing messages go to the
 * transport services in descending send priority, and the first one that accepts a message takes
 * it; if none does, the sender's listener gets an error callback.
 */
package quavano.android.networklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import quavano.android.networklink.interfaces.ActivityService;
import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.MessageListener;
import quavano.android.networklink.interfaces.MessageTransportService;
import quavano.android.networklink.interfaces.NetworkLink;
import quavano.android.networklink.interfaces.NetworkListener;
import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.ServiceContext;
import quavano.android.networklink.interfaces.TaggedUserService;
import quavano.android.networklink.interfaces.User;
import quavano.android.networklink.interfaces.UserDirectoryService;
import quavano.android.networklink.interfaces.UserLoginInfo;
import quavano.android.networklink.services.bluetooth.BluetoothService;
import quavano.android.networklink.services.wifi.WifiService;
import quavano.android.networklink.socket.Messenger;

public class NetworkLinkImpl implements NetworkLink
{
  /**
   * Holds each loaded service in the order loadServices added it, Bluetooth before Wifi. Only the
   * constructor modifies it, so the loops elsewhere iterate it without a lock.
   */
  private final List<Service> services = new ArrayList<Service>();
  /**
   * Holds the services that can carry messages. The list is re-sorted by descending send priority
   * after loading, and forwardMessage depends on that order.
   */
  private final List<MessageTransportService> transportServices = new ArrayList<MessageTransportService>();
  /**
   * Known users keyed by id. Every access synchronizes on the map itself, because service
   * callbacks, the runner and listener code reach it from different threads.
   */
  private final Map<UUID, UserImpl> users = new HashMap<UUID, UserImpl>();
  /**
   * Holds at most one login info per service. updateLoginInfo replaces entries on the runner
   * thread, and readers lock the list.
   */
  private final List<UserLoginInfo> localLoginInfo = new ArrayList<UserLoginInfo>();
  /**
   * Carries service-to-service notifications, send retries and login info updates. It also runs
   * listener callbacks when threadModel is ANY_THREAD.
   */
  private final AsyncRunner runner = new AsyncRunner("NetworkLink Runner");
  
  private final UUID userGUID;
  /**
   * Not final: onCreate swaps in a recreated activity, and UI posting and dialogs then use the new
   * one.
   */
  private Activity activity;
  private final String domain;
  private final NetworkListener listener;
  private final NetworkManager.Configuration config;
  
  /**
   * Services are created and initialized before runner.start(), so the runner thread begins only
   * once the service lists are complete.
   */
  public NetworkLinkImpl(Activity context, UUID id, NetworkManager.Configuration config)
  {
    this.userGUID = id;
    this.activity = context;
    this.domain = config.domain;
    this.listener = config.listener;
    this.config = config;
    Log.i("NetworkLink", "Initializing network link for user: "+id);
    Log.i("NetworkLink", "Domain is: " + this.domain);
    loadServices();
    Log.i("NetworkLink", "Initializing completed.");
    runner.start();
  }

  protected NetworkManager.Configuration getConfiguration() {
    return config;
  }
  
  /**
   * Returns the existing entry or creates and registers one, so a message from a sender no service
   * has announced still gets a User. The lookup and the insert share one lock, so two threads
   * can't create separate entries for the same id.
   */
  private UserImpl getUser(UUID id)
  {
    synchronized (users) {
      UserImpl user = users.get(id);
      if (user == null)
      {
        Log.i("NetworkLink", "Adding user entry for user: "+id);
        user = new UserImpl(id, this);
        users.put(id, user);
      }
      return user;
    }
  }
  
  public Activity getActivity() {
    return activity;
  }
  
  /**
   * Applies the configured thread model: ANY_THREAD goes onto the runner's queue, and any other
   * value, i.e. UI_THREAD, goes to the activity's UI thread.
   */
  private void submitToTargetThread(Runnable r) {
    if (config.threadModel == NetworkManager.ListenerThreadModel.ANY_THREAD)
      runner.queue(r);
    else
      activity.runOnUiThread(r);
  }
  
  @Override
  public void broadcastMessage(Message message) {
    // Iterates a snapshot array from getUsers, so users added or removed while sending don't
    // disturb the loop.
    for (User u : getUsers())
      u.send(message);
  }

  @Override
  public Service[] getServices() {
    return services.toArray(new Service[services.size()]);
  }
  
  @Override
  public void disconnect() {
    for (Service s : services)
      s.disconnect();
  }

  /**
   * Offers only services that need manual authentication. When exactly one qualifies, its own
   * dialog opens directly; otherwise a chooser titled "Connect" lists "Connect with <name>" for
   * each candidate.
   */
  @Override
  public void displayConnectDialog()
  {
    Log.i("NetworkLink", "Displaying connect options");
    final List<Service> options = new ArrayList<Service>();
    List<String> titles = new ArrayList<String>();
    for (Service s : services) {
      if (s.requiresManualAuthentication()) {
        options.add(s);
        titles.add("Connect with " + s.getName());        
      }
    }

    if (options.size() == 1)
    {
      options.get(0).displayConnectDialog();
      return;
    }
    
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Connect");
    // -1 leaves no item preselected. item indexes options, which is built in the same order as
    // titles.
    builder.setSingleChoiceItems(titles.toArray(new String[titles.size()]), -1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
       Service s= options.get(item);
       s.displayConnectDialog();
       dialog.dismiss();
      }
    });
    // The builder is prepared on the calling thread, but the dialog is created and shown on the UI
    // thread as Android requires.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog dialog = builder.create();
        dialog.show();        
      }
    });
  }
  
  @Override
  public void closeConnectDialog()
  {
    for (Service s : services)
      if (s.requiresManualAuthentication())
        s.closeConnectDialog();
  }
  
  /**
   * Includes a user when any of its login infos belongs to the given service, compared by
   * identity. The break keeps each user in the result once even if several infos match.
   */
  public User[] getUsers(Service service)
  {
    List<User> res = new ArrayList<User>();
    for (User user : getUsers()) {
      UserLoginInfo[] info = user.getAllLoginInfo();
      for (UserLoginInfo i : info) {
        if (i.getService() == service) {
          res.add(user);
          break;
        }
      }
    }    
    return res.toArray(new User[res.size()]);
  }
  
  @Override
  public User[] getUsers()
  {
    synchronized (users) {
      return users.values().toArray(new User[users.size()]);
    }
  }
  
  @Override
  public UUID getLocalUserID() {
    return userGUID;
  }
  
  /**
   * Rejects login info that names a different service than the reporting one. The map entry is
   * created even for the local id, but for the local user the method returns before recording the
   * login or notifying anyone. The listener is called directly on the caller's thread, and its
   * exceptions are logged and dropped.
   */
  public void userAvailable(final Service service, final UUID id, UserLoginInfo info)
  {
    if (service != info.getService())
      throw new IllegalStateException("Invalid service in login info");
    UserImpl user;
    synchronized (users) {
      user = users.get(id);
      if (user == null)
      {
        user = new UserImpl(id, this);
        users.put(id, user);
      }
    }
    if (id.equals(userGUID))
      return;
    Log.i("NetworkLink", "User "+id+" available. " +(service != null?"Service: "+service.getName():""));
    user.addLogin(info);
    try {
      listener.userAvailable(user);
    }catch (Exception err) {
      Log.e("NetworkLink", err.toString());
    }
  }
  
  /**
   * Drops only this service's login. The user leaves the map, and the listener hears of it, only
   * when no transport still reports them reachable. For example, with a user on Bluetooth and
   * Wifi, losing Wifi returns early if Bluetooth's isUserAvailable is true. An unknown id is
   * ignored.
   */
  public void userUnavailable(Service service, UUID id)
  {
    final UserImpl user;
    synchronized (users) {
      user = users.get(id);
      if (user == null) {
        return;
      }
    }
    user.removeLogin(service);
    // The user stays known while any transport can still reach them
    for (MessageTransportService s : transportServices)
    {
      if (s.isUserAvailable(id)) {
        return;
      }
    }
    
    Log.i("NetworkLink", "User is no longer available: "+id);
    synchronized (users) {
      users.remove(id);
    }
    
    submitToTargetThread(new Runnable() {
      public void run() {
        listener.userUnavailable(user);
      }
    });
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    for (Service s : services) {
      if (s instanceof ActivityService) {
        ((ActivityService)s).onActivityResult(requestCode, resultCode, data);
      }
    }
  }
  
  /**
   * Offers the message to each transport in priority order, and the first that returns true takes
   * it. ServiceContextImpl.messageError also calls this for retries, so a failed message walks the
   * whole priority list again.
   */
  protected void forwardMessage(UUID id, Message msg, SendSettings settings)
  {
    for (MessageTransportService s : transportServices)
    {
      if (s.forwardMessage(id, msg, settings)) {
        Log.i("NetworkLink", "Message "+msg+" send to user "+id+" using service: "+((Service)s).getName());
        return;
      }
    }
    Log.e("NetworkLink","No transport available for user: "+id+", erroring out message.");
    callMessageError(id, msg, settings);
  }
  
  /**
   * Delivers the failure on the target thread. It does nothing when settings has no listener, and
   * the listener's exceptions are logged instead of propagating.
   */
  private void callMessageError(UUID id, final Message msg, final SendSettings settings)
  {
    submitToTargetThread(new Runnable() {
      public void run() {
        if (settings.listener != null) {
          try {
            settings.listener.messageError(msg);
          } catch (Exception err) {
            Log.i("NetworkLink", err.toString());
          }
        }
      }
      });
  }
  
  @Override
  public void onDestroy() {
    for (Service s : services) {
      if (s instanceof ActivityService)
        ((ActivityService)s).onDestroy();
    }
  }
  
  @Override
  public void onResume() {
    for (Service s : services) {
      if (s instanceof ActivityService)
        ((ActivityService)s).onResume();
    }
  }
  
  @Override
  public UserLoginInfo[] getLocalLoginInfo()
  {
    synchronized (this.localLoginInfo) {
      return this.localLoginInfo.toArray(new UserLoginInfo[localLoginInfo.size()]);
    }
  }
  
  @Override
  public User getUserByID(UUID id)
  {
    synchronized (users) {
      return users.get(id);
    }
  }
  
  @Override
  public void onCreate(Activity context)
  {
    this.activity = context;
  }
  
  
  /**
   * initialize receives a fresh context already bound to this service, before the service is
   * registered in the lists.
   */
  private void addService(Service service)
  {
    Log.i("NetworkLink", "Adding service: "+service.getName());
    ServiceContextImpl context = new ServiceContextImpl();
    context.service = service;
    service.initialize(context);
    services.add(service);
    if (service instanceof MessageTransportService)
      transportServices.add((MessageTransportService)service);
  }
  
  private void loadServices()
  {
    // SERVICE_ALL is -1, so every bit is set and both tests pass. With services = SERVICE_WIFI
    // (1): 1 & 2 is 0, so Bluetooth is skipped; 1 & 1 is 1, so Wifi loads if the device supports
    // it.
    if ((config.services & NetworkManager.SERVICE_BLUETOOTH) != 0)
    {
      BluetoothService bluetooth = new BluetoothService();
      if (bluetooth.isDeviceSupported(activity))
        addService(bluetooth);
      else
        Log.e("NetworkLink", "Bluetooth is not supported on this device.");
    }
    
    if ((config.services & NetworkManager.SERVICE_WIFI) != 0)
    {
      WifiService wifi = new WifiService();
      if (wifi.isDeviceSupported(activity))
        addService(wifi);
      else {
        Log.e("NetworkLink", "Wifi is not supported on this device.");
      }
    }
    // Highest send priority first
    Collections.sort(transportServices, new Comparator<MessageTransportService>() {
      public int compare(MessageTransportService lhs, MessageTransportService rhs) {
        return lhs.getSendPriority() > rhs.getSendPriority() ? -1 : lhs.getSendPriority() < rhs.getSendPriority() ? 1 : 0;
      }
    });
  }
  
  /**
   * Uses a null target and default settings, which carry no listener, so a failure is logged but
   * never reported to the caller.
   */
  @Override
  public void send(Message msg)
  {
    forwardMessage(null, msg, new SendSettings());
  }
  
  @Override
  public void ask(Message msg, MessageListener listener)
  {
    ask(msg, listener, 5000L, TimeUnit.MILLISECONDS);
  }
  
  /**
   * Turns the relative timeout into an absolute deadline: 5000 ms requested at time t stores t +
   * 5000 in settings.timeout. Under UI_THREAD the listener is wrapped so that replies and errors
   * are posted to the UI thread.
   */
  @Override
  public void ask(Message msg, MessageListener listener, long timeout, TimeUnit tu)
  {
    MessageListener l = listener;
    if (config.threadModel == NetworkManager.ListenerThreadModel.UI_THREAD)
      l = new UIMessageListener(listener);
    SendSettings settings = new SendSettings();
    settings.timeout = System.currentTimeMillis() + tu.toMillis(timeout);
    settings.listener = l;
    forwardMessage(null, msg, settings);
  }
  
  /**
   * One instance per service. The service field identifies the caller for every callback and is
   * set in addService before initialize runs.
   */
  private class ServiceContextImpl implements ServiceContext
  {
    public Service service;
    
    public ServiceContextImpl() {}
    
    public String getDomain()
    {
      return NetworkLinkImpl.this.domain;
    }
    
    /**
     * Replaces this service's previous entry, matched by identity, with the new info. The break
     * right after remove stops iterating a list that was just modified, which would otherwise
     * throw ConcurrentModificationException.
     */
    public void updateLoginInfo(final UserLoginInfo info)
    {
      if (info.getService() != service)
        throw new IllegalStateException("Invalid service provided in login info");
      runner.queue(new Runnable() {
        public void run() {
          synchronized (localLoginInfo) {
            for (UserLoginInfo i : localLoginInfo) {
              if (i.getService() == service) {
                localLoginInfo.remove(i);
                break;
              }
            }
            localLoginInfo.add(info);
          }
        }
      });
    }
    
    public void userAvailable(UUID id, final UserLoginInfo info) {
      NetworkLinkImpl.this.userAvailable(service, id, info);
    }
    
    public void userUnavailable(UUID id)
    {
      NetworkLinkImpl.this.userUnavailable(service, id);
    }
    
    public UUID getLocalUserID()
    {
      return userGUID;
    }
    
    /**
     * Informs every other service in turn, and an exception from one is logged so the rest are
     * still told. listener.serviceConnected fires only after all of them have been told.
     */
    public void serviceAvailable()
    {
      runner.queue(new Runnable() {
        public void run() {
          for (Service s : services) {
            try {
            if (s != service) {
                s.serviceAvailable(service);
            }
            }catch (Exception err) {
              Log.e("NetworkLink", err.toString());
              err.printStackTrace();
            }
          }
          submitToTargetThread(new Runnable() {
            public void run() {
              listener.serviceConnected(service);
            }
          });
        }
      });
    }
    
    /**
     * Mirrors serviceAvailable: peer services hear first, with failures isolated, and then the
     * listener gets serviceDisconnected.
     */
    public void serviceUnavailable()
    {
      runner.queue(new Runnable() {
        public void run() {
          for (Service s : services) {
            try {
              if (s != service)
                s.serviceUnavailable(service);
            } catch (Exception err) {
              Log.e("NetworkLink", err.toString());
              err.printStackTrace();
            } 
          }
          submitToTargetThread(new Runnable() {
            public void run() {
              listener.serviceDisconnected(service);
            }
          });
        }
      });
    }
    
    /**
     * Here header.target is treated as the sender. The user lookup happens on the target thread
     * and creates an entry if none exists yet.
     */
    public void messageAvailable(final PendingMessage.Header header, final Message msg)
    {
      Log.i("NetworkLink", "Message arrived from user "+header.target+" from service "+service.getName());
      submitToTargetThread(new Runnable() {
        public void run() {
          UserImpl user = getUser(header.target);
          listener.messageReceived(user, msg);
        }
      });
    }
    
    public void deviceConnectError(final String deviceName)
    {
      NetworkLinkImpl.this.submitToTargetThread(new Runnable() {
        public void run() {
          listener.deviceConnectError(deviceName);
        }
      });
    }
    
    /**
     * Passes the request context through unchanged, so the listener can answer through it.
     */
    public void requestAvailable(final PendingMessage.Header header, final Message msg, final Messenger.RequestContext context)
    {
      Log.i("NetworkLink", "Request arrived from user "+header.target+" from service "+service.getName()+", reply tag: "+header.replyTag);
      submitToTargetThread(new Runnable() {
        public void run() {
          UserImpl user = getUser(header.target);
          listener.requestReceived(user, msg, context);
        }
      });
    }
    
    /**
     * A transport failure isn't shown to the sender. The message is re-sent through forwardMessage
     * on the runner, and the sender's listener hears of it only if no transport accepts it.
     */
    public void messageError(final UUID id, final Message message, final SendSettings settings)
    {
      Log.e("NetworkLink", "Message error from service "+service.getName()+": retrying...");
      runner.queue(new Runnable() {
        public void run() {
          forwardMessage(id, message, settings);
        }
      });
    }
    
    public User[] getUsers()
    {
      // Limits the result to users with a login from the calling service.
      return NetworkLinkImpl.this.getUsers(service);
    }
    
    public Activity getActivity()
    {
      return activity;
    }
    
    /**
     * Forwards to every UserDirectoryService, including the calling service itself if it is one.
     */
    public void tagUser(final String name)
    {
      runner.queue(new Runnable() {
        public void run() {
          for (Service s : services) {
            if (s instanceof UserDirectoryService)
            {
              ((UserDirectoryService)s).tagUser(name);
            }
          }
        }
      });
    }
    
    public void subscribeTaggedUsers(final String[] tags)
    {
      runner.queue(new Runnable() {
        public void run() {
          for (Service s : services) {
            if (s instanceof UserDirectoryService)
            {
              ((UserDirectoryService)s).subscribeTaggedUsers(tags);
            }
          }
        }
      });
    }
    
    public NetworkManager.Configuration getConfiguration()
    {
      return NetworkLinkImpl.this.getConfiguration();
    }
    
    /**
     * Every TaggedUserService learns which service saw the tag, along with the user id and the
     * tag.
     */
    public void userTagged(final UUID id, final String tag)
    {
      runner.queue(new Runnable() {
        public void run() {
          for (Service s : services) {
            if (s instanceof TaggedUserService)
            {
              ((TaggedUserService)s).userTagged(service, id, tag);
            }
          }
        }
      });
    }
    
    public void deviceConnecting(final String deviceName)
    {
      submitToTargetThread(new Runnable() {
        public void run() {
          listener.deviceConnecting(deviceName);
        }
      });
    }
  }
  
  /**
   * Posts both callbacks to the UI thread of whatever activity the field holds at call time, so
   * replies after onCreate go to the recreated activity.
   */
  private class UIMessageListener implements MessageListener
  {
    private final MessageListener listener;
    
    public UIMessageListener(MessageListener listener) {
      this.listener = listener;
    }
    
    public void messageReply(final Message reply) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          listener.messageReply(reply);
        }
      });
    }
    
    public void messageError(final Message message) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          listener.messageError(message);
        }
      });
    }
  }
}
