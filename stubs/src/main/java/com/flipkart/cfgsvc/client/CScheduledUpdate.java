// Stand-in for the config-service client, which no registry serves: refreshes configurations on a schedule, on daemon
// threads so that a program using it can end.
package com.flipkart.cfgsvc.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CScheduledUpdate {

    private final ScheduledExecutorService executor;
    private final Map<CConfiguration, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    public CScheduledUpdate(int threads) {
        executor = Executors.newScheduledThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "cfgsvc-update");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Refreshes the configuration every given number of seconds. A failed refresh keeps the properties it had.
     */
    public void add(CConfiguration configuration, int seconds) {
        scheduled.put(configuration, executor.scheduleWithFixedDelay(() -> {
            try {
                configuration.refresh();
            } catch (Exception e) {
                System.err.println("config refresh failed: " + e);
            }
        }, seconds, seconds, TimeUnit.SECONDS));
    }

    public void remove(CConfiguration configuration) {
        ScheduledFuture<?> future = scheduled.remove(configuration);
        if (future != null) {
            future.cancel(false);
        }
    }
}
