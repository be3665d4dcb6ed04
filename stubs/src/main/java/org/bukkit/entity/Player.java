// Stand-in for the Bukkit API, not the real one: one player of the stand-in server, online or not.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {

    /** Permission nodes granted to this player on top of plugin.yml's defaults. */
    public final Set<String> granted = new HashSet<>();
    /** Every message this player got, kept for tests. */
    public final List<String> messages = new ArrayList<>();
    public boolean online;
    public boolean op;
    public long lastPlayed;

    private final String name;
    private final UUID uuid;

    public Player(String name) {
        this.name = name;
        // As offline-mode servers derive it, so the same name keeps its UUID across restarts.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public boolean hasPlayedBefore() {
        return lastPlayed > 0;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    /** A granted node, else plugin.yml's default for it; undeclared nodes are for ops only. */
    @Override
    public boolean hasPermission(String node) {
        if (granted.contains(node)) {
            return true;
        }
        return switch (String.valueOf(Bukkit.getServer().permissionDefaults.get(node))) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }
}
