package quavano.android.networklink.interfaces;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The application's entry point. It relays lifecycle calls to its services and addresses users by
 * the same UUID that User.getUniqueID returns.
 */
public interface NetworkLink {
    /**
     * Takes the host activity. The other lifecycle calls are expected from that same activity.
     */
    void onCreate(Activity activity);

    void onDestroy();

    /**
     * This function should be called when the application goes onto the foreground.
     */
    void onResume();

    /**
     * This function should be called when an activity finishes.
     *
     * @param reqCode    the request code of the activity.
     * @param resultCode the result code the the activity specifies.
     * @param data       the result data of the activity.
     */
    void onActivityResult(int reqCode, int resultCode, Intent data);

    /**
     * Get a list of all services the link is currently using.
     */
    Service[] getServices();

    /**
     * Clean up any used segments of the NetworkLink
     */
    void disconnect();

    /**
     * Shows the calling devices connect to dialog.
     */
    void displayConnectDialog();

    /**
     * Closes the connect dialog.
     */
    void closeConnectDialog();


    /**
     * Sends a message to all users currently using the same NetworkLink end point.
     *
     * @param message the message to send
     */
    void broadcastMessage(Message message);

    /**
     * The login info of the local user.
     */
    UserLoginInfo[] getLocalLoginInfo();

    /**
     * The ID of the user of the current device.
     */
    UUID getLocalUserID();

    /**
     * Sends a message to the users on the network.
     *
     * @param message the message to send
     */
    void send(Message message);

    /**
     * Asks a simple question to all other users on the network and waits for the response.
     *
     * @param message  the message to send
     * @param listener a listener to receive the reply if the user responds
     */
    void ask(Message message, MessageListener listener);

    /**
     * Asks a simple question to all other users on the network and waits for the response.
     *
     * @param message  the message to send
     * @param listener a listener to receive the reply if the user responds
     * @param timeout  the amount of time to wait for a timeout, ideally in milliseconds.
     * @param timeUnit the time unit of the timeout parameter.
     */
    void ask(Message message, MessageListener listener, long timeout, TimeUnit timeUnit);

    /**
     * Finds a user on the network.
     */
    User getUserByID(UUID guid);

    /**
     * Get a list of all users on the network if any.
     */
    User[] getUsers();
}
