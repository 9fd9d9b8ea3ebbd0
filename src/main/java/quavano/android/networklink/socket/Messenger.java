/*
 * Turns a pair of streams into a request and reply message channel. push puts outgoing messages on
 * outQueue, which the output socket's thread drains, and records requests that carry a positive
 * reply tag and a listener in pendingResponses. Incoming frames arrive through InputListener. A
 * negative tag is matched against pendingResponses by its negation, a positive tag becomes a
 * request with a RequestContext for answering it, and anything else goes to messageReceived. bind
 * may be called again to swap streams, and outQueue carries over to the new writer.
 */
package quavano.android.networklink.socket;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.interfaces.Message;

public class Messenger
{
    public Messenger(Listener listener)
    {
        this.listener = listener;
        // Pending requests are checked every five seconds, so a timeout can fire up to about five
        // seconds late. The checks stop once the messenger is unbound and nothing is pending.
        timeoutChecker.schedule(new TimeoutChecker(), 5000, 5000);
    }

    /**
     * Binds both socket streams at once, so the reader and writer threads are running before the
     * constructor returns.
     */
    public Messenger(Socket socket, Listener listener) throws IOException
    {
        this(listener);
        bind(socket.getInputStream(), socket.getOutputStream());
    }

    /**
     * Closes the current reader and writer before replacing them; a null stream leaves that side
     * unbound. It shares the Messenger monitor with the timeout checker's final check, which reads
     * input and output.
     */
    public synchronized void bind(InputStream input, OutputStream output) throws IOException
    {
        if (this.input != null)
        {
            this.input.close();
            this.input = null;
        }
        if (this.output != null)
        {
            this.output.close();
            this.output = null;
        }
        if (input != null)
            this.input = new MessengerInputSocket(input, new InputListener());
        if (output != null)
            this.output = new MessengerOutputSocket(output, outQueue, new OutputListener());
    }

    /**
     * Fails a pending request by tag: the entry is removed, so a late reply falls through to
     * messageReceived, and the error listener is called outside the lock. An unknown tag does
     * nothing.
     */
    public void invokeRequestError(long tag)
    {
        PendingMessage resp;
        synchronized (pendingResponses) { resp = pendingResponses.remove(tag); }
        if (resp != null)
            resp.settings.listener.messageError(resp.message);
    }

    public interface RequestContext
    {
        public void reply(Message message);
    }

    public interface Listener
    {
        public void messageReceived(PendingMessage.Header header, Message message);
        public void requestReceived(PendingMessage.Header header, Message message, RequestContext context);
        public void messengerReadError(IOException error);
        public void messengerSendError(IOException error, PendingMessage message);
        public void messageTimedOut(Message message);
    }

    private class OutputListener implements MessengerOutputSocket.Listener
    {
        public void socketError(IOException error, PendingMessage message)
        {
            listener.messengerSendError(error, message);
        }
    }

    private class InputListener implements MessengerInputSocket.Listener
    {
        @Override
        public void messageReceived(final PendingMessage.Header header, Message message)
        {
            // negative tag: reply to one of our requests; positive tag: incoming request
            if (header.replyTag < 0L)
            {
                PendingMessage msg;
                int pending;
                synchronized (pendingResponses)
                {
                    // A reply tagged -5 completes the request stored under 5.
                    msg = pendingResponses.remove(-header.replyTag);
                    pending = pendingResponses.size();
                }

                // A reply with no matching request, for example one that already timed out, is not
                // dropped; it falls through to messageReceived below.
                if (msg != null)
                {
                    // Listener errors are caught so they cannot stop the input thread that
                    // delivers this call.
                    try { msg.settings.listener.messageReply(message); }
                    catch (Exception err) { err.printStackTrace(); }

                    Log.i("Messenger", "Request " + -header.replyTag + " completed. Pending requests: " + pending);
                    return;
                }
            }
            else if (header.replyTag > 0L)
            {
                // The reply context captures this frame's header, so answering pushes a reply
                // built from the header's GUID and this request's tag.
                listener.requestReceived(header, message, new RequestContext()
                {
                    @Override
                    public void reply(Message message)
                    {
                        Messenger.this.push(PendingMessage.createReply(header.target, header.replyTag, message));
                    }
                });
                return;
            }
            listener.messageReceived(header, message);
        }

        @Override
        public void socketError(IOException err)
        {
            listener.messengerReadError(err);
        }
    }

    /**
     * The request is recorded before it is queued, so a reply that arrives quickly still finds its
     * entry. Messages with a zero or negative tag, or with no reply listener, are only queued.
     */
    public void push(PendingMessage msg)
    {
        if (msg.header.replyTag > 0 && msg.settings.listener != null)
            synchronized (pendingResponses) { pendingResponses.put(msg.header.replyTag, msg); }
        outQueue.add(msg);
    }

    /**
     * Size of the header that follows the flags byte: 4 for the length int, plus 16 for a GUID and
     * 8 for a tag. Flags 0x3 give 4 + 16 + 8 = 28; flags 0 give 4.
     */
    public static int getHeaderSize(int flags)
    {
        int size = 4;
        if ((MESSAGE_FLAG_GUID & flags) != 0)
            size += 16;
        if ((MESSAGE_FLAG_TAGGED & flags) != 0)
            size += 8;
        return size;
    }

    public static int MESSAGE_TIMEOUT = 8000;
    public static int MESSAGE_FLAG_GUID = 0x1;
    public static int MESSAGE_FLAG_TAGGED = 0x2;

    private MessengerInputSocket input;
    private MessengerOutputSocket output;

    private final Listener listener;

    private final Timer timeoutChecker = new Timer();
    private final BlockingQueue<PendingMessage> outQueue = new LinkedBlockingQueue<PendingMessage>();
    /**
     * Outstanding requests keyed by their positive tag. It is guarded by its own monitor, which is
     * taken after the Messenger monitor when both are held.
     */
    private final Map<Long, PendingMessage> pendingResponses = new HashMap<Long, PendingMessage>();

    private class TimeoutChecker extends TimerTask
    {
        @Override
        public void run()
        {
            long time = System.currentTimeMillis();
            synchronized (pendingResponses)
            {
                Iterator<Map.Entry<Long, PendingMessage>> it = pendingResponses.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<Long, PendingMessage> pair = it.next();
                    PendingMessage pending = pair.getValue();
                    // settings.timeout is compared with the wall clock, so it holds an absolute
                    // deadline in milliseconds. The entry is removed even when the error listener
                    // throws.
                    if (time >= pending.settings.timeout)
                    {
                        Log.e("Messenger", "Request timed out: " + pending.settings.replyTag);
                        try { pending.settings.listener.messageError(pending.message); }
                        catch (Exception err) { err.printStackTrace(); }
                        finally
                        {
                            it.remove();
                        }
                    }
                }
            }
            // Unbound, as a closed connection leaves it, with no request left to time out: the
            // timer's thread ends after this run.
            synchronized (Messenger.this)
            {
                synchronized (pendingResponses)
                {
                    if (input == null && output == null && pendingResponses.isEmpty())
                        timeoutChecker.cancel();
                }
            }
        }
    }
}
