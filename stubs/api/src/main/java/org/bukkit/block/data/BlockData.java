// Stand-in for the Bukkit/Paper server API type org.bukkit.block.data.BlockData: only the members SentientMobs and bStats call.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
}
