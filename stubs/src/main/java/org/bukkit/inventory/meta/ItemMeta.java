/*
 * Stand-in for Bukkit's item meta: an item's display name and enchantments. Two metas are equal
 * when both match, and a meta with neither is empty.
 */
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {
	private String displayName;
	private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

	public boolean hasDisplayName() {
		return displayName != null;
	}

	/** Returns the display name, or null when none is set. */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public Map<Enchantment, Integer> getEnchants() {
		return enchants;
	}

	public boolean isEmpty() {
		return displayName == null && enchants.isEmpty();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ItemMeta && Objects.equals(displayName, ((ItemMeta) other).displayName)
				&& enchants.equals(((ItemMeta) other).enchants);
	}

	@Override
	public int hashCode() {
		return Objects.hash(displayName, enchants);
	}

	@Override
	public ItemMeta clone() {
		try {
			ItemMeta meta = (ItemMeta) super.clone();
			meta.enchants = new LinkedHashMap<>(enchants);
			return meta;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
