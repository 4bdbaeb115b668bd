package dev.brivitec.sentientmobs.listener;

import dev.brivitec.sentientmobs.SentientMobs;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BlockListener implements Listener {

    private final SentientMobs plugin;

    public BlockListener(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Every block break that goes through is forwarded; removeVillageByChest decides whether the
     * block matters. A break another plug-in cancelled leaves the chest, so it is not seen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Breaks are ignored while the village manager is not set.
        if (plugin.getVillageManager() == null) {
            return;
        }
        plugin.getVillageManager().removeVillageByChest(event.getBlock());
    }
}
