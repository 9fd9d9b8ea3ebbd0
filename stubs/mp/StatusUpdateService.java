package mp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the service that reports queued payment status changes to the billing back end.
 * There is no back end here: it stops at once and the queue stays as it is.
 */
public class StatusUpdateService extends Service {
    public static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
