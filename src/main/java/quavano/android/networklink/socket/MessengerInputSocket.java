/*
 * Reads message frames from a stream on its own thread, started by the constructor, and hands each
 * decoded message to the listener. A frame is one flags byte, an optional 8-byte tag, an optional
 * 16-byte GUID and a 4-byte body length, then the body; this is the layout MessengerOutputSocket
 * writes. The parsing state lives in local variables that survive loop iterations, so a read that
 * returns only part of a header or body resumes where it stopped. The thread ends at end of
 * stream, on a read error, or when interrupted.
 */
package quavano.android.networklink.socket;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

import quavano.android.networklink.MessageImpl;
import quavano.android.networklink.MessageSerializer;
import quavano.android.networklink.PendingMessage;
import quavano.android.networklink.interfaces.Message;

public class MessengerInputSocket
{
    public MessengerInputSocket(InputStream input, Listener listener) throws IOException
    {
        this.input = input;
        this.thread = new Thread(new InputRunner(), "MessengerInputSocket: " + input);
        this.listener = listener;
        thread.start();
    }

    public interface Listener
    {
        public void messageReceived(PendingMessage.Header header, Message message);
        public void socketError(IOException error);
    }

    /**
     * An interrupt may not wake a thread blocked in read, so the stream is closed as well. The
     * wait is capped at 2.5 s, and close returns even if the thread is still alive.
     */
    public void close()
    {
        Log.i("MessengerInputSocket", "Closing messenger input socket.");
        try
        {
            thread.interrupt();
            try { input.close(); } catch (IOException err) { err.printStackTrace(); }
            Log.i("MessengerInputSocket", "Waiting for input socket to close...");
            thread.join(2500);
        }
        catch (Exception e)
        {
        }
        Log.i("MessengerInputSocket", "Socket closed");
    }

    private class InputRunner implements Runnable
    {
        public void run()
        {
            ByteBuffer msgBuffer = null;
            UUID senderID = null;
            long tag = 0;
            int headerSize = 0;

            int flags = -1;
            int msgSize = -1;

            // reads flags byte, then header, then body; partial reads resume on the next iteration
            while (!Thread.interrupted())
            {
                try
                {
                    if (flags < 0)
                    {
                        // A -1 from read means end of stream. Otherwise the byte sets the header
                        // size; for example, flags 0x2 give 4 + 8 = 12 bytes.
                        flags = input.read();
                        if (flags < 0)
                            throw new IOException("Remote socket closed");

                        headerSize = Messenger.getHeaderSize(flags);
                        msgBuffer = ByteBuffer.wrap(new byte[headerSize]);
                    }

                    if (msgSize < 0)
                    {
                        // Reads at most the rest of the header; a short read just advances the
                        // position, and the next iteration continues from there.
                        int read = input.read(msgBuffer.array(), msgBuffer.position(), headerSize - msgBuffer.position());
                        if (read < 0)
                            throw new IOException("Remote socket closed");
                        ((Buffer) msgBuffer).position(msgBuffer.position() + read);
                        if (msgBuffer.position() == headerSize)
                        {
                            ((Buffer) msgBuffer).rewind();
                            // Fields are taken in the order tag, GUID, length, the same order the
                            // writer uses. ByteBuffer reads big-endian, matching DataOutputStream.
                            if ((Messenger.MESSAGE_FLAG_TAGGED & flags) != 0)
                            {
                                tag = msgBuffer.getLong();
                            }
                            if ((Messenger.MESSAGE_FLAG_GUID & flags) != 0)
                            {
                                byte[] idBytes = new byte[16];
                                msgBuffer.get(idBytes);
                                senderID = MessageSerializer.toUUID(idBytes);
                            }
                            msgSize = msgBuffer.getInt();
                            // A negative length, or one above 65536 bytes, is rejected before any
                            // allocation and ends the connection through socketError.
                            if (msgSize < 0 || msgSize > MAX_MESSAGE_SIZE)
                                throw new IOException("Invalid message size");
                            msgBuffer = ByteBuffer.wrap(new byte[msgSize]);
                        }
                    }

                    // A zero length is a message with no values; its frame ends here too.
                    if (msgSize >= 0)
                    {
                        int read = input.read(msgBuffer.array(), msgBuffer.position(), msgSize - msgBuffer.position());
                        if (read < 0)
                            throw new IOException("Remote socket closed");
                        ((Buffer) msgBuffer).position(msgBuffer.position() + read);
                        if (msgBuffer.position() == msgSize)
                        {
                            // An empty body is never passed to the deserializer; an empty message
                            // is built instead.
                            Message msg = msgSize == 0 ? new MessageImpl() : MessageSerializer.deserialize(msgBuffer.array());
                            // The GUID read from the header is passed on as the sender. A listener
                            // exception is printed and reading goes on.
                            try { listener.messageReceived(new PendingMessage.Header(senderID, tag), msg); }
                            catch (Exception err) { err.printStackTrace(); }

                            ((Buffer) msgBuffer).rewind();
                            // Resetting flags to -1 makes the next iteration start a new frame.
                            // The tag and sender are cleared so they cannot carry over into a
                            // frame whose flags omit them.
                            flags = msgSize = -1;
                            headerSize = 0;
                            tag = 0;
                            senderID = null;
                        }
                    }
                }
                catch (SocketTimeoutException retry) { }
                catch (IOException err)
                {
                    // Read timeouts are caught above and keep all partial state, so the loop
                    // retries. Any other I/O error, including the failure that close can cause, is
                    // reported once and ends the thread.
                    listener.socketError(err);
                    err.printStackTrace();
                    break;
                }
            }
        }
    }

    private final Thread thread;
    private final InputStream input;
    private final Listener listener;

    private static final int MAX_MESSAGE_SIZE = 65536;
}
