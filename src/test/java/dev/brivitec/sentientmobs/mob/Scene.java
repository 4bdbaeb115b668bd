package dev.brivitec.sentientmobs.mob;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.brivitec.sentientmobs.StandIn;

/** Test helper: summons, reads an entity's line of the list verb, edits the plug-in's files. */
final class Scene {

    private Scene() {
    }

    /** The entity's line of the list verb, or "" when it is gone. */
    static String line(StandIn server, int id) {
        for (String line : server.run("list").split("\n")) {
            if (line.startsWith(id + " ")) return line;
        }
        return "";
    }

    /** x, y, z of the entity. */
    static double[] at(StandIn server, int id) {
        String[] words = line(server, id).split(" ");
        return new double[] {Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])};
    }

    static double distance(double[] a, double x, double z) {
        return Math.hypot(a[0] - x, a[2] - z);
    }

    static double health(StandIn server, int id) {
        Matcher m = Pattern.compile("hp=([0-9.]+)/").matcher(line(server, id));
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /**
     * Two villages (bells at x -20 and 20) saved with the relationship in villages.yml, and the
     * server started again on that folder.
     */
    static StandIn twoVillages(String relationship) {
        Path folder;
        try (StandIn first = StandIn.start()) {
            first.run("setblock -20 64 0 bell", "setblock 20 64 0 bell", "join alex 0 64 0", "tick 40");
            folder = first.folder();
        }
        Path file = folder.resolve("plugins/SentientMobs/villages.yml");
        try {
            String text = Files.readString(file);
            Matcher ids = Pattern.compile("(?m)^  ([0-9a-f-]{36}):$").matcher(text);
            String a = ids.find() ? ids.group(1) : null;
            String b = ids.find() ? ids.group(1) : null;
            text = text.replace("  " + a + ":\n", "  " + a + ":\n    relationships:\n      " + b + ": " + relationship + "\n")
                    .replace("  " + b + ":\n", "  " + b + ":\n    relationships:\n      " + a + ": " + relationship + "\n");
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return StandIn.start(folder);
    }

    /** Replaces text in a file of plugins/SentientMobs. */
    static void edit(StandIn server, String file, String from, String to) {
        Path path = server.folder().resolve("plugins/SentientMobs").resolve(file);
        try {
            String text = Files.readString(path);
            if (!text.contains(from)) throw new AssertionError(file + " lacks " + from);
            Files.writeString(path, text.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
