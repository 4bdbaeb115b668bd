/*
 * Picks names for new villages that are unique among villages of the same biome, comparing names
 * trimmed and lowercased. It tries each prefix and suffix pair in array order, then the same pairs
 * followed by a space and a modifier, and finally "New <Biome> Village N". The static normalizers
 * are also used by VillageManager when loading biomes.
 */
package dev.brivitec.sentientmobs.village;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class VillageNameGenerator {
    private static final String[] PREFIXES = {"Oak", "Stone", "River", "Pine", "Iron", "Willow", "Redwood", "Frost", "Sun", "Mist", "Cedar", "Ash", "Ember", "Moon", "Rain", "Gold", "Birch", "Thorn", "Bright", "Wind", "Meadow", "Cinder", "Maple", "Dawn", "Star", "Silver", "Copper", "Moss", "Cloud", "Raven", "Green", "Hearth", "Wild"};
    private static final String[] SUFFIXES = {"ridge", "haven", "watch", "brook", "vale", "mere", "wood", "reach", "ford", "field", "rest", "crossing", "hold", "grove", "fall", "stead", "crest", "run", "shore", "pass", "hearth", "barrow", "hollow", "spring", "view", "gate", "fen", "point", "trail", "keep", "mead", "strand", "peak"};

    /**
     * Seeds the used set with the names of villages in the same biome only, so villages in
     * different biomes may share a name. used.add returns false for a taken name: if "Oakridge" is
     * taken in PLAINS, the result is "Oakhaven".
     */
    public String generateName(String biome, Collection<Village> existingVillages) {
        String normalizedBiome = normalizeBiome(biome);
        Set<String> used = new HashSet<>();
        if (existingVillages != null) {
            for (Village village : existingVillages) {
                if (village != null && normalizeBiome(village.getBiome()).equals(normalizedBiome)) {
                    used.add(normalizeName(village.getName()));
                }
            }
        }

        // 33 prefixes times 33 suffixes give 1089 plain candidates.
        List<String> candidates = new ArrayList<>(PREFIXES.length * SUFFIXES.length);
        for (String prefix : PREFIXES) {
            for (String suffix : SUFFIXES) {
                candidates.add(prefix + suffix);
            }
        }
        for (String candidate : candidates) {
            if (used.add(normalizeName(candidate))) {
                return candidate;
            }
        }

        String biomeWord = biomeTitle(normalizedBiome);
        String[] modifiers = {"Crossing", "Outpost", "Landing", "Commons", "Enclave", "Settlement"};
        for (String prefix : PREFIXES) {
            for (String suffix : SUFFIXES) {
                for (String modifier : modifiers) {
                    String candidate = prefix + suffix + " " + modifier;
                    if (used.add(normalizeName(candidate))) {
                        return candidate;
                    }
                }
            }
        }

        // Numbering starts at 2, so the first fallback for PLAINS is "New Plains Village 2".
        int ordinal = 2;
        String base = "New " + biomeWord + " Village";
        while (!used.add(normalizeName(base + " " + ordinal))) {
            ordinal++;
        }
        return base + " " + ordinal;
    }

    public static String normalizeBiome(String biome) {
        return biome == null ? "UNKNOWN" : biome.trim().toUpperCase(Locale.ROOT);
    }

    public static String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Turns "SNOWY_PLAINS" into "Snowy Plains"; a name with no words gives "Unknown".
     */
    private String biomeTitle(String biome) {
        String lower = biome.toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder result = new StringBuilder();
        for (String word : lower.split(" ")) {
            if (word.isEmpty()) continue;
            if (result.length() > 0) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.length() == 0 ? "Unknown" : result.toString();
    }
}
