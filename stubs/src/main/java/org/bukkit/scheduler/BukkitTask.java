// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
