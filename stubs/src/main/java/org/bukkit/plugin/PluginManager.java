// Stand-in for the Bukkit API, not the real one: event listeners and disabling plugins.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Registers every public @EventHandler method of the listener. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Hands the event to each handler of an enabled plugin that takes its type. */
    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.plugin.isEnabled() && handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Could not pass event to " + handler.plugin.getName(), e);
                }
            }
        }
    }

    /** Calls onDisable and cancels the plugin's tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
