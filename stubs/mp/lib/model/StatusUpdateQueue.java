package mp.lib.model;

import android.content.Context;
import android.database.DatabaseUtils;

import mp.lib.DatabaseManager;

/** Stand-in for the billing library's queue of payment status changes waiting to be reported. */
public class StatusUpdateQueue {
    private final Context context;
    private long size;

    public StatusUpdateQueue(Context context) {
        this.context = context;
    }

    public void load() {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        try {
            size = DatabaseUtils.queryNumEntries(manager.openDatabase(), "status_queue");
        } finally {
            manager.closeDatabase();
        }
    }

    public long size() {
        return size;
    }
}
