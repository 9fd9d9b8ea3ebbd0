/*
 * Exposes the account logins a social connection holds, and posts content whose outcome arrives
 * through PostContentListener callbacks.
 */
package quavano.android.networklink.interfaces;

/**
 * Allows posting data to social media.
 */
public interface SocialConnection {
    UserLoginInfo[] getLoginInfo();

    /**
     * The shared content is given by its URL.
     */
    void postContent(String description,
                     String contentName,
                     SocialMediaContent content,
                     PostContentListener postContentListener);
}
