/*
 * Supplies tab-completion words for /sentientmobs by position. The first word comes from a fixed
 * list of subcommands. The second comes from a list for that subcommand, or from the language
 * files on disk for setlang. A third word is offered only after platform set, from the
 * PlatformMode constants. Every list goes through matching, which keeps entries whose lowercased
 * form starts with the lowercased typed text but returns them as written, so enum names stay upper
 * case.
 */
package dev.brivitec.sentientmobs.command;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.PlatformMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Tab completion for /sentientmobs: the words SMCommand accepts at each position, filtered by
 * what has been typed so far.
 */
public class SMCommandTabCompleter implements TabCompleter {

    /**
     * Order here is the order offered: an empty first word returns all twelve entries in this
     * order.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "debug", "markjoined", "talk", "status",
            "village", "nametags", "help", "?", "createlang", "setlang", "platform");

    private final SentientMobs plugin;

    public SMCommandTabCompleter(SentientMobs plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return matching(SUBCOMMANDS, args[0]);
        }
        // Lowercased so that "Platform" or "SETLANG" pick the same branch as their lowercase
        // forms; the typed word itself is left alone.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (sub) {
                case "debug" -> matching(List.of("on", "off"), args[1]);
                case "village" -> matching(List.of("info"), args[1]);
                case "nametags" -> matching(List.of("on", "off", "clear", "status"), args[1]);
                case "platform" -> matching(List.of("set", "test", "get"), args[1]);
                case "setlang" -> matching(languageCodes(), args[1]);
                default -> Collections.emptyList();
            };
        }
        // Only the third word after platform set gets completions, e.g. "platform set p" keeps
        // PAPER and PURPUR, because matching compares lowercase forms.
        if (args.length == 3 && sub.equals("platform") && args[1].equalsIgnoreCase("set")) {
            List<String> modes = new ArrayList<>();
            for (PlatformMode mode : PlatformMode.values()) {
                modes.add(mode.name());
            }
            return matching(modes, args[2]);
        }
        return Collections.emptyList();
    }

    /** Codes of the lang/<CODE>_lang.yml files in the data folder. */
    private List<String> languageCodes() {
        List<String> codes = new ArrayList<>();
        // File.list() returns null when lang is missing or is not a directory, which leaves the
        // result empty instead of throwing.
        String[] files = new File(plugin.getDataFolder(), "lang").list();
        if (files != null) {
            for (String file : files) {
                if (file.endsWith("_lang.yml")) {
                    // Strips the suffix, so EN_lang.yml yields EN; files without the suffix are
                    // ignored.
                    codes.add(file.substring(0, file.length() - "_lang.yml".length()));
                }
            }
        }
        // Sorted so the offered codes do not depend on the order the file system lists them in.
        Collections.sort(codes);
        return codes;
    }

    private List<String> matching(List<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(option);
            }
        }
        return result;
    }
}
