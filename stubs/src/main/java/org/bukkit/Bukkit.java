// Stand-in for the Bukkit API, not the real one: static access to the one running stand-in server.
package org.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import stub.StubServer;

public final class Bukkit {

    private static StubServer server;

    private Bukkit() {
    }

    public static StubServer getServer() {
        return server;
    }

    public static void setServer(StubServer running) {
        server = running;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server.players.values().toArray(new OfflinePlayer[0]);
    }

    public static List<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }

    /** Answers any name: one who never joined gets a new player who has not played before. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.players.getOrDefault(name, new Player(name));
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }
}
