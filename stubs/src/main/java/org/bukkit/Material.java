/*
 * Stand-in for Bukkit's item materials: the ones the parts name in their code and default
 * configs, each with its largest stack.
 */
package org.bukkit;

public enum Material {
	ANVIL, APPLE, ARROW, BED(1), BEDROCK, CACTUS, CHEST, DIAMOND_SPADE(1), DIAMOND_SWORD(1), DIODE, DIRT,
	FEATHER, SKULL_ITEM;

	private final int maxStackSize;

	Material() {
		this(64);
	}

	Material(int maxStackSize) {
		this.maxStackSize = maxStackSize;
	}

	public int getMaxStackSize() {
		return maxStackSize;
	}

	/** Returns the material with exactly this name, or null when there is none. */
	public static Material getMaterial(String name) {
		for (Material material : values()) {
			if (material.name().equals(name)) {
				return material;
			}
		}
		return null;
	}
}
