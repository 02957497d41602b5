/*
 * Stand-in for Bukkit's command sender: the console or a player.
 */
package org.bukkit.command;

public interface CommandSender {
	String getName();

	void sendMessage(String message);

	boolean hasPermission(String name);
}
