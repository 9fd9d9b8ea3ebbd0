package quavano.android.networklink.interfaces;

import android.content.Intent;

/**
 * Lifecycle calls forwarded from the host activity. onDestroy may be skipped, so a service should
 * not wait for it to finish work it must keep.
 */
public interface ActivityService {
    /**
     * Called when the activity is resumed.
     * Use this to clean-up any values from a previous incomplete authentication state.
     * Activities can remain in memory and in a resumable state when the user leaves the application
     * with no intention of returning.
     */
    void onResume();

    /**
     * Called when the application is destroyed (when it exits)
     * Use this to do any closing that needs to be done on the service.
     * Not always guaranteed to be called.
     */
    void onDestroy();

    /**
     * Called when an activity is completed and a result is obtained.
     *
     * @param reqCode    the request code of the activity that finished.
     * @param resultCode the result code of the activity that finished. Usually this is RESULT_OK.
     * @param data       the result data of the activity that finished.
     */
    void onActivityResult(int reqCode, int resultCode, Intent data);
}
