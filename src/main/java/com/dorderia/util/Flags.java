package com.dorderia.util;

/**
 * Switches read by the SDK at run time
 */
public final class Flags
{
    /**
     * When true, TaskExecutor runs posted events and reports on the calling thread instead of its
     * worker threads.
     */
    public static volatile boolean runSynchronously = false;
}
