package dorderia.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A receiver that starts a service and keeps the device awake until the service has handled the
 * intent and called completeWakefulIntent
 */
public abstract class MktoWakefulBroadcastReceiver extends BroadcastReceiver
{
    private static final String EXTRA_WAKE_LOCK_ID = "mkto.wakeLockId";

    // wake locks held for started services, by the id put into their intents
    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();

    /**
     * Ids start at 1, so an intent without the extra, which getIntExtra reads as 0, matches no
     * lock.
     */
    private static int nextId = 1;

    /**
     * Takes a partial wake lock and starts the service; returns the service's component, or null
     * (with the lock released) when no service was started
     */
    public static ComponentName startWakefulService(Context context, Intent intent)
    {
        // The static counter and map are shared by every caller, so one lock guards both.
        synchronized (wakeLocks)
        {
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mkto:push");
            // The lock is taken before the service starts, so the device stays awake until
            // completeWakefulIntent releases it.
            wakeLock.acquire();
            wakeLocks.put(id, wakeLock);

            ComponentName component = context.startService(intent);
            // Null means no service was found, so nothing would ever complete the intent. The lock
            // is released here instead.
            if (component == null)
                completeWakefulIntent(intent);
            return component;
        }
    }

    /**
     * Releases the wake lock taken for this intent; false when the intent holds none
     */
    public static boolean completeWakefulIntent(Intent intent)
    {
        synchronized (wakeLocks)
        {
            // Removing by id means a second call for the same intent returns false rather than
            // releasing the lock twice.
            PowerManager.WakeLock wakeLock = wakeLocks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0));
            if (wakeLock == null)
                return false;
            wakeLock.release();
            return true;
        }
    }
}
