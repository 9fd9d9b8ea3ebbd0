package quavano.android.networklink.interfaces;

import android.app.Activity;

/**
 * A messaging transport service interface that allows sending messages to users and remote APIs.
 */
public interface Service {
    /**
     * Declared from DISCONNECTED to CONNECTED. Reordering the constants changes ordinal() and
     * compareTo results for any code that relies on them.
     */
    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Get the device icon URL for this transport service if any is available.
     * If the icon does not exist, null will be returned.
     */
    String getIcon();

    /**
     * Get the name of this transport service.
     */
    String getName();

    /**
     * Get the status of this transport service as per the ConnectionStatus constants.
     */
    ConnectionStatus getStatus();

    /**
     * Get a list of all users currently discoverable on the transport service if any.
     */
    User[] getUsers();

    /**
     * Prepares the service to receive any messages it may be expecting.
     * To obtain a reference to the UI thread, call {@link ServiceContext#getActivity}.
     */
    void initialize(ServiceContext context);

    /**
     * Called by the link when it is connected and the display dialog function is called.
     * This should only be implemented if there is an actual interface to show.
     */
    void displayConnectDialog();

    /**
     * Called by the link when it is no longer shown to the user and the close connect dialog
     * function is called.
     * This should only be implemented if there is an actual interface to show.
     */
    void closeConnectDialog();

    /**
     * Called by the link when the app exits and the disconnect function is called.
     * This should return cleanly as it is usually called on the UI thread.
     * This should not be used for saving values that may be recreated, as
     * Android could show an ANR if this takes too long.
     */
    void disconnect();

    /**
     *
     * @param activity The activity that is checking for compatibility
     * @return true if a connection can be established to this service.
     */
    boolean isDeviceSupported(Activity activity);

    /**
     * Is called when another service has become available.
     * This is important in collecting other message transports to forward
     * messages.
     */
    void serviceAvailable(Service service);

    /**
     * Is called when another service has become unavailable.
     * This is important in collecting other message transports to forward
     * messages.
     */
    void serviceUnavailable(Service service);

    /**
     * Whether the service requires manual authentication.
     */
    boolean requiresManualAuthentication();
}
