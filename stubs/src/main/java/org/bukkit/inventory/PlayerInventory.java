/*
 * Stand-in for a player's inventory: 36 slots. Items are added to similar stacks up to the
 * material's largest stack, then to empty slots; removal takes from similar stacks; what doesn't
 * fit, or isn't there, is handed back by argument index.
 */
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
	private final ItemStack[] contents = new ItemStack[36];

	public int getSize() {
		return contents.length;
	}

	/** Returns the stack in the slot, or null when it is empty. */
	public ItemStack getItem(int index) {
		return contents[index];
	}

	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> leftover = new HashMap<>();
		for (int i = 0; i < items.length; i++) {
			int left = items[i].getAmount();
			int max = items[i].getType().getMaxStackSize();
			for (int slot = 0; slot < contents.length && left > 0; slot++) {
				if (contents[slot] != null && contents[slot].isSimilar(items[i]) && contents[slot].getAmount() < max) {
					int moved = Math.min(left, max - contents[slot].getAmount());
					contents[slot].setAmount(contents[slot].getAmount() + moved);
					left -= moved;
				}
			}
			for (int slot = 0; slot < contents.length && left > 0; slot++) {
				if (contents[slot] == null) {
					contents[slot] = items[i].clone();
					contents[slot].setAmount(Math.min(left, max));
					left -= contents[slot].getAmount();
				}
			}
			if (left > 0) {
				leftover.put(i, rest(items[i], left));
			}
		}
		return leftover;
	}

	public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
		HashMap<Integer, ItemStack> leftover = new HashMap<>();
		for (int i = 0; i < items.length; i++) {
			int left = items[i].getAmount();
			for (int slot = 0; slot < contents.length && left > 0; slot++) {
				if (items[i].isSimilar(contents[slot])) {
					int taken = Math.min(left, contents[slot].getAmount());
					contents[slot].setAmount(contents[slot].getAmount() - taken);
					if (contents[slot].getAmount() == 0) {
						contents[slot] = null;
					}
					left -= taken;
				}
			}
			if (left > 0) {
				leftover.put(i, rest(items[i], left));
			}
		}
		return leftover;
	}

	/** True when the similar stacks add up to at least amount items. */
	public boolean containsAtLeast(ItemStack item, int amount) {
		int found = 0;
		for (ItemStack stack : contents) {
			if (item.isSimilar(stack)) {
				found += stack.getAmount();
			}
		}
		return found >= amount;
	}

	private static ItemStack rest(ItemStack item, int amount) {
		ItemStack rest = item.clone();
		rest.setAmount(amount);
		return rest;
	}
}
