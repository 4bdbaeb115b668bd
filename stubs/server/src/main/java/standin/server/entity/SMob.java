// Stand-in for the Paper server: a mob (org.bukkit.entity.Mob): a target and Paper's pathfinder.
package standin.server.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.util.Vector;

import standin.server.StandInServer;

/**
 * A mob moves only by its velocity and toward a pathfinder destination, in a straight line,
 * stepping up single blocks (spiders climb walls); of vanilla AI it has only the target and melee
 * goals (VanillaGoals).
 */
public class SMob extends SLivingEntity {

    private volatile LivingEntity target;
    private final SPathfinder pathfinder = new SPathfinder(this);
    private int stuckTicks;
    int attackCooldown;
    /** The target VanillaGoals chose last. */
    LivingEntity goalTarget;

    protected SMob(StandInServer server, Kinds.Kind kind, int entityId, UUID uuid, Location location) {
        super(server, kind, entityId, uuid, location);
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** A target goal's choice: fires EntityTargetLivingEntityEvent and takes the target unless cancelled. */
    public boolean offerTarget(LivingEntity target) {
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, target);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        setTarget(event.getTarget());
        return true;
    }

    public SPathfinder getPathfinder() {
        return pathfinder;
    }

    public boolean isAdult() {
        return true;
    }

    /**
     * Always false here, whereas on Paper a raider can be a patrol leader.
     */
    public boolean isPatrolLeader() {
        return false;
    }

    public boolean isTamed() {
        return false;
    }

    /**
     * The flag is ignored here, whereas on Paper it marks an iron golem as built by a player.
     */
    public void setPlayerCreated(boolean playerCreated) {
    }

    @Override
    public void tick() {
        if (attackCooldown > 0) attackCooldown--;
        if (!sleeping) VanillaGoals.tick(this);
        super.tick();
    }

    @Override
    protected void move() {
        Location destination = pathfinder.destination();
        if (destination != null && !sleeping) {
            double dx = destination.getX() - x;
            double dz = destination.getZ() - z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance < 0.35) {
                pathfinder.stopPathfinding();
            } else {
                double step = Math.min(distance, 0.6 * getAttribute(org.bukkit.attribute.Attribute.GENERIC_MOVEMENT_SPEED).getValue() * pathfinder.speed());
                double vx = dx / distance * step;
                double vz = dz / distance * step;
                Vector velocity = getVelocity();
                double vy = velocity.getY();
                boolean blocked = blockedAt(x + vx, y, z + vz);
                if (blocked && getType().name().endsWith("SPIDER")) {
                    vy = 0.2 + 0.08;
                } else if (blocked && onGround && !blockedAt(x + vx, y + 1.05, z + vz)) {
                    vy = 0.42;
                }
                setVelocity(new Vector(vx, vy, vz));
                yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                double beforeX = x;
                double beforeZ = z;
                super.move();
                stuckTicks = Math.abs(x - beforeX) + Math.abs(z - beforeZ) < 0.01 ? stuckTicks + 1 : 0;
                if (stuckTicks > 60) {
                    pathfinder.stopPathfinding();
                    stuckTicks = 0;
                }
                return;
            }
        }
        super.move();
    }

    @Override
    protected void describeMore(StringBuilder line) {
        super.describeMore(line);
        LivingEntity current = getTarget();
        if (current != null) {
            line.append(" target=").append(current instanceof SPlayer player ? player.getName() : String.valueOf(current.getEntityId()));
        }
    }
}
