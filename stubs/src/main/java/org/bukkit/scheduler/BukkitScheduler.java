// Stand-in for the Paper API: tasks run on the main thread, counted in ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Only synchronous tasks exist here, and nothing runs until the host calls tick, unlike Bukkit's
 * scheduler, which advances with the server and also runs asynchronous tasks.
 */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (BukkitTask task : tasks) if (task.getOwner() == plugin) task.cancel();
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable action, long delay, long period) {
        // This throws IllegalStateException here. Bukkit throws IllegalPluginAccessException when
        // a disabled plugin schedules a task.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        synchronized (tasks) {
            BukkitTask task = new BukkitTask(nextId++, plugin, action, currentTick + Math.max(1, delay), period);
            tasks.add(task);
            return task;
        }
    }

    /** Host: advances one tick and runs the tasks that are due, on the calling (main) thread. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) if (task.due <= currentTick) due.add(task);
            due.sort(Comparator.comparingLong((BukkitTask task) -> task.due).thenComparingInt(BukkitTask::getTaskId));
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.action.run();
            } catch (Throwable error) {
                task.getOwner().getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for " + task.getOwner().getName() + " generated an exception", error);
            }
            synchronized (tasks) {
                if (task.period > 0 && !task.isCancelled()) task.due = currentTick + task.period;
                else {
                    task.cancel();
                    tasks.remove(task);
                }
            }
        }
    }
}
