/*
 * Stand-in for Bukkit's item stack: a material, an amount, a data value and a meta. Stacks are
 * similar when all but the amount match; getItemMeta hands out a copy that counts only once set
 * back with setItemMeta.
 */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
	private final Material type;
	private int amount;
	private short durability;
	private ItemMeta meta;

	public ItemStack(Material type, int amount) {
		this(type, amount, (short) 0);
	}

	public ItemStack(Material type, int amount, short damage) {
		if (type == null) {
			throw new IllegalArgumentException("Material cannot be null");
		}
		this.type = type;
		this.amount = amount;
		this.durability = damage;
	}

	public Material getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public short getDurability() {
		return durability;
	}

	public void setDurability(short durability) {
		this.durability = durability;
	}

	public boolean hasItemMeta() {
		return meta != null && !meta.isEmpty();
	}

	public ItemMeta getItemMeta() {
		return meta == null ? new ItemMeta() : meta.clone();
	}

	public boolean setItemMeta(ItemMeta itemMeta) {
		meta = itemMeta == null ? null : itemMeta.clone();
		return true;
	}

	/** Adds the enchantment; like Bukkit's, it refuses a level outside 1 to the enchantment's highest. */
	public void addEnchantment(Enchantment ench, int level) {
		if (level < 1 || level > ench.getMaxLevel()) {
			throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level
					+ ", bounds are 1 to " + ench.getMaxLevel() + ")");
		}
		if (meta == null) {
			meta = new ItemMeta();
		}
		meta.getEnchants().put(ench, level);
	}

	public boolean isSimilar(ItemStack stack) {
		return stack != null && type == stack.type && durability == stack.durability
				&& getItemMeta().equals(stack.getItemMeta());
	}

	@Override
	public ItemStack clone() {
		ItemStack stack = new ItemStack(type, amount, durability);
		stack.setItemMeta(meta);
		return stack;
	}

	/** The stand-in console's form: amount, material, data value, display name and enchantments. */
	@Override
	public String toString() {
		ItemMeta itemMeta = getItemMeta();
		return amount + " x " + type + ":" + durability + ", name: "
				+ (itemMeta.hasDisplayName() ? itemMeta.getDisplayName() : "-") + ", enchantments: " + itemMeta.getEnchants();
	}
}
