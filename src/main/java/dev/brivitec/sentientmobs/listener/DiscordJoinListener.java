/*
 * Sends a two-line community notice to operators when they join, unless their persistent data
 * already holds a byte under this plugin's discord_joined key. Players who are not operators never
 * see it. Because the flag lives in the player's persistent data container, the check reads the
 * same state on every join, including after a restart.
 */
package dev.brivitec.sentientmobs.listener;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.MessageUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataType;

public class DiscordJoinListener implements Listener {

    private final NamespacedKey joinedKey;

    public DiscordJoinListener(SentientMobs plugin) {
        // Same key that /sentientmobs markjoined stores.
        this.joinedKey = new NamespacedKey(plugin, "discord_joined");
    }

    /**
     * Tells an op who has not run /sentientmobs markjoined about the Discord community.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only the presence of a BYTE value under the key is checked, not its content; an op
        // without it gets both lines on every join.
        if (!player.isOp() || player.getPersistentDataContainer().has(joinedKey, PersistentDataType.BYTE)) {
            return;
        }
        MessageUtil.send(player, Component.text("[SentientMobs] ", NamedTextColor.DARK_AQUA)
                .append(Component.text("Join the example_dev Discord community for support and news.", NamedTextColor.WHITE)));
        MessageUtil.send(player, Component.text("Already joined? Run ", NamedTextColor.GRAY)
                .append(Component.text("/sentientmobs markjoined", NamedTextColor.YELLOW))
                .append(Component.text(" to hide this notice.", NamedTextColor.GRAY)));
    }
}
