/*
 * Stand-in for Bukkit's plug-in manager: the plug-ins by name, enabling and disabling them, and
 * handing events to the @EventHandler methods of registered listeners. An exception in onEnable is
 * logged and disables the plug-in; one in a handler is logged and the next handler still runs.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final Server server;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();

	public PluginManager(Server server) {
		this.server = server;
	}

	/** Returns the plug-in loaded under this name, or null. */
	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void enablePlugin(Plugin plugin) {
		plugins.put(plugin.getName(), plugin);
		((JavaPlugin) plugin).setEnabled(true);
		try {
			((JavaPlugin) plugin).onEnable();
		} catch (Throwable t) {
			server.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
			disablePlugin(plugin);
		}
	}

	/** Calls onDisable once, then drops the plug-in's listeners and scheduled tasks. */
	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) {
			return;
		}
		((JavaPlugin) plugin).setEnabled(false);
		try {
			((JavaPlugin) plugin).onDisable();
		} catch (Throwable t) {
			server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
		}
		listeners.values().removeIf(plugin::equals);
		server.getScheduler().cancelTasks(plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.put(listener, plugin);
	}

	public void callEvent(Object event) {
		for (Map.Entry<Listener, Plugin> entry : new ArrayList<>(listeners.entrySet())) {
			for (Method method : entry.getKey().getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(entry.getKey(), event);
					} catch (ReflectiveOperationException e) {
						server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
								+ entry.getValue().getName(), e instanceof InvocationTargetException ? e.getCause() : e);
					}
				}
			}
		}
	}
}
