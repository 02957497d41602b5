/*
 * Stand-in for Bukkit's plug-in: what the server and other plug-ins ask of one.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
	String getName();

	File getDataFolder();

	Logger getLogger();

	boolean isEnabled();
}
