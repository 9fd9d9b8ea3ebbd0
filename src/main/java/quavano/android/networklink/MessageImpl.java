/*
 * Implements Message as a String‑to‑Object map that stores values, lists keys and renders itself
 * as JSON.
 */
package quavano.android.networklink;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import quavano.android.networklink.interfaces.Message;

public class MessageImpl implements Message {

    private final Map<String, Object> data;

    public MessageImpl(Map<String, Object> data) {
        // The given map is used directly, so later changes made through either reference are
        // visible to both.
        this.data = data;
    }

    public MessageImpl() {
        this.data = new HashMap<String, Object>();
    }

    public void setValue(String key, Object value) {
        data.put(key, value);
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public String[] getKeys() {
        Set<String> keys = data.keySet();
        // Keys come out in the map's iteration order, which is unspecified for the default
        // HashMap.
        return keys.toArray(new String[keys.size()]);
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject(data);
        return obj.toString();
    }
}
