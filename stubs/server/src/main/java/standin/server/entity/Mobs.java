// Stand-in for the Paper server: the mob kinds, one class per entity interface the plug-in tells apart.
package standin.server.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import standin.server.StandInServer;

public final class Mobs {

    private Mobs() {
    }

    public static class Zombie extends SMob implements org.bukkit.entity.Zombie {
        Zombie(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Husk extends Zombie implements org.bukkit.entity.Husk {
        Husk(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Drowned extends Zombie implements org.bukkit.entity.Drowned {
        Drowned(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class ZombieVillager extends Zombie implements org.bukkit.entity.ZombieVillager {
        ZombieVillager(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    /** Spawns with a bow, as a server equips it. */
    public static final class Skeleton extends SMob implements org.bukkit.entity.Skeleton {
        Skeleton(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); getEquipment().setItemInMainHand(new ItemStack(Material.BOW)); }
    }

    public static final class Stray extends SMob implements org.bukkit.entity.Stray {
        Stray(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); getEquipment().setItemInMainHand(new ItemStack(Material.BOW)); }
    }

    public static final class WitherSkeleton extends SMob implements org.bukkit.entity.WitherSkeleton {
        /**
         * Spawns with an empty main hand here, whereas a vanilla wither skeleton is given a stone
         * sword.
         */
        WitherSkeleton(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Creeper extends SMob implements org.bukkit.entity.Creeper {
        Creeper(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static class Spider extends SMob implements org.bukkit.entity.Spider {
        Spider(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class CaveSpider extends Spider implements org.bukkit.entity.CaveSpider {
        CaveSpider(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Enderman extends SMob implements org.bukkit.entity.Enderman {
        Enderman(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Pillager extends SMob implements org.bukkit.entity.Pillager {
        /**
         * Spawns empty-handed here, whereas a vanilla pillager is given a crossbow.
         */
        Pillager(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Vindicator extends SMob implements org.bukkit.entity.Vindicator {
        /**
         * Spawns empty-handed here, whereas a vanilla vindicator spawned outside a raid is given
         * an iron axe.
         */
        Vindicator(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Evoker extends SMob implements org.bukkit.entity.Evoker {
        Evoker(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Illusioner extends SMob implements org.bukkit.entity.Illusioner {
        /**
         * Spawns empty-handed here, whereas a vanilla illusioner is given a bow.
         */
        Illusioner(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Ravager extends SMob implements org.bukkit.entity.Ravager {
        Ravager(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Witch extends SMob implements org.bukkit.entity.Witch {
        Witch(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class IronGolem extends SMob implements org.bukkit.entity.IronGolem {
        IronGolem(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Cow extends SMob implements org.bukkit.entity.Cow {
        Cow(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Sheep extends SMob implements org.bukkit.entity.Sheep {
        Sheep(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }

    public static final class Horse extends SMob implements org.bukkit.entity.Horse {
        Horse(StandInServer s, Kinds.Kind k, int id, UUID u, Location l) { super(s, k, id, u, l); }
    }
}
