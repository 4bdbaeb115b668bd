package dev.brivitec.sentientmobs.village;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.brivitec.sentientmobs.StandIn;

/**
 * Test helper: a stand-in server with a village (a bell at 30 64 30, alex near it).
 */
final class Villages {

    private static final List<StandIn> STARTED = new ArrayList<>();

    private Villages() {
    }

    /**
     * A server in a new folder whose config.yml is the plug-in's own with the edits made before
     * it starts: pairs of a text in it and its replacement.
     */
    static StandIn start(String... edits) {
        StandIn standIn = StandIn.startWith(edits);
        STARTED.add(standIn);
        return standIn;
    }

    /** A server on the folder, keeping what an earlier one saved there; stopAll stops it. */
    static StandIn restart(Path folder) {
        StandIn standIn = StandIn.start(folder);
        STARTED.add(standIn);
        return standIn;
    }

    /** Stops the servers still running, so that a failed test leaves no listeners behind. */
    static void stopAll() {
        STARTED.forEach(StandIn::close);
        STARTED.clear();
    }

    /** A server with the bell's village and alex (op) beside it. */
    static StandIn village(String... edits) {
        StandIn standIn = start(edits);
        standIn.run("setblock 30 64 30 BELL", "join alex 35 64 35 op", "tick 40");
        return standIn;
    }

    static Village only(StandIn standIn) {
        return standIn.plugin().getVillageManager().getVillages().iterator().next();
    }

    /** Lets wall-clock time pass, as it does between ticks on a real server, then runs the ticks. */
    static String later(StandIn standIn, long millis, int ticks) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return standIn.run("tick " + ticks);
    }
}
