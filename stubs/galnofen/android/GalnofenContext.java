package galnofen.android;

import android.content.Context;

import galnofen.android.core.services.DeviceId;

/** Stand-in for the app SDK's context: the app's Android context and the device's identifiers. */
public class GalnofenContext {
    private final Context context;
    private final DeviceId deviceId = new DeviceId();

    public GalnofenContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }
}
