package quavano.android.networklink.interfaces;

import java.util.UUID;

/**
 * The receiving side of UserDirectoryService.subscribeTaggedUsers. fromService names the service
 * that reported the tag.
 */
public interface TaggedUserService {
    /**
     * Called when a subscribed tag publishes the user's ID and tag.
     */
    void userTagged(Service fromService, UUID userID, String tag);
}
