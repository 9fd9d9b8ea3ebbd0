package quavano.android.networklink;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
