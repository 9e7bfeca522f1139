// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Queued on the plugin's server; delays and periods are in ticks (20 ticks = 1 s). */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return task = plugin.getServer().schedule(this, delay, period);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return runTaskTimer(plugin, delay, 0);
    }

    public void cancel() {
        task.cancel();
    }
}
