package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.util.EntityCompat;
import dev.brivitec.sentientmobs.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;

public class CommunityChestManager {

    public static final class SupplyItem {
        private final Material material;
        private final double nutrition;

        private SupplyItem(Material material, double nutrition) {
            this.material = material;
            this.nutrition = nutrition;
        }

        public Material material() {
            return material;
        }

        public double nutrition() {
            return nutrition;
        }
    }

    private final SentientMobs plugin;
    private final NamespacedKey supplyManagerKey;

    private final Map<UUID, Long> hungryVillagers = new ConcurrentHashMap<>();

    private final Map<UUID, Long> supplyManagerAssignmentTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> supplyManagerCleanupCooldowns = new ConcurrentHashMap<>();
    private final Map<String, Integer> supplyCountCache = new ConcurrentHashMap<>();
    private final Map<String, Long> supplyCountTimestamps = new ConcurrentHashMap<>();
    private int maxSupplyManagers = 2;
    private final Map<UUID, UUID> foodClaims = new ConcurrentHashMap<>();
    private final Map<UUID, Long> foodClaimTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> supplyManagerRotationTimes = new ConcurrentHashMap<>();

    // Sell offers for each stocked item, then buy offers for staples that run low while emeralds are available.
    private List<MerchantRecipe> buildSupplyRecipes(Inventory inv, double discount) {
        List<MerchantRecipe> recipes = new ArrayList<>();
        Set<Material> seen = new HashSet<>();
        ItemStack[] contents;
        int length = (contents = inv.getContents()).length;
        for (int i = 0; i < length; i++) {
            ItemStack item = contents[i];
            if (item != null && item.getType() != Material.AIR) {
                Material mat = item.getType();
                if (mat != Material.EMERALD) {
                    // Skips further stacks of a material that already has an offer.
                    if (!seen.add(mat)) {
                        continue;
                    }
                    int stock = countItems(inv, mat);
                    if (stock > 0) {
                        // Capping by stock keeps an offer from promising more than the chest held
                        // when the list was built.
                        int sellAmount = Math.min(stock, sellAmountFor(mat));
                        int emeraldPrice = emeraldPriceFor(mat, sellAmount);
                        if (sellAmount > 0 && emeraldPrice > 0) {
                            if (discount > 0.0d) {
                                // The discount is a fraction off the price, rounded and never
                                // below 1 emerald; a price of 4 at 0.3 off gives round(2.8) = 3.
                                emeraldPrice = Math.max(1, (int) Math.round(((double) emeraldPrice) * (1.0d - discount)));
                            }
                            // Integer.MAX_VALUE as max uses means the offer never locks from use
                            // count alone.
                            MerchantRecipe recipe = new MerchantRecipe(new ItemStack(mat, sellAmount), Integer.MAX_VALUE);
                            recipe.setExperienceReward(false);
                            recipe.addIngredient(new ItemStack(Material.EMERALD, emeraldPrice));
                            recipes.add(recipe);
                        }
                    }
                }
            }
        }
        int emeraldStock = countItems(inv, Material.EMERALD);
        if (emeraldStock > 0) {
            Material[] materials;
            int length1 = (materials = new Material[]{Material.WHEAT_SEEDS, Material.BEETROOT_SEEDS, Material.WHEAT, Material.CARROT, Material.POTATO, Material.BREAD, Material.APPLE}).length;
            for (int i = 0; i < length1; i++) {
                Material mat = materials[i];
                if (countItems(inv, mat) < 32) {
                    int buyAmount = buyAmountFor(mat);
                    int emeraldReward = emeraldPriceFor(mat, buyAmount);
                    // A reward larger than the chest's current emeralds suppresses that offer.
                    if (buyAmount > 0 && emeraldReward > 0 && emeraldReward <= emeraldStock) {
                        MerchantRecipe buyRecipe = new MerchantRecipe(new ItemStack(Material.EMERALD, emeraldReward), Integer.MAX_VALUE);
                        buyRecipe.setExperienceReward(false);
                        buyRecipe.addIngredient(new ItemStack(mat, buyAmount));
                        recipes.add(buyRecipe);
                    }
                }
            }
            return recipes;
        }
        return recipes;
    }

    private int buyAmountFor(Material mat) {
        int i;
        switch ($SWITCH_TABLE$org$bukkit$Material()[mat.ordinal()]) {
            case 797:
            case 853:
                i = 4;
                break;
            case 851:
            case 1149:
                i = 16;
                break;
            case 852:
                i = 12;
                break;
            case 1091:
            case 1092:
            case 1148:
                i = 8;
                break;
            default:
                i = 8;
                break;
        }
        return i;
    }

    private int sellAmountFor(Material mat) {
        int i;
        switch ($SWITCH_TABLE$org$bukkit$Material()[mat.ordinal()]) {
            case 382:
            case 802:
                i = 1;
                break;
            case 797:
            case 1091:
            case 1092:
            case 1148:
                i = 4;
                break;
            case 808:
            case 812:
                i = 2;
                break;
            case 851:
            case 852:
            case 1149:
                i = 8;
                break;
            case 853:
                i = 3;
                break;
            default:
                i = 4;
                break;
        }
        return i;
    }

    /**
     * Price is unit value times amount, rounded half up and never below 1. A unit value of 0.25
     * for 8 items gives 2; 0.75 for a single item rounds to 1.
     */
    private int emeraldPriceFor(Material mat, int amount) {
        double d;
        switch ($SWITCH_TABLE$org$bukkit$Material()[mat.ordinal()]) {
            case 382:
                d = 9.0d;
                break;
            case 797:
            case 1091:
            case 1092:
            case 1148:
                d = 0.75d;
                break;
            case 802:
                d = 6.0d;
                break;
            case 808:
            case 812:
                d = 1.5d;
                break;
            case 851:
            case 1149:
                d = 0.25d;
                break;
            case 852:
                d = 0.5d;
                break;
            case 853:
                d = 1.0d;
                break;
            default:
                d = 0.5d;
                break;
        }
        double unitValue = d;
        return Math.max(1, (int) Math.round(unitValue * ((double) amount)));
    }

    /**
     * Returns true for a villager that is already tagged before the adult, leadership and
     * profession checks run. New tags go only to adult, non-leader villagers whose profession is
     * NONE or NITWIT, while the managers within 48 blocks of the chest stay under the cap.
     */
    public boolean ensureSupplyManager(Villager villager, org.bukkit.block.Chest chest) {
        if (villager == null || chest == null || villager.isDead() || !villager.isValid()) {
            return false;
        }
        if (isSupplyManager(villager)) {
            return true;
        }
        if (!villager.isAdult()) {
            return false;
        }
        if (this.plugin.getVillagePoliticsManager().isLeadershipMember(villager)) {
            return false;
        }
        Villager.Profession profession = villager.getProfession();
        if (profession != Villager.Profession.NONE && profession != Villager.Profession.NITWIT) {
            return false;
        }
        Location chestLoc = chest.getBlock().getLocation();
        int cap = supplyManagerCap();
        String vKey = String.valueOf(villageKey(chestLoc, 48)) + ":sm";
        long now = System.currentTimeMillis();
        // Stale-tag cleanup runs at most once every 30 seconds per village key.
        if (now - this.supplyManagerCleanupCooldowns.getOrDefault(vKey, 0L).longValue() > 30000) {
            cleanupStaleSupplyManagers(chestLoc);
            this.supplyManagerCleanupCooldowns.put(vKey, Long.valueOf(now));
        }
        int currentCount = countNearbySupplyManagers(chestLoc, 48.0d);
        if (currentCount >= cap) {
            long lastRotation = this.supplyManagerRotationTimes.getOrDefault(vKey, 0L).longValue();
            // Rotation happens at most once a minute per village. The time is stored before the
            // attempt, so a failed rotation also waits the full minute.
            if (now - lastRotation < 60000) {
                return false;
            }
            this.supplyManagerRotationTimes.put(vKey, Long.valueOf(now));
            if (!rotateOutOldestSupplyManager(chestLoc)) {
                return false;
            }
            currentCount = countNearbySupplyManagers(chestLoc, 48.0d);
        }
        if (currentCount >= cap) {
            return false;
        }
        // The tag lives on the entity's persistent data, but the assignment time is kept only in
        // this map. A tagged villager with no recorded time is treated as assigned at 0, so
        // rotation picks it first.
        villager.getPersistentDataContainer().set(this.supplyManagerKey, PersistentDataType.BYTE, (byte) 1);
        this.supplyManagerAssignmentTimes.put(villager.getUniqueId(), Long.valueOf(System.currentTimeMillis()));
        this.plugin.getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(), "Became village supply manager");
        return true;
    }

    /**
     * A positive configured value replaces the remembered cap. If the lookup throws, the last
     * known value stays in use. The result is never below 1.
     */
    public int supplyManagerCap() {
        try {
            int configured = this.plugin.getConfigManager().getVillagerSupplyMaxPerVillage();
            if (configured > 0) {
                this.maxSupplyManagers = configured;
            }
        } catch (Throwable th) {
        }
        return Math.max(1, this.maxSupplyManagers);
    }

    public int countSupplyManagersNear(Location chestLoc) {
        if (chestLoc == null || chestLoc.getWorld() == null) {
            return 0;
        }
        return countNearbySupplyManagers(chestLoc, 48.0d);
    }

    /**
     * Clears the tag from managers that no longer qualify: dead or invalid, not adult, holding a
     * real profession, or in leadership.
     */
    private void cleanupStaleSupplyManagers(Location chestLoc) {
        if (chestLoc == null || chestLoc.getWorld() == null) {
            return;
        }
        for (Entity entity : chestLoc.getWorld().getNearbyEntities(chestLoc, 48.0d, 48.0d, 48.0d)) {
            if (entity instanceof Villager) {
                Villager v = (Villager) entity;
                if (isSupplyManager(v)) {
                    if (v.isDead() || !v.isValid()) {
                        v.getPersistentDataContainer().remove(this.supplyManagerKey);
                        this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                    } else if (!v.isAdult()) {
                        v.getPersistentDataContainer().remove(this.supplyManagerKey);
                        this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                    } else {
                        Villager.Profession profession = v.getProfession();
                        if (profession != Villager.Profession.NONE && profession != Villager.Profession.NITWIT) {
                            v.getPersistentDataContainer().remove(this.supplyManagerKey);
                            this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                        } else if (this.plugin.getVillagePoliticsManager().isLeadershipMember(v)) {
                            v.getPersistentDataContainer().remove(this.supplyManagerKey);
                            this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the manager with the earliest assignment time; on a tie the first one found wins. Its
     * food claims are released before the tag is removed.
     */
    private boolean rotateOutOldestSupplyManager(Location chestLoc) {
        if (chestLoc == null || chestLoc.getWorld() == null) {
            return false;
        }
        Villager oldest = null;
        long oldestAssignment = Long.MAX_VALUE;
        for (Entity entity : chestLoc.getWorld().getNearbyEntities(chestLoc, 48.0d, 48.0d, 48.0d)) {
            if (entity instanceof Villager) {
                Villager v = (Villager) entity;
                if (isSupplyManager(v) && v.isValid() && !v.isDead()) {
                    long assigned = this.supplyManagerAssignmentTimes.getOrDefault(v.getUniqueId(), 0L).longValue();
                    if (assigned < oldestAssignment) {
                        oldestAssignment = assigned;
                        oldest = v;
                    }
                }
            }
        }
        if (oldest == null) {
            return false;
        }
        releaseFoodClaim(oldest.getUniqueId());
        oldest.getPersistentDataContainer().remove(this.supplyManagerKey);
        this.supplyManagerAssignmentTimes.remove(oldest.getUniqueId());
        this.plugin.getDebugLogger().mobAI("Villager", oldest.getUniqueId().toString(), "Removed as supply manager (rotation)");
        return true;
    }

    // Counts are cached per world and block column for two seconds.
    private int countNearbySupplyManagers(Location anchor, double radius) {
        // The key holds only world and block X/Z, so chests stacked in one column share an entry.
        // The radius is not part of the key either.
        String key = String.valueOf(anchor.getWorld().getName()) + ":" + anchor.getBlockX() + ":" + anchor.getBlockZ();
        long now = System.currentTimeMillis();
        Integer cached = this.supplyCountCache.get(key);
        long ts = this.supplyCountTimestamps.getOrDefault(key, 0L).longValue();
        if (cached != null && now - ts < 2000) {
            return cached.intValue();
        }
        int count = 0;
        for (Entity entity : anchor.getWorld().getNearbyEntities(anchor, radius, radius, radius)) {
            if ((entity instanceof Villager) && isSupplyManager((Villager) entity) && ((Villager) entity).isValid() && !((Villager) entity).isDead()) {
                count++;
            }
        }
        this.supplyCountCache.put(key, Integer.valueOf(count));
        this.supplyCountTimestamps.put(key, Long.valueOf(now));
        return count;
    }

    /**
     * Picks the tired villager with the lowest energy plus 0.02 times the squared distance. Energy
     * 10 at 10 blocks scores 12 and beats energy 5 at 30 blocks, which scores 23. Villagers
     * claimed by another active supplier are skipped. A claim held by an inactive supplier can be
     * taken over.
     */
    public Villager findHungriestVillagerNear(Villager supplier, double radius) {
        if (supplier == null || supplier.getWorld() == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        this.hungryVillagers.entrySet().removeIf(entry -> {
            return now - ((Long) entry.getValue()).longValue() > 90000;
        });
        // Claims are pruned against the times before the stale times are removed. A claim whose
        // time expires in this call is therefore dropped only on the next call.
        this.foodClaims.entrySet().removeIf(entry2 -> {
            return !this.foodClaimTimes.containsKey(entry2.getKey());
        });
        // Claims last 15 seconds unless renewed by another claim.
        this.foodClaimTimes.entrySet().removeIf(entry3 -> {
            return now - ((Long) entry3.getValue()).longValue() > 15000;
        });
        UUID selfId = supplier.getUniqueId();
        Villager best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Entity entity : supplier.getWorld().getNearbyEntities(supplier.getLocation(), radius, radius, radius)) {
            if (entity instanceof Villager) {
                Villager villager = (Villager) entity;
                if (!villager.isDead() && villager.isValid()) {
                    StateMachine stateMachine = this.plugin.getAiManager().getStateMachine(villager.getUniqueId());
                    if (stateMachine != null && this.plugin.getVillagerStaminaManager().isTired(stateMachine.getContext())) {
                        UUID claimedBy = this.foodClaims.get(villager.getUniqueId());
                        if (claimedBy == null || claimedBy.equals(selfId) || !isSupplierActive(claimedBy)) {
                            double hunger = this.plugin.getVillagerStaminaManager().getEnergy(stateMachine.getContext());
                            double distancePenalty = supplier.getLocation().distanceSquared(villager.getLocation()) * 0.02d;
                            double score = hunger + distancePenalty;
                            if (score < bestScore) {
                                bestScore = score;
                                best = villager;
                            }
                        }
                    }
                }
            }
        }
        StateMachine selfState = this.plugin.getAiManager().getStateMachine(supplier.getUniqueId());
        // The supplier's own energy is compared against the best score, which includes the other
        // villager's distance penalty. The supplier has no such penalty.
        if (selfState != null && this.plugin.getVillagerStaminaManager().isTired(selfState.getContext())) {
            double selfHunger = this.plugin.getVillagerStaminaManager().getEnergy(selfState.getContext());
            if (best == null || selfHunger < bestScore) {
                best = supplier;
            }
        }
        if (best != null) {
            claimFood(selfId, best.getUniqueId());
        }
        return best;
    }

    private boolean isSupplierActive(UUID supplierId) {
        Entity entity = EntityCompat.getEntity(supplierId);
        if ((entity instanceof Villager) && isSupplyManager((Villager) entity) && ((Villager) entity).isValid() && !((Villager) entity).isDead()) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites any earlier claim on the same villager and restarts its 15-second window.
     */
    public void claimFood(UUID supplierId, UUID hungryVillagerId) {
        if (supplierId == null || hungryVillagerId == null) {
            return;
        }
        this.foodClaims.put(hungryVillagerId, supplierId);
        this.foodClaimTimes.put(hungryVillagerId, Long.valueOf(System.currentTimeMillis()));
    }

    public void releaseFoodClaim(UUID supplierId) {
        if (supplierId == null) {
            return;
        }
        // Removes the claim time together with each claim so the two maps stay aligned.
        this.foodClaims.entrySet().removeIf(entry -> {
            if (!((UUID) entry.getValue()).equals(supplierId)) {
                return false;
            }
            this.foodClaimTimes.remove((UUID) entry.getKey());
            return true;
        });
    }

    public Location findChestAccessLocation(org.bukkit.block.Chest chest, Location from) {
        return findChestAccessLocation(chest, from, 0);
    }

    /**
     * Candidates are the safe spots beside the four horizontal faces. Nearer spots score higher
     * through the negative squared distance. If `from` is missing or in another world, every spot
     * scores 0 before the indoor bonus.
     */
    public Location findChestAccessLocation(org.bukkit.block.Chest chest, Location from, int slot) {
        if (!isEnabled()) {
            return null;
        }
        if (chest == null) {
            return null;
        }
        Block block = chest.getBlock();
        List<Location> candidates = new ArrayList<>();
        // Sized for the four faces; entries line up with `candidates` through `index`.
        double[] scores = new double[4];
        int index = 0;
        BlockFace[] faces;
        int length = (faces = new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}).length;
        for (int i = 0; i < length; i++) {
            BlockFace face = faces[i];
            Location safe = LocationUtil.findSafeY(block.getRelative(face).getLocation());
            if (safe != null && LocationUtil.isSafeLocation(safe)) {
                double score = (from == null || from.getWorld() == null || !from.getWorld().equals(safe.getWorld())) ? 0.0d : -from.distanceSquared(safe);
                if (LocationUtil.isIndoorLike(safe)) {
                    score += 8.0d;
                }
                candidates.add(safe);
                scores[index] = score;
                index++;
            }
        }
        if (candidates.isEmpty()) {
            // With no usable side, the slot is ignored and the nearest safe spot within 2 blocks
            // is used.
            return LocationUtil.findNearestSafeLocation(chest.getLocation(), 2);
        }
        int bestIndex = 0;
        for (int i2 = 1; i2 < candidates.size(); i2++) {
            // Strict comparison keeps the earlier face in north, south, east, west order on ties.
            if (scores[i2] > scores[bestIndex]) {
                bestIndex = i2;
            }
        }
        // Spread several villagers over the sides, starting from the best-scored one.
        int pick = Math.floorMod(slot, candidates.size());
        // floorMod keeps negative slots in range. With 3 candidates, best index 2 and slot 1, the
        // result is index 0. Slot 0 always gives the best spot.
        int orderedIndex = (bestIndex + pick) % candidates.size();
        return candidates.get(orderedIndex);
    }

    /**
     * Takes one item in the preferred order. Only if none of those can be removed does it take 3
     * wheat, and it then reports bread with bread's nutrition.
     */
    public SupplyItem withdrawFoodForDelivery(org.bukkit.block.Chest chest) {
        if (chest == null) {
            return null;
        }
        Inventory inventory = chest.getInventory();
        Material[] preferredOrder = {Material.BREAD, Material.CARROT, Material.POTATO, Material.BEETROOT, Material.APPLE};
        Material[] materialArr = preferredOrder;
        int length = preferredOrder.length;
        for (int i = 0; i < length; i++) {
            Material material = materialArr[i];
            if (removeItems(inventory, material, 1)) {
                return new SupplyItem(material, nutritionValue(material));
            }
        }
        if (removeItems(inventory, Material.WHEAT, 3)) {
            return new SupplyItem(Material.BREAD, nutritionValue(Material.BREAD));
        }
        return null;
    }

    /**
     * Any non-empty slot counts, not only the materials in the withdrawal priority list.
     */
    public boolean hasRaidLoot(org.bukkit.block.Chest chest) {
        if (chest == null) {
            return false;
        }
        ItemStack[] contents;
        int length = (contents = chest.getInventory().getContents()).length;
        for (int i = 0; i < length; i++) {
            ItemStack item = contents[i];
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call takes from a single material: the first priority material that yields loot.
     * Otherwise it takes up to 4 items from the first non-empty slot.
     */
    public ItemStack withdrawRaidLoot(org.bukkit.block.Chest chest) {
        if (chest == null) {
            return null;
        }
        Inventory inventory = chest.getInventory();
        Material[] priority = {Material.EMERALD_BLOCK, Material.EMERALD, Material.IRON_BLOCK, Material.IRON_INGOT, Material.DIAMOND, Material.GOLD_INGOT, Material.BREAD, Material.CARROT, Material.POTATO, Material.WHEAT, Material.WHEAT_SEEDS, Material.BEETROOT_SEEDS};
        Material[] materialArr = priority;
        int length = priority.length;
        for (int i = 0; i < length; i++) {
            Material material = materialArr[i];
            ItemStack stolen = takeRaidLoot(inventory, material, raidLootAmount(material));
            if (stolen != null) {
                return stolen;
            }
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                return takeFromSlot(inventory, slot, Math.min(4, item.getAmount()));
            }
        }
        return null;
    }
}
