// Stand-in for the Bukkit/Paper server API type org.bukkit.event.Cancellable: only the members SentientMobs and bStats call.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
