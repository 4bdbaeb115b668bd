// Stand-in for the Bukkit/Paper server API type org.bukkit.block.Sign: only the members SentientMobs and bStats call.
// VillageSignManager reaches getLine and setLine by reflection.
package org.bukkit.block;

public interface Sign extends TileState {

    String getLine(int index);

    void setLine(int index, String line);
}
