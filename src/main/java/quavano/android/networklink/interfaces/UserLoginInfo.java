package quavano.android.networklink.interfaces;

/**
 * The information regarding a profile determined by the service it is from.
 * The information can be used to help ensure a consistent identity in terms of an end user who may
 * connect from more than one service.
 */
public interface UserLoginInfo {
    /**
     * The transport service from which the connection was made.
     */
    Service getService();

    /**
     * An account ID unique to the service.  It can be used as a means to contact the user over the service.
     * It may not be an email address; but could be.
     */
    String getAccountID();

    /**
     * Gets the user name or username associated with getAccountID, with possibly less of an '@' sign.
     */
    String getUserName();

    /**
     * The common human friendly name of an account.  When the service has the information; '@UserName' should not equal
     * 'Name'
     */
    String getName();

    /**
     * A URL to a page that shows profile information.
     */
    String getProfileURL();

    /**
     * An email address if one is available.
     */
    String getEmail();

    /**
     * The human readable version of the user's gender as defined by the service.
     * This is fully up to the service developer to interpret this data.
     */
    String getGender();

    /**
     * A URL to the user's image.
     */
    String getImageURL();

    /**
     * Boxed so that null means the age is unknown. The combined view in UserImpl skips nulls and
     * takes the first login that has an age.
     */
    Integer getAge();

    /**
     * The human readable name of the service.
     */
    String getServiceName();
}
