/*
 * Runs work on two background threads created and started when the class loads: event saving goes
 * to one and uploads to the other, so a slow upload does not hold up event saving. postEvent and
 * postReport run the task inline when already on the target thread or when Flags.runSynchronously
 * is set. postDelayedEvent always queues on the event thread, with a 2000 ms delay.
 */
package com.dorderia.events;

import com.dorderia.util.Flags;

public final class TaskExecutor
{
    private static TaskExecutor instance = new TaskExecutor();

    static WorkerThread eventThread;

    static WorkerThread reporterThread;

    static
    {
        // event worker
        eventThread = new WorkerThread("MktoEventLogger");
        eventThread.start();

        // reporting worker
        reporterThread = new WorkerThread("MktoEventReportor");
        reporterThread.start();
    }

    public static void postEvent(Runnable task)
    {
        if (!Flags.runSynchronously)
        {
            // Running inline on the target thread finishes the task before returning, instead of
            // queuing it behind the task that is currently running.
            if (Thread.currentThread() != eventThread)
                eventThread.post(task);
            else
                task.run();
        }
        else
            task.run();
    }

    public static void postReport(Runnable task)
    {
        if (!Flags.runSynchronously)
        {
            if (Thread.currentThread() != reporterThread)
                reporterThread.post(task);
            else
                task.run();
        }
        else
            task.run();
    }

    public static void postDelayedEvent(Runnable task)
    {
        eventThread.postDelayed(task);

    }
}
