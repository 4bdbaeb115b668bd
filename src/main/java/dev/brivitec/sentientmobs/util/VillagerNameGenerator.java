/*
 * Gives each villager a lasting identity of first name, gender, number, profession and council
 * role, stored in the entity's persistent data container, and shows it as a custom name.
 * assignNameToVillager is the main path: it finds the village, derives a grouping key, gets or
 * creates gender, then first name, then number, records profession and role, then formats and
 * applies the name and plays a work sound. Two in-memory maps keyed by that grouping key hold the
 * names taken per village and a counter for villagers with no Village object. Stored values always
 * win over generated ones, so repeated calls keep an identity stable; the update methods and
 * sanitizeAndHeal rebuild the name after a change.
 */
package dev.brivitec.sentientmobs.util;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.village.Village;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Villager identity manager.
 *
 * Assigns each villager a persistent first name, gender, villager number and
 * council role, and builds the displayed name tag from them. Name pools come
 * from the language manager, with local fallback pools when none are loaded.
 */
public class VillagerNameGenerator {

    /**
     * Used when the language manager is absent or returns a null or empty list, and as the
     * emergency source in generateUniqueName.
     */
    private static final List<String> FALLBACK_MALE_NAMES = List.of(
            "Aldric", "Barnaby", "Cedric", "Dalton", "Edmond", "Fredrick", "Gerald", "Horace",
            "Irwin", "Jasper", "Kelvin", "Landon", "Magnus", "Nathaniel", "Oscar", "Philip",
            "Quentin", "Rowland", "Samuel", "Thaddeus", "Ulysses", "Vincent", "Walton", "Xavier",
            "Arthur", "Benedict", "Clarence", "Dorian", "Emmett", "Fitzgerald", "Godfrey", "Henry",
            "Isaac", "Jerome", "Kingsley", "Leopold", "Mortimer", "Nestor");

    private static final List<String> FALLBACK_FEMALE_NAMES = List.of(
            "Aileen", "Beatrice", "Catherine", "Dorothy", "Eleanor", "Fiona", "Gertrude", "Harriet",
            "Iris", "Jane", "Katherine", "Louise", "Margot", "Nora", "Olive", "Pamela",
            "Quinn", "Rose", "Sylvia", "Tabitha", "Ursula", "Violet", "Winifred", "Ximena",
            "Adelaide", "Bernice", "Clara", "Diana", "Estelle", "Freya", "Grace", "Hazel",
            "Ivy", "Josephine", "Katrina", "Lydia", "Miranda", "Natalie");

    /**
     * Built once in the constructor and shared with other classes through the getters at the end.
     */
    private final NamespacedKey keyFirstName;
    private final NamespacedKey keyGender;
    private final NamespacedKey keyVillagerNumber;
    private final NamespacedKey keyVillageId;
    private final NamespacedKey keyVillageName;
    private final NamespacedKey keyProfession;
    private final NamespacedKey keyCouncilRole;

    /**
     * Grouping key to the names taken there; concurrent key sets let callers add and remove
     * without external locking. Kept only in memory, so registerExistingName must refill it from
     * stored names.
     */
    private final Map<String, Set<String>> villageNames = new ConcurrentHashMap<>();
    /**
     * Per-key counter used only when a villager has no Village object; merge with 1 yields 1 on
     * first use, then 2, 3 and so on.
     */
    private final Map<String, Integer> lastVillagerNumbers = new ConcurrentHashMap<>();

    private final SentientMobs plugin;
    private final Random random = new Random();

    /**
     * Keys are namespaced by the plugin with fixed strings; changing a string would make data
     * already stored on villagers unreadable through these keys.
     */
    public VillagerNameGenerator(SentientMobs plugin) {
        this.plugin = plugin;
        this.keyFirstName = new NamespacedKey(plugin, "first_name");
        this.keyGender = new NamespacedKey(plugin, "gender");
        this.keyVillagerNumber = new NamespacedKey(plugin, "villager_number");
        this.keyVillageId = new NamespacedKey(plugin, "village_id");
        this.keyVillageName = new NamespacedKey(plugin, "village_name");
        this.keyProfession = new NamespacedKey(plugin, "profession");
        this.keyCouncilRole = new NamespacedKey(plugin, "council_role");
    }

    /**
     * Does nothing for null, invalid or dead villagers, or when the name generator is disabled in
     * config (enabled by default).
     */
    public void assignNameToVillager(Villager villager, Location villageChestLocation) {
        if (villager == null || !villager.isValid() || villager.isDead()) return;
        if (!plugin.getConfig().getBoolean("villager.name-generator.enabled", true)) return;

        PersistentDataContainer pdc = villager.getPersistentDataContainer();
        // The villager's own village is tried first, then one within 48 blocks of the chest
        // location; membership is recorded when one is found.
        Village village = villageFor(villager, villageChestLocation);
        if (village != null) {
            plugin.getVillageManager().tagEntityVillage(villager, village);
        }

        // The key is the village id when a village is known. Otherwise it is the chunk of the
        // chest location, or of the villager when no chest is given.
        String villageKey = getVillageKey(village, villageChestLocation != null ? villageChestLocation : villager.getLocation());
        // Gender must come before the first name because it selects the name pool.
        String gender = getOrAssignGender(villager);
        String firstName = getOrAssignFirstName(villager, villageKey, gender);
        int villagerNumber = getOrAssignVillagerNumber(villager, village, villageKey);

        Villager.Profession profession = villager.getProfession();
        // Profession is rewritten on every call and stored as "NONE" when null.
        pdc.set(keyProfession, PersistentDataType.STRING, profession != null ? profession.name() : "NONE");

        // A stored role is never recomputed here, so updateLeadershipRole is how a role changes.
        // With no stored role and no politics manager, the role stays null, nothing is stored, and
        // the name gets no role tag.
        String councilRole = pdc.get(keyCouncilRole, PersistentDataType.STRING);
        if (councilRole == null && plugin.getVillagePoliticsManager() != null) {
            if (plugin.getVillagePoliticsManager().isHighCouncilor(villager)) {
                councilRole = "SUPREME_LEADER";
            } else if (plugin.getVillagePoliticsManager().isCouncilMember(villager)) {
                councilRole = "COUNCIL";
            } else {
                councilRole = "NONE";
            }
            pdc.set(keyCouncilRole, PersistentDataType.STRING, councilRole);
        }

        String fullName = formatVillagerName(firstName, councilRole, profession, villagerNumber);
        villager.setCustomName(fullName);
        applyNameTagVisibility(villager);
        playProfessionSound(villager, profession);

        // Registers the name even when it came from stored data, so later names generated for the
        // same key avoid it.
        villageNames.computeIfAbsent(villageKey, k -> ConcurrentHashMap.newKeySet()).add(firstName);
    }

    /**
     * A missing custom name counts as corrupted, so this also names villagers that have none.
     * Returns early only when both the custom name and the stored first name look usable.
     */
    public void sanitizeAndHeal(Villager villager) {
        if (villager == null || !villager.isValid() || villager.isDead()) return;
        String customName = villager.getCustomName();
        boolean hasCorruptedName = customName == null || customName.contains("null") || customName.trim().isEmpty() || customName.startsWith("null ");
        PersistentDataContainer pdc = villager.getPersistentDataContainer();
        String storedFirstName = pdc.get(keyFirstName, PersistentDataType.STRING);
        boolean hasCorruptedPdc = storedFirstName == null || storedFirstName.isBlank() || storedFirstName.equalsIgnoreCase("null");

        if (!hasCorruptedName && !hasCorruptedPdc) return;

        // Recovers the number from a visible name before renaming, e.g. "Jane Farmer #7" splits on
        // '#' to "7", giving 7. The number is kept only if positive and none is stored; a part
        // with no digits becomes an empty string, fails to parse, and the exception is swallowed.
        if (hasCorruptedName && customName != null && customName.contains("#")) {
            try {
                String[] parts = customName.split("#");
                if (parts.length > 1) {
                    int extractedNum = Integer.parseInt(parts[1].replaceAll("[^0-9]", ""));
                    if (extractedNum > 0 && !pdc.has(keyVillagerNumber, PersistentDataType.INTEGER)) {
                        pdc.set(keyVillagerNumber, PersistentDataType.INTEGER, extractedNum);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Passing the villager's own location makes the key follow the villager's village, a
        // village near it, or its chunk.
        assignNameToVillager(villager, villager.getLocation());
    }

    /**
     * Stores the new profession, then lets sanitizeAndHeal run a full assignment if the identity
     * looks corrupted, and finally rebuilds the name using newProfession with the stored name,
     * role and number.
     */
    public void updateProfession(Villager villager, Villager.Profession newProfession) {
        if (villager == null || !villager.isValid() || villager.isDead()) return;
        PersistentDataContainer pdc = villager.getPersistentDataContainer();
        pdc.set(keyProfession, PersistentDataType.STRING, newProfession != null ? newProfession.name() : "NONE");
        sanitizeAndHeal(villager);

        String firstName = pdc.get(keyFirstName, PersistentDataType.STRING);
        // Falls back to full assignment when healing still left no usable first name.
        if (firstName == null || firstName.isBlank() || firstName.equalsIgnoreCase("null")) {
            assignNameToVillager(villager, villager.getLocation());
            return;
        }

        Integer number = pdc.get(keyVillagerNumber, PersistentDataType.INTEGER);
        // A missing stored number is shown as 1.
        int villagerNumber = number != null ? number : 1;
        String councilRole = pdc.get(keyCouncilRole, PersistentDataType.STRING);
        String fullName = formatVillagerName(firstName, councilRole, newProfession, villagerNumber);
        villager.setCustomName(fullName);
        applyNameTagVisibility(villager);
        playProfessionSound(villager, newProfession);
    }

    /**
     * Null or blank roles become "NONE"; others are upper-cased with the root locale, so "council"
     * becomes "COUNCIL" and shows "[Council] ". Roles other than COUNCIL and SUPREME_LEADER are
     * stored but add no tag. Unlike updateProfession, no sound is played.
     */
    public void updateLeadershipRole(Villager villager, String role) {
        if (villager == null || !villager.isValid() || villager.isDead()) return;
        PersistentDataContainer pdc = villager.getPersistentDataContainer();
        String normalizedRole = role == null || role.isBlank() ? "NONE" : role.toUpperCase(Locale.ROOT);
        pdc.set(keyCouncilRole, PersistentDataType.STRING, normalizedRole);
        sanitizeAndHeal(villager);

        String firstName = pdc.get(keyFirstName, PersistentDataType.STRING);
        if (firstName == null || firstName.isBlank() || firstName.equalsIgnoreCase("null")) {
            assignNameToVillager(villager, villager.getLocation());
            return;
        }

        Integer number = pdc.get(keyVillagerNumber, PersistentDataType.INTEGER);
        int villagerNumber = number != null ? number : 1;
        Villager.Profession profession = villager.getProfession();
        String fullName = formatVillagerName(firstName, normalizedRole, profession, villagerNumber);
        villager.setCustomName(fullName);
        applyNameTagVisibility(villager);
    }

    /**
     * Visibility follows the config manager; any failure is swallowed and leaves visibility as it
     * was.
     */
    public void applyNameTagVisibility(Villager villager) {
        if (villager == null || !villager.isValid()) return;
        try {
            villager.setCustomNameVisible(plugin.getConfigManager().isVillagerNametagEnabled());
        } catch (Throwable ignored) {
        }
    }

    /**
     * A villager counts as managed if any one of the first-name, gender or number keys is present;
     * errors reading the container give false.
     */
    public boolean isManagedVillager(Villager villager) {
        if (villager == null) return false;
        try {
            PersistentDataContainer pdc = villager.getPersistentDataContainer();
            return pdc.has(keyFirstName, PersistentDataType.STRING)
                    || pdc.has(keyGender, PersistentDataType.STRING)
                    || pdc.has(keyVillagerNumber, PersistentDataType.INTEGER);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks every living entity in every loaded world and touches only living, valid, managed
     * villagers. With clearNames the custom name is removed and the tag hidden whatever visible
     * says. Stored identity data is left alone, so a later assignment rebuilds the name. Returns
     * how many villagers were updated without an exception.
     */
    public int applyNametagMode(boolean visible, boolean clearNames) {
        if (plugin == null) return 0;
        int touched = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                if (!(entity instanceof Villager villager)) continue;
                if (villager.isDead() || !villager.isValid() || !isManagedVillager(villager)) continue;
                try {
                    if (clearNames) villager.setCustomName(null);
                    villager.setCustomNameVisible(visible && !clearNames);
                    touched++;
                } catch (Throwable ignored) {
                }
            }
        }
        return touched;
    }

    /**
     * Examples: ("Jane", "COUNCIL", FARMER, 7) gives "Jane [Council] Farmer #7"; ("Jane",
     * "supreme_leader", NONE, 0) gives "Jane [Leader] #1", because the "Villager" title is dropped
     * when a role tag exists and the number is raised to at least 1; ("Jane", null, null, 3) gives
     * "Jane Villager #3". A blank first name or the text "null" is replaced by "Aldric".
     */
    public String formatVillagerName(String firstName, String councilRole, Villager.Profession profession, int number) {
        String safeFirst = firstName == null || firstName.isBlank() || firstName.equalsIgnoreCase("null") ? "Aldric" : firstName.trim();
        String roleTag = "";
        if ("SUPREME_LEADER".equalsIgnoreCase(councilRole)) {
            roleTag = "[Leader] ";
        } else if ("COUNCIL".equalsIgnoreCase(councilRole)) {
            roleTag = "[Council] ";
        }
        String profTitle = getProfessionTitle(profession);
        if (profTitle.equalsIgnoreCase("Villager") && !roleTag.isEmpty()) {
            return safeFirst + " " + roleTag.trim() + " #" + Math.max(1, number);
        }
        return safeFirst + " " + roleTag + profTitle + " #" + Math.max(1, number);
    }

    /**
     * A usable stored name is returned as is; otherwise a unique name is generated, reserved for
     * the key by generateUniqueName, and stored.
     */
    public String getOrAssignFirstName(Villager villager, String villageKey, String gender) {
        PersistentDataContainer pdc = villager.getPersistentDataContainer();
        String storedName = pdc.get(keyFirstName, PersistentDataType.STRING);
        if (storedName != null && !storedName.isBlank() && !storedName.equalsIgnoreCase("null")) {
            return storedName;
        }

        String generated = generateUniqueName(villager, villageKey, gender);
        pdc.set(keyFirstName, PersistentDataType.STRING, generated);
        return generated;
    }

    /**
     * A stored positive number wins. Otherwise a Village hands out its next number and is marked
     * dirty so the village manager saves the counter; without a Village the in-memory per-key
     * counter is used, e.g. the first two such villagers in one chunk get 1 and 2. That counter
     * starts over after clear() or in a new instance, while numbers already stored stay.
     */
    public int getOrAssignVillagerNumber(Villager villager, Village village, String villageKey) {
        PersistentDataContainer pdc = villager.getPersistentDataContainer();
        Integer storedNumber = pdc.get(keyVillagerNumber, PersistentDataType.INTEGER);
        if (storedNumber != null && storedNumber > 0) return storedNumber;

        int number;
        if (village != null) {
            number = village.takeNextVillagerNumber();
            if (plugin.getVillageManager() != null) plugin.getVillageManager().markDirty();
        } else {
            number = lastVillagerNumbers.merge(villageKey, 1, Integer::sum);
        }
        pdc.set(keyVillagerNumber, PersistentDataType.INTEGER, number);
        return number;
    }

    /**
     * Only a stored "MALE" or "FEMALE" is accepted. Next, the first word of the custom name is
     * looked up in the pools, female first, so a name in both pools counts as female. Failing
     * that, a random draw in [0, 1) below the configured female ratio (default 0.5) gives FEMALE;
     * a ratio of 0.3 gives about 30% female, 1 or more always female, 0 or less always male. The
     * result is stored.
     */
    public String getOrAssignGender(Villager villager) {
        PersistentDataContainer pdc = villager.getPersistentDataContainer();
        String gender = pdc.get(keyGender, PersistentDataType.STRING);
        if (gender != null && (gender.equals("MALE") || gender.equals("FEMALE"))) return gender;

        String name = villager.getCustomName();
        if (name != null && !name.contains("null")) {
            String firstToken = name.split(" ")[0];
            if (getFemaleNamePool().contains(firstToken)) {
                gender = "FEMALE";
            } else if (getMaleNamePool().contains(firstToken)) {
                gender = "MALE";
            }
        }

        if (gender == null) {
            double femaleRatio = plugin.getConfig().getDouble("villager.name-generator.female-ratio", 0.5);
            gender = random.nextDouble() < femaleRatio ? "FEMALE" : "MALE";
        }
        pdc.set(keyGender, PersistentDataType.STRING, gender);
        return gender;
    }

    /**
     * Unlike assignNameToVillager, this looks up the village only from the entity, not near the
     * chest. It may store a gender, and it reserves the returned name for the key but does not
     * store it as the villager's first name.
     */
    public String generateUniqueName(Villager villager, Location villageChestLocation) {
        Village village = plugin.getVillageManager() != null ? plugin.getVillageManager().getVillageForEntity(villager) : null;
        String villageKey = getVillageKey(village, villageChestLocation != null ? villageChestLocation : villager.getLocation());
        String gender = getOrAssignGender(villager);
        return generateUniqueName(villager, villageKey, gender);
    }

    /**
     * Tries up to 100 random picks from the gender's pool, then a numbered variant, then an
     * emergency name; every accepted name is added to the key's set before it is returned.
     */
    private String generateUniqueName(Villager villager, String villageKey, String gender) {
        Set<String> usedNames = villageNames.computeIfAbsent(villageKey, k -> ConcurrentHashMap.newKeySet());

        for (int attempt = 0; attempt < 100; attempt++) {
            String name = pickRandomName(gender);
            if (name == null || name.isBlank() || name.equalsIgnoreCase("null")) continue;
            if (!usedNames.contains(name)) {
                usedNames.add(name);
                return name;
            }
        }

        // Reached only when 100 picks all hit taken names, e.g. a small pool in a crowded village.
        String numbered = generateNumberedName(usedNames, gender);
        if (numbered == null || numbered.isBlank() || numbered.equalsIgnoreCase("null")) {
            List<String> emergencyPool = "FEMALE".equals(gender) ? FALLBACK_FEMALE_NAMES : FALLBACK_MALE_NAMES;
            // The suffix is a random value from 100 to 999 and is not checked against taken names.
            String fallback = emergencyPool.get(random.nextInt(emergencyPool.size())) + "_" + (100 + random.nextInt(900));
            usedNames.add(fallback);
            return fallback;
        }
        return numbered;
    }

    /**
     * Refills the in-memory registry from a villager's stored name, using the same key rule as
     * assignNameToVillager. Names containing "null" anywhere are skipped.
     */
    public void registerExistingName(Villager villager, Location villageChestLocation) {
        String name = villager.getPersistentDataContainer().get(keyFirstName, PersistentDataType.STRING);
        if (name == null || name.isBlank() || name.contains("null")) return;
        String villageKey = villageKeyFor(villager, villageChestLocation);
        Set<String> usedNames = villageNames.computeIfAbsent(villageKey, k -> ConcurrentHashMap.newKeySet());
        usedNames.add(name);
    }

    /**
     * With only a location, the key comes from a village within 48 blocks of it, or else from its
     * chunk.
     */
    public void unregisterName(String name, Location villageChestLocation) {
        unregisterName(name, villageKeyFor(null, villageChestLocation));
    }

    private void unregisterName(String name, String villageKey) {
        if (name == null || name.isBlank()) return;
        Set<String> usedNames = villageNames.get(villageKey);
        if (usedNames != null) {
            usedNames.remove(name);
        }
    }

    /**
     * A failed read leaves the name null, which the private overload ignores.
     */
    public void unregisterName(Villager villager, Location villageChestLocation) {
        if (villager == null) return;
        String firstName = null;
        try {
            firstName = villager.getPersistentDataContainer().get(keyFirstName, PersistentDataType.STRING);
        } catch (Throwable ignored) {
        }
        unregisterName(firstName, villageKeyFor(villager, villageChestLocation));
    }

    /**
     * Empties both in-memory maps; data stored on villagers is untouched.
     */
    public void clear() {
        villageNames.clear();
        lastVillagerNumbers.clear();
    }

    /**
     * Returns a copy, so callers cannot change the registry through it.
     */
    public Set<String> getVillageNames(Location villageChestLocation) {
        String villageKey = villageKeyFor(null, villageChestLocation);
        return new HashSet<>(villageNames.getOrDefault(villageKey, Collections.emptySet()));
    }

    /**
     * The village must not be null; when it has an id, the id alone forms the key and the chest
     * location is not used.
     */
    public void clearVillageNames(Village village) {
        villageNames.remove(getVillageKey(village, village.getChestLocation()));
    }

    /**
     * Exact, case-sensitive match against the names taken for the location's key.
     */
    public boolean isNameUsedInVillage(String name, Location villageChestLocation) {
        String villageKey = villageKeyFor(null, villageChestLocation);
        Set<String> usedNames = villageNames.get(villageKey);
        return usedNames != null && usedNames.contains(name);
    }

    /**
     * Null and NONE both yield "Villager", the title formatVillagerName drops when a role tag is
     * present.
     */
    public String getProfessionTitle(Villager.Profession profession) {
        if (profession == null) return "Villager";
        return switch (profession) {
            case ARMORER -> "Armorer";
            case BUTCHER -> "Butcher";
            case CARTOGRAPHER -> "Cartographer";
            case CLERIC -> "Cleric";
            case FARMER -> "Farmer";
            case FISHERMAN -> "Fisherman";
            case FLETCHER -> "Fletcher";
            case LEATHERWORKER -> "Leatherworker";
            case LIBRARIAN -> "Librarian";
            case MASON -> "Mason";
            case NITWIT -> "Nitwit";
            case SHEPHERD -> "Shepherd";
            case TOOLSMITH -> "Toolsmith";
            case WEAPONSMITH -> "Weaponsmith";
            case NONE -> "Villager";
        };
    }

    /**
     * The key assignNameToVillager files the villager's name under: its village, else the village
     * of the chest location, else the chunk of the chest location or of the villager.
     */
    private String villageKeyFor(Villager villager, Location villageChestLocation) {
        // With no chest location, the villager's location is used; with neither, no village is
        // found and the key is "unknown".
        return getVillageKey(villageFor(villager, villageChestLocation), villageChestLocation != null || villager == null ? villageChestLocation : villager.getLocation());
    }

    /** The villager's village, else the one within 48 blocks of the chest location; null without either. */
    private Village villageFor(Villager villager, Location villageChestLocation) {
        if (plugin.getVillageManager() == null) return null;
        Village village = villager != null ? plugin.getVillageManager().getVillageForEntity(villager) : null;
        if (village == null && villageChestLocation != null) {
            village = plugin.getVillageManager().getVillageNear(villageChestLocation, 48.0);
        }
        return village;
    }

    /**
     * A village id is preferred. Otherwise the block coordinates are shifted right by 4, a floor
     * division by 16 that also holds for negatives: x = 37, z = -1 in "world" gives "world_2_-1".
     */
    private String getVillageKey(Village village, Location loc) {
        if (village != null && village.getId() != null) return village.getId().toString();
        if (loc != null && loc.getWorld() != null) {
            int chunkX = loc.getBlockX() >> 4;
            int chunkZ = loc.getBlockZ() >> 4;
            return loc.getWorld().getName() + "_" + chunkX + "_" + chunkZ;
        }
        return "unknown";
    }

    /**
     * Language pools are used only when non-empty.
     */
    private List<String> getFemaleNamePool() {
        List<String> names = plugin.getLangManager() != null ? plugin.getLangManager().getFemaleNames() : null;
        return names != null && !names.isEmpty() ? names : FALLBACK_FEMALE_NAMES;
    }

    private List<String> getMaleNamePool() {
        List<String> names = plugin.getLangManager() != null ? plugin.getLangManager().getMaleNames() : null;
        return names != null && !names.isEmpty() ? names : FALLBACK_MALE_NAMES;
    }

    /**
     * A gender other than "MALE" or "FEMALE" draws from both pools together.
     */
    private String pickRandomName(String gender) {
        List<String> femalePool = getFemaleNamePool();
        List<String> malePool = getMaleNamePool();

        if ("FEMALE".equals(gender) && !femalePool.isEmpty()) {
            return femalePool.get(random.nextInt(femalePool.size()));
        }
        if ("MALE".equals(gender) && !malePool.isEmpty()) {
            return malePool.get(random.nextInt(malePool.size()));
        }

        List<String> combined = new ArrayList<>(femalePool.size() + malePool.size());
        combined.addAll(femalePool);
        combined.addAll(malePool);
        if (combined.isEmpty()) {
            return FALLBACK_MALE_NAMES.get(random.nextInt(FALLBACK_MALE_NAMES.size()));
        }
        return combined.get(random.nextInt(combined.size()));
    }

    /**
     * Appends 1, 2, 3 and so on to one random base and reserves the first form not yet taken, e.g.
     * "Jane 2" when "Jane 1" is taken. After 1000 taken forms it returns an underscore form that
     * is not reserved.
     */
    private String generateNumberedName(Set<String> usedNames, String gender) {
        String baseName = pickRandomName(gender);
        if (baseName == null || baseName.isBlank() || baseName.equalsIgnoreCase("null")) baseName = "Aldric";
        for (int i = 1; i <= 1000; i++) {
            String numbered = baseName + " " + i;
            if (!usedNames.contains(numbered)) {
                usedNames.add(numbered);
                return numbered;
            }
        }
        return baseName + "_" + (100 + random.nextInt(900));
    }

    /**
     * Volume is 0.8 for the work sound and 0.6 for the generic one, both at normal pitch; audio
     * errors in the fallback are swallowed.
     */
    private void playProfessionSound(Villager villager, Villager.Profession profession) {
        if (profession == null || villager == null || !villager.isValid() || villager.getWorld() == null) return;

        // Professions without a work sound yield an unknown key and fall back to the generic sound
        String soundKey = "ENTITY_VILLAGER_WORK_" + getProfessionSoundSuffix(profession);
        try {
            Sound sound = Sound.valueOf(soundKey);
            villager.getWorld().playSound(villager.getLocation(), sound, 0.8f, 1.0f);
        } catch (IllegalArgumentException ignored) {
            try {
                villager.getWorld().playSound(villager.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.6f, 1.0f);
            } catch (Throwable ignored2) {
                // Name generation must not fail because audio failed.
            }
        }
    }

    /**
     * Each suffix matches the tail of a villager work sound constant name; NONE and NITWIT get an
     * empty suffix.
     */
    private String getProfessionSoundSuffix(Villager.Profession profession) {
        if (profession == null) return "";
        return switch (profession) {
            case ARMORER -> "ARMORER";
            case BUTCHER -> "BUTCHER";
            case CARTOGRAPHER -> "CARTOGRAPHER";
            case CLERIC -> "CLERIC";
            case FARMER -> "FARMER";
            case FISHERMAN -> "FISHERMAN";
            case FLETCHER -> "FLETCHER";
            case LEATHERWORKER -> "LEATHERWORKER";
            case LIBRARIAN -> "LIBRARIAN";
            case MASON -> "MASON";
            case SHEPHERD -> "SHEPHERD";
            case TOOLSMITH -> "TOOLSMITH";
            case WEAPONSMITH -> "WEAPONSMITH";
            case NONE, NITWIT -> "";
        };
    }

    /**
     * Exposed so other classes can read and write the same stored fields.
     */
    public NamespacedKey getKeyFirstName() { return keyFirstName; }
    public NamespacedKey getKeyGender() { return keyGender; }
    public NamespacedKey getKeyVillagerNumber() { return keyVillagerNumber; }
    public NamespacedKey getKeyVillageId() { return keyVillageId; }
    public NamespacedKey getKeyVillageName() { return keyVillageName; }
    public NamespacedKey getKeyProfession() { return keyProfession; }
    public NamespacedKey getKeyCouncilRole() { return keyCouncilRole; }
}
