/*
 * Holds five device identifier strings with plain getters and setters; each stays null until set.
 */
package galnofen.android.core.services;

/** Stand-in for the app SDK's device identifiers, filled by DeviceFingerprintModule. */
public class DeviceId {
    private String androidId;
    private String macAddress;
    private String teleponyId;
    private String odin1;
    private String openUdid;

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getTeleponyId() {
        return teleponyId;
    }

    public void setTeleponyId(String teleponyId) {
        this.teleponyId = teleponyId;
    }

    public String getOdin1() {
        return odin1;
    }

    public void setOdin1(String odin1) {
        this.odin1 = odin1;
    }

    public String getOpenUdid() {
        return openUdid;
    }

    public void setOpenUdid(String openUdid) {
        this.openUdid = openUdid;
    }
}
