// Stand-in for a Minecraft server, not the real one: it loads plugins from their plugin.yml, gives
// them players, a console, an economy service and 20 ticks a second, all on one thread.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StubServer {

    public final File folder;
    /** Everyone who has joined, by name. */
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    /** plugin.yml's default of each declared permission node. */
    public final Map<String, Object> permissionDefaults = new HashMap<>();
    /** Every message the console got, kept for tests. */
    public final List<String> consoleMessages = new ArrayList<>();
    /** The console holds every permission. */
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };
    /** The economy service, or null when the server runs without one. */
    public final Economy economy;

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private boolean running = true;

    public StubServer(File folder, boolean withEconomy) {
        this.folder = folder;
        this.economy = withEconomy ? new Economy() : null;
        if (withEconomy) {
            servicesManager.register(Economy.class, economy);
        }
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Loads the plugin that the loader's plugin.yml names, then enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(name -> commands.put(name.toLowerCase(), new PluginCommand(plugin)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((node, permission) -> permissionDefaults.put(node, permission.get("default")));
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Runs one console line and returns the messages the console got from it. */
    public List<String> console(String line) {
        int before = consoleMessages.size();
        String[] words = line.trim().split(" +", 3);
        Player player = words.length > 1 ? players.get(words[1]) : null;
        if (line.endsWith("\t")) {
            String[] typed = line.substring(0, line.length() - 1).stripLeading().replaceFirst("^/", "").split(" ", -1);
            PluginCommand command = enabledCommand(typed[0]);
            if (command != null && command.completer != null) {
                console.sendMessage(String.valueOf(command.completer.onTabComplete(
                        console, command, typed[0], Arrays.copyOfRange(typed, 1, typed.length))));
            }
        } else if (words[0].equals("stop")) {
            stop();
        } else if (words[0].equals("join") && words.length == 2) {
            player = players.computeIfAbsent(words[1], Player::new);
            player.online = true;
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if (words[0].equals("quit") && player != null) {
            player.online = false;
            player.lastPlayed = System.currentTimeMillis();
        } else if (words[0].matches("op|deop") && player != null) {
            player.op = words[0].equals("op");
        } else if (words[0].equals("as") && player != null && player.online && words.length == 3) {
            dispatch(player, words[2]);
        } else if (!line.isBlank()) {
            dispatch(console, line);
        }
        return List.copyOf(consoleMessages.subList(before, consoleMessages.size()));
    }

    /** Runs a plugin command, or the economy's `cmi money set <name> <amount>`, as the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = enabledCommand(words[0]);
        if (command != null && command.executor != null) {
            return command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        if (economy != null && words.length == 5 && commandLine.trim().startsWith("cmi money set ")
                && players.containsKey(words[3]) && words[4].matches("-?\\d+(\\.\\d+)?")) {
            economy.balances.put(players.get(words[3]).getUniqueId(), Double.parseDouble(words[4]));
            return true;
        }
        sender.sendMessage("Unknown command: " + commandLine);
        return false;
    }

    /** The command with that label, or null when none is declared or its plugin is disabled. */
    private PluginCommand enabledCommand(String label) {
        PluginCommand command = commands.get(label.toLowerCase());
        return command != null && command.plugin.isEnabled() ? command : null;
    }

    /** Advances the given number of ticks at once. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Disables every plugin; the main loop then ends. */
    public void stop() {
        plugins.forEach(pluginManager::disablePlugin);
        running = false;
    }

    /** Starts in the working folder with the jars in plugins/, reading console lines from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StubServer server = new StubServer(new File("."), true);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StubServer.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server all the same.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (server.running) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line != null) {
                server.console(line);
            } else {
                server.tick(1);
                nextTick += 50_000_000L;
            }
        }
    }
}
