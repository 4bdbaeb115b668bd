// Stand-in for the Bukkit/Paper server API type org.bukkit.block.data.type.Bed: only the members SentientMobs and bStats call.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {

    Part getPart();

    enum Part {
        HEAD,
        FOOT
    }
}
