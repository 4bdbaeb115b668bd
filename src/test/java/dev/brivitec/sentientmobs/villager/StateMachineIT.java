/*
 * Tests three things with Probe behaviours whose canStart and onUpdate results the test sets. It
 * checks how StateMachine picks and replaces behaviours by priority, and how the plugin's AI loop
 * updates villagers at a rate set by their distance from a player. It also checks the night
 * override that puts a villager with a bed into SLEEPING beside it. Each test opens its own
 * StandIn in try-with-resources, so the server closes even when an assertion fails. State machines
 * for live villagers come from SentientMobs.getInstance().getAiManager().
 */
package dev.brivitec.sentientmobs.villager;

import static dev.brivitec.sentientmobs.villager.Scene.distance;
import static dev.brivitec.sentientmobs.villager.Scene.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.core.AIState;
import dev.brivitec.sentientmobs.ai.core.Behavior;
import dev.brivitec.sentientmobs.ai.core.StateMachine;

/** The state machine the villager behaviours run in (priorities, the night override) and the loop that updates it. */
class StateMachineIT {

    /** A behaviour whose start and continuation the test sets. */
    private static final class Probe implements Behavior {
        final String name;
        final int priority;
        /**
         * canStart returns startable, so the test can allow or forbid a start between updates.
         */
        boolean startable;
        /**
         * onUpdate returns continuing, so setting it to false ends the behaviour at its next
         * update.
         */
        boolean continuing = true;
        /**
         * Counts onUpdate calls; the AI-loop test reads it to see how often each villager's
         * machine ran.
         */
        int updates;

        Probe(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override public void onEnter(LivingEntity entity) { }
        @Override public boolean onUpdate(LivingEntity entity) { updates++; return continuing; }
        @Override public void onExit(LivingEntity entity) { }
        @Override public int getPriority() { return priority; }
        @Override public boolean canStart(LivingEntity entity) { return startable; }
        @Override public String getName() { return name; }
    }

    @Test
    void onlyAHigherPriorityPreemptsEqualPrioritiesGoByNameAndAnEndedBehaviourIsReplacedAtOnce() {
        try (StandIn s = StandIn.start()) {
            // Built directly on a zombie, so each update below is a call the test makes itself.
            StateMachine sm = new StateMachine((LivingEntity) spawn(s, EntityType.ZOMBIE, 0, 0), null);
            Probe work = new Probe("work", 10);
            Probe chat = new Probe("chat", 10);
            Probe flee = new Probe("flee", 40);
            sm.registerBehavior(AIState.WORK, work);
            sm.registerBehavior(AIState.SOCIAL, chat);
            sm.registerBehavior(AIState.PANIC, flee);
            work.startable = chat.startable = true;
            // work and chat tie at priority 10, and chat wins the tie because the test holds that
            // equal priorities go by name.
            sm.update();
            assertEquals(chat, sm.getCurrentBehavior());
            assertEquals(AIState.SOCIAL, sm.getCurrentState());
            flee.startable = true;
            // flee's 40 beats chat's 10, so once flee can start it preempts the running chat.
            sm.update();
            assertEquals(flee, sm.getCurrentBehavior());
            assertEquals(AIState.PANIC, sm.getCurrentState());
            // Ending leaves no idle update: the best one that can start follows in the same update.
            flee.continuing = false;
            flee.startable = false;
            // flee stops continuing and cannot start, so in this same update chat, still startable
            // and ahead of work on the tie, takes over.
            sm.update();
            assertEquals(chat, sm.getCurrentBehavior());
            // A running behaviour that can no longer start ends too; one of equal priority does not preempt.
            chat.startable = false;
            // chat can no longer start, so it ends and work, the only startable probe left,
            // follows.
            sm.update();
            assertEquals(work, sm.getCurrentBehavior());
            chat.startable = true;
            // chat can start again but only ties work at 10, so work keeps running.
            sm.update();
            assertEquals(work, sm.getCurrentBehavior());
        }
    }

    @Test
    void theAiLoopUpdatesEveryMobAtItsDistanceTierWithoutLeavingOneOut() {
        try (StandIn s = StandIn.start()) {
            s.run("join alex 0 64 0");
            List<Probe> probes = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2 * i / 12;
                // Twelve villagers stand evenly on a circle 18 blocks from the player at 0 0, and
                // one tick after each spawn its state machine is fetched to take a probe.
                Entity villager = spawn(s, EntityType.VILLAGER, 18 * Math.cos(angle), 18 * Math.sin(angle));
                s.run("tick 1");
                Probe probe = new Probe("probe", 100);
                probe.startable = true;
                SentientMobs.getInstance().getAiManager().getStateMachine(villager.getUniqueId()).registerBehavior(AIState.IDLE, probe);
                probes.add(probe);
            }
            // 18 blocks off is tier 2: an update every third pass of the loop, which runs every second tick.
            s.run("tick 300");
            for (Probe probe : probes) {
                // 300 ticks give 150 passes of the loop and so 50 tier-2 updates, and the
                // assertion asks for at least 30 to leave slack for the first ticks.
                assertTrue(probe.updates >= 30, () -> probes.stream().map(p -> p.updates).toList().toString());
            }
        }
    }

    @Test
    void atNightAVillagerWithABedIsPutBesideItAndDoesNothingElseUntilMorning() {
        try (StandIn s = StandIn.start()) {
            // The bed's head is at z 100 and its foot at z 101, and the player joins nearby.
            s.run("setblock 110 64 100 red_bed facing=north part=head", "setblock 110 64 101 red_bed facing=north part=foot",
                    "join alex 116 64 104");
            // The housed villager is spawned 20 ticks before the homeless one.
            Entity housed = spawn(s, EntityType.VILLAGER, 122, 100);
            s.run("tick 20");
            Entity homeless = spawn(s, EntityType.VILLAGER, 118, 106);
            // 2 ticks after 12990 the time is 12992, still before the 13000 night start, so the
            // state must not be SLEEPING yet; the teleport puts the villager 11.5 blocks from the
            // bed.
            s.run("time set 12990", "tp " + housed.getEntityId() + " 122 64 100", "tick 2");
            StateMachine sm = SentientMobs.getInstance().getAiManager().getStateMachine(housed.getUniqueId());
            assertNotEquals(AIState.SLEEPING, sm.getCurrentState());
            // 14 more ticks reach 13006, past the night start.
            s.run("tick 14");
            assertEquals(AIState.SLEEPING, sm.getCurrentState());
            // While SLEEPING, the machine runs no behaviour at all.
            assertEquals(null, sm.getCurrentBehavior());
            // 110.5 100.5 is the centre of the head block, and the villager, teleported to 122
            // 100, must now be within 2.5 blocks of it.
            assertTrue(distance(housed, 110.5, 100.5) < 2.5, () -> s.run("list"));
            StateMachine other = SentientMobs.getInstance().getAiManager().getStateMachine(homeless.getUniqueId());
            assertNotEquals(AIState.SLEEPING, other.getCurrentState());
            // The night runs from daily-routine.sleep-start-tick 13000 round to wake-tick 0.
            s.run("time set 24000", "tp " + housed.getEntityId() + " 122 64 100", "tick 4");
            assertTrue(distance(housed, 110.5, 100.5) > 10, () -> s.run("list"));
        }
    }
}
