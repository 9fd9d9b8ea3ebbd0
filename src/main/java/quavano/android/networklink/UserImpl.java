package quavano.android.networklink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import quavano.android.networklink.interfaces.Message;
import quavano.android.networklink.interfaces.MessageListener;
import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.User;
import quavano.android.networklink.interfaces.UserLoginInfo;

/**
 * User implementation, the actual implementation of User.
 */
public class UserImpl implements User {
    private final NetworkLinkImpl link;
    /**
     * Users are addressed through the link by this ID; every send and ask passes it as the
     * destination.
     */
    private final UUID guid;
    /**
     * Guarded by its own monitor. Every read and write, including the combined view below, locks
     * on this list.
     */
    private final List<UserLoginInfo> logins = new ArrayList<UserLoginInfo>();

    public UserImpl(UUID guid, NetworkLinkImpl link) {
        this.link = link;
        this.guid = guid;
    }

    @Override
    public UserLoginInfo[] getAllLoginInfo() {
        // The returned array is a snapshot. Later add or remove calls do not change it.
        synchronized (logins) {
            return logins.toArray(new UserLoginInfo[logins.size()]);
        }
    }


    /**
     * Sends a message to this user.
     *
     * @param message the message to send
     */
    @Override
    public void send(Message message) {
        // Passes a fresh SendSettings with no listener or timeout set here, unlike ask().
        link.forwardMessage(guid, message, new SendSettings());
    }

    /**
     * Asks a simple question to this user and waits for the response.
     *
     * @param message  the message to send
     * @param listener a listener to receive the reply if the user responds
     */
    @Override
    public void ask(Message message, MessageListener listener) {
        // The default wait is 5000 ms, i.e. 5 seconds.
        ask(message, listener, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks a simple question to this user and waits for the response.
     *
     * @param message  the message to send
     * @param listener a listener to receive the reply if the user responds
     * @param timeout  the amount of time to wait for a timeout, ideally in milliseconds.
     * @param timeUnit the time unit of the timeout parameter.
     */
    @Override
    public void ask(Message message,
                    MessageListener listener,
                    long timeout,
                    TimeUnit timeUnit) {
        MessageListener internalListener = listener;
        // With the UI_THREAD model, the wrapper re-posts reply and error callbacks to the
        // activity's UI thread.
        if (link.getConfiguration().threadModel == NetworkManager.ListenerThreadModel.UI_THREAD)
            internalListener = new UIMessageListener(listener);


        SendSettings settings = new SendSettings();
        // Stored as an absolute deadline in epoch milliseconds, not a duration. For example, 2
        // SECONDS asked at time T gives T + 2000.
        settings.timeout = System.currentTimeMillis() + timeUnit.toMillis(timeout);
        settings.listener = internalListener;
        link.forwardMessage(guid, message, settings);
    }

    /**
     * Adds login info for a service this user is visible on. Login info for a service
     * that is already known is ignored.
     *
     * @return the number of logins after the change
     */
    public int addLogin(UserLoginInfo loginInfo) {
        // Duplicates are matched by Service identity (==), not equals. A second login for the same
        // service keeps the existing entry and does not replace it.
        synchronized (logins) {
            for (UserLoginInfo ui : logins) {
                if (ui.getService() == loginInfo.getService()) {
                    return logins.size();
                }
            }

            logins.add(loginInfo);
            class LoginSorter implements Comparator<UserLoginInfo>
            {
                // All logins rank equally, so the insertion order is kept.
                @Override
                public int compare(UserLoginInfo lhs, UserLoginInfo rhs) {
                    return 0;
                }
            }
            // Collections.sort is stable, so this comparator leaves the list in insertion order.
            // The first entry, which the combined view prefers, stays the earliest added.
            Collections.sort(logins, new LoginSorter());
            return logins.size();
        }
    }

    /**
     * Removes the login info of the given service, for when the user is no longer
     * visible on that service.
     *
     * @return the number of logins after the change
     */
    public int removeLogin(Service service) {
        // Removes at most one entry, matched by Service identity. The break right after remove
        // leaves the loop before the iterator is used again on the changed list. An unknown
        // service changes nothing and returns the current count.
        synchronized (logins) {
            for (UserLoginInfo ui : logins) {
                if (ui.getService() == service) {
                    logins.remove(ui);
                    break;
                }
            }

            return logins.size();
        }
    }

    public int getLoginCount() {
        synchronized (logins) {
            return logins.size();
        }
    }

    /**
     * Gets the unique ID of the user.
     */
    @Override
    public UUID getUniqueID() {
        return guid;
    }

    /**
     * A combined User login info that pulls data from all login info sources.
     * This can be used to get user information in all contexts, but does not support
     * dealing with a specific service.
     */
    @Override
    public UserLoginInfo getLoginInfo() {
        // Each call builds a new live view. Its getters read the current logins on every call
        // rather than a copy.
        return new CombinedUserLoginInfo();
    }

    /**
     * Each getter returns the first non-null value in login order. With no logins, most return
     * null, getName returns "Unknown" and getServiceName returns "".
     */
    private class CombinedUserLoginInfo implements UserLoginInfo {
        @Override
        public Service getService() {
            // Returns the service of the earliest login, or null when there are none.
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    return ui.getService();
                }
            }

            return null;
        }

        @Override
        public String getAccountID() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getAccountID() != null)
                        return ui.getAccountID();
                }
            }

            return null;
        }

        @Override
        public String getProfileURL() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getProfileURL() != null)
                        return ui.getProfileURL();
                }
            }

            return null;
        }

        @Override
        public String getUserName() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getUserName() != null)
                        return ui.getUserName();
                }
            }

            return null;
        }

        @Override
        public String getName() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getName() != null)
                        return ui.getName();
                }
            }

            return "Unknown";
        }

        @Override
        public String getEmail() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getEmail() != null)
                        return ui.getEmail();
                }
            }

            return null;
        }

        @Override
        public String getGender() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getGender() != null)
                        return ui.getGender();
                }
            }

            return null;
        }

        @Override
        public String getImageURL() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getImageURL() != null)
                        return ui.getImageURL();
                }
            }

            return null;
        }

        @Override
        public Integer getAge() {
            synchronized (logins) {
                for (UserLoginInfo ui : logins) {
                    if (ui.getAge() != null)
                        return ui.getAge();
                }
            }

            return null;
        }

        /**
         * All service names this user can talk over.
         */
        @Override
        public String getServiceName() {
            // Joins the service names in login order: two logins give "first, second", and none
            // gives "".
            StringBuilder res = new StringBuilder();
            synchronized (logins) {
                boolean first = true;
                for (UserLoginInfo ui : logins) {
                    if (!first)
                        res.append(", ");

                    res.append(ui.getService().getName());
                    first = false;
                }
            }

            return res.toString();
        }
    }

    /**
     * Forwards each callback through Activity.runOnUiThread. That runs at once on the UI thread
     * and is queued from any other thread.
     */
    private class UIMessageListener implements MessageListener {
        private final MessageListener listener;

        public UIMessageListener(MessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void messageReply(final Message reply) {
            // The activity is looked up when the callback fires, not when the wrapper is built.
            link.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.messageReply(reply);
                }
            });
        }

        @Override
        public void messageError(final Message message) {
            link.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.messageError(message);
                }
            });
        }
    }
}
