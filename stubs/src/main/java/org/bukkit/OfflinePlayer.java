// Stand-in for the Bukkit API, not the real one.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();

    /** Milliseconds since the epoch when the player last left, or 0. */
    long getLastPlayed();

    /** Whether the player has left the server at least once. */
    boolean hasPlayedBefore();

    /** The online player, or null when offline. */
    Player getPlayer();
}
