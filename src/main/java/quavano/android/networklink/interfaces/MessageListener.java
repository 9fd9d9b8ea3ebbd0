package quavano.android.networklink.interfaces;

/**
 * Callbacks for one ask(). UserImpl may wrap them so they run on the UI thread.
 */
public interface MessageListener {
    /**
     * Called when the user replies to a message sent with ask().
     *
     * @param reply the reply message
     */
    void messageReply(Message reply);

    /**
     * This is sent by the ask() method when the message failed to reach the destination user.
     * Only ask() messages receive error callbacks, as they are the only ones waiting for them.
     *
     * @param message the message that failed
     */
    void messageError(Message message);
}
