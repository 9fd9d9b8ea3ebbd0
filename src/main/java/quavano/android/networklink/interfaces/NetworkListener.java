package quavano.android.networklink.interfaces;

import quavano.android.networklink.socket.Messenger;

/**
 * Several callbacks may arrive off the UI thread, so implementations that touch views must post to
 * it themselves.
 */
public interface NetworkListener
{
    /**
     * When the user finds another user on the Network Service.
     * This may not be called on the UI thread.
     * 
     * @param newuser    the user that connected
     */
    void userAvailable(User newuser);

    /**
     * When another user is no longer available on the Network Service.
     * This may not be called on the UI thread.
     * 
     * @param user    the user that became unavailable
     */
    void userUnavailable(User user);

    /**
     * Called when the user connects to the Networking Service.
     */
    void serviceConnected(Service service);

    /**
     * Called when the user disconnects from the Networking service
     */
    void serviceDisconnected(Service service);

    /**
     * Called when a message is received from from another user.
     * This may not be called on the UI thread.
     * 
     * @param other the user sending the message
     * @param message the message
     */
    void messageReceived(User other, Message message);
    /**
     * The counterpart of messageReceived for messages that arrive with a Messenger.RequestContext,
     * as passed in through ServiceContext.requestAvailable.
     */
    void requestReceived(User other, Message message, Messenger.RequestContext ctx);
    
    /**
     * Called when a device is connecting to the networking service.
     * 
     * @param deviceName - The name of the device being connected to.
     */
    void deviceConnecting(String deviceName);
    
    /**
     * Called when a device failed to connect to the networking service
     * 
     * @param deviceName - The name of the device that was to connect
     */
    void deviceConnectError(String deviceName);
}
