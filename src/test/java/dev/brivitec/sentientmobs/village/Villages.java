package dev.brivitec.sentientmobs.village;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.StandIn;
import standin.server.entity.SEntity;

/**
 * Test helper: a stand-in server with a village (a bell at 30 64 30, alex near it), and the
 * plug-in as another plug-in would reach it.
 */
final class Villages {

    private static final List<StandIn> STARTED = new ArrayList<>();
    private static final Pattern SUMMONED = Pattern.compile("Summoned \\w+ (\\d+)");

    private Villages() {
    }

    /**
     * A server in a new folder whose config.yml is the plug-in's own with the edits made before
     * it starts: pairs of a text in it and its replacement.
     */
    static StandIn start(String... edits) {
        try (InputStream defaults = Villages.class.getResourceAsStream("/config.yml")) {
            Path folder = Files.createTempDirectory("village");
            String config = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < edits.length; i += 2) {
                if (!config.contains(edits[i])) throw new IllegalArgumentException("config.yml has no " + edits[i]);
                config = config.replace(edits[i], edits[i + 1]);
            }
            Files.createDirectories(folder.resolve("plugins/SentientMobs"));
            Files.writeString(folder.resolve("plugins/SentientMobs/config.yml"), config);
            return restart(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

    static SentientMobs plugin(StandIn standIn) {
        return (SentientMobs) standIn.server().getPluginManager().getPlugin("SentientMobs");
    }

    static Village only(StandIn standIn) {
        return plugin(standIn).getVillageManager().getVillages().iterator().next();
    }

    /** Summons the entity and returns its id. */
    static int summon(StandIn standIn, String type, double x, double y, double z) {
        Matcher matcher = SUMMONED.matcher(standIn.run("summon " + type + " " + x + " " + y + " " + z));
        if (!matcher.find()) throw new AssertionError("nothing summoned: " + standIn.output());
        return Integer.parseInt(matcher.group(1));
    }

    static SEntity entity(StandIn standIn, int id) {
        return standIn.server().world().entities().stream().filter(e -> e.getEntityId() == id).findFirst().orElse(null);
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
