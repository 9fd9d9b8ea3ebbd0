package galnofen.android.extensions;

import android.app.Application;
import android.provider.Settings;

import galnofen.android.Galnofen;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.services.DeviceId;
import galnofen.unity.androidbridge.GalnofenUnityConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the app SDK plug-ins: the SDK's part only (the stand-in built for the app with
 * GalnofenUnityConfig, the module booted, the post-boot jobs run) on a device with an Android ID,
 * under Robolectric. Prints the configuration and the DeviceId.
 * Run with: mvn -q test -Dtest=StartSdkPlugins
 */
@RunWith(RobolectricTestRunner.class)
public class StartSdkPlugins {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Galnofen galnofen = new Galnofen(app, new GalnofenUnityConfig());
        new DeviceFingerprintModule().boot(galnofen);
        while (!galnofen.getPostBootJobStack().empty()) {
            galnofen.getPostBootJobStack().pop().run();
        }
        Configuration config = galnofen.getConfiguration();
        System.out.println("API key: " + config.getApiKey());
        System.out.println("Bundle configuration: " + config.getBundleConfiguration());
        System.out.println("Extra API parameters: " + config.getExtraApiParams());
        DeviceId id = galnofen.getGalnofenContext().getDeviceId();
        System.out.println("Android ID: " + id.getAndroidId());
        System.out.println("MAC address: " + id.getMacAddress());
        System.out.println("Telephony ID: " + id.getTeleponyId());
        System.out.println("ODIN-1: " + id.getOdin1());
        System.out.println("OpenUDID: " + id.getOpenUdid());
    }
}
