// Stand-in for the Bukkit API, not the real one: the base of a plugin loaded by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import stub.StubServer;

public abstract class JavaPlugin {

    private StubServer server;
    private String name;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server's loader before the plugin is enabled. */
    public final void init(StubServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() {
        return name;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public StubServer getServer() {
        return server;
    }

    /** plugins/&lt;name&gt;/ under the server's folder. */
    public File getDataFolder() {
        return new File(server.folder, "plugins/" + name);
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String command) {
        return server.commands.get(command.toLowerCase());
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    /** Copies the jar's config.yml into the data folder unless the file is already there. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (!file.exists()) {
            getDataFolder().mkdirs();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
