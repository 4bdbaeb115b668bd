// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Villager: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Villager extends Ageable, org.bukkit.inventory.Merchant, org.bukkit.inventory.InventoryHolder {

    Profession getProfession();

    void setProfession(Profession profession);

    int getVillagerLevel();

    boolean sleep(Location location);

    void wakeup();

    enum Profession {
        NONE,
        ARMORER,
        BUTCHER,
        CARTOGRAPHER,
        CLERIC,
        FARMER,
        FISHERMAN,
        FLETCHER,
        LEATHERWORKER,
        LIBRARIAN,
        MASON,
        NITWIT,
        SHEPHERD,
        TOOLSMITH,
        WEAPONSMITH
    }
}
