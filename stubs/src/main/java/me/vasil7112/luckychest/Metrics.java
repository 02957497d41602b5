/*
 * Stand-in for the plug-in metrics class that parts 002 and 004 start. Its statistics server
 * can't be reached from here, so start sends nothing; it logs that metrics started.
 */
package me.vasil7112.luckychest;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {
	private final Plugin plugin;

	/** Declares IOException, as the real class does when its settings file can't be read. */
	public Metrics(Plugin plugin) throws IOException {
		this.plugin = plugin;
	}

	/** Returns true once metrics are running. */
	public boolean start() {
		plugin.getLogger().info("Metrics started (stand-in: no statistics are sent).");
		return true;
	}
}
