/*
 * A HandlerThread that takes Runnables through a Handler bound to its own looper. The handler is
 * created on the first post, so the thread must already be started by then. Delayed posts always
 * wait a fixed 2000 ms.
 */
package com.dorderia.events;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Custom worker thread for processing queued events
 */
public final class WorkerThread extends HandlerThread
{

    /**
     * Handler bound to this thread's looper
     */
    private Handler handler;

    public WorkerThread(String name)
    {
        super(name);
    }

    final void post(Runnable r)
    {
        ensureHandler();
        handler.post(r);
    }

    final void postDelayed(Runnable r)
    {
        ensureHandler();
        handler.postDelayed(r, 2000);
    }

    /**
     * Synchronized so concurrent first posts from different threads create a single handler.
     */
    private synchronized void ensureHandler()
    {
        if (handler == null)
        {
            handler = new Handler(getLooper());
        }
    }
}
