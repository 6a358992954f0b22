// Stand-in for the Bukkit API's BukkitScheduler: repeating tasks run on counted server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    /** The first run comes after delay ticks, and not before the next tick. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(nextId++, task, currentTick + Math.max(0, delay), Math.max(1, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTask(int taskId) {
        for (BukkitTask task : tasks) if (task.getTaskId() == taskId) task.cancel();
    }

    /** Stand-in only: one server tick, running every task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) continue;
            task.nextRun += task.period;
            task.runnable.run();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
