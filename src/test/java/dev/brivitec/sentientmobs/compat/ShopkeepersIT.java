/*
 * Starts a server with a bell and a Shopkeepers shop villager (entity 2), then summons an ordinary
 * villager (entity 3) next to it. It checks that only the neighbour gets a name and a supply
 * reply. It then restarts the server on the same folder and checks that the shop line is
 * unchanged, a leader exists and the shop villager still gives no reply.
 */
package dev.brivitec.sentientmobs.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J61 with the stand-in Shopkeepers in plugins/. */
class ShopkeepersIT {

    /**
     * The exact list line of an untouched villager 2. Callers put a newline before the list so
     * that this also matches when it is the first line.
     */
    private static final String SHOP = "\n2 VILLAGER 12.0 64.0 12.0 hp=20.0/20.0 profession=NONE\n";

    @Test
    void aShopVillagerGetsNoNameAiSupplyRoleOrCouncilSeatWhileItsNeighbourDoes() {
        StandIn standIn = StandIn.start("shopkeepers.jar");
        standIn.run("setblock 10 64 10 bell", "join alex 0 64 0", "tick 40");
        assertTrue(standIn.run("shopkeeper 12 64 12").contains("Shopkeeper created: VILLAGER 2"));
        standIn.run("summon villager 13 64 12", "tick 60");
        String list = standIn.run("list");
        // Both newline bounds must match, so any added name, role or target on entity 2 fails
        // this.
        assertTrue(("\n" + list).contains(SHOP), list);
        assertTrue(list.matches("(?s).*\n3 VILLAGER [^\n]*name=.*"), list);
        // An empty reply means interacting with the shop villager produced no output at all.
        assertEquals("", standIn.run("interact alex 2"));
        assertTrue(standIn.run("interact alex 3").contains("[Supply]"));
        standIn.close();

        StandIn again = StandIn.start(standIn.folder());
        again.run("join alex 0 64 0", "tick 60");
        list = again.run("list");
        assertTrue(("\n" + list).contains(SHOP), list);
        assertTrue(list.contains("[Leader]"), list);
        assertEquals("", again.run("interact alex 2"));
        again.close();
    }
}
