// Stand-in for the Paper server: an entity of the world (org.bukkit.entity.Entity), with simple physics.
package standin.server.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

import standin.server.SPersistentData;
import standin.server.StandInServer;
import standin.server.world.SWorld;

/**
 * Position, velocity with gravity and the ground (solid blocks stop it), names, flags and
 * persistent data. Entities other than players hear no messages and hold no permissions.
 */
public abstract class SEntity implements Entity {

    protected final StandInServer server;
    protected final Kinds.Kind kind;
    private final int entityId;
    private final UUID uuid;
    protected volatile SWorld world;
    protected volatile double x;
    protected volatile double y;
    protected volatile double z;
    protected volatile float yaw;
    protected volatile float pitch;
    private volatile Vector velocity = new Vector();
    protected volatile boolean onGround;
    protected volatile boolean dead;
    protected volatile boolean removed;
    private volatile String customName;
    private volatile boolean customNameVisible;
    private volatile boolean glowing;
    private volatile boolean gravity = true;
    private volatile boolean invulnerable;
    private volatile boolean silent;
    private volatile int ticksLived;
    private final SPersistentData pdc = new SPersistentData();

    protected SEntity(StandInServer server, Kinds.Kind kind, int entityId, UUID uuid, Location location) {
        this.server = server;
        this.kind = kind;
        this.entityId = entityId;
        this.uuid = uuid;
        this.world = (SWorld) location.getWorld();
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public SWorld getWorld() {
        return world;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public boolean teleport(Location location) {
        if (dead || removed) return false;
        SWorld target = location.getWorld() == null ? world : (SWorld) location.getWorld();
        if (target != world) {
            world.removeEntity(this);
            world = target;
            world.addEntity(this);
        }
        x = location.getX();
        y = location.getY();
        z = location.getZ();
        yaw = location.getYaw();
        pitch = location.getPitch();
        onGround = solidAt(x, y - 0.01, z);
        return true;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public double getHeight() {
        return kind.height();
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public boolean isInWater() {
        // Only the block at the entity's feet is checked, while the game counts water anywhere in
        // the entity's box.
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).getType() == Material.WATER;
    }

    /** Whether this entity's box meets the given box. */
    public boolean meetsBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double half = kind.width() / 2;
        return x + half >= minX && x - half <= maxX && y + kind.height() >= minY && y <= maxY && z + half >= minZ && z - half <= maxZ;
    }

    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (SEntity other : world.entities()) {
            // The box grows from this entity's centre in x and z, where Paper widens the entity's
            // full bounding box, so it reaches half a width less on each side.
            if (other != this && other.meetsBox(x - dx, y - dy, z - dz, x + dx, y + kind.height() + dy, z + dz)) {
                result.add(other);
            }
        }
        return result;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return kind.type();
    }

    @Override
    public int getFireTicks() {
        // Always 0 here, while Paper returns the ticks the entity has left to burn.
        return 0;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead || removed;
    }

    @Override
    public boolean isValid() {
        return !dead && !removed;
    }

    @Override
    public StandInServer getServer() {
        return server;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        this.glowing = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    // ── CommandSender ──

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void sendMessage(Component message) {
    }

    /** The custom name, else the type's name ("Iron Golem"). */
    @Override
    public String getName() {
        String name = customName;
        return name != null ? name : kind.displayName();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false here; in Paper a non-player entity still holds permissions whose default is
        // true.
        return false;
    }

    // ── Ticking ──

    public void tick() {
        ticksLived++;
        move();
    }

    protected boolean solidAt(double px, double py, double pz) {
        return world.getBlockAt((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz)).getType().isSolid();
    }

    /** Whether the entity's box, standing at px, py, pz, would be inside a solid block. */
    protected boolean blockedAt(double px, double py, double pz) {
        for (double dy = 0; dy < kind.height(); dy += 1) {
            if (solidAt(px, py + dy, pz)) return true;
        }
        return solidAt(px, py + kind.height() - 0.01, pz);
    }

    /** Moves by the velocity (the ground and solid blocks stop it), then gravity and drag change it, as in the game. */
    protected void move() {
        Vector v = velocity;
        double vx = v.getX();
        double vy = v.getY();
        double vz = v.getZ();
        // Collisions test points on the entity's centre line, not its full box as the game does,
        // so wide entities can clip into walls.
        if (vx != 0 && !blockedAt(x + vx, y, z)) x += vx; else vx = 0;
        if (vz != 0 && !blockedAt(x, y, z + vz)) z += vz; else vz = 0;
        if (vy < 0 && solidAt(x, y + vy, z)) {
            y = Math.floor(y + vy) + 1;
            vy = 0;
        } else if (vy > 0 && solidAt(x, y + kind.height() + vy, z)) {
            vy = 0;
        } else {
            y += vy;
        }
        if (y < SWorld.MIN_Y - 64) {
            remove();
            return;
        }
        onGround = solidAt(x, y - 0.01, z);
        if (onGround && vy <= 0) vy = 0;
        double friction = onGround ? 0.546 : 0.91;
        velocity = new Vector(Math.abs(vx * friction) < 0.003 ? 0 : vx * friction, (gravity ? vy - 0.08 : vy) * 0.98, Math.abs(vz * friction) < 0.003 ? 0 : vz * friction);
    }

    // ── Console and saving ──

    /** One line of the console's list verb. */
    public String describe() {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%d %s %.1f %.1f %.1f", entityId, getType(), x, y, z));
        describeMore(line);
        if (customName != null) line.append(" name=\"").append(customName).append('"').append(customNameVisible ? "" : "(hidden)");
        if (glowing) line.append(" glowing");
        String team = server.teamOf(this);
        if (team != null) line.append(" team=").append(team);
        return line.toString();
    }

    protected void describeMore(StringBuilder line) {
    }

    public Map<String, Object> save() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", entityId);
        out.put("uuid", uuid.toString());
        out.put("type", getType().name());
        out.put("at", String.format(Locale.ROOT, "%s %s %s %s %s", x, y, z, yaw, pitch));
        if (customName != null) out.put("name", customName);
        out.put("name-visible", customNameVisible);
        out.put("glowing", glowing);
        out.put("gravity", gravity);
        out.put("invulnerable", invulnerable);
        out.put("silent", silent);
        out.put("pdc", pdc.save());
        return out;
    }

    public void load(Map<?, ?> saved) {
        customName = saved.get("name") == null ? null : String.valueOf(saved.get("name"));
        customNameVisible = Boolean.TRUE.equals(saved.get("name-visible"));
        glowing = Boolean.TRUE.equals(saved.get("glowing"));
        gravity = !Boolean.FALSE.equals(saved.get("gravity"));
        invulnerable = Boolean.TRUE.equals(saved.get("invulnerable"));
        silent = Boolean.TRUE.equals(saved.get("silent"));
        pdc.load((Map<?, ?>) saved.get("pdc"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SEntity other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getType() + "#" + entityId;
    }
}
