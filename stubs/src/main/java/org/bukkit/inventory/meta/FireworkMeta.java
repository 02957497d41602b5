/*
 * Stand-in for Bukkit's firework meta: the effects and the flight power of a firework.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta {
	private final List<FireworkEffect> effects = new ArrayList<>();
	private int power;

	public void addEffects(FireworkEffect... effects) {
		this.effects.addAll(Arrays.asList(effects));
	}

	public void setPower(int power) {
		this.power = power;
	}

	@Override
	public String toString() {
		return effects + " power " + power;
	}
}
