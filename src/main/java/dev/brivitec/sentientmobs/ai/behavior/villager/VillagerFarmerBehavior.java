/*
 * Runs a farmer villager's daytime work near a community chest: harvesting mature crops, and
 * planting empty farmland with a seed fetched from that chest. canStart checks the villager's
 * profession, the time and weather, threats, raids and leadership rest, and requires both a chest
 * and a task to exist. onUpdate then drives a phase machine once per call. A planting task goes
 * TO_CHEST, OPEN_CHEST (one seed moves into the villager's inventory), TO_FARM, DO_PLANT. A
 * harvest task goes straight to TO_FARM and then DO_PLANT, and its drops are deposited in the
 * chest. reset clears the task, chest, phase, carried seed and counters on enter, on exit and on
 * each failure.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.manager.CommunityChestManager;
import dev.brivitec.sentientmobs.util.ParticleCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The work-cycle state lives in instance fields, so an instance can track only one villager's
 * cycle at a time.
 */
public class VillagerFarmerBehavior extends BaseBehavior {

    /**
     * HARVEST targets a mature crop block, while PLANT targets the air block directly above empty
     * farmland.
     */
    private enum TaskType {
        HARVEST,
        PLANT
    }

    /**
     * IDLE means no task is in hand, and doWork clears the task whenever it sets IDLE. The next
     * onUpdate therefore picks a new task and phase before the switch runs.
     */
    private enum Phase {
        IDLE,
        TO_CHEST,
        OPEN_CHEST,
        TO_FARM,
        DO_PLANT
    }

    /**
     * This is the horizontal half-width of the search cube in findFarmTask, whose vertical span is
     * fixed at ±3. For example, farmRange 8 scans 17×7×17 = 2023 blocks.
     */
    private final int farmRange;
    /**
     * This radius is passed to the community chest lookup in both canStart and onUpdate.
     */
    private final int chestRange;
    private final double speed;
    /**
     * Used only to roll the harvest drop counts.
     */
    private final Random random = new Random();

    /**
     * Replaced when it stops being valid, and cleared after each doWork attempt.
     */
    private FarmTask task;
    /**
     * Cached across ticks, but checked again on every update in case the block is broken or loses
     * its community status.
     */
    private Chest chest;
    private Phase phase = Phase.IDLE;
    /**
     * Set only after a seed has actually been moved from the chest into the villager's inventory.
     */
    private Material carriedSeed;
    /**
     * Counts calls while in OPEN_CHEST, so the chest stays visibly open for a fixed number of
     * updates.
     */
    private int actionTimer;
    /**
     * Counts every update since the last reset, walking included. doWork stops ending the session
     * with true once it reaches 220.
     */
    private int workTicks;

    public VillagerFarmerBehavior(int farmRange, int chestRange, double speed) {
        super("VillagerFarmerWork", 19);
        this.farmRange = farmRange;
        this.chestRange = chestRange;
        this.speed = speed;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) {
            return false;
        }
        if (villager.getProfession() != Villager.Profession.FARMER) {
            return false;
        }
        if (!isWorkTime(entity.getWorld())) {
            return false;
        }
        if (isThreatNearby(villager) || isRaidActive(villager)) {
            return false;
        }
        // This has a side effect: the first call for a leadership member stores a rest deadline
        // and refuses.
        if (shouldSkipLeadershipWork(villager)) {
            return false;
        }

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        Chest current = chestManager.findNearestCommunityChest(villager.getLocation(), chestRange);
        if (current == null) {
            return false;
        }
        FarmTask candidate = findFarmTask(villager, current);
        return candidate != null;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) {
            return false;
        }
        if (!isWorkTime(entity.getWorld())) {
            return false;
        }
        if (isThreatNearby(villager) || isRaidActive(villager)) {
            return false;
        }

        workTicks++;
        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        // A broken or demoted chest is swapped for the nearest community chest within range, even
        // in the middle of a trip.
        if (chest == null || !isValidChest(chest)) {
            chest = chestManager.findNearestCommunityChest(villager.getLocation(), chestRange);
            if (chest == null) {
                reset();
                return false;
            }
        }

        // A harvest target that is no longer mature, or a planting spot that has been filled,
        // triggers a fresh search. The chosen phase then restarts, so a new planting task goes
        // back to the chest even if a seed is already carried.
        if (task == null || !task.isStillValid()) {
            task = findFarmTask(villager, chest);
            if (task == null) {
                reset();
                return false;
            }
            // Harvesting needs no seed, so it skips the chest trip and walks straight to the crop.
            // Planting tasks must first fetch a seed from the chest.
            phase = task.type == TaskType.HARVEST ? Phase.TO_FARM : Phase.TO_CHEST;
            actionTimer = 0;
        }

        return switch (phase) {
            case TO_CHEST -> goToChest(villager, chest);
            case OPEN_CHEST -> openChestAndTakeSeed(villager, chest);
            case TO_FARM -> goToFarm(villager, chest);
            case DO_PLANT -> doWork(villager, chest);
            default -> {
                reset();
                yield false;
            }
        };
    }

    @Override
    public void onEnter(LivingEntity entity) {
        reset();
    }

    @Override
    public void onExit(LivingEntity entity) {
        reset();
        super.onExit(entity);
    }

    /**
     * Only fields are cleared; a seed already withdrawn stays in the villager's inventory.
     */
    private void reset() {
        task = null;
        chest = null;
        phase = Phase.IDLE;
        carriedSeed = null;
        actionTimer = 0;
        workTicks = 0;
    }

    private boolean goToChest(Villager villager, Chest worksite) {
        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        // Falls back to the chest block's own location when no access spot is found.
        Location target = chestManager.findChestAccessLocation(worksite, villager.getLocation());
        if (target == null) {
            target = worksite.getLocation();
        }

        // The threshold is a squared distance, about 1.73 blocks; a villager 1.5 blocks away
        // (2.25) counts as arrived.
        if (villager.getLocation().distanceSquared(target) > 3.0) {
            moveTo(villager, target, speed);
            lookAt(villager, worksite.getLocation());
            return true;
        }

        stopMoving(villager);
        lookAt(villager, worksite.getLocation());
        phase = Phase.OPEN_CHEST;
        // Zeroing the timer makes OPEN_CHEST play its opening effects on its first call.
        actionTimer = 0;
        return true;
    }

    private boolean openChestAndTakeSeed(Villager villager, Chest worksite) {
        stopMoving(villager);
        lookAt(villager, worksite.getLocation());

        // The timer is zero only on the first call, so the lid opens and the sound plays once.
        if (actionTimer == 0) {
            animateChestOpen(worksite, true);
            villager.getWorld().playSound(worksite.getLocation(), Sound.BLOCK_CHEST_OPEN, 1.0f, 0.85f);
            SentientMobs.getInstance().getDebugLogger().mobAI("Villager",
                    villager.getUniqueId().toString(), "Opened community chest to fetch seeds");
        }

        actionTimer++;
        // Because the increment comes before the check, the seed is taken on the 14th call, after
        // 13 calls spent waiting.
        if (actionTimer < 14) {
            return true;
        }

        Material seed = task != null ? task.seedMaterial : null;
        boolean took = seed != null && withdrawSeed(villager, worksite, seed);
        // The lid closes and the sound plays whether or not the withdrawal succeeded.
        animateChestOpen(worksite, false);
        villager.getWorld().playSound(worksite.getLocation(), Sound.BLOCK_CHEST_CLOSE, 0.8f, 0.95f);

        // A failed withdrawal ends the whole cycle rather than retrying.
        if (!took) {
            reset();
            return false;
        }

        carriedSeed = seed;
        phase = Phase.TO_FARM;
        actionTimer = 0;
        return true;
    }

    private boolean goToFarm(Villager villager, Chest worksite) {
        if (task == null) {
            reset();
            return false;
        }
        // Computed again on each call from the crop block's position, not from the villager's.
        Location target = task.standLocation();
        if (target == null) {
            reset();
            return false;
        }
        // Squared distance of 3.2, about 1.79 blocks.
        if (villager.getLocation().distanceSquared(target) > 3.2) {
            moveTo(villager, target, speed);
            // Adding 0.5 on each axis aims the look at the block's centre rather than its corner.
            lookAt(villager, task.block.getLocation().add(0.5, 0.5, 0.5));
            return true;
        }

        stopMoving(villager);
        lookAt(villager, task.block.getLocation().add(0.5, 0.5, 0.5));
        // DO_PLANT also performs harvests; doWork branches on the task type.
        phase = Phase.DO_PLANT;
        return true;
    }

    /**
     * Each task gets exactly one attempt: the task, the seed and the phase are cleared whatever
     * the outcome, so the next update searches again.
     */
    private boolean doWork(Villager villager, Chest worksite) {
        if (task == null) {
            reset();
            return false;
        }

        boolean done;
        if (task.type == TaskType.HARVEST) {
            done = harvest(villager, task.block, worksite);
        } else {
            // carriedSeed is normally set by this point; either way the seed is taken from the
            // villager's inventory inside plant.
            Material seed = carriedSeed != null ? carriedSeed : task.seedMaterial;
            done = plant(villager, task.block, seed, worksite);
        }

        carriedSeed = null;
        task = null;
        phase = Phase.IDLE;

        // A leadership member stops after one successful job and starts a new rest period.
        if (done && isLeadership(villager)) {
            markLeadershipWorkDone(villager);
            return false;
        }
        // Other villagers keep going only after a success and while under 220 updates. For
        // example, a success at workTicks 219 continues, but one at 220 ends the session.
        return done && workTicks < 220;
    }

    /**
     * Any reachable mature crop beats every planting spot, because harvest and plant candidates
     * are ranked separately and harvest wins at the end. The harvest score is the squared distance
     * to the stand spot plus 2% of the squared chest-to-crop distance. For example, a stand 4
     * blocks away (16) and a crop 10 blocks from the chest (100 × 0.02 = 2) scores 18.
     */
    private FarmTask findFarmTask(Villager villager, Chest worksite) {
        Location villagerLoc = villager.getLocation();
        FarmTask bestHarvest = null;
        FarmTask bestPlant = null;
        double bestHarvestScore = Double.POSITIVE_INFINITY;
        double bestPlantScore = Double.POSITIVE_INFINITY;

        for (int x = -farmRange; x <= farmRange; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -farmRange; z <= farmRange; z++) {
                    Block block = villagerLoc.clone().add(x, y, z).getBlock();
                    if (isMatureCrop(block)) {
                        Location stand = findCropStand(block, villagerLoc);
                        if (stand == null) {
                            continue;
                        }
                        double score = villagerLoc.distanceSquared(stand);
                        if (worksite != null) {
                            score += worksite.getLocation().distanceSquared(block.getLocation()) * 0.02;
                        }
                        if (score < bestHarvestScore) {
                            bestHarvestScore = score;
                            bestHarvest = new FarmTask(TaskType.HARVEST, block, null);
                        }
                        continue;
                    }

                    if (block.getType() == Material.FARMLAND && block.getRelative(0, 1, 0).getType() == Material.AIR) {
                        // The chosen seed depends only on the chest and the villager's inventory,
                        // so every empty farmland block in one scan gets the same seed.
                        Material seed = chooseSeedForPlanting(villager, worksite);
                        if (seed == null) {
                            continue;
                        }
                        Location stand = findCropStand(block.getRelative(0, 1, 0), villagerLoc);
                        if (stand == null) {
                            continue;
                        }
                        // The constant 6.0 is added to every plant score alike, so it does not
                        // change the order among planting spots.
                        double score = villagerLoc.distanceSquared(stand) + 6.0;
                        if (score < bestPlantScore) {
                            bestPlantScore = score;
                            // The task block is the air above the farmland, which is what
                            // isStillValid and plant both test.
                            bestPlant = new FarmTask(TaskType.PLANT, block.getRelative(0, 1, 0), seed);
                        }
                    }
                }
            }
        }

        return bestHarvest != null ? bestHarvest : bestPlant;
    }

    /**
     * Drops are checked against the chest's free space before the crop changes, so a full chest
     * leaves the crop mature and returns false.
     */
    private boolean harvest(Villager farmer, Block crop, Chest worksite) {
        if (!isMatureCrop(crop) || worksite == null || !isValidChest(worksite)) {
            return false;
        }

        Material cropType = crop.getType();
        Map<Material, Integer> drops = calculateHarvestDrops(cropType);
        Material replantSeed = seedForCrop(cropType);
        if (replantSeed != null) {
            // One seed is kept back for the replant
            drops.computeIfPresent(replantSeed, (material, amount) -> Math.max(0, amount - 1));
        }

        List<ItemStack> donations = new ArrayList<>();
        for (Map.Entry<Material, Integer> entry : drops.entrySet()) {
            // Entries brought down to zero are skipped, so no empty stack is donated.
            if (entry.getValue() > 0) {
                donations.add(new ItemStack(entry.getKey(), entry.getValue()));
            }
        }

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        if (!chestManager.canAcceptItems(worksite, donations)) {
            return false;
        }

        // The crop is reset in place to age 0. The kept-back seed is simply not deposited, and no
        // item is consumed.
        crop.setType(cropType);
        setCropAge(crop, 0);
        chestManager.depositItems(worksite, donations);

        farmer.getWorld().spawnParticle(
                ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                crop.getLocation().add(0.5, 0.7, 0.5),
                2,
                0.2, 0.2, 0.2,
                0.0
        );
        return true;
    }

    private boolean plant(Villager farmer, Block cropSpace, Material seedMaterial, Chest worksite) {
        if (cropSpace.getType() != Material.AIR || cropSpace.getRelative(0, -1, 0).getType() != Material.FARMLAND) {
            return false;
        }

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        // The seed comes from the villager's own inventory, where OPEN_CHEST placed it.
        if (!chestManager.removeItems(farmer.getInventory(), seedMaterial, 1)) {
            return false;
        }

        Material cropMaterial = cropForSeed(seedMaterial);
        if (cropMaterial == null) {
            // A seed with no matching crop is returned to the chest instead of being lost.
            chestManager.depositItem(worksite, new ItemStack(seedMaterial, 1));
            return false;
        }

        cropSpace.setType(cropMaterial);
        setCropAge(cropSpace, 0);
        farmer.getWorld().spawnParticle(
                ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                cropSpace.getLocation().add(0.5, 0.4, 0.5),
                1,
                0.15, 0.15, 0.15,
                0.0
        );
        return true;
    }

    /**
     * The rolls give wheat 1 wheat and 1–3 seeds, carrots or potatoes 2–4, and beetroots 1
     * beetroot and 1–3 seeds. Any other type yields an empty map. The map must stay mutable for
     * harvest's computeIfPresent.
     */
    private Map<Material, Integer> calculateHarvestDrops(Material cropType) {
        Map<Material, Integer> drops = new HashMap<>();
        if (cropType == Material.WHEAT) {
            drops.put(Material.WHEAT, 1);
            drops.put(Material.WHEAT_SEEDS, 1 + random.nextInt(3));
        } else if (cropType == Material.CARROTS) {
            drops.put(Material.CARROT, 2 + random.nextInt(3));
        } else if (cropType == Material.POTATOES) {
            drops.put(Material.POTATO, 2 + random.nextInt(3));
        } else if (cropType == Material.BEETROOTS) {
            drops.put(Material.BEETROOT, 1);
            drops.put(Material.BEETROOT_SEEDS, 1 + random.nextInt(3));
        }
        return drops;
    }

    private boolean withdrawSeed(Villager villager, Chest worksite, Material seedMaterial) {
        if (worksite == null || seedMaterial == null) {
            return false;
        }
        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        // The seed is removed from the chest before the villager receives it, so it cannot be
        // duplicated.
        if (!chestManager.removeItems(worksite.getInventory(), seedMaterial, 1)) {
            return false;
        }
        Map<Integer, ItemStack> leftover = villager.getInventory().addItem(new ItemStack(seedMaterial, 1));
        // addItem returns the stacks that did not fit; for a single item that is at most one
        // entry, and it goes back into the chest.
        if (!leftover.isEmpty()) {
            chestManager.depositItem(worksite, leftover.values().iterator().next());
            return false;
        }
        return true;
    }

    /**
     * Checks the eight blocks around the crop at the same height, adjusted by findSafeY, and keeps
     * the safe one closest to from. It returns null when none is safe.
     */
    private Location findCropStand(Block crop, Location from) {
        Location best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (Math.abs(dx) + Math.abs(dz) == 0) {
                    continue;
                }
                Location safe = findSafeY(crop.getLocation().add(dx, 0.0, dz));
                if (safe == null || !isSafeLocation(safe)) {
                    continue;
                }
                double score = from.distanceSquared(safe);
                if (score < bestScore) {
                    bestScore = score;
                    best = safe;
                }
            }
        }
        return best;
    }

    private boolean isMatureCrop(Block block) {
        Material type = block.getType();
        // Only these four crop types count, matching the seed and crop mappings below.
        if (type != Material.WHEAT && type != Material.CARROTS && type != Material.POTATOES && type != Material.BEETROOTS) {
            return false;
        }
        if (!(block.getBlockData() instanceof Ageable ageable)) {
            return false;
        }
        return ageable.getAge() >= ageable.getMaximumAge();
    }

    private void setCropAge(Block block, int age) {
        if (!(block.getBlockData() instanceof Ageable ageable)) {
            return;
        }
        // The age is clamped into range, so -1 becomes 0. The change takes effect only once the
        // data is written back with setBlockData.
        ageable.setAge(Math.max(0, Math.min(age, ageable.getMaximumAge())));
        block.setBlockData(ageable);
    }

    /**
     * Uses a fixed priority and returns the first seed found in either the chest or the villager's
     * inventory. Carrot and potato items double as their own seeds.
     */
    private Material chooseSeedForPlanting(Villager farmer, Chest worksite) {
        Material[] seeds = new Material[]{
                Material.WHEAT_SEEDS,
                Material.CARROT,
                Material.POTATO,
                Material.BEETROOT_SEEDS
        };
        for (Material seed : seeds) {
            if (hasSeed(farmer, worksite, seed)) {
                return seed;
            }
        }
        return null;
    }

    private boolean hasSeed(Villager farmer, Chest worksite, Material seed) {
        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        Inventory chestInventory = worksite != null ? worksite.getInventory() : null;
        return chestManager.countItems(chestInventory, seed) > 0
                || chestManager.countItems(farmer.getInventory(), seed) > 0;
    }

    /**
     * Inverse of cropForSeed; both must stay in step with isMatureCrop and calculateHarvestDrops.
     */
    private Material seedForCrop(Material cropType) {
        if (cropType == Material.WHEAT) return Material.WHEAT_SEEDS;
        if (cropType == Material.CARROTS) return Material.CARROT;
        if (cropType == Material.POTATOES) return Material.POTATO;
        if (cropType == Material.BEETROOTS) return Material.BEETROOT_SEEDS;
        return null;
    }

    private Material cropForSeed(Material seed) {
        if (seed == Material.WHEAT_SEEDS) return Material.WHEAT;
        if (seed == Material.CARROT) return Material.CARROTS;
        if (seed == Material.POTATO) return Material.POTATOES;
        if (seed == Material.BEETROOT_SEEDS) return Material.BEETROOTS;
        return null;
    }

    private void animateChestOpen(Chest chest, boolean open) {
        if (chest == null) {
            return;
        }
        Block block = chest.getBlock();
        if (block == null || block.getType() != Material.CHEST) {
            return;
        }
        // The four horizontal neighbours are included so the other half of a double chest animates
        // too; any adjacent chest is toggled as well.
        for (Block b : new Block[]{block, block.getRelative(BlockFace.EAST), block.getRelative(BlockFace.WEST), block.getRelative(BlockFace.NORTH), block.getRelative(BlockFace.SOUTH)}) {
            if (b.getType() == Material.CHEST && b.getBlockData() instanceof Openable openable) {
                // Block data is written only when the open state actually changes.
                if (openable.isOpen() != open) {
                    openable.setOpen(open);
                    b.setBlockData(openable);
                }
            }
        }
    }

    private boolean isWorkTime(World world) {
        if (world == null || world.hasStorm() || world.isThundering()) {
            return false;
        }
        long time = world.getTime();
        // World time in ticks, with both ends inclusive; storms and thunder stop work regardless
        // of the hour.
        return time >= 2000L && time <= 11000L;
    }

    private boolean isThreatNearby(Villager villager) {
        // Searches a 14-block horizontal and 8-block vertical box; any live, valid Monster counts
        // as a threat.
        for (Entity nearby : villager.getNearbyEntities(14.0, 8.0, 14.0)) {
            if (nearby instanceof Monster monster && !monster.isDead() && monster.isValid()) {
                return true;
            }
        }
        return false;
    }

    private boolean isRaidActive(Villager villager) {
        return SentientMobs.getInstance().getVillagePoliticsManager().isRaidDefenseActive(
                villager.getLocation(),
                SentientMobs.getInstance().getConfigManager().getRaidDefenseVillageRadius()
        );
    }

    private boolean isLeadership(Villager villager) {
        return SentientMobs.getInstance().getVillagePoliticsManager().isLeadershipMember(villager);
    }

    private boolean shouldSkipLeadershipWork(Villager villager) {
        // Villagers outside the leadership never skip work.
        if (!isLeadership(villager) || context == null) {
            return false;
        }
        Long allowedAt = context.getMemory("leadership_work_allowed_ms", Long.class);
        long now = System.currentTimeMillis();
        // A new leadership member rests first: the deadline is stored and this call refuses.
        if (allowedAt == null) {
            context.setMemory("leadership_work_allowed_ms", now + leadershipRestMs(villager));
            return true;
        }
        return now < allowedAt;
    }

    /**
     * Pushes the shared deadline forward from now, so the next job waits a full rest period.
     */
    private void markLeadershipWorkDone(Villager villager) {
        if (context == null) {
            return;
        }
        context.setMemory("leadership_work_allowed_ms", System.currentTimeMillis() + leadershipRestMs(villager));
    }

    // Rest of 3 minutes plus a per-villager offset of up to 2 minutes
    private long leadershipRestMs(Villager villager) {
        return 180000L + Math.abs(villager.getUniqueId().hashCode() % 120000);
    }

    /**
     * The block must still be a chest and still be registered as a community chest.
     */
    private boolean isValidChest(Chest chest) {
        return chest != null && chest.getBlock().getType() == Material.CHEST && SentientMobs.getInstance().getCommunityChestManager().isCommunityChest(chest.getBlock());
    }

    /**
     * Non-static so it can reuse the enclosing isMatureCrop and findCropStand.
     */
    private final class FarmTask {
        private final TaskType type;
        private final Block block;
        private final Material seedMaterial;

        private FarmTask(TaskType type, Block block, Material seedMaterial) {
            this.type = type;
            this.block = block;
            this.seedMaterial = seedMaterial;
        }

        /**
         * Re-applies the same conditions that made the block a candidate in findFarmTask.
         */
        private boolean isStillValid() {
            if (type == TaskType.HARVEST) {
                return isMatureCrop(block);
            }
            return block.getType() == Material.AIR && block.getRelative(0, -1, 0).getType() == Material.FARMLAND;
        }

        /**
         * The distance is measured from the crop's own corner. Edge neighbours (squared distance
         * 1) therefore beat diagonals (2) unless findSafeY shifts their height, and ties keep the
         * first found in scan order.
         */
        private Location standLocation() {
            return findCropStand(block, block.getLocation());
        }
    }
}
