/*
 * Checks VillageNameGenerator.generateName against a growing list of Village records: a name
 * counts as taken only within the same biome, with case and surrounding spaces ignored, and once
 * the base names for a biome run out a suffixed name follows.
 */
package dev.brivitec.sentientmobs.village;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class VillageNameGeneratorTest {

    private static Village village(String name, String biome) {
        // Only the name and biome matter to the generator here, so the other arguments are left
        // null or 0.
        return new Village(UUID.randomUUID(), name, biome, null, null, 0L);
    }

    @Test
    void namesAreUniqueWithinABiomeAndGoOnPastTheBaseNames() {
        VillageNameGenerator generator = new VillageNameGenerator();
        List<Village> villages = new ArrayList<>();
        assertEquals("Oakridge", generator.generateName("plains", villages));
        // Stored with spaces and mixed case, this still takes Oakridge in PLAINS, so PLAINS gets
        // Oakhaven next.
        villages.add(village(" oakRIDGE ", "PLAINS"));
        villages.add(village("Oakhaven", "DESERT"));
        assertEquals("Oakhaven", generator.generateName("PLAINS", villages));
        // DESERT holds only Oakhaven, so the first name, Oakridge, is still free there.
        assertEquals("Oakridge", generator.generateName("DESERT", villages));

        villages.clear();
        // After 1089 names the last one is Wildpeak, and the next starts again from Oakridge with
        // " Crossing" added.
        for (int i = 0; i < 33 * 33; i++) {
            villages.add(village(generator.generateName("SNOWY_PLAINS", villages), "SNOWY_PLAINS"));
        }
        assertEquals("Wildpeak", villages.get(villages.size() - 1).getName());
        assertEquals("Oakridge Crossing", generator.generateName("snowy_plains", villages));
        // A null biome matches no stored village here, so the first base name comes back.
        assertEquals("Oakridge", generator.generateName(null, villages));
    }
}
