// Stand-in for the Bukkit API, not the real one: a task run on a tick of the server's one thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {

    final JavaPlugin plugin;
    final Runnable runnable;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable runnable, long nextTick, long period) {
        this.plugin = plugin;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
