// Stand-in for the Paper server: a living entity (org.bukkit.entity.LivingEntity): health, damage and death, sight.
package standin.server.entity;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import standin.server.StandInServer;
import standin.server.inventory.SEquipment;

/**
 * A hit fires EntityDamage(ByEntity)Event and takes the health, then for 10 ticks only a larger hit
 * counts, by the difference (half the 20 maximum no-damage ticks); at 0 health the entity dies (EntityDeathEvent).
 */
public abstract class SLivingEntity extends SEntity implements LivingEntity {

    private final Map<Attribute, SAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final SEquipment equipment = new SEquipment();
    private volatile double health;
    private volatile Player killer;
    /** Ticks left since the last hit (20 after it); while above 10 only a larger hit counts, by the difference. */
    volatile int noDamageTicks;
    private volatile double lastDamage;
    protected volatile boolean sleeping;

    protected SLivingEntity(StandInServer server, Kinds.Kind kind, int entityId, UUID uuid, Location location) {
        super(server, kind, entityId, uuid, location);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new SAttributeInstance(kind.maxHealth()));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new SAttributeInstance(kind.speed()));
        health = kind.maxHealth();
    }

    @Override
    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.setY(eye.getY() + kind.height() * 0.85);
        return eye;
    }

    @Override
    public boolean hasLineOfSight(Entity other) {
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        return other.getWorld() == world && hasLineOfSight(to);
    }

    /** No solid block on the straight line from the eyes to the location. */
    @Override
    public boolean hasLineOfSight(Location location) {
        Location eye = getEyeLocation();
        Vector step = location.toVector().subtract(eye.toVector());
        double length = step.length();
        if (length < 0.001) return true;
        step.multiply(0.2 / length);
        double px = eye.getX();
        double py = eye.getY();
        double pz = eye.getZ();
        // Points 0.2 blocks apart along the line are tested one by one, so a block that the line
        // only clips between two points is missed, unlike vanilla's exact block ray trace.
        for (double done = 0; done < length - 0.2; done += 0.2) {
            px += step.getX();
            py += step.getY();
            pz += step.getZ();
            if (solidAt(px, py, pz)) return false;
        }
        return true;
    }

    @Override
    public void lookAt(Location location) {
        Location eye = getEyeLocation();
        double dx = location.getX() - eye.getX();
        double dy = location.getY() - eye.getY();
        double dz = location.getZ() - eye.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }

    @Override
    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", not " + health);
        }
        this.health = health;
        if (health == 0) die();
    }

    @Override
    public double getMaxHealth() {
        return attributes.get(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    @Override
    public void damage(double amount, Entity source) {
        boolean immune = noDamageTicks > 10;
        if (isDead() || immune && amount <= lastDamage) return;
        double dealt = immune ? amount - lastDamage : amount;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, dealt) : new EntityDamageByEntityEvent(source, this, dealt);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || (isInvulnerable() && amount < Float.MAX_VALUE)) return;
        lastDamage = amount;
        if (!immune) noDamageTicks = 20;
        if (source instanceof Player player) killer = player;
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) die();
        else if (this instanceof SMob mob && source instanceof LivingEntity attacker) VanillaGoals.hurtBy(mob, attacker);
    }

    @Override
    public void tick() {
        if (noDamageTicks > 0) noDamageTicks--;
        super.tick();
    }

    @Override
    public void attack(Entity target) {
        swingMainHand();
        if (target instanceof LivingEntity living) {
            living.damage(kind.damage(), this);
        }
    }

    /**
     * The body is empty, whereas Paper sends the arm-swing animation to the players who can see
     * the entity.
     */
    @Override
    public void swingMainHand() {
    }

    /** Fires the death event, then leaves the world. */
    protected void die() {
        if (dead) return;
        health = 0;
        dead = true;
        server.getPluginManager().callEvent(new EntityDeathEvent(this));
        world.removeEntity(this);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public SEquipment getEquipment() {
        return equipment;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    /**
     * The flag is ignored here, whereas on Paper it decides whether other entities push this one.
     */
    @Override
    public void setCollidable(boolean collidable) {
    }

    /**
     * This does nothing here, whereas Paper removes the effect of that type from the entity.
     */
    @Override
    public void removePotionEffect(PotionEffectType type) {
    }

    @Override
    protected void describeMore(StringBuilder line) {
        line.append(String.format(Locale.ROOT, " hp=%.1f/%.1f", health, getMaxHealth()));
        ItemStack hand = equipment.getItemInMainHand();
        if (hand.getType() != Material.AIR) line.append(" hand=").append(hand.getType());
    }

    @Override
    public Map<String, Object> save() {
        Map<String, Object> out = super.save();
        out.put("health", health);
        ItemStack hand = equipment.getItemInMainHand();
        if (hand.getType() != Material.AIR) out.put("hand", hand.getType().name());
        return out;
    }

    @Override
    public void load(Map<?, ?> saved) {
        super.load(saved);
        if (saved.get("health") instanceof Number number) health = Math.min(getMaxHealth(), number.doubleValue());
        if (saved.get("hand") != null) equipment.setItemInMainHand(new ItemStack(Material.valueOf(String.valueOf(saved.get("hand")))));
    }
}
