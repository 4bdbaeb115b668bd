// Stand-in for the Bukkit/Paper server API type org.bukkit.event.block.Action: only the members SentientMobs and bStats call.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
