/*
 * Forwards every player join event to DirtTaxesPlugin.handleJoin, which shows and clears any tax
 * messages queued while that player was offline.
 */
package com.elnotor.dirttaxes;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class TaxJoinListener implements Listener {

    private final DirtTaxesPlugin plugin;

    public TaxJoinListener(DirtTaxesPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.handleJoin(event.getPlayer());
    }
}
