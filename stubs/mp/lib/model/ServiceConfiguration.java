/*
 * Getters read the bundle on each call; a missing int gives 0.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the billing library's service configuration, read from the start intent's bundle. */
public class ServiceConfiguration {
    public static final String SERVICE_COUNT = "service_count";
    public static final String BILLING_TYPE = "billing_type";
    public static final String BRAINTREE_KEY = "braintree_key";

    private final Bundle bundle;

    public ServiceConfiguration(Context context, Bundle bundle) {
        this.bundle = bundle;
    }

    public int getServiceCount() {
        return bundle.getInt(SERVICE_COUNT);
    }

    public int getBillingType() {
        return bundle.getInt(BILLING_TYPE);
    }

    public String getBraintreeKey() {
        return bundle.getString(BRAINTREE_KEY);
    }
}
