/*
 * Gathers several device identifiers into the shared DeviceId held by the framework context while
 * the module boots. The Android ID, Wi‑Fi MAC address, telephony device ID and ODIN1 value are
 * read synchronously, each through its own small helper. OpenUDID is different: the manager is
 * synced first, and the read is deferred to a job pushed on the post‑boot job stack. When that job
 * runs, it stores the OpenUDID and then pops and runs the next stacked job, so the jobs on that
 * stack execute as a chain in last‑in, first‑out order.
 */
package galnofen.android.extensions;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import galnofen.android.Galnofen;
import galnofen.android.core.module.Module;
import galnofen.android.core.services.DeviceId;
import galnofen.android.util.Logger;

import org.OpenUDID.OpenUDID_manager;
import org.odinmobile.android.ODIN;

public class DeviceFingerprintModule implements Module {

    private static final Logger LOGGER = new Logger(DeviceFingerprintModule.class);


    @Override
    public void boot(final Galnofen galnofen) {

        //loading Open UDID
        OpenUDID_manager.sync(galnofen.getGalnofenContext().getContext());

        final DeviceId deviceId = galnofen.getGalnofenContext().getDeviceId();

        Context context = galnofen.getGalnofenContext().getContext();

        deviceId.setAndroidId(this.getAndroidId(context));
        deviceId.setMacAddress(this.getMacAddress(context));
        deviceId.setTeleponyId(this.getTeleponyId(context));
        deviceId.setOdin1(this.getOdin1(context));

        // The stack holds untyped entries that are cast to Runnable here, so anything pushed on it
        // must be a Runnable or this chained call fails.
        galnofen.getPostBootJobStack().push(new Runnable() {
            @Override
            public void run() {
                //OpenUDID is async
                try {
                    // If the manager is still not initialized, getOpenUdid yields null and null is
                    // stored; any exception is only logged, so the chain continues.
                    deviceId.setOpenUdid(DeviceFingerprintModule.this.getOpenUdid());
                } catch (Exception e) {
                    LOGGER.d(e);
                }
                if (!galnofen.getPostBootJobStack().empty()) {
                    ((Runnable) galnofen.getPostBootJobStack().pop()).run();
                }
            }
        });
    }

    private String getOdin1(Context context) {
        return ODIN.getODIN1(context);
    }

    private String getOpenUdid() {
        // Returns null rather than blocking when the asynchronous initialization has not finished.
        if (OpenUDID_manager.isInitialized()) {
            return OpenUDID_manager.getOpenUDID();
        }
        return null;
    }

    private String getMacAddress(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wimanager.getConnectionInfo().getMacAddress();
    }

    private String getTeleponyId(Context context) {
        String ret = null;
        try {
            // A failed cast or any other exception, such as a missing permission, is logged and
            // the method returns null.
            TelephonyManager tp = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            ret = tp.getDeviceId();
        } catch (ClassCastException e) {
            LOGGER.d(e);
        } catch (Exception e) {
            LOGGER.d(e);
        }
        return ret;
    }

    /**
     * Reads the ANDROID_ID value from the secure settings through the context's content resolver.
     */
    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
