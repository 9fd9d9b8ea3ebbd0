/*
 * Checks DeviceFingerprintModule against a Robolectric device whose Android ID, Wi-Fi MAC and
 * telephony device id are seeded in setUp. Each test builds a fresh Galnofen with
 * GalnofenUnityConfig through boot(). It then reads the resulting DeviceId or configuration, or
 * runs the job the module leaves on the SDK's post-boot job stack.
 */
package galnofen.android.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.Galnofen;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.services.DeviceId;
import galnofen.unity.androidbridge.GalnofenUnityConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The module fills the SDK's DeviceId from the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFingerprintModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's part: its identifiers. */
    @Before
    public void setUp() {
        // This Android ID is the input that the ODIN-1 assertion below is checked against.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
    }

    /**
     * A new Galnofen per call, so two calls show what carries over from one boot to the next.
     */
    private Galnofen boot() {
        Galnofen galnofen = new Galnofen(app, new GalnofenUnityConfig());
        new DeviceFingerprintModule().boot(galnofen);
        return galnofen;
    }

    @Test
    public void bootFillsTheIdsAndThePostBootJobTheOpenUdid() {
        Galnofen galnofen = boot();
        DeviceId id = galnofen.getGalnofenContext().getDeviceId();
        assertEquals("a1b2c3", id.getAndroidId());
        assertEquals("02:00:00:aa:bb:cc", id.getMacAddress());
        assertEquals("358240051111110", id.getTeleponyId());
        // ODIN-1: the SHA-1 of the Android ID.
        assertEquals("2f4c5ce01f30865d02b2cc2b60d50b0bc5a1ee75", id.getOdin1());
        // The OpenUDID is filled only by the post-boot job, not by boot itself.
        assertNull(id.getOpenUdid());

        galnofen.getPostBootJobStack().pop().run();
        assertNotNull(id.getOpenUdid());

        // A second boot's job yields the same OpenUDID as the first, so the value is kept between
        // boots rather than drawn anew.
        Galnofen again = boot();
        again.getPostBootJobStack().pop().run();
        assertEquals(id.getOpenUdid(), again.getGalnofenContext().getDeviceId().getOpenUdid());
    }

    /** The app's configuration as the SDK reads it; its extra parameters must be valid JSON. */
    @Test
    public void theSdkReadsTheUnityConfiguration() throws Exception {
        Configuration config = boot().getConfiguration();
        assertEquals("YOUR_API_KEY", config.getApiKey());
        // The bundle configuration parses as an empty JSON object, and the extra parameters carry
        // platform unity under via.
        assertEquals(0, new JSONObject(config.getBundleConfiguration()).length());
        assertEquals("unity", new JSONObject(config.getExtraApiParams()).getJSONObject("via").getString("platform"));
    }

    @Test
    public void telephonyIdIsNullWithoutPhoneStatePermission() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertNull(boot().getGalnofenContext().getDeviceId().getTeleponyId());
    }

    @Test
    public void theJobUnderTheModulesJobRunsAfterIt() {
        Galnofen galnofen = new Galnofen(app, new GalnofenUnityConfig());
        AtomicBoolean earlier = new AtomicBoolean();
        galnofen.getPostBootJobStack().push(() -> earlier.set(true));
        new DeviceFingerprintModule().boot(galnofen);
        // A single pop both sets the flag and empties the stack, so the module's job on top must
        // take the earlier job off the stack and run it.
        galnofen.getPostBootJobStack().pop().run();
        assertTrue(earlier.get());
        assertTrue(galnofen.getPostBootJobStack().empty());
    }
}
