/*
 * Integration tests that start a server with the plugin in a fresh temporary folder and type
 * /sentientmobs commands at its console or as joined players. They check the printed text and the
 * files under plugins/SentientMobs. Each test owns its server through try-with-resources, so the
 * server stops even when an assertion fails. Console lines such as join, summon, tick, list, perm,
 * as and tab belong to the test server, not to the plugin.
 */
package dev.brivitec.sentientmobs.admin;

import static dev.brivitec.sentientmobs.StandIn.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.util.PathfinderCompat;

/** J02 to J08 and J10: /sentientmobs run from the console. */
class AdminCommandsIT {

    @Test
    void helpListsTheCommandsAndAnUnknownSubcommandIsTold() {
        try (StandIn s = StandIn.start()) {
            for (String line : new String[] {"sentientmobs", "sentientmobs help", "sentientmobs ?"}) {
                // The bare command, help and ? must each print the same help block.
                assertShows(s.run(line), "=== SentientMobs Commands ===", "/sentientmobs reload - Reload configuration",
                        "/sentientmobs nametags <on|off|clear> - Show, hide, or remove villager name tags", "/talk <message> - Talk to a nearby villager");
            }
            assertShows(s.run("sentientmobs foo"), "Unknown command. Use /sentientmobs help for available commands.");
        }
    }

    @Test
    void reloadTakesUpASettingChangedInConfigYml() throws Exception {
        try (StandIn s = StandIn.start()) {
            Path config = s.folder().resolve("plugins/SentientMobs/config.yml");
            // The edit is made on disk after startup, so a disabled zombie AI can only come from
            // the reload; a zombie summoned afterwards then leaves Active Entities at 0.
            Files.writeString(config, Files.readString(config).replace("zombie:\n  enabled: true", "zombie:\n  enabled: false"));
            String out = s.run("join alex 0 64 0", "sentientmobs reload", "summon zombie 5 64 5", "tick 10", "sentientmobs status");
            assertShows(out, "Reloading SentientMobs...", "Configuration and language reloaded successfully.", "Zombie AI: Disabled",
                    "Active Entities: 0");
        }
    }

    @Test
    void aReloadThatCannotReadItsFilesLeavesThePluginRunning() throws Exception {
        try (StandIn s = StandIn.start()) {
            Path data = s.folder().resolve("plugins/SentientMobs");
            // Replacing the lang folder with a plain file makes the language load fail, and the
            // unclosed bracket makes config.yml invalid YAML.
            Files.delete(data.resolve("lang/EN_lang.yml"));
            Files.delete(data.resolve("lang"));
            Files.writeString(data.resolve("lang"), "not a folder");
            Files.writeString(data.resolve("config.yml"), "zombie: [broken\n");
            String out = s.run("sentientmobs reload", "sentientmobs status");
            // Without its language file the reply is the built-in default text; the defaults stand in for the broken config.
            assertShows(out, "Cannot load", "Configuration and language reloaded successfully.", "=== SentientMobs Status ===", "Zombie AI: Enabled");
            // The reload must log the failure yet still answer status, with no command error
            // reaching the console.
            assertFalse(out.contains("An internal error occurred"), out);
        }
    }

    @Test
    void debugOnOffToggleAndAWrongWord() {
        try (StandIn s = StandIn.start()) {
            assertShows(s.run("sentientmobs debug on", "sentientmobs status"), "Debug mode enabled.", "Debug Mode: Enabled");
            assertShows(s.run("sentientmobs debug off", "sentientmobs status"), "Debug mode disabled.", "Debug Mode: Disabled");
            // debug with no word turns the mode on, while an unknown word is refused and leaves it
            // as it was, here still enabled.
            assertShows(s.run("sentientmobs debug"), "Debug mode enabled.");
            assertShows(s.run("sentientmobs debug maybe", "sentientmobs status"), "Use /sentientmobs debug [on|off].", "Debug Mode: Enabled");
        }
    }

    @Test
    void statusShowsVersionEntitiesTimingsAndSwitches() {
        try (StandIn s = StandIn.start()) {
            String out = s.run("join alex 0 64 0", "summon zombie 4 64 4", "tick 10", "sentientmobs status");
            // One zombie near a joined player counts as one active entity; the timing lines are
            // matched only up to their labels because their numbers vary from run to run.
            assertShows(out, "=== SentientMobs Status ===", "Version: 2.5.0", "Active Entities: 1", "Debug Mode: Disabled", "AI Update Avg: ",
                    "AI Last Tick: ", "=== Features ===", "Zombie AI: Enabled", "Iron Golem Pathing: Enabled", "Managed Villages: 0",
                    "Villager Name Tags: Enabled");
        }
    }

    @Test
    void platformGetTestSetAndTheNavigatorTheEffectivePlatformPicks() throws Exception {
        try (StandIn s = StandIn.start()) {
            // FOO is refused with the list of valid names, and the detected and effective
            // platforms both stay PAPER.
            assertShows(s.run("sentientmobs platform get", "sentientmobs platform test", "sentientmobs platform set FOO"),
                    "Detected: PAPER", "Effective: PAPER", "=== Platform Test ===", "LivingEntity.lookAt(Location): Yes",
                    "Invalid mode: FOO. Valid: AUTO, FOLIA, PAPER, PURPUR, SPIGOT, CRAFTBUKKIT");
            assertShows(s.run("sentientmobs platform set SPIGOT", "sentientmobs platform get"), "Platform mode set to SPIGOT. Reloading...",
                    "Configuration reloaded", "Platform mode updated and plugin reloaded.", "Effective: SPIGOT",
                    "Note: effective platform is overridden by configuration.");
            // platform set writes the chosen mode into config.yml before the reload it triggers.
            assertTrue(Files.readString(s.folder().resolve("plugins/SentientMobs/config.yml")).contains("mode: SPIGOT"));
            // No player is near, so only the call below moves the zombie: Spigot gets the plug-in's own navigator.
            Mob zombie = (Mob) s.server().spawn(EntityType.ZOMBIE, new Location(s.server().world(), 0, 64, 0));
            // Under SPIGOT the server pathfinder gets no path, yet the zombie must move more than
            // one block toward x=10 in 40 ticks, so the movement comes from the plugin's own
            // navigator.
            PathfinderCompat.moveTo(zombie, new Location(s.server().world(), 10, 64, 0), 1.0);
            s.run("tick 40");
            assertFalse(zombie.getPathfinder().hasPath());
            assertTrue(zombie.getLocation().getX() > 1, zombie.getLocation().toString());
            // Clears that navigator before switching back, so it cannot keep pushing the zombie
            // during the PAPER checks.
            PathfinderCompat.stopAllNavigators();
            assertShows(s.run("sentientmobs platform set PAPER", "sentientmobs platform get"), "Effective: PAPER");
            PathfinderCompat.moveTo(zombie, new Location(s.server().world(), 0, 64, 10), 1.0);
            // Under PAPER the same call hands the path to the server pathfinder instead.
            assertTrue(zombie.getPathfinder().hasPath());
            // A stop on Paper also ends the plug-in's own navigator (here one the Spigot mode started).
            s.run("sentientmobs platform set SPIGOT");
            PathfinderCompat.moveTo(zombie, new Location(s.server().world(), -30, 64, 0), 1.0);
            s.run("sentientmobs platform set PAPER");
            PathfinderCompat.stopPathfinding(zombie);
            double stoppedAt = zombie.getLocation().getX();
            s.run("tick 40");
            // Less than one block of drift in 40 ticks after stopPathfinding shows that the
            // navigator heading for x=-30 was ended as well.
            assertTrue(Math.abs(zombie.getLocation().getX() - stoppedAt) < 1, zombie.getLocation().toString());
        }
    }

    @Test
    void createlangCopiesEnglishAndSetlangSwitchesToIt() throws Exception {
        try (StandIn s = StandIn.start()) {
            // The second createlang de must refuse to overwrite; the code is upper-cased both in
            // the file name DE_lang.yml and in the language setting.
            assertShows(s.run("sentientmobs createlang de", "sentientmobs createlang de", "sentientmobs setlang de"),
                    "Language file DE_lang.yml created successfully.", "Language file DE_lang.yml already exists.", "Language set to DE.");
            Path data = s.folder().resolve("plugins/SentientMobs");
            // The new file must match the English file text for text.
            assertEquals(Files.readString(data.resolve("lang/EN_lang.yml")), Files.readString(data.resolve("lang/DE_lang.yml")));
            assertTrue(Files.readString(data.resolve("config.yml")).contains("language: DE"));
            // A player without admin rights can neither create a language file nor switch to one.
            String out = s.run("join bob 0 64 0", "as bob sentientmobs createlang fr", "as bob sentientmobs setlang en");
            assertShows(out, "[to bob] You don't have permission to use this command.");
            assertFalse(Files.exists(data.resolve("lang/FR_lang.yml")));
            assertTrue(Files.readString(data.resolve("config.yml")).contains("language: DE"));
            // A language file that lacks a message gets the built-in text for it.
            Path de = data.resolve("lang/DE_lang.yml");
            // With (?m) the ^ matches at each line start, so only the indented lang-set line is
            // removed; setlang must still print the English reply for it.
            Files.writeString(de, Files.readString(de).replaceAll("(?m)^  lang-set: .*\n", ""));
            assertShows(s.run("sentientmobs setlang de"), "Language set to DE.");
        }
    }

    @Test
    void nametagsOnOffClearAndStatus() {
        try (StandIn s = StandIn.start()) {
            // After 20 ticks each summoned villager has a name, which list prints as name=".
            assertShows(s.run("join alex 0 64 0", "summon villager 3 64 3", "summon villager 3 64 -3", "tick 20", "list"), "VILLAGER", "name=\"");
            String out = s.run("sentientmobs nametags off", "list");
            // off keeps the names but marks them hidden, and the count covers both villagers.
            assertShows(out, "Villager name tags hidden (2 villagers updated).", "\"(hidden)");
            out = s.run("sentientmobs nametags on", "list");
            assertShows(out, "Villager name tags visible (2 villagers updated).", "name=\"");
            assertFalse(out.contains("(hidden)"), out);
            out = s.run("sentientmobs nametags clear", "list", "sentientmobs nametags status");
            // clear removes the names entirely, and status then reports the name tag feature as
            // disabled.
            assertShows(out, "Removed SentientMobs names from 2 villagers.", "Villager Name Tags: Disabled");
            assertFalse(out.contains("name=\""), out);
        }
    }

    @Test
    void villageInfoAsksForTheInfoPermission() {
        try (StandIn s = StandIn.start()) {
            // bob is refused before perm grants the node and reaches the command afterwards, which
            // finds no managed village around him.
            String out = s.run("join bob 0 64 0", "as bob sentientmobs village info", "perm bob sentientmobs.info", "as bob sentientmobs village info");
            assertShows(out, "[to bob] You don't have permission to use this command.", "[to bob] No managed village was found nearby.");
        }
    }

    @Test
    void tabCompletesSubcommandsAndPlatformWordsByWhatIsTyped() {
        try (StandIn s = StandIn.start()) {
            // A trailing space makes the last typed word empty, so every candidate is offered in
            // list order.
            assertShows(s.run("tab sentientmobs "), "reload debug markjoined talk status village nametags help ? createlang setlang platform");
            assertShows(s.run("tab sentientmobs platform "), "set test get");
            // Only the two modes starting with P remain, in enum order.
            assertEquals("PAPER PURPUR", s.run("tab sentientmobs platform set p").strip());
            assertEquals("status", s.run("tab sentientmobs st").strip());
        }
    }
}
