/*
 * Stand-in for a Bukkit firework: the stand-in server prints each firework, with its effects and
 * power, when its meta is set on it.
 */
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Entity {
	private FireworkMeta meta = new FireworkMeta();

	public Firework(Location location) {
		super(location);
	}

	public FireworkMeta getFireworkMeta() {
		return meta;
	}

	public void setFireworkMeta(FireworkMeta meta) {
		this.meta = meta;
		Bukkit.getServer().print("[firework] " + meta + " at " + getLocation());
	}
}
