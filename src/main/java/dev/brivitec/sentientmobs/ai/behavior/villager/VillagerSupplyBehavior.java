/*
 * During clear daytime with no monster or raid defense nearby, a villager makes itself supply
 * manager for the nearest community chest. It walks to an access spot by the chest, withdraws one
 * food item, carries it to the hungriest tired villager and feeds it through the stamina manager.
 * canStart runs the gates and claims the manager role. onUpdate runs once per update and keeps the
 * chest, access spot, target and carried food in fields between calls. onEnter clears that state,
 * and onExit puts back or drops unused food and releases the food claim.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.manager.CommunityChestManager;
import dev.brivitec.sentientmobs.util.ParticleCompat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/**
 * Lets a villager acting as supply manager for a nearby community chest fetch food from it,
 * carry it, and feed villagers that are tired.
 */
public class VillagerSupplyBehavior extends BaseBehavior {

    /**
     * Radius used when looking for a tired villager to feed; chestRange bounds the community chest
     * search and speed is passed to every moveTo.
     */
    private final int searchRange;
    private final int chestRange;
    private final double speed;

    private Chest chest;
    private Villager hungryVillager;
    private Location chestAccess;
    private CommunityChestManager.SupplyItem carriedFood;
    private int workTicks;
    /**
     * Cached position among the supply managers sharing this chest, used to pick the access spot;
     * -1 means not yet computed.
     */
    private int supplySlot = -1;

    public VillagerSupplyBehavior(final int searchRange, final int chestRange, final double speed) {
        super("VillagerSupplyManager", 23);
        this.searchRange = searchRange;
        this.chestRange = chestRange;
        this.speed = speed;
    }

    @Override
    public boolean canStart(final LivingEntity entity) {
        if (!(entity instanceof Villager villager)) return false;
        if (!isWorkTime(entity.getWorld()) || isThreatNearby(villager) || isRaidActive(villager)) return false;

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        Chest nearestChest = chestManager.findNearestCommunityChest(villager.getLocation(), chestRange);
        if (nearestChest == null) return false;

        // Starts only if the chest manager accepts this villager as supply manager for that chest.
        return chestManager.ensureSupplyManager(villager, nearestChest);
    }

    @Override
    public boolean onUpdate(final LivingEntity entity) {
        if (!(entity instanceof Villager villager)) return false;
        if (!isWorkTime(entity.getWorld()) || isThreatNearby(villager) || isRaidActive(villager)) return false;

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        // Counts updates since onEnter; drives the end caps of 160 after a delivery and 400 while
        // guarding, plus the guard animation timing.
        workTicks++;

        // Re-searches when the cached chest block is gone or no longer registered as a community
        // chest, and recomputes the access spot for the new chest.
        if (chest == null || !isValidChest(chest)) {
            chest = chestManager.findNearestCommunityChest(villager.getLocation(), chestRange);
            if (chest == null) return false;
            chestAccess = chestManager.findChestAccessLocation(chest, villager.getLocation(), supplySlot(chestManager, chest));
        }

        if (hungryVillager == null || !isStillHungry(hungryVillager)) {
            hungryVillager = chestManager.findHungriestVillagerNear(villager, searchRange);
            // With nobody tired nearby, the villager stands by the chest instead of ending.
            if (hungryVillager == null) return guardChest(villager, chest, chestManager);
        }

        if (carriedFood == null) {
            if (chestAccess == null) {
                chestAccess = chestManager.findChestAccessLocation(chest, villager.getLocation(), supplySlot(chestManager, chest));
            }
            if (chestAccess == null) return false;

            // 3.2 is a squared distance, so the villager counts as arrived within about 1.79
            // blocks.
            if (villager.getLocation().distanceSquared(chestAccess) > 3.2) {
                moveTo(villager, chestAccess, speed);
                return true;
            }

            stopMoving(villager);
            lookAt(villager, chest.getLocation());
            carriedFood = chestManager.withdrawFoodForDelivery(chest);
            // No food left in the chest ends the behavior.
            if (carriedFood == null) return false;

            SentientMobs.getInstance().getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(),
                    "Collected " + carriedFood.material() + " for hungry villager");
            return true;
        }

        // If the target recovered while food was being carried, ending here lets onExit return or
        // drop that food.
        if (!isStillHungry(hungryVillager)) return false;

        // Squared 4.0 means delivery happens within 2 blocks of the target.
        if (villager.getLocation().distanceSquared(hungryVillager.getLocation()) > 4.0) {
            moveTo(villager, hungryVillager.getLocation(), speed);
            return true;
        }

        deliverFood(villager, hungryVillager, carriedFood);
        carriedFood = null;
        hungryVillager = null;
        // Keeps working after a delivery only before 160 updates; a delivery at update 170 ends
        // the behavior.
        return workTicks < 160;
    }

    @Override
    public void onEnter(final LivingEntity entity) {
        chest = null;
        hungryVillager = null;
        chestAccess = null;
        carriedFood = null;
        workTicks = 0;
        supplySlot = -1;
    }

    @Override
    public void onExit(final LivingEntity entity) {
        // Unused food goes back into a still valid chest, otherwise it falls as a single item at
        // the villager's feet.
        if (carriedFood != null && chest != null && isValidChest(chest)) {
            SentientMobs.getInstance().getCommunityChestManager().returnSupplyItem(chest, carriedFood.material());
        } else if (carriedFood != null && entity.getWorld() != null) {
            entity.getWorld().dropItemNaturally(entity.getLocation(), new ItemStack(carriedFood.material(), 1));
        }
        // The food claim is released on every exit, whether or not food was carried.
        SentientMobs.getInstance().getCommunityChestManager().releaseFoodClaim(entity.getUniqueId());
        carriedFood = null;
        hungryVillager = null;
        chest = null;
        chestAccess = null;
        super.onExit(entity);
    }

    /**
     * Slot is the manager count near the chest minus one, floored at zero: 3 managers give slot 2,
     * while 0 or 1 give slot 0. The value stays cached until onEnter resets it.
     */
    private int supplySlot(final CommunityChestManager chestManager, final Chest chest) {
        if (supplySlot >= 0) return supplySlot;
        int managerCount = chestManager.countSupplyManagersNear(chest.getLocation());
        supplySlot = Math.max(0, managerCount - 1);
        return supplySlot;
    }

    private void deliverFood(final Villager supplier, final Villager target, final CommunityChestManager.SupplyItem food) {
        StateMachine stateMachine = SentientMobs.getInstance().getAiManager().getStateMachine(target.getUniqueId());
        // A target without a state machine has no stamina context, so nothing is fed or shown.
        if (stateMachine == null) return;

        lookAt(supplier, target);
        SentientMobs.getInstance().getVillagerStaminaManager().feed(target, stateMachine.getContext(), food.nutrition());
        SentientMobs.getInstance().getCommunityChestManager().noteVillagerHunger(target, stateMachine.getContext());
        // Bread shows 5 particles and any other food shows 3.
        supplier.getWorld().spawnParticle(ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                supplier.getEyeLocation().add(0, 0.25, 0), food.material() == Material.BREAD ? 5 : 3, 0.25, 0.25, 0.25, 0);
        SentientMobs.getInstance().getDebugLogger().mobAI("Villager", supplier.getUniqueId().toString(),
                "Delivered " + food.material() + " to hungry villager");
    }

    /**
     * Returns false only for an invalid chest. It stays active without an access spot, and
     * otherwise waits by the chest until 400 updates.
     */
    private boolean guardChest(final Villager villager, final Chest chest, final CommunityChestManager chestManager) {
        if (!isValidChest(chest)) return false;
        if (chestAccess == null) {
            chestAccess = chestManager.findChestAccessLocation(chest, villager.getLocation(), supplySlot(chestManager, chest));
        }
        if (chestAccess == null) return true;

        if (villager.getLocation().distanceSquared(chestAccess) > 3.2) {
            moveTo(villager, chestAccess, speed);
        } else {
            stopMoving(villager);
            // Faces the chest during the first 20 of every 40 updates and shows one particle every
            // 60 updates.
            if (workTicks % 40 < 20) lookAt(villager, chest.getLocation());
            if (workTicks % 60 == 0) {
                villager.getWorld().spawnParticle(ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                        villager.getEyeLocation().add(0, 0.3, 0), 1, 0.1, 0.1, 0.1, 0);
            }
        }
        return workTicks < 400;
    }

    /**
     * Counts as hungry only while alive, valid, tracked by the AI manager and marked tired in its
     * stamina context.
     */
    private boolean isStillHungry(final Villager villager) {
        if (villager == null || villager.isDead() || !villager.isValid()) return false;
        StateMachine stateMachine = SentientMobs.getInstance().getAiManager().getStateMachine(villager.getUniqueId());
        return stateMachine != null && SentientMobs.getInstance().getVillagerStaminaManager().isTired(stateMachine.getContext());
    }

    private boolean isValidChest(final Chest chest) {
        return chest != null && chest.getBlock().getType() == Material.CHEST
                && SentientMobs.getInstance().getCommunityChestManager().isCommunityChest(chest.getBlock());
    }

    private boolean isWorkTime(final World world) {
        if (world == null || world.hasStorm() || world.isThundering()) return false;
        // Work hours are world time 1000 to 12000 inclusive.
        long time = world.getTime();
        return time >= 1000L && time <= 12000L;
    }

    private boolean isThreatNearby(final Villager villager) {
        // The search box reaches 14 blocks horizontally and 8 vertically; any live, valid Monster
        // counts as a threat.
        for (var nearby : villager.getNearbyEntities(14, 8, 14)) {
            if (nearby instanceof Monster monster && !monster.isDead() && monster.isValid()) return true;
        }
        return false;
    }

    private boolean isRaidActive(final Villager villager) {
        // Checks whether raid defense is active within the configured village radius around this
        // villager.
        return SentientMobs.getInstance().getVillagePoliticsManager()
                .isRaidDefenseActive(villager.getLocation(), SentientMobs.getInstance().getConfigManager().getRaidDefenseVillageRadius());
    }
}
