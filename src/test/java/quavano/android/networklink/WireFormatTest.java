/*
 * Checks the wire format: MessageSerializer's round trip for each supported value type, including
 * a registered custom serializer, and its refusal of a type without one. Two Messengers joined by
 * crossed pipes then exchange messages, requests and replies, showing what happens to a request
 * that times out and to a reply that arrives late. Frames written by hand show that an empty frame
 * decodes as an empty message and does not disturb the frames after it, and the last test checks
 * that unbinding a Messenger lets its timer thread end.
 */
package quavano.android.networklink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quavano.android.networklink.TestSupport.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quavano.android.networklink.interfaces.Message;

/** MessageSerializer round trips, Messenger framing, reply tags and timeouts. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {
    /**
     * A type with no built-in serializer, so it round-trips only through the serializer registered
     * in the first test.
     */
    static class Point {
        final int x;

        Point(int x) {
            this.x = x;
        }
    }

    @Test
    public void everyValueTypeComesBack() throws IOException {
        // The custom serializer writes x as decimal UTF-8 text and parses it back, so Point(42)
        // travels as the characters "42".
        MessageSerializer.registerSerializer(Point.class, new MessageSerializer.ValueSerializer() {
            public byte[] serialize(Object obj) {
                return String.valueOf(((Point) obj).x).getBytes(StandardCharsets.UTF_8);
            }

            public Object deserialize(byte[] buffer) {
                return new Point(Integer.parseInt(new String(buffer, StandardCharsets.UTF_8)));
            }
        });
        UUID id = UUID.randomUUID();
        MessageImpl msg = new MessageImpl();
        msg.setValue("byte", (byte) -3);
        msg.setValue("short", (short) 300);
        msg.setValue("int", 70000);
        msg.setValue("bool", true);
        msg.setValue("float", 1.5f);
        msg.setValue("double", 2.25);
        msg.setValue("blob", new byte[] {1, 2, 3});
        msg.setValue("list", Arrays.asList("a", 1));
        msg.setValue("array", new Object[] {false, "b"});
        msg.setValue("map", Collections.singletonMap("k", "v"));
        msg.setValue("message", message("inner", id));
        msg.setValue("text", "héllo");
        msg.setValue("uuid", id);
        msg.setValue("point", new Point(42));

        // The message is serialized to bytes and decoded again; every value below is checked on
        // the decoded copy.
        Message back = MessageSerializer.deserialize(MessageSerializer.serialize(msg));

        // Fourteen keys were set and all fourteen must come back.
        assertEquals(14, back.getKeys().length);
        assertEquals((byte) -3, back.getValue("byte"));
        assertEquals((short) 300, back.getValue("short"));
        assertEquals(70000, back.getValue("int"));
        assertEquals(true, back.getValue("bool"));
        assertEquals(1.5f, back.getValue("float"));
        assertEquals(2.25, back.getValue("double"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.getValue("blob"));
        // A List is sent but an Object[] comes back, so the list is compared as an array.
        assertArrayEquals(new Object[] {"a", 1}, (Object[]) back.getValue("list"));
        assertArrayEquals(new Object[] {false, "b"}, (Object[]) back.getValue("array"));
        assertEquals("v", ((Map<?, ?>) back.getValue("map")).get("k"));
        assertEquals(id, ((Message) back.getValue("message")).getValue("inner"));
        assertEquals("héllo", back.getValue("text"));
        assertEquals(id, back.getValue("uuid"));
        assertEquals(42, ((Point) back.getValue("point")).x);
    }

    @Test
    public void aValueWithNoSerializerIsRefused() {
        try {
            // A Long has no serializer, so serializing is refused with an IOException whose
            // message starts with "Invalid message value".
            MessageSerializer.serialize(message("long", 5L));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid message value"));
        }
    }

    /** Two messengers joined by pipes, as the two ends of one connection. */
    @Test
    public void framesCarryMessagesRequestsRepliesAndTimeouts() throws Exception {
        // Each pipe buffers 64 KiB, and the pipes cross: what a writes goes to bIn and what b
        // writes goes to aIn.
        PipedInputStream aIn = new PipedInputStream(65536);
        PipedInputStream bIn = new PipedInputStream(65536);
        PipedOutputStream aOut = new PipedOutputStream(bIn);
        PipedOutputStream bOut = new PipedOutputStream(aIn);
        TestSupport.Peer a = new TestSupport.Peer(aIn, aOut);
        TestSupport.Peer b = new TestSupport.Peer(bIn, bOut);

        TestSupport.Answers answers = new TestSupport.Answers();
        SendSettings first = new SendSettings();
        first.listener = answers;
        first.timeout = System.currentTimeMillis() + 60000;
        // Request 1 is waiting when the first frame from the other end, a plain message, comes in.
        a.messenger.push(new PendingMessage(new PendingMessage.Header(a.id, 1L), message("text", "question"), first));
        assertEquals("question", b.next().getValue("text"));
        b.send("text", "plain");
        assertEquals("plain", a.next().getValue("text"));
        // b's reply travels back and reaches the listener as "reply answer".
        b.requests.take().reply(message("text", "answer"));
        assertEquals("reply answer", answers.next());

        // b never answers this 100 ms request, so once it expires its listener gets "error
        // unanswered".
        a.ask("unanswered", answers, 100);
        assertEquals("unanswered", b.next().getValue("text"));
        assertEquals("error unanswered", answers.next());
        // A reply that comes after the timeout arrives as a plain message.
        b.requests.take().reply(message("text", "too late"));
        assertEquals("too late", a.next().getValue("text"));
        assertTrue(answers.isEmpty());
    }

    /** A frame of length zero is a message with no values, and the frames after it still arrive. */
    @Test
    public void anEmptyFrameIsAnEmptyMessage() throws Exception {
        // Each frame is written by hand as a leading byte of 0, a four-byte length and then the
        // body; the first frame has length 0 and no body.
        PipedInputStream in = new PipedInputStream(65536);
        DataOutputStream out = new DataOutputStream(new PipedOutputStream(in));
        // The peer never has to send, so its output goes into a byte array.
        TestSupport.Peer peer = new TestSupport.Peer(in, new ByteArrayOutputStream());
        byte[] body = MessageSerializer.serialize(message("text", "after"));
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
        assertEquals(0, peer.next().getKeys().length);
        assertEquals("after", peer.next().getValue("text"));
    }

    /** Unbound, as a closed connection leaves it, a messenger lets its timer's thread end. */
    @Test
    public void aClosedMessengerEndsItsTimer() throws Exception {
        // Threads alive before the Peer exists are excluded, so exactly one new thread named like
        // a java.util.Timer thread must belong to its Messenger.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TestSupport.Peer peer = new TestSupport.Peer(new PipedInputStream(new PipedOutputStream()), new ByteArrayOutputStream());
        Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> before.contains(thread) || !thread.getName().startsWith("Timer"));
        assertEquals(1, timers.size());
        // Binding to null streams unbinds the messenger, as a closed connection does.
        peer.messenger.bind(null, null);
        Thread timer = timers.iterator().next();
        // Seven seconds is longer than the five-second sweep, leaving the timer time to see it is
        // unbound and end.
        timer.join(7000);
        assertFalse(timer.isAlive());
    }
}
