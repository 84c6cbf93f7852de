/*
 * Stand-in for the Paper server API: runs tasks by server tick. Synchronous tasks run on the tick
 * thread when their tick comes; asynchronous ones are started then on another thread.
 */
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final class Task {
        final JavaPlugin plugin;
        final Runnable body;
        final long period;
        final boolean async;
        long dueTick;

        Task(JavaPlugin plugin, Runnable body, long dueTick, long period, boolean async) {
            this.plugin = plugin;
            this.body = body;
            this.dueTick = dueTick;
            this.period = period;
            this.async = async;
        }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    /** Runs the task on the tick thread at the next tick, whichever thread asks. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(new Task(plugin, task, currentTick + 1, 0, false));
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, currentTick + delay, period, false));
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay,
                                           long period) {
        tasks.add(new Task(plugin, task, currentTick + delay, period, true));
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Advances one tick and runs or starts every task that is due. */
    public void tick() {
        long now = ++currentTick;
        for (Task task : tasks) {
            if (task.dueTick > now) {
                continue;
            }
            if (task.period > 0) {
                task.dueTick += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                asyncPool.execute(task.body);
            } else {
                task.body.run();
            }
        }
    }
}
