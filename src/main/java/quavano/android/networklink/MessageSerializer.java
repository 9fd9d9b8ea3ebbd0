/*
 * Converts Messages to and from a compact binary form. The layout is a 2‑byte key count, then for
 * each key a 2‑byte UTF‑8 length, the key bytes and a tagged value. A value starts with one tag
 * byte equal to its ValueType ordinal, and nested arrays, maps and messages recurse through
 * writeValue and readValue. Types not built in are handled by custom serializers from a static
 * registry, keyed by class. Both directions are big‑endian, because DataOutputStream and a default
 * ByteBuffer share that order.
 */
package quavano.android.networklink;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import quavano.android.networklink.interfaces.Message;

public class MessageSerializer {

    /**
     * A plain static HashMap with no synchronization, looked up by exact runtime class. A type
     * must be registered on both the writing and reading sides before its values appear.
     */
    private static Map<Class<?>, ValueSerializer> serializers = new HashMap<Class<?>, ValueSerializer>();

    public static void registerSerializer(Class<?> type, ValueSerializer serializer) {
        serializers.put(type, serializer);
    }

    /**
     * The ordinal is the tag byte on the wire, so reordering or inserting constants changes the
     * encoding.
     */
    public static enum ValueType {
        BYTE, SHORT, INTEGER, BOOLEAN, FLOAT, DOUBLE, BLOB, ARRAY, MAP, MESSAGE, STRING, UUID, CUSTOM
    }

    public interface ValueSerializer {
        byte[] serialize(Object obj);

        Object deserialize(byte[] buffer);
    }


    public static byte[] serialize(Message msg) throws IOException {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        String[] keys = msg.getKeys();

        // The count is read back as a signed short; for example, 40000 keys would be read as
        // -25536, and the read loop would not run.
        dataStream.writeShort(keys.length);

        for (String k : keys) {
            Object obj = msg.getValue(k);

            // Lengths are in UTF‑8 bytes, not characters; "é" takes 2 bytes.
            byte[] kbuf = k.getBytes("UTF-8");
            dataStream.writeShort(kbuf.length);
            dataStream.write(kbuf);

            writeValue(obj, dataStream);
        }

        return byteStream.toByteArray();
    }

    public static Message deserialize(byte[] input) throws IOException {
        return deserialize(ByteBuffer.wrap(input));
    }

    public static Message deserialize(ByteBuffer buffer) throws IOException {

        MessageImpl res = new MessageImpl();
        int keys = buffer.getShort();

        for (int x = 0; x < keys; x++) {
            int keyLen = buffer.getShort();
            byte[] keyBytes = new byte[keyLen];
            buffer.get(keyBytes, 0, keyLen);
            String key = new String(keyBytes, "UTF-8");

            Object value = readValue(buffer);

            res.setValue(key, value);
        }

        return res;
    }

    private static Object readValue(ByteBuffer buffer) throws IOException {
        // The tag is read as a signed byte and used as an index, so a tag outside 0..12 throws
        // ArrayIndexOutOfBoundsException.
        ValueType type = ValueType.values()[buffer.get()];

        Object o;
        if (type == ValueType.INTEGER) {
            o = buffer.getInt();
        } else if (type == ValueType.BYTE) {
            o = buffer.get();
        } else if (type == ValueType.SHORT) {
            o = buffer.getShort();
        } else if (type == ValueType.BOOLEAN) {
            byte val = buffer.get();
            // Any byte other than 1 decodes as false.
            o = val == 1;
        } else if (type == ValueType.FLOAT) {
            o = buffer.getFloat();
        } else if (type == ValueType.DOUBLE) {
            o = buffer.getDouble();
        } else if (type == ValueType.STRING) {
            // String values carry a 4‑byte length, unlike keys, which use 2 bytes.
            int len = buffer.getInt();
            byte[] bytes = new byte[len];
            buffer.get(bytes, 0, len);
            o = new String(bytes, "UTF-8");
        } else if (type == ValueType.ARRAY) {
            // Both Collections and Object arrays are written as ARRAY, and both decode as
            // Object[].
            int elems = buffer.getInt();
            Object[] os = new Object[elems];
            o = os;

            for (int x = 0; x < elems; x++) {
                os[x] = readValue(buffer);
            }
        } else if (type == ValueType.MAP) {
            // Map keys were written using toString, so non‑String keys come back as Strings in a
            // HashMap.
            int elems = buffer.getInt();

            Map<String, Object> map = new HashMap<String, Object>();
            for (int x = 0; x < elems; x++) {
                int keysz = buffer.getShort();
                byte[] data = new byte[keysz];
                buffer.get(data);
                String key = new String(data, "UTF-8");
                Object value = readValue(buffer);
                map.put(key, value);
            }

            return map;
        } else if (type == ValueType.MESSAGE) {
            // Nested Message values share the MAP layout but decode into a MessageImpl.
            int elems = buffer.getInt();
            MessageImpl msg = new MessageImpl();

            for (int x = 0; x < elems; x++) {
                int keysz = buffer.getShort();
                byte[] data = new byte[keysz];
                buffer.get(data);
                String key = new String(data, "UTF-8");
                Object value = readValue(buffer);
                msg.setValue(key, value);
            }

            return msg;
        } else if (type == ValueType.BLOB) {
            int size = buffer.getInt();
            byte[] res = new byte[size];
            buffer.get(res);
            o = res;
        } else if (type == ValueType.UUID) {
            // Sixteen bytes hold the most‑significant and then the least‑significant long,
            // matching the two writeLong calls.
            byte[] tmp = new byte[16];
            buffer.get(tmp);
            o = toUUID(tmp);
        } else if (type == ValueType.CUSTOM) {
            // Layout: a 2‑byte name length, the class name, a 4‑byte data length and the data. The
            // class is loaded by this class's loader and must map to a registered serializer.
            int namelength = buffer.getShort();
            byte[] nbuff = new byte[namelength];
            buffer.get(nbuff);
            String className = new String(nbuff, "UTF-8");
            Class<?> cl;
            try {
                cl = MessageSerializer.class.getClassLoader().loadClass(className);

                int size = buffer.getInt();
                byte[] chunk = new byte[size];
                buffer.get(chunk);

                ValueSerializer ser = serializers.get(cl);
                if (ser == null) {
                    throw new IllegalArgumentException("Cannot find custom value serializer: " + className);
                } else {
                    o = ser.deserialize(chunk);
                }
            } catch (ClassNotFoundException e) {
                // An unknown class name surfaces as IllegalArgumentException rather than
                // IOException.
                throw new IllegalArgumentException("Cannot unserialize custom type: " + className);
            }
        } else {
            throw new IllegalArgumentException("Invalid value type: " + type);
        }

        return o;
    }

    /**
     * Folds bytes 0‑7 into msb and bytes 8‑15 into lsb, high byte first. For example, a 1 at index
     * 7 with zeros elsewhere gives msb = 1 and lsb = 0. The array needs at least 16 bytes.
     */
    public static UUID toUUID(byte[] byteArray) {
        long msb = 0;
        long lsb = 0;
        int i;
        for (i = 0; i < 8; i++) {
            msb = (msb << 8) | (byteArray[i] & 0xff);
        }
        for (i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (byteArray[i] & 0xff);
        }
        return new UUID(msb, lsb);
    }

    /**
     * The order of the checks decides the tag; for example, an object that is both a Map and a
     * Message is written as MAP. A null value reaches the last branch and fails in getClass with
     * NullPointerException.
     */
    private static void writeValue(Object obj, DataOutputStream dataStream) throws IOException {

        if (obj instanceof Byte) {

            dataStream.write(ValueType.BYTE.ordinal());
            // write(int) keeps only the low 8 bits, which exactly holds the byte value.
            dataStream.write((Byte) obj);

        } else if (obj instanceof Integer) {

            dataStream.write(ValueType.INTEGER.ordinal());
            dataStream.writeInt((Integer) obj);

        } else if (obj instanceof Boolean) {

            dataStream.write(ValueType.BOOLEAN.ordinal());
            Boolean val = (Boolean) obj;
            dataStream.write(val ? 1 : 0);

        } else if (obj instanceof Short) {
            dataStream.write(ValueType.SHORT.ordinal());
            dataStream.writeShort((Short) obj);

        } else if (obj instanceof Float) {

            dataStream.write(ValueType.FLOAT.ordinal());
            dataStream.writeFloat((Float) obj);

        } else if (obj instanceof Double) {

            dataStream.write(ValueType.DOUBLE.ordinal());
            dataStream.writeDouble((Double) obj);

        } else if (obj instanceof String) {
            String res = (String) obj;
            byte[] utf8 = res.getBytes("UTF-8");
            dataStream.write(ValueType.STRING.ordinal());
            dataStream.writeInt(utf8.length);
            dataStream.write(utf8);
        } else if (obj instanceof Collection) {
            Collection coll = (Collection) obj;
            dataStream.write(ValueType.ARRAY.ordinal());
            dataStream.writeInt(coll.size());
            for (Object o : coll) {
                writeValue(o, dataStream);
            }
        } else if (obj instanceof Object[]) {
            Object[] coll = (Object[]) obj;
            dataStream.write(ValueType.ARRAY.ordinal());
            dataStream.writeInt(coll.length);
            for (Object o : coll) {
                writeValue(o, dataStream);
            }
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            dataStream.write(ValueType.MAP.ordinal());
            dataStream.writeInt(map.size());

            for (Object e : map.keySet()) {
                // Keys are stored by their toString text.
                byte[] buf = e.toString().getBytes("UTF-8");
                dataStream.writeShort(buf.length);
                dataStream.write(buf);

                Object v = map.get(e);
                writeValue(v, dataStream);
            }
        } else if (obj instanceof Message) {
            Message map = (Message) obj;
            String[] keys = map.getKeys();

            dataStream.write(ValueType.MESSAGE.ordinal());
            dataStream.writeInt(keys.length);
            for (String s : keys) {
                byte[] buf = s.getBytes("UTF-8");
                dataStream.writeShort(buf.length);
                dataStream.write(buf);

                Object v = map.getValue(s);
                writeValue(v, dataStream);
            }

        } else if (obj instanceof byte[]) {
            byte[] blob = (byte[]) obj;
            dataStream.write(ValueType.BLOB.ordinal());
            dataStream.writeInt(blob.length);
            dataStream.write(blob);
        } else if (obj instanceof UUID) {
            UUID id = (UUID) obj;
            dataStream.write(ValueType.UUID.ordinal());
            dataStream.writeLong(id.getMostSignificantBits());
            dataStream.writeLong(id.getLeastSignificantBits());
        } else {

            // Lookup uses the exact runtime class, so a subclass of a registered type is rejected
            // with IOException.
            Class<?> clazz = obj.getClass();

            ValueSerializer serializer = serializers.get(clazz);
            if (serializer == null) {
                throw new IOException("Invalid message value: " + obj);
            } else {
                dataStream.write(ValueType.CUSTOM.ordinal());
                // The class name is written so the reader can load the class and find the matching
                // serializer.
                byte[] name = clazz.getName().getBytes("UTF-8");

                dataStream.writeShort(name.length);
                dataStream.write(name);

                byte[] data = serializer.serialize(obj);
                dataStream.writeInt(data.length);
                dataStream.write(data);
            }

        }
    }

    /**
     * Wraps the map without copying it, as the MessageImpl constructor does.
     */
    public static Message fromMap(Map<String, Object> map) {
        return new MessageImpl(map);
    }
}
