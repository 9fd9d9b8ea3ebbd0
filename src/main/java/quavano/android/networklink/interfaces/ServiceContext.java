package quavano.android.networklink.interfaces;

import android.app.Activity;

import java.util.UUID;

import quavano.android.networklink.NetworkManager;
import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.SendSettings;
import quavano.android.networklink.socket.Messenger;

/**
 * Handed to each Service in initialize. Through it a service reports users, messages, tags and its
 * own availability back to the link.
 */
public interface ServiceContext {
    /**
     * Called by the user service when a user has become available when asked
     * for any users an implementing service has available.
     */
    public void userAvailable(UUID userID, UserLoginInfo userInfo);

    /**
     * Called by the user service when a user has become unavailable.
     */
    public void userUnavailable(UUID userID);

    /**
     * Returns a list of all available users.
     */
    public User[] getUsers();

    /**
     * Used to notify that the service has become available.
     */
    public void serviceAvailable();

    /**
     * Used to notify the transport that the service has become unavailable.
     */
    public void serviceUnavailable();

    /**
     * Delivers a received message with its header. requestAvailable is the variant that also
     * carries a Messenger.RequestContext.
     */
    public void messageAvailable(PendingMessage.Header header, Message msg);

    public void requestAvailable(PendingMessage.Header header, Message msg, Messenger.RequestContext ctx);

    /**
     * A error occurred with the message to the user and the callback will not be described otherwise
     * This is only called when the message has a callback associated.  Either the message was timed out or
     * the send threw an error.
     */
    public void messageError(UUID to, Message message, SendSettings settings);

    /**
     * Allows a user to be tagged with meta data.
     */
    public void userTagged(UUID user, String tagName);

    /**
     * Tags the current device as a user.
     */
    void tagUser(String tagName);

    /**
     * Subscribes to users tagged with the given tags.
     */
    void subscribeTaggedUsers(String[] tags);

    void updateLoginInfo(UserLoginInfo loginInfo);

    /**
     * The configuration used to set up the currently running NetworkLink implementation.
     */
    public NetworkManager.Configuration getConfiguration();

    /**
     * Gets the current application activity to get resources such as strings in the connection management objects.
     */
    public Activity getActivity();

    /**
     * The connection domain that this service can contact for downloading files.
     */
    public String getDomain();
    
    /**
     * Notifies the user that the service is connecting to the connection provider.
     * @param deviceName - The name of the device that is connecting
     */
    public void deviceConnecting(String deviceName);
    
    /**
     * Notifies the user that the service has failed to connect to the connection provider
     * @param deviceName - The name of the device that failed to connect
     */
    public void deviceConnectError(String deviceName);
    
    /**
     * The unique ID for the local user.
     */
    public UUID getLocalUserID();

    /**
     * Receives the matches of a tag query as one array of user ID and tag pairs.
     */
    public interface TagQueryListener
    {
        public void usersAvailable(TagEntry[] entries);
    }

    /**
     * An immutable pair. Both fields are final and set once in the constructor, and either may be
     * null if the caller passes null.
     */
    public static class TagEntry
    {
        public final UUID guid;
        public final String tag;

        public TagEntry(UUID guid, String tag)
        {
            this.guid = guid;
            this.tag = tag;
        }
    }

}
