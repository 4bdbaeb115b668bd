/*
 * Integration tests that run a StandIn server through Villages.village, which places a bell and an
 * op player and then ticks 40 times, and check two parts of villager life. A villager's home is
 * found at a bed, and once the time is set to night the villager walks to it. A zombie's pursuit
 * drains stamina, which makes the plugin's movement-speed modifier negative, and bread handed over
 * by the player brings energy back. Each test reads the housing, AI and stamina managers through
 * the plugin the server returns.
 */
package dev.brivitec.sentientmobs.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.ai.manager.VillagerStaminaManager;
import dev.brivitec.sentientmobs.ai.manager.VillagerStaminaManager.EnergyState;

class VillageLifeIT {

    /**
     * Runs after every test, failed ones too, so no server started through Villages outlives its
     * test.
     */
    @AfterEach
    void stop() {
        Villages.stopAll();
    }

    @Test
    void j38AtNightTheVillagerIsAtItsBed() {
        StandIn standIn = Villages.village();
        // The two halves make one bed, with the foot at z 25 and the head at z 24, and getHome is
        // expected to report the head block.
        standIn.run("setblock 38 64 25 RED_BED facing=NORTH part=FOOT", "setblock 38 64 24 RED_BED facing=NORTH part=HEAD");
        Villager villager = (Villager) standIn.entity(standIn.summon("villager", 31, 64, 33));
        standIn.run("tick 10");
        Location bed = standIn.plugin().getVillagerHousingManager().getHome(villager);
        assertEquals(new Location(villager.getWorld(), 38, 64, 24), bed);
        // The summon point 31 64 33 is about 11.4 blocks from the head (dx 7, dz 9), so a later
        // distance under 2 can only come from walking.
        assertTrue(villager.getLocation().distance(bed) > 5);
        // 13000 is the sleep-start tick the other tests use as the start of night; the 20 ticks
        // give the villager time to reach the bed.
        standIn.run("time set 13000", "tick 20");
        assertTrue(villager.getLocation().distance(bed) < 2, "at " + villager.getLocation());
    }

    @Test
    void j39StaminaDrainsInPanicSlowsTheVillagerAndFoodRestoresIt() {
        // Each pair of strings is a config.yml text and its replacement: the zombie,
        // golem-auto-spawn and supply sections are switched off, and panic-drain goes from 1.0 to
        // 50.0 so a short scare can tire the villager.
        StandIn standIn = Villages.village("zombie:\n  enabled: true", "zombie:\n  enabled: false",
                "golem-auto-spawn:\n    enabled: true", "golem-auto-spawn:\n    enabled: false",
                "supply:\n    enabled: true", "supply:\n    enabled: false", "panic-drain: 1.0", "panic-drain: 50.0");
        SentientMobs plugin = standIn.plugin();
        int id = standIn.summon("villager", 31, 64, 200);
        // The villager is summoned at z 200 and then teleported beside the bell, and the 10 ticks
        // run before its state machine is looked up.
        standIn.run("tp " + id + " 31 64 33", "tick 10");
        Villager villager = (Villager) standIn.entity(id);
        BehaviorContext context = plugin.getAiManager().getStateMachine(villager.getUniqueId()).getContext();
        VillagerStaminaManager stamina = plugin.getVillagerStaminaManager();
        assertFalse(stamina.isTired(context));

        // A zombie goes for the villager, as its own AI would make it.
        Mob zombie = (Mob) standIn.entity(standIn.summon("zombie", 36, 64, 36));
        zombie.setTarget(villager);
        // With effects on, the run's output lists effect lines, and the output of those 40 ticks
        // must include a WATER_SPLASH effect.
        String panic = standIn.run("effects on", "tick 40", "effects off");
        assertTrue(panic.contains("[effect] WATER_SPLASH"), panic);
        assertTrue(stamina.isTired(context));
        // Only the plugin's own modifier is summed, so a negative sum shows the tired slowdown is
        // in place.
        assertTrue(speedModifier(villager) < 0);

        // Killing the zombie ends the chase before the player, holding 3 bread, interacts with the
        // villager, and one bread is used, leaving the 2 checked below.
        standIn.run("kill " + zombie.getEntityId(), "give alex BREAD 3", "interact alex " + id, "tick 2");
        assertEquals(EnergyState.ENERGETIC, stamina.getEnergyState(context));
        assertTrue(speedModifier(villager) > 0);
        assertEquals(2, standIn.server().player("alex").getInventory().getItemInMainHand().getAmount());
    }

    /**
     * Adds up the amounts of the movement-speed modifiers whose UUID equals the fixed id, and
     * gives 0 when none has it.
     */
    private static double speedModifier(LivingEntity entity) {
        return entity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getModifiers().stream()
                .filter(m -> m.getUniqueId().toString().equals("b2c3d4e5-f6a7-b8c9-d0e1-f2a3b4c5d6e7")).mapToDouble(AttributeModifier::getAmount).sum();
    }
}
