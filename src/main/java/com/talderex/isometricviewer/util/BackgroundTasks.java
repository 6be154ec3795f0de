package com.talderex.isometricviewer.util;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Shared static pool, created on first submit with one thread per available processor.
 */
public class BackgroundTasks {

    private static volatile ExecutorService executor;

    public static void submitTask(Runnable task) {
        // Tasks are dropped without notice while the pool is shut down or the calling thread is
        // interrupted. After shutDownPool a later submit creates a new pool.
        if (isStopped()) return;
        if (executor == null) {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        executor.submit(task);
    }

    public static boolean isStopped() {
        // Also true when the current thread is interrupted, so a running task can poll this to
        // exit early. The field is read once, as shutDownPool may null it meanwhile.
        ExecutorService pool = executor;
        return (pool != null && pool.isShutdown()) || Thread.currentThread().isInterrupted();
    }

    public static void shutDownPool() {
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits up to 5 seconds for queued work; shutdownNow then interrupts whatever is
                // still running.
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Gdx.app.error("tester", "shutDownMultiThread interruption");
                Thread.currentThread().interrupt();
            }
            executor.shutdownNow();
            executor = null;
        }
    }
}
