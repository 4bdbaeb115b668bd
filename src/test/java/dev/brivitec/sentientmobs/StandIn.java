package dev.brivitec.sentientmobs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;

import standin.server.StandInServer;
import standin.server.entity.SEntity;

/**
 * Test helper: the stand-in server in a folder, with the packaged plug-in jar in its plugins/ as
 * stubs/start.sh puts it there, driven by console lines; what it prints is kept for the checks.
 */
public final class StandIn implements AutoCloseable {

    private static final Pattern SUMMONED = Pattern.compile("Summoned \\S+ (\\d+)");

    private final Path folder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server;

    private StandIn(Path folder) {
        this.folder = folder;
        this.server = new StandInServer(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** A server in a new temporary folder; jars name system properties that give more plug-in jars for plugins/. */
    public static StandIn start(String... jars) {
        try {
            return start(Files.createTempDirectory("standin"), jars);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A server in a new folder whose config.yml is the plug-in's own with edits made before it
     * first reads it: pairs of a text in it and its replacement.
     */
    public static StandIn startWith(String... edits) {
        try (InputStream defaults = StandIn.class.getResourceAsStream("/config.yml")) {
            Path folder = Files.createTempDirectory("standin");
            String config = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < edits.length; i += 2) {
                if (!config.contains(edits[i])) throw new IllegalArgumentException("config.yml has no " + edits[i]);
                config = config.replace(edits[i], edits[i + 1]);
            }
            Files.createDirectories(folder.resolve("plugins/SentientMobs"));
            Files.writeString(folder.resolve("plugins/SentientMobs/config.yml"), config);
            return start(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A server in the folder, keeping what an earlier server saved there. */
    public static StandIn start(Path folder, String... jars) {
        try {
            Files.createDirectories(folder.resolve("plugins"));
            for (String property : Stream.concat(Stream.of("plugin.jar"), Stream.of(jars)).toList()) {
                Path jar = Path.of(System.getProperty(property));
                Files.copy(jar, folder.resolve("plugins").resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            StandIn standIn = new StandIn(folder);
            standIn.server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path folder() {
        return folder;
    }

    public StandInServer server() {
        return server;
    }

    /** Runs the console lines and returns what was printed meanwhile. */
    public String run(String... lines) {
        int from = printed.size();
        for (String line : lines) {
            server.console(line);
        }
        return printed.toString(StandardCharsets.UTF_8).substring(printedChars(from));
    }

    private int printedChars(int bytes) {
        return new String(printed.toByteArray(), 0, bytes, StandardCharsets.UTF_8).length();
    }

    /** Summons the entity and returns its id. */
    public int summon(String type, double x, double y, double z) {
        Matcher summoned = SUMMONED.matcher(run("summon " + type + " " + x + " " + y + " " + z));
        if (!summoned.find()) throw new AssertionError("nothing summoned: " + output());
        return Integer.parseInt(summoned.group(1));
    }

    /** The plug-in as another plug-in would reach it, through the plugin manager. */
    public SentientMobs plugin() {
        return (SentientMobs) server.getPluginManager().getPlugin("SentientMobs");
    }

    /** The entity with this id, or null when it is gone. */
    public SEntity entity(int id) {
        return server.world().entities().stream().filter(e -> e.getEntityId() == id).findFirst().orElse(null);
    }

    /** Fails unless the printed text holds every part. */
    public static void assertShows(String printed, String... parts) {
        for (String part : parts) {
            Assertions.assertTrue(printed.contains(part), () -> "missing '" + part + "' in:\n" + printed);
        }
    }

    /** Everything printed since the start. */
    public String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Stops the server (disabling the plug-in, saving the world), once. */
    @Override
    public void close() {
        server.stop();
    }
}
