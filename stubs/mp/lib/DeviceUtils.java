package mp.lib;

import android.content.Context;
import android.telephony.TelephonyManager;

/** Stand-in for the billing library's device helpers: the network operator's codes. */
public class DeviceUtils {
    /** The network operator is MCC (three digits) then MNC; both are null when it is unknown. */
    public static Operator getOperator(Context context) {
        String code = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        if (code == null || code.length() < 5) {
            return new Operator(null, null);
        }
        return new Operator(code.substring(0, 3), code.substring(3));
    }
}
