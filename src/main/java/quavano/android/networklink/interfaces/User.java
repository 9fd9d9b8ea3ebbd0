package quavano.android.networklink.interfaces;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A user, or at least one that can receive messages.
 */
public interface User {
    /**
     * Get all the signatures of this user.  A user can be viewed from differing places and the same information
     * could come from difference contextual vantage points.
     */
    UserLoginInfo[] getAllLoginInfo();

    /**
     * Sends a message to this user.
     * @param message the message to send
     */
    void send(Message message);

    /**
     * Asks a simple question to this user and waits for the response.
     * @param message the message to send
     * @param listener a listener to receive the reply if the user responds
     */
    void ask(Message message, MessageListener listener);

    /**
     * Asks a simple question to this user and waits for the response.
     * @param message the message to send
     * @param listener a listener to receive the reply if the user responds
     * @param timeout the amount of time to wait for a timeout, ideally in milliseconds.
     * @param timeUnit the time unit of the timeout parameter.
     */
    void ask(Message message,
             MessageListener listener,
             long timeout,
             TimeUnit timeUnit);

    /**
     * Gets the unique ID of the user.
     */
    UUID getUniqueID();

    /**
     * Gets a logical combination of login information.
     */
    UserLoginInfo getLoginInfo();
}
