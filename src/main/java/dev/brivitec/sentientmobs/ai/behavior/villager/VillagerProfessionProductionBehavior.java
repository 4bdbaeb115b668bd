/*
 * Runs a per-villager production cycle in which a profession villager walks to its job block,
 * works there for a short count of ticks, and then carries a fixed load of items to a community
 * chest. canStart gates a run on daytime, clear weather, safety, the due time kept in context
 * memory, and a chest that can take the load. onEnter resets the run state, and onUpdate then
 * steps through the Phase values once per tick. onExit hands over any load still carried and
 * clears the state. The due time and the leadership rest time live in context memory under string
 * keys, so they outlast a single run.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.manager.CommunityChestManager;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.ParticleCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/**
 * Lets profession villagers craft or process a few simple supplies and donate
 * them to the nearest village community chest.
 */
public class VillagerProfessionProductionBehavior extends BaseBehavior {

    /**
     * Run stages in order: walking to the work spot, standing and working there, then walking to
     * the chest to deposit.
     */
    private enum Phase {
        TO_WORK,
        WORKING,
        TO_CHEST
    }

    /**
     * Search radius, in blocks, passed to the chest manager when it looks for the nearest
     * community chest.
     */
    private final int chestRange;
    /**
     * Horizontal half-width, in blocks, of the block scan for a workstation; the vertical range is
     * fixed at 4 blocks each way.
     */
    private final int workstationRange;
    /**
     * Base delay, in ticks, between successful deliveries; a third of it is used as the retry
     * delay after a failed attempt.
     */
    private final int intervalTicks;
    private final double speed;

    /**
     * Target chest for this run; it is looked up again whenever it stops being a community chest.
     */
    private Chest chest;
    private Location chestAccess;
    /**
     * Job block found near the villager; it stays null when none is in range, and the chest is
     * then used as the work target instead.
     */
    private Block workstation;
    /**
     * Spot the villager walks to before working, either beside the workstation or at the chest's
     * access spot.
     */
    private Location workStand;
    /**
     * Load produced by the WORKING phase and deposited in TO_CHEST, or in onExit if the run is cut
     * short.
     */
    private List<ItemStack> carriedItems;
    private Phase phase;
    /**
     * Ticks spent in WORKING; it is reset on entering that phase.
     */
    private int workTicks;
    /**
     * Ticks since onEnter across all phases, checked against the 240-tick cap.
     */
    private int totalTicks;

    public VillagerProfessionProductionBehavior(int chestRange, int workstationRange, int intervalTicks, double speed) {
        super("VillagerProfessionProduction", 18);
        this.chestRange = chestRange;
        this.workstationRange = workstationRange;
        this.intervalTicks = intervalTicks;
        this.speed = speed;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        // Only adult villagers that are awake qualify.
        if (!(entity instanceof Villager villager) || villager.isSleeping() || villager.isAdult() == false) {
            return false;
        }
        if (!isWorkTime(entity.getWorld()) || isThreatNearby(villager) || isRaidActive(villager) || shouldSkipLeadershipWork(villager)) {
            return false;
        }

        Villager.Profession profession = villager.getProfession();
        if (hasProduction(profession) == false) {
            return false;
        }
        // A villager already holding a non-empty load may start without the due-time check, the
        // chest lookup, or the capacity check.
        if (carriedItems != null && carriedItems.isEmpty() == false) {
            return true;
        }
        // The first call for a villager with no stored due time only seeds that time, so
        // production never starts on the very first check.
        if (isProductionDue(villager) == false) {
            return false;
        }

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        Chest nearest = chestManager.findNearestCommunityChest(villager.getLocation(), chestRange);
        if (nearest == null) {
            return false;
        }

        // The load is built here only to test the chest's capacity; the load actually delivered is
        // built again when the work finishes.
        List<ItemStack> output = createOutput(villager);
        return output.isEmpty() == false && chestManager.canAcceptItems(nearest, output);
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) {
            return false;
        }
        // Unlike canStart, this check leaves out sleep and leadership rest, so a run that has
        // begun is not stopped by those.
        if (!isWorkTime(entity.getWorld()) || isThreatNearby(villager) || isRaidActive(villager)) {
            return false;
        }
        totalTicks++;

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        // The chest is re-resolved when it has been broken, replaced, or unregistered, and its
        // access spot is recomputed along with it.
        if (chest == null || isValidChest(chest) == false) {
            chest = chestManager.findNearestCommunityChest(villager.getLocation(), chestRange);
            if (chest == null) {
                return false;
            }
            chestAccess = chestManager.findChestAccessLocation(chest, villager.getLocation());
        }

        // The work spot is resolved once per run. If no workstation is found, the chest's access
        // spot is used as the place to work.
        if (workStand == null) {
            workstation = findNearestWorkstation(villager);
            workStand = workstation != null
                ? findStandNearBlock(workstation, villager.getLocation())
                : chestManager.findChestAccessLocation(chest, villager.getLocation());
            if (workStand == null) {
                return false;
            }
        }

        if (phase == Phase.TO_WORK) {
            // A squared distance of 3.2 means arrival within about 1.79 blocks.
            if (villager.getLocation().distanceSquared(workStand) > 3.2) {
                if (totalTicks >= 240) {
                    // A work spot not reached within the cap is retried, like a full chest, after
                    // a third of the interval.
                    setNextProductionTime(villager, intervalTicks / 3);
                    return false;
                }
                moveTo(villager, workStand, speed);
            } else {
                stopMoving(villager);
                lookAtWorkTarget(villager);
                phase = Phase.WORKING;
                workTicks = 0;
            }
            return true;
        }

        if (phase == Phase.WORKING) {
            stopMoving(villager);
            lookAtWorkTarget(villager);
            workTicks++;
            // With the usual 34 work ticks, a particle shows at ticks 12, 24 and 34 is not
            // reached, so two particles appear in total.
            if (workTicks % 12 == 0) {
                villager.getWorld().spawnParticle(
                    ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                    villager.getEyeLocation().add(0, 0.25, 0),
                    1,
                    0.2,
                    0.2,
                    0.2,
                    0
                );
            }
            // Leadership members finish in 16 ticks instead of 34.
            int workRequired = isLeadership(villager) ? 16 : 34;
            if (workTicks >= workRequired) {
                carriedItems = createOutput(villager);
                if (carriedItems.isEmpty()) {
                    return false;
                }
                // Capacity is checked again because the chest contents may have changed while the
                // villager worked.
                if (chestManager.canAcceptItems(chest, carriedItems) == false) {
                    setNextProductionTime(villager, intervalTicks / 3);
                    return false;
                }
                phase = Phase.TO_CHEST;
            }
            return true;
        }

        if (phase == Phase.TO_CHEST) {
            if (chestAccess == null) {
                chestAccess = chestManager.findChestAccessLocation(chest, villager.getLocation());
            }
            if (chestAccess == null) {
                return false;
            }
            // No 240-tick cap applies while walking to the chest; the cap only comes back once the
            // villager is within reach and a deposit fails.
            if (villager.getLocation().distanceSquared(chestAccess) > 3.2) {
                moveTo(villager, chestAccess, speed);
                return true;
            }
            stopMoving(villager);
            lookAt(villager, chest.getLocation());
            // Only a successful deposit sets the next due time and, for leadership members, the
            // next rest period.
            if (chestManager.depositItems(chest, carriedItems)) {
                markProduced(villager);
                if (isLeadership(villager)) {
                    markLeadershipWorkDone(villager);
                }
                SentientMobs.getInstance().getDebugLogger().mobAI(
                    "Villager",
                    villager.getUniqueId().toString(),
                    villager.getProfession() + " donated produced supplies to the village chest"
                );
                carriedItems = null;
                return false;
            }
            // A failed deposit is retried each tick until totalTicks reaches 240.
            return totalTicks < 240;
        }

        // Reached only when phase matches no stage, for example when it is null before onEnter or
        // after onExit.
        return totalTicks < 240;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        chest = null;
        chestAccess = null;
        workstation = null;
        workStand = null;
        // An empty list, not null, marks a fresh run with nothing carried yet.
        carriedItems = new ArrayList<>();
        phase = Phase.TO_WORK;
        workTicks = 0;
        totalTicks = 0;
    }

    @Override
    public void onExit(LivingEntity entity) {
        // An interrupted run deposits any held load straight into a still-valid chest, without
        // walking there, and a deposited load schedules the next production time.
        if (carriedItems != null && carriedItems.isEmpty() == false && chest != null && isValidChest(chest)) {
            if (SentientMobs.getInstance().getCommunityChestManager().depositItems(chest, carriedItems)
                    && entity instanceof Villager villager) {
                markProduced(villager);
            }
        }
        chest = null;
        chestAccess = null;
        workstation = null;
        workStand = null;
        carriedItems = null;
        // Nulling phase makes any later onUpdate without a new onEnter fall through to the final
        // tick-cap return.
        phase = null;
        super.onExit(entity);
    }

    /**
     * NONE and NITWIT have no output branch in createOutput, so they are excluded before any world
     * scan runs.
     */
    private boolean hasProduction(Villager.Profession profession) {
        return profession != null
            && profession != Villager.Profession.NONE
            && profession != Villager.Profession.NITWIT;
    }

    /**
     * Output is fixed per profession, and the per-villager bonus raises one quantity. For example,
     * a fletcher with bonus 1 yields 6 arrows and 1 flint. A profession with no branch returns an
     * empty list, and canStart rejects that.
     */
    private List<ItemStack> createOutput(Villager villager) {
        Villager.Profession profession = villager.getProfession();
        int bonus = professionBonus(villager.getUniqueId());
        List<ItemStack> output = new ArrayList<>();

        if (profession == Villager.Profession.ARMORER) {
            output.add(new ItemStack(Material.IRON_NUGGET, 4 + bonus));
        } else if (profession == Villager.Profession.BUTCHER) {
            output.add(new ItemStack(Material.COOKED_PORKCHOP, 1));
            output.add(new ItemStack(Material.COOKED_BEEF, 1 + bonus));
        } else if (profession == Villager.Profession.CARTOGRAPHER) {
            output.add(new ItemStack(Material.PAPER, 3 + bonus));
            output.add(new ItemStack(Material.MAP, 1));
        } else if (profession == Villager.Profession.CLERIC) {
            output.add(new ItemStack(Material.REDSTONE, 1 + bonus));
            output.add(new ItemStack(Material.GLOWSTONE_DUST, 1));
        } else if (profession == Villager.Profession.FARMER) {
            output.add(new ItemStack(Material.WHEAT, 2 + bonus));
            output.add(new ItemStack(Material.CARROT, 1));
        } else if (profession == Villager.Profession.FISHERMAN) {
            output.add(new ItemStack(Material.COD, 2 + bonus));
            output.add(new ItemStack(Material.STRING, 1));
        } else if (profession == Villager.Profession.FLETCHER) {
            output.add(new ItemStack(Material.ARROW, 4 + bonus * 2));
            output.add(new ItemStack(Material.FLINT, 1));
        } else if (profession == Villager.Profession.LEATHERWORKER) {
            output.add(new ItemStack(Material.LEATHER, 2 + bonus));
        } else if (profession == Villager.Profession.LIBRARIAN) {
            output.add(new ItemStack(Material.PAPER, 2 + bonus));
            output.add(new ItemStack(Material.BOOK, 1));
        } else if (profession == Villager.Profession.MASON) {
            output.add(new ItemStack(Material.BRICK, 3 + bonus));
            output.add(new ItemStack(Material.STONE, 1));
        } else if (profession == Villager.Profession.SHEPHERD) {
            output.add(new ItemStack(Material.WHITE_WOOL, 2 + bonus));
        } else if (profession == Villager.Profession.TOOLSMITH) {
            output.add(new ItemStack(Material.IRON_NUGGET, 3 + bonus));
            output.add(new ItemStack(Material.STONE_PICKAXE, 1));
        } else if (profession == Villager.Profession.WEAPONSMITH) {
            output.add(new ItemStack(Material.IRON_NUGGET, 3 + bonus));
            output.add(new ItemStack(Material.ARROW, 2));
        }

        // The filter guarantees callers never receive air or non-positive stacks, so an empty list
        // reliably means there is nothing to deliver.
        output.removeIf(item -> item == null || item.getType() == Material.AIR || item.getAmount() <= 0);
        return output;
    }

    private int professionBonus(UUID id) {
        // The value comes from the UUID hash alone, so the same villager gets the same bonus every
        // run; a hash of 7 gives 1, and a hash of 8 gives 0.
        return Math.abs(id.hashCode()) % 2;
    }

    private boolean isProductionDue(Villager villager) {
        // Without a context, production is always treated as due, because no time can be stored.
        if (context == null) {
            return true;
        }
        Long due = context.getMemory("profession_next_output_ms", Long.class);
        long now = System.currentTimeMillis();
        if (due == null) {
            // The first delay is spread by UUID hash. For example, a hash of 1000 gives 1000 % 400
            // = 200, plus 200 makes 400 ticks, which is 20 000 ms. This keeps a village from
            // producing all at once.
            setNextProductionTime(villager, 200 + Math.abs(villager.getUniqueId().hashCode()) % 400);
            return false;
        }
        return now >= due;
    }

    private void markProduced(Villager villager) {
        // The spread added to the interval differs per villager. With an interval of 1200, a hash
        // of 1000 adds 1000 % 360 = 280, for 1480 ticks.
        setNextProductionTime(villager, intervalTicks + Math.abs(villager.getUniqueId().hashCode()) % 360);
    }

    private void setNextProductionTime(Villager villager, int ticksFromNow) {
        if (context == null) {
            return;
        }
        // Ticks are turned into wall-clock milliseconds at 50 ms per tick, with a floor of 100
        // ticks. For example, an interval of 240 gives 240 / 3 = 80 ticks, which is raised to 100
        // and stored as now + 5000 ms.
        context.setMemory("profession_next_output_ms", System.currentTimeMillis() + Math.max(100, ticksFromNow) * 50L);
    }

    private Block findNearestWorkstation(Villager villager) {
        Material primary = workstationFor(villager.getProfession());
        if (primary == null) {
            return null;
        }

        Location origin = villager.getLocation();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        // The scan covers (2r+1)² × 9 blocks; for a range of 8 that is 17 × 17 × 9 = 2601 block
        // lookups per call.
        for (int x = -workstationRange; x <= workstationRange; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -workstationRange; z <= workstationRange; z++) {
                    Block block = origin.clone().add(x, y, z).getBlock();
                    if (matchesWorkstation(block.getType(), primary, villager.getProfession()) == false) {
                        continue;
                    }
                    // Stations with no safe stand spot nearby are skipped. The winner is the
                    // station whose stand spot is closest to the villager, not the closest block
                    // itself.
                    Location stand = findStandNearBlock(block, origin);
                    if (stand == null) {
                        continue;
                    }
                    double distance = origin.distanceSquared(stand);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = block;
                    }
                }
            }
        }
        return best;
    }

    private boolean matchesWorkstation(Material actual, Material primary, Villager.Profession profession) {
        if (actual == primary) {
            return true;
        }
        // Leatherworkers also accept filled cauldrons, because water, lava and powder snow
        // cauldrons are separate materials from the empty CAULDRON.
        if (profession == Villager.Profession.LEATHERWORKER) {
            return actual == Material.WATER_CAULDRON
                || actual == Material.LAVA_CAULDRON
                || actual == Material.POWDER_SNOW_CAULDRON;
        }
        return false;
    }

    private Material workstationFor(Villager.Profession profession) {
        if (profession == Villager.Profession.ARMORER) {
            return Material.BLAST_FURNACE;
        }
        if (profession == Villager.Profession.BUTCHER) {
            return Material.SMOKER;
        }
        if (profession == Villager.Profession.CARTOGRAPHER) {
            return Material.CARTOGRAPHY_TABLE;
        }
        if (profession == Villager.Profession.CLERIC) {
            return Material.BREWING_STAND;
        }
        if (profession == Villager.Profession.FARMER) {
            return Material.COMPOSTER;
        }
        if (profession == Villager.Profession.FISHERMAN) {
            return Material.BARREL;
        }
        if (profession == Villager.Profession.FLETCHER) {
            return Material.FLETCHING_TABLE;
        }
        if (profession == Villager.Profession.LEATHERWORKER) {
            return Material.CAULDRON;
        }
        if (profession == Villager.Profession.LIBRARIAN) {
            return Material.LECTERN;
        }
        if (profession == Villager.Profession.MASON) {
            return Material.STONECUTTER;
        }
        if (profession == Villager.Profession.SHEPHERD) {
            return Material.LOOM;
        }
        if (profession == Villager.Profession.TOOLSMITH) {
            return Material.SMITHING_TABLE;
        }
        if (profession == Villager.Profession.WEAPONSMITH) {
            return Material.GRINDSTONE;
        }
        return null;
    }

    /**
     * Tests the eight blocks around the given block at its own level, each passed through
     * LocationUtil.findSafeY and then isSafeLocation. It keeps the one nearest to from by squared
     * distance, or returns null if none pass.
     */
    private Location findStandNearBlock(Block block, Location from) {
        Location best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skips the block's own position, so the villager stands beside the block rather
                // than on it.
                if (Math.abs(dx) + Math.abs(dz) == 0) {
                    continue;
                }
                Location candidate = LocationUtil.findSafeY(block.getLocation().add(dx, 0, dz));
                if (candidate == null || LocationUtil.isSafeLocation(candidate) == false) {
                    continue;
                }
                double score = from.distanceSquared(candidate);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private void lookAtWorkTarget(Villager villager) {
        if (workstation != null) {
            // The offset aims at the block's centre, a little above its base.
            lookAt(villager, workstation.getLocation().add(0.5, 0.6, 0.5));
        } else if (chest != null) {
            lookAt(villager, chest.getLocation());
        }
    }

    private boolean isWorkTime(World world) {
        // Rain or thunder rules out work regardless of the time of day.
        if (world == null || world.hasStorm() || world.isThundering()) {
            return false;
        }
        long time = world.getTime();
        // Work is allowed only from world time 2000 to 11000 inclusive, within the daytime part of
        // the 24000-tick day.
        return time >= 2000 && time <= 11000;
    }

    private boolean isThreatNearby(Villager villager) {
        // The box extends 14 blocks horizontally and 8 blocks vertically in each direction from
        // the villager.
        for (Entity entity : villager.getNearbyEntities(14, 8, 14)) {
            if (entity instanceof Monster monster && monster.isDead() == false && monster.isValid()) {
                return true;
            }
        }
        return false;
    }

    private boolean isRaidActive(Villager villager) {
        // The radius comes from configuration, so it matches the area the raid-defence logic
        // watches.
        return SentientMobs.getInstance().getVillagePoliticsManager().isRaidDefenseActive(
            villager.getLocation(),
            SentientMobs.getInstance().getConfigManager().getRaidDefenseVillageRadius()
        );
    }

    private boolean isLeadership(Villager villager) {
        return SentientMobs.getInstance().getVillagePoliticsManager().isLeadershipMember(villager);
    }

    private boolean shouldSkipLeadershipWork(Villager villager) {
        // Ordinary villagers are never held back by the leadership rest timer.
        if (isLeadership(villager) == false || context == null) {
            return false;
        }

        Long allowedAt = context.getMemory("leadership_work_allowed_ms", Long.class);
        long now = System.currentTimeMillis();
        // The first check for a leadership member starts a rest period and skips work, so a new
        // leader works only after the first rest has passed.
        if (allowedAt == null) {
            context.setMemory("leadership_work_allowed_ms", now + leadershipRestMs(villager));
            return true;
        }
        return now < allowedAt;
    }

    private void markLeadershipWorkDone(Villager villager) {
        if (context == null) {
            return;
        }
        context.setMemory("leadership_work_allowed_ms", System.currentTimeMillis() + leadershipRestMs(villager));
    }

    private long leadershipRestMs(Villager villager) {
        // This gives a rest of 180 000 ms plus 0 to 119 999 ms, between 3 and just under 5
        // minutes. For example, a hash of 250000 gives 250000 % 120000 = 10000, for 190 000 ms.
        return 180000L + Math.abs(villager.getUniqueId().hashCode() % 120000);
    }

    private boolean isValidChest(Chest chest) {
        // A chest is valid only while its block is still a plain CHEST and the manager still lists
        // it as a community chest.
        return chest != null
            && chest.getBlock().getType() == Material.CHEST
            && SentientMobs.getInstance().getCommunityChestManager().isCommunityChest(chest.getBlock());
    }
}
