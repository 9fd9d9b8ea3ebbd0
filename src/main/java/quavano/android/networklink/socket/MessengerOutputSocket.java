/*
 * Writes queued messages to a stream on its own thread, started by the constructor. The caller can
 * pass the queue in, as Messenger does, so messages added elsewhere are sent in queue order; a
 * null queue gets a private one. Each message becomes one frame: a flags byte, the tag if nonzero,
 * the 16-byte target GUID if present, the body length and the serialized body, flushed at once.
 */
package quavano.android.networklink.socket;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import quavano.android.networklink.MessageSerializer;
import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.interfaces.Message;

public class MessengerOutputSocket
{
    public static class MessageInfo
    {
        public MessageInfo(UUID senderID, long tag, Message message)
        {
            this.senderID = senderID;
            this.message = message;
            this.tag = tag;
        }

        public final UUID senderID;
        public final Message message;
        public final long tag;
    }

    public MessengerOutputSocket(OutputStream output, BlockingQueue<PendingMessage> queue, Listener listener) throws IOException
    {
        this.queue = (queue != null ? queue : new LinkedBlockingQueue<PendingMessage>());
        this.thread = new Thread(new SenderRunner(), "MessengerOutputSocket: " + output);
        this.output = new DataOutputStream(output);
        this.listener = listener;
        this.thread.start();
    }

    public interface Listener
    {
        public void socketError(IOException error, PendingMessage message);
    }

    /**
     * An interrupt that lands while the thread waits in poll is cleared by the exception and the
     * loop carries on. The queued TERMINATE_MESSAGE is what ends such a thread, and the join waits
     * at most 2.5 s.
     */
    public void close()
    {
        try
        {
            Log.i("MessengerOutputSocket", "Closing socket...");
            thread.interrupt();
            try { output.close(); } catch (Exception err) { err.printStackTrace(); }
            queue.add(TERMINATE_MESSAGE);
            thread.join(2500);
        }
        catch (InterruptedException e)
        {
            Log.e("MessengerOutputSocket", e.toString());
        }
        Log.i("MessengerOutputSocket", "Socket closed.");
    }

    public void post(PendingMessage message)
    {
        queue.add(message);
    }

    private class SenderRunner implements Runnable
    {
        public void run()
        {
            while (!Thread.interrupted())
            {
                PendingMessage msg = null;
                try
                {
                    // Waits up to 300 s at a time; an empty poll loops back to check the interrupt
                    // flag again.
                    msg = queue.poll(300, TimeUnit.SECONDS);
                    if (msg == null)
                        continue;
                }
                catch (InterruptedException ignored)
                {
                    continue;
                }

                try
                {
                    // Compared by identity, and checked before the header is read because the
                    // sentinel's fields are null.
                    if (msg == TERMINATE_MESSAGE)
                    {
                        logger.info("Terminating thread");
                        break;
                    }

                    PendingMessage.Header header = msg.header;

                    // Any nonzero tag, negative reply tags included, sets the tagged flag. A reply
                    // with tag -7 and a target gives flags 0x3 and 1 + 8 + 16 + 4 = 29 bytes
                    // before the body.
                    byte flags = 0;
                    if (header.target != null)
                        flags |= Messenger.MESSAGE_FLAG_GUID;
                    if (header.replyTag != 0)
                        flags |= Messenger.MESSAGE_FLAG_TAGGED;

                    output.write(flags);
                    if (header.replyTag != 0)
                        output.writeLong(header.replyTag);
                    if (header.target != null)
                    {
                        // The GUID is written as 16 big-endian bytes, high half first, which the
                        // reader passes to MessageSerializer.toUUID.
                        ByteBuffer id = ByteBuffer.wrap(new byte[16]);
                        id.putLong(header.target.getMostSignificantBits());
                        id.putLong(header.target.getLeastSignificantBits());
                        output.write(id.array());
                    }
                    byte[] bytes = MessageSerializer.serialize(msg.message);
                    output.writeInt(bytes.length);
                    output.write(bytes);
                    output.flush();
                }
                catch (IOException err)
                {
                    // A failed write is reported along with its message, and the thread moves on
                    // to the next message rather than stopping.
                    listener.socketError(err, msg);
                }
            }
        }
    }

    private final Thread thread;
    private final DataOutputStream output;
    private final BlockingQueue<PendingMessage> queue;
    private final Listener listener;

    /**
     * Sentinel queued by close; it is matched by reference, so no real message can equal it.
     */
    private final static PendingMessage TERMINATE_MESSAGE = new PendingMessage(null, null, null);
    private static Logger logger = Logger.getLogger("MessengerOutputSocket");
}
