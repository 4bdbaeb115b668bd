// Stand-in for the Bukkit/Paper server API type org.bukkit.block.data.type.Chest: only the members SentientMobs and bStats call.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Chest extends Directional {

    void setType(Type type);

    enum Type {
        SINGLE,
        LEFT,
        RIGHT
    }
}
