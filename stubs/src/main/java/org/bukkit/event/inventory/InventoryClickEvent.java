/*
 * Stand-in for Bukkit's inventory click: who clicked, the item in the clicked slot (null when the
 * slot is empty), whether shift was held, and whether a handler cancelled it.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
	private final Player whoClicked;
	private final ItemStack currentItem;
	private final boolean shiftClick;
	private boolean cancelled;

	public InventoryClickEvent(Player whoClicked, ItemStack currentItem, boolean shiftClick) {
		this.whoClicked = whoClicked;
		this.currentItem = currentItem;
		this.shiftClick = shiftClick;
	}

	public Player getWhoClicked() {
		return whoClicked;
	}

	public ItemStack getCurrentItem() {
		return currentItem;
	}

	public boolean isShiftClick() {
		return shiftClick;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
