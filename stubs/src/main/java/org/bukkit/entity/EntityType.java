/*
 * Stand-in for Bukkit's entity types: the one the parts spawn.
 */
package org.bukkit.entity;

public enum EntityType {
	FIREWORK
}
