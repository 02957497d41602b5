/*
 * Stand-in for a Bukkit entity: something spawned at a location.
 */
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class Entity {
	private final Location location;

	protected Entity(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
}
