// Stand-in for the Paper server: Paper's mob pathfinder (com.destroystokyo.paper.entity.Pathfinder).
package standin.server.entity;

import org.bukkit.Location;

import com.destroystokyo.paper.entity.Pathfinder;

/** Holds the destination; the mob walks toward it each tick (SMob.move). */
public final class SPathfinder implements Pathfinder {

    private final SMob mob;
    private volatile Location destination;
    private volatile double speed = 1.0;
    private volatile boolean chasing;

    SPathfinder(SMob mob) {
        this.mob = mob;
    }

    @Override
    public boolean moveTo(Location location) {
        return moveTo(location, 1.0);
    }

    /** False for a destination in another world. */
    @Override
    public boolean moveTo(Location location, double speed) {
        if (location == null || (location.getWorld() != null && location.getWorld() != mob.getWorld())) {
            return false;
        }
        this.destination = location.clone();
        this.speed = speed;
        this.chasing = false;
        return true;
    }

    @Override
    public boolean hasPath() {
        return destination != null;
    }

    @Override
    public void stopPathfinding() {
        destination = null;
        chasing = false;
    }

    /** A path of the mob's own melee goal (VanillaGoals), which a plug-in's moveTo replaces. */
    void chase(Location location) {
        destination = location.clone();
        speed = 1.0;
        chasing = true;
    }

    boolean chasing() {
        return chasing && destination != null;
    }

    Location destination() {
        return destination;
    }

    double speed() {
        return speed;
    }
}
