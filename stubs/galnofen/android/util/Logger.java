package galnofen.android.util;

import android.util.Log;

/** Stand-in for the app SDK's logger: debug messages go to the Android log under the class's name. */
public class Logger {
    private final String tag;

    public Logger(Class<?> type) {
        this.tag = type.getSimpleName();
    }

    public void d(Throwable error) {
        Log.d(tag, String.valueOf(error), error);
    }
}
