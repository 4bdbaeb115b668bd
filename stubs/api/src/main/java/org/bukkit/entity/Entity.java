// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Entity: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity extends org.bukkit.command.CommandSender, org.bukkit.persistence.PersistentDataHolder {

    Location getLocation();

    World getWorld();

    double getX();

    double getY();

    double getZ();

    void setRotation(float yaw, float pitch);

    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    double getHeight();

    boolean isOnGround();

    boolean isInWater();

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    int getFireTicks();

    int getTicksLived();

    void remove();

    boolean isDead();

    boolean isValid();

    Server getServer();

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    void setGlowing(boolean flag);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);
}
