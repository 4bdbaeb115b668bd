/*
 * Handles the plugin's admin command. It checks a single permission, picks a subcommand from the
 * first argument without regard to case, and sends it to a handler that reloads the plugin, sets
 * or toggles debug logging, prints status, or lists the commands. Handlers read state from the
 * plugin instance (debug logger, AI manager, config manager) each time they run. All replies are
 * Adventure components built by small helpers with a fixed color scheme.
 */
package dev.brivitec.sentientmobs.command;

import dev.brivitec.sentientmobs.SentientMobs;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Main command handler for SentientMobs
 */
public class BMPCommand implements CommandExecutor {
    
    /**
     * The only stored state. Every other value is fetched through it when a command runs, so
     * status output reflects the current settings.
     */
    private final SentientMobs plugin;
    
    public BMPCommand(SentientMobs plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument handling, so senders without access do
        // not even see the help text.
        if (!sender.hasPermission("sentientmobs.admin")) {
            sender.sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED));
            // Every path returns true, so Bukkit never prints the usage text from the plugin
            // descriptor; all feedback comes from these messages.
            return true;
        }
        
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
        // matching stays the same on every host.
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        
        switch (subCommand) {
            case "reload" -> handleReload(sender);
            case "debug" -> handleDebug(sender, args);
            case "status" -> handleStatus(sender);
            case "help", "?" -> sendHelp(sender);
            // Arguments after the subcommand are ignored by every handler except debug.
            default -> sender.sendMessage(Component.text("Unknown command. Use /sentientmobs help for available commands.", NamedTextColor.RED));
        }
        
        return true;
    }
    
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("=== SentientMobs Commands ===", NamedTextColor.GREEN));
        sender.sendMessage(commandLine("/sentientmobs reload", "Reload configuration"));
        sender.sendMessage(commandLine("/sentientmobs debug [on|off]", "Toggle debug mode"));
        sender.sendMessage(commandLine("/sentientmobs status", "Show plugin status"));
        sender.sendMessage(commandLine("/sentientmobs help", "Show this help"));
    }
    
    private void handleReload(CommandSender sender) {
        sender.sendMessage(Component.text("Reloading SentientMobs...", NamedTextColor.YELLOW));
        // The success message is sent only if reload returns normally; an exception here
        // propagates and skips it.
        plugin.reload();
        sender.sendMessage(Component.text("SentientMobs reloaded successfully!", NamedTextColor.GREEN));
    }
    
    private void handleDebug(CommandSender sender, String[] args) {
        // A second argument sets the state explicitly, and anything after it is ignored. For
        // example, "debug ON" lowercases to "on", which parses to true.
        if (args.length > 1) {
            Boolean enable = parseDebugMode(args[1]);
            // An unrecognized word leaves the debug state unchanged.
            if (enable == null) {
                sender.sendMessage(Component.text("Use /sentientmobs debug [on|off].", NamedTextColor.RED));
                return;
            }
            plugin.getDebugLogger().setDebugEnabled(enable);
            sender.sendMessage(Component.text("Debug mode " + (enable ? "enabled" : "disabled") + ".", NamedTextColor.GREEN));
        } else {
            // With no argument, the current state is flipped, so enabled becomes disabled and the
            // reverse.
            boolean newState = !plugin.getDebugLogger().isDebugEnabled();
            plugin.getDebugLogger().setDebugEnabled(newState);
            sender.sendMessage(Component.text("Debug mode " + (newState ? "enabled" : "disabled") + ".", NamedTextColor.GREEN));
        }
    }
    
    private void handleStatus(CommandSender sender) {
        sender.sendMessage(Component.text("=== SentientMobs Status ===", NamedTextColor.GREEN));
        sender.sendMessage(statusLine("Version", plugin.getPluginMeta().getVersion()));
        sender.sendMessage(statusLine("Active Entities", String.valueOf(plugin.getAiManager().getActiveEntityCount())));
        sender.sendMessage(statusLine("Debug Mode", plugin.getDebugLogger().isDebugEnabled() ? "Enabled" : "Disabled"));

        // Times are rounded to two decimals with a period as the separator whatever the locale, so
        // 1.234 prints as "1.23 ms".
        sender.sendMessage(statusLine("AI Update Avg", String.format(Locale.ROOT, "%.2f ms", plugin.getAiManager().getAverageUpdateTime())));
        sender.sendMessage(statusLine("AI Last Tick", String.format(Locale.ROOT, "%.2f ms", plugin.getAiManager().getLastUpdateTimeMs())));
        
        sender.sendMessage(Component.text("=== Features ===", NamedTextColor.GREEN));
        sender.sendMessage(statusLine("Zombie AI", formatStatus(plugin.getConfigManager().isZombieEnabled())));
        sender.sendMessage(statusLine("Skeleton AI", formatStatus(plugin.getConfigManager().isSkeletonEnabled())));
        sender.sendMessage(statusLine("Villager AI", formatStatus(plugin.getConfigManager().isVillagerEnabled())));
        sender.sendMessage(statusLine("Villager Defense", formatStatus(plugin.getConfigManager().isVillagerDefenseEnabled())));
        sender.sendMessage(statusLine("Pillager AI", formatStatus(plugin.getConfigManager().isPillagerEnabled())));
        sender.sendMessage(statusLine("Creeper Pathing", formatStatus(plugin.getConfigManager().isCreeperEnabled())));
        sender.sendMessage(statusLine("Spider Pathing", formatStatus(plugin.getConfigManager().isSpiderEnabled())));
        sender.sendMessage(statusLine("Iron Golem Pathing", formatStatus(plugin.getConfigManager().isIronGolemEnabled())));
    }

    /**
     * Returns a three-way result: true for on/true/enable/enabled, false for
     * off/false/disable/disabled, and null for anything else. The caller treats null as a usage
     * error. Matching ignores case.
     */
    private Boolean parseDebugMode(String rawMode) {
        String mode = rawMode.toLowerCase(Locale.ROOT);
        if (mode.equals("on") || mode.equals("true") || mode.equals("enable") || mode.equals("enabled")) {
            return true;
        }
        if (mode.equals("off") || mode.equals("false") || mode.equals("disable") || mode.equals("disabled")) {
            return false;
        }
        return null;
    }

    private Component commandLine(String command, String description) {
        return Component.text(command, NamedTextColor.YELLOW)
                .append(Component.text(" - " + description, NamedTextColor.GRAY));
    }

    /**
     * Formats the label in yellow and a plain string value in white.
     */
    private Component statusLine(String label, String value) {
        return Component.text(label + ": ", NamedTextColor.YELLOW)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    /**
     * This overload keeps the value component's own color; the feature lines use it with
     * formatStatus.
     */
    private Component statusLine(String label, Component value) {
        return Component.text(label + ": ", NamedTextColor.YELLOW).append(value);
    }

    /**
     * Enabled shows in green and Disabled in red.
     */
    private Component formatStatus(boolean enabled) {
        return Component.text(enabled ? "Enabled" : "Disabled", enabled ? NamedTextColor.GREEN : NamedTextColor.RED);
    }
}
