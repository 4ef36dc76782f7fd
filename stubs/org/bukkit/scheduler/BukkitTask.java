// Stand-in for Paper's org.bukkit.scheduler.BukkitTask (not served here).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
