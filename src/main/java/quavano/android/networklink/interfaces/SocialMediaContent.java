package quavano.android.networklink.interfaces;

/**
 * Content is shared by URL, so it must be uploaded before posting.
 */
public interface SocialMediaContent {
    /**
     * The url of the uploaded content to share to social media.
     */
    String getURL();
}
