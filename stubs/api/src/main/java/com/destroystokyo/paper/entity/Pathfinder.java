// Stand-in for the Paper server API type com.destroystokyo.paper.entity.Pathfinder: the members PathfinderCompat reaches by reflection.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {

    /** Starts walking toward the location at normal speed; false when no path is found. */
    boolean moveTo(Location location);

    /** Starts walking toward the location at the given speed multiplier. */
    boolean moveTo(Location location, double speed);

    boolean hasPath();

    void stopPathfinding();
}
