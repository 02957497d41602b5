/*
 * Stand-in for a Bukkit world: it only spawns the fireworks that the parts launch and drops items
 * on the ground, printing each item dropped.
 */
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;

public class World {
	private final String name;

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Spawns an entity of the given type; fireworks are the only type the stand-in has. */
	public Entity spawnEntity(Location location, EntityType type) {
		return new Firework(location);
	}

	/** Drops the item on the ground at the location. */
	public void dropItem(Location location, ItemStack item) {
		Bukkit.getServer().print("[drop] " + item + " at " + location);
	}
}
