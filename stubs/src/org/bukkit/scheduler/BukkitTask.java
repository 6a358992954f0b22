// Stand-in for the Bukkit API's BukkitTask.
package org.bukkit.scheduler;

/**
 * Cancel flags it; the next scheduler tick drops it.
 */
public class BukkitTask {
    private final int taskId;
    final Runnable runnable;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(int taskId, Runnable runnable, long nextRun, long period) {
        this.taskId = taskId;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() { return taskId; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
