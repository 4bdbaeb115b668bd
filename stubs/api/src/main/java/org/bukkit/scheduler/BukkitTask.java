// Stand-in for the Bukkit/Paper server API type org.bukkit.scheduler.BukkitTask: only the members SentientMobs and bStats call.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
