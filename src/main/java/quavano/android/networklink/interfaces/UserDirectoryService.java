package quavano.android.networklink.interfaces;

/**
 * The publishing side of tagging. Matches come back through TaggedUserService.userTagged.
 */
public interface UserDirectoryService {
    /**
     * Tag the active user.
     */
    void tagUser(String tag);

    /**
     * Subscribe to listening for user tags via the TaggedUserService.
     */
    void subscribeTaggedUsers(String[] tags);
}
