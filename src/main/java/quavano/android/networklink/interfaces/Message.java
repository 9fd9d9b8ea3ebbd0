package quavano.android.networklink.interfaces;

/**
 * A message carried over the network link's transport, made of values stored under string keys.
 */
public interface Message {
    /**
     * getValue is looked up by the keys getKeys lists, and values are untyped Objects.
     */
    String[] getKeys();
    Object getValue(String key);
}
