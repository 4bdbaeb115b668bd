// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.LivingEntity: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {

    Location getEyeLocation();

    boolean hasLineOfSight(Entity other);

    /** Paper: whether no solid block stands between the eyes and the location. */
    boolean hasLineOfSight(Location location);

    /** Paper: turns the head and body toward the location. */
    void lookAt(Location location);

    double getHealth();

    double getMaxHealth();

    void damage(double amount);

    void damage(double amount, Entity source);

    /** Paper: a melee hit by this entity on the target. */
    void attack(Entity target);

    /** Paper. */
    void swingMainHand();

    AttributeInstance getAttribute(Attribute attribute);

    EntityEquipment getEquipment();

    boolean isSleeping();

    void setCollidable(boolean collidable);

    void removePotionEffect(PotionEffectType type);

    /** The player who dealt the killing blow, or null. */
    Player getKiller();
}
