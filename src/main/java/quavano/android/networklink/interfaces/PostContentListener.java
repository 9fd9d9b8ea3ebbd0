package quavano.android.networklink.interfaces;

/**
 * postFailed may be given null, so handle a missing reason before showing it.
 */
public interface PostContentListener {
    /**
     * Called when the content was successfully posted.
     */
    void postComplete();

    /**
     * Called when the service failed to communicate the content to the cloud.
     *
     * @param failMessage is the reason, if any, given by the service.
     *                    This can be null.
     */
    void postFailed(String failMessage);
}
