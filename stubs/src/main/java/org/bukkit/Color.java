/*
 * Stand-in for Bukkit's firework colours: the ones the parts use.
 */
package org.bukkit;

public enum Color {
	RED, BLUE, YELLOW
}
