/*
 * Bundles an outgoing message with a routing header, its send settings and its creation time. The
 * factories choose the reply tag. Messages with a listener get a fresh positive id from a
 * process-wide counter, and the rest take settings.replyTag. Replies negate the tag of the message
 * they answer.
 */
package quavano.android.networklink;

import java.util.UUID;

import quavano.android.networklink.interfaces.Message;

public class PendingMessage
{
  /**
   * Starts at 1 and is advanced only inside generateReplyID under the class lock, so concurrent
   * senders never get the same id.
   */
  private static long nextReply = 1L;
  public final Header header;
  public final long sendTime;
  public final SendSettings settings;
  public final Message message;
  
  /**
   * A null target means no specific user. The tag is 0 by default and -1 from the no-argument
   * constructor.
   */
  public static final class Header
  {
    public final UUID target;
    public final long replyTag;
    
    public Header(UUID target, long replyTag) {
      this.target = target;
      this.replyTag = replyTag;
    }
    
    public Header(UUID target) {
      this.target = target;
      this.replyTag = 0L;
    }
    
    public Header() {
      this.target = null;
      this.replyTag = -1L;
    }
  }
  
  public PendingMessage(Header header, Message message, SendSettings settings)
  {
    this.header = header;
    this.sendTime = System.currentTimeMillis();
    this.settings = settings;
    this.message = message;
  }
  
  /**
   * The tag is negated, so a reply to a message tagged 7 carries -7.
   */
  public static PendingMessage createReply(UUID sender, long replyTag, Message replyMessage)
  {
    Header header = new Header(sender, -replyTag);
    return new PendingMessage(header, replyMessage, new SendSettings());
  }
  
  public static PendingMessage createTarget(UUID target, Message message, SendSettings settings)
  {
    // settings.replyTag is an int and is widened to long here.
    Header header = new Header(target, settings.listener != null ? generateReplyID() : settings.replyTag);
    return new PendingMessage(header, message, settings);
  }
  
  public static PendingMessage createServer(Message message)
  {
    return createServer(message, new SendSettings());
  }
    
  public static PendingMessage createServer(Message message, SendSettings settings)
  {
    Header header = new Header(null, settings.listener != null ? generateReplyID() : settings.replyTag);
    return new PendingMessage(header, message, settings);
  }
  
  private static long generateReplyID()
  {
    synchronized (PendingMessage.class) {
      return nextReply++;
    }
  }
}
