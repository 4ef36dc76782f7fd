// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler (not served here): async timers, a tick being 50 ms.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        int id = ids.incrementAndGet();
        // A period of zero or less makes scheduleAtFixedRate throw here, whereas Paper runs a zero
        // period every tick and a negative one once.
        tasks.put(id, executor.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
        return () -> id;
    }

    public void cancelTask(int taskId) {
        ScheduledFuture<?> task = tasks.remove(taskId);
        if (task != null) {
            task.cancel(false);
        }
    }
}
