// Stand-in for the Bukkit/Paper server API type org.bukkit.block.data.Openable: only the members SentientMobs and bStats call.
package org.bukkit.block.data;

public interface Openable extends BlockData {

    boolean isOpen();

    void setOpen(boolean open);
}
