package quavano.android.networklink;

import quavano.android.networklink.interfaces.MessageListener;

/** 
 * Settings to use when sending a message.<br> 
 * An instance of SendSettings object has reasonable default values set for all properties, so it's safe to use the default constructor directly.
*/
public final class SendSettings {
/**
 * Determines whether the specified message should be persisted in case it cannot be send to target.
 */
  public boolean persistent = false;
  /**
   * If the message is related to a reply from a message previously received this property should be set to the replyTag value given by the message received callback.
   */
  public int replyTag = 0;
  /**
   * Callback listener to receive reply or error notifications from messages sent.
   */
  public MessageListener listener;
  /**
   * If a reply for a message is not received within this timeout, it will be considered failed.
   */
  public long timeout = 5000L;
}
