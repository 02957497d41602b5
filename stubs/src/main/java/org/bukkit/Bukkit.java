/*
 * Stand-in for Bukkit's static server holder: the stand-in server sets itself here when it is
 * created, and the plug-ins reach it through getServer.
 */
package org.bukkit;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		Bukkit.server = server;
	}
}
