/*
 * Checks that VillageRelationship.parse gives back every constant from its own name, trims and
 * ignores case, and throws IllegalArgumentException for unknown text and for null.
 */
package dev.brivitec.sentientmobs.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VillageRelationshipTest {

    @Test
    void parseReadsWhatIsStoredAndRefusesTheRest() {
        for (VillageRelationship relationship : VillageRelationship.values()) {
            assertEquals(relationship, VillageRelationship.parse(relationship.name()));
        }
        // Lower case and surrounding spaces still parse to AT_WAR.
        assertEquals(VillageRelationship.AT_WAR, VillageRelationship.parse(" at_war "));
        // VillageManager's load catches only IllegalArgumentException to keep a bad villages.yml.
        assertThrows(IllegalArgumentException.class, () -> VillageRelationship.parse("FRIENDS"));
        // Null must raise that same exception type, not a different one.
        assertThrows(IllegalArgumentException.class, () -> VillageRelationship.parse(null));
    }
}
