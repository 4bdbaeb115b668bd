// Stand-in for the Bukkit/Paper server API type org.bukkit.event.player.PlayerEvent: only the members SentientMobs and bStats call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerEvent extends org.bukkit.event.Event {

    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
