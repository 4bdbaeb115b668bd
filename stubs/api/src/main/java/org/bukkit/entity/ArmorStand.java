// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.ArmorStand: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {

    void setArms(boolean arms);

    void setBasePlate(boolean basePlate);

    void setMarker(boolean marker);

    void setSmall(boolean small);

    void setVisible(boolean visible);
}
