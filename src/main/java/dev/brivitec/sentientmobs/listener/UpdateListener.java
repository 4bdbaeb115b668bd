package dev.brivitec.sentientmobs.listener;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.update.UpdateChecker;
import dev.brivitec.sentientmobs.util.MessageUtil;

import java.util.ArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateListener implements Listener {

    private final SentientMobs plugin;
    private final UpdateChecker updateChecker;

    public UpdateListener(SentientMobs plugin, UpdateChecker updateChecker) {
        this.plugin = plugin;
        this.updateChecker = updateChecker;
    }

    /**
     * The notice goes out at most once. The first join after an update is found with an op or
     * admin online notifies every online op or admin, and later joins send nothing.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.getConfigManager().isUpdateChecksEnabled()) {
            return;
        }

        if (!plugin.getConfigManager().isUpdateNotifyOpsOnJoin()) {
            return;
        }

        if (updateChecker == null) {
            return;
        }

        if (!updateChecker.isUpdateAvailable()) {
            return;
        }

        if (updateChecker.hasNotifiedAdmins()) {
            return;
        }

        String latest = updateChecker.getLatestVersion();
        String installed = plugin.getDescription().getVersion();
        String url = updateChecker.getDownloadUrl();

        Component msg = Component.text("[SentientMobs] ", NamedTextColor.DARK_AQUA)
                .append(Component.text("Update available: v" + latest + " (installed: v" + installed + ")", NamedTextColor.WHITE))
                .append(Component.text(" — "))
                .append(Component.text(url, NamedTextColor.YELLOW));

        // Loops over a copy of the online-player collection rather than the live view.
        for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            // Ops qualify even without the sentientmobs.admin permission.
            if (!(p.isOp() || p.hasPermission("sentientmobs.admin"))) {
                continue;
            }
            MessageUtil.send(p, msg);
            // Only a join that reaches an op or admin uses up the one-time notice.
            updateChecker.setAdminsNotified(true);
        }

        if (updateChecker.hasNotifiedAdmins()) plugin.getDebugLogger().info("Admins notified about update (latest: " + latest + ")");
    }
}
