/*
 * Clears the state kept per player by the villager dialogue AI, the community chest manager and
 * the village politics manager when that player quits, so a rejoin starts without it.
 */
package dev.brivitec.sentientmobs.listener;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final SentientMobs plugin;

    public PlayerListener(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Drops the player-keyed state of the dialogue, chest and politics managers when a player
     * leaves.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        VillagerDialogueAI.forgetPlayer(playerId);
        // Each manager getter is null-checked, so a missing manager is skipped while the others
        // are still cleared; the dialogue cleanup is a static call with no such check.
        if (plugin.getCommunityChestManager() != null) {
            plugin.getCommunityChestManager().forgetPlayer(playerId);
        }
        if (plugin.getVillagePoliticsManager() != null) {
            plugin.getVillagePoliticsManager().forgetPlayer(playerId);
        }
    }
}
