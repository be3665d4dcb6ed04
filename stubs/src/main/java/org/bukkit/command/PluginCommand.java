// Stand-in for the Bukkit API, not the real one: a command declared in a plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {

    public final JavaPlugin plugin;
    public CommandExecutor executor;
    public TabCompleter completer;

    public PluginCommand(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
