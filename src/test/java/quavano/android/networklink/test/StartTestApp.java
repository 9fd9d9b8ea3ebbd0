/*
 * Launches the launcher activity under Robolectric and prints its screen to standard output as an
 * indented text tree. Before printing, idle() runs the tasks queued on the main looper, so the
 * screen shows their results too.
 */
package quavano.android.networklink.test;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quavano.android.networklink.TestSupport;

/**
 * Start of the test app: the device's part (Bluetooth and Wifi, at the loopback address) under
 * Robolectric, then the launcher activity, and what its screen shows.
 * Run with: mvn -q test -Dtest=StartTestApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartTestApp {
    @Test
    public void start() {
        TestSupport.device(true, true);
        NetworkLinkActivity activity = Robolectric.buildActivity(NetworkLinkActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("Screen of " + activity.getTitle() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * The order of the checks matters: Button extends TextView and ListView extends ViewGroup, so
     * each subclass is tested before its parent. Views of any other type print nothing.
     */
    static void print(View view, String indent) {
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // A list without an adapter counts as 0 users.
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            System.out.println(indent + "User list: " + count + " users");
            for (int i = 0; i < count; i++) {
                // Rows come from the adapter rather than the list's children, so every item is
                // printed, including rows not laid out on screen. A null convertView makes the
                // adapter build a fresh view for each row.
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
