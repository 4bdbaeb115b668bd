// Stand-in for the Paper server: what each entity type is made of (size, health, speed, melee damage).
package standin.server.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

import standin.server.StandInServer;

public final class Kinds {

    private Kinds() {
    }

    @FunctionalInterface
    public interface Maker {
        SEntity make(StandInServer server, Kind kind, int entityId, UUID uuid, Location location);
    }

    /** speed is the movement speed attribute; damage is what attack() deals. */
    public record Kind(EntityType type, String displayName, double height, double width, double maxHealth,
                       double speed, double damage, Class<? extends SEntity> impl, Maker maker) {
    }

    private static final Map<EntityType, Kind> KINDS = new EnumMap<>(EntityType.class);

    private static void add(EntityType type, String name, double height, double width, double health, double speed, double damage,
                            Class<? extends SEntity> impl, Maker maker) {
        KINDS.put(type, new Kind(type, name, height, width, health, speed, damage, impl, maker));
    }

    static {
        add(EntityType.PLAYER, "Player", 1.8, 0.6, 20, 0.1, 1, SPlayer.class, null);
        add(EntityType.ARMOR_STAND, "Armor Stand", 1.975, 0.5, 20, 0, 0, SArmorStand.class, SArmorStand::new);
        add(EntityType.DROPPED_ITEM, "Item", 0.25, 0.25, 0, 0, 0, SItem.class, SItem::new);
        add(EntityType.ZOMBIE, "Zombie", 1.95, 0.6, 20, 0.23, 3, Mobs.Zombie.class, Mobs.Zombie::new);
        add(EntityType.HUSK, "Husk", 1.95, 0.6, 20, 0.23, 3, Mobs.Husk.class, Mobs.Husk::new);
        add(EntityType.DROWNED, "Drowned", 1.95, 0.6, 20, 0.23, 3, Mobs.Drowned.class, Mobs.Drowned::new);
        add(EntityType.ZOMBIE_VILLAGER, "Zombie Villager", 1.95, 0.6, 20, 0.23, 3, Mobs.ZombieVillager.class, Mobs.ZombieVillager::new);
        add(EntityType.SKELETON, "Skeleton", 1.99, 0.6, 20, 0.25, 2, Mobs.Skeleton.class, Mobs.Skeleton::new);
        add(EntityType.STRAY, "Stray", 1.99, 0.6, 20, 0.25, 2, Mobs.Stray.class, Mobs.Stray::new);
        add(EntityType.WITHER_SKELETON, "Wither Skeleton", 2.4, 0.7, 20, 0.25, 4, Mobs.WitherSkeleton.class, Mobs.WitherSkeleton::new);
        add(EntityType.CREEPER, "Creeper", 1.7, 0.6, 20, 0.25, 0, Mobs.Creeper.class, Mobs.Creeper::new);
        add(EntityType.SPIDER, "Spider", 0.9, 1.4, 16, 0.3, 2, Mobs.Spider.class, Mobs.Spider::new);
        add(EntityType.CAVE_SPIDER, "Cave Spider", 0.5, 0.7, 12, 0.3, 2, Mobs.CaveSpider.class, Mobs.CaveSpider::new);
        add(EntityType.ENDERMAN, "Enderman", 2.9, 0.6, 40, 0.3, 7, Mobs.Enderman.class, Mobs.Enderman::new);
        add(EntityType.PILLAGER, "Pillager", 1.95, 0.6, 24, 0.35, 5, Mobs.Pillager.class, Mobs.Pillager::new);
        add(EntityType.VINDICATOR, "Vindicator", 1.95, 0.6, 24, 0.35, 5, Mobs.Vindicator.class, Mobs.Vindicator::new);
        add(EntityType.EVOKER, "Evoker", 1.95, 0.6, 24, 0.5, 1, Mobs.Evoker.class, Mobs.Evoker::new);
        add(EntityType.ILLUSIONER, "Illusioner", 1.95, 0.6, 32, 0.5, 5, Mobs.Illusioner.class, Mobs.Illusioner::new);
        add(EntityType.RAVAGER, "Ravager", 2.2, 1.95, 100, 0.3, 12, Mobs.Ravager.class, Mobs.Ravager::new);
        add(EntityType.WITCH, "Witch", 1.95, 0.6, 26, 0.25, 1, Mobs.Witch.class, Mobs.Witch::new);
        add(EntityType.IRON_GOLEM, "Iron Golem", 2.7, 1.4, 100, 0.25, 10, Mobs.IronGolem.class, Mobs.IronGolem::new);
        add(EntityType.VILLAGER, "Villager", 1.95, 0.6, 20, 0.5, 0, SVillager.class, SVillager::new);
        add(EntityType.COW, "Cow", 1.4, 0.9, 10, 0.2, 1, Mobs.Cow.class, Mobs.Cow::new);
        add(EntityType.SHEEP, "Sheep", 1.3, 0.9, 8, 0.23, 1, Mobs.Sheep.class, Mobs.Sheep::new);
        // Horse health and speed are fixed here, while the game rolls them for each horse.
        add(EntityType.HORSE, "Horse", 1.6, 1.4, 22, 0.225, 1, Mobs.Horse.class, Mobs.Horse::new);
    }

    public static Kind of(EntityType type) {
        return KINDS.get(type);
    }

    /** The type whose entities are of the API class (ArmorStand.class gives ARMOR_STAND). */
    public static EntityType typeOf(Class<? extends Entity> apiClass) {
        for (Kind kind : KINDS.values()) {
            if (apiClass.isAssignableFrom(kind.impl()) && kind.maker() != null) {
                return kind.type();
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity of " + apiClass.getName());
    }
}
