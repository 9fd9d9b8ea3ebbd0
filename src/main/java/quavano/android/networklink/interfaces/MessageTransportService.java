package quavano.android.networklink.interfaces;

import java.util.UUID;

import quavano.android.networklink.SendSettings;

public interface MessageTransportService {
    /**
     * Forwards a message to a user.
     */
    boolean forwardMessage(UUID guid, Message message, SendSettings settings);

    /**
     * Whether the user of the given ID is available on this transport.
     */
    boolean isUserAvailable(UUID guid);

    /**
     * Get the transport's send priority, used to decide which transport should be used
     * first in the case the service is both a user and message transport.
     */
    int getSendPriority();
}
