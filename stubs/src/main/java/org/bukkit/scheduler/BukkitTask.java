// Stand-in for the Paper API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    private final int id;
    private final Plugin owner;
    final Runnable action;
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable action, long due, long period) {
        this.id = id;
        this.owner = owner;
        this.action = action;
        this.due = due;
        this.period = period;
    }

    public int getTaskId() { return id; }

    public Plugin getOwner() { return owner; }

    public boolean isCancelled() { return cancelled; }

    /**
     * This only flags the task. Bukkit's cancel also removes it from the scheduler.
     */
    public void cancel() { cancelled = true; }
}
