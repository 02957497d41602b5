/*
 * Stand-in for a Bukkit world: it only spawns the fireworks that the parts launch.
 */
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;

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
}
