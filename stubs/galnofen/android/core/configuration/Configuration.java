package galnofen.android.core.configuration;

/** Stand-in for the app SDK's configuration type, which the app implements. */
public interface Configuration {
    String getApiKey();

    String getBundleConfiguration();

    String getExtraApiParams();
}
