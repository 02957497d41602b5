/*
 * Turns a shift-clicked chest plus a configured key item into a random reward that arrives after a
 * one-second-per-step countdown. When ChestName is set, the chest must carry that display name,
 * ignoring letter case. When ChestName is NOTHING, the chest must have no item meta at all. On a
 * match the click is cancelled, one chest and one key are taken, and a reward number is drawn.
 * Four chained sync tasks then send three countdown messages, build the reward from the Rewards
 * section, hand it over and may launch fireworks. The plugin reference is static, so every
 * instance and every scheduled task shares it.
 */
package me.vasil7112.luckychest;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class LuckyUnbox implements Listener {

	/**
	 * Static, so each constructor call replaces it for all instances and for any countdown tasks
	 * still pending.
	 */
	protected static Main plugin;

	public LuckyUnbox(Main plugin) {
		// The parameter is not read; Main.Instance must already hold the plugin when this listener
		// is constructed.
		LuckyUnbox.plugin = Main.Instance;
	}

	@SuppressWarnings("deprecation")
	@EventHandler
	public void onInventoryClick(InventoryClickEvent e) {

		// The clicker is cast to Player and captured by the countdown tasks, which keep sending to
		// this same player until the reward step.
		Player player = (Player) e.getWhoClicked();

		// Rebuilt on every click from the Key material name. containsAtLeast compares stacks by
		// type and meta, so only keys without extra meta count toward the one required.
		ItemStack key = new ItemStack(
				Material.getMaterial(plugin.getConfig().getString("Key")), 1);
		// A one-item template; removeItem uses it to take exactly one chest from the player's
		// inventory.
		ItemStack chest = new ItemStack(Material.CHEST, 1);

		// Clicks without shift fall through untouched and are not cancelled.
		if (e.isShiftClick()) {
			// NOTHING selects the unnamed-chest mode in the else branch; any other value demands a
			// chest renamed to that text.
			if (!plugin.getConfig().getString("ChestName").equals("NOTHING")) {
				// The key must be somewhere in the player's inventory, and the clicked item must
				// be a chest carrying a display name matching ChestName, compared without case.
				// Only a shift-click in a player inventory view reaches this point.
				if (player.getInventory().containsAtLeast(key, 1)
						&& e.getCurrentItem().getType() == Material.CHEST
						&& e.getCurrentItem().hasItemMeta()
						&& e.getCurrentItem().getItemMeta().hasDisplayName()
						&& e.getCurrentItem()
								.getItemMeta()
								.getDisplayName()
								.equalsIgnoreCase(
										plugin.getConfig().getString(
												"ChestName"))) {
					// Cancelling stops the shift-click from moving the chest, and it happens
					// before anything is removed.
					e.setCancelled(true);
					// To removeItem, the chest stack is only equal to the named chest when its
					// meta matches, so the clicked chest's name, in its own letter case, is copied
					// onto this one-item template before it is removed.
					ItemMeta chestmeta = chest.getItemMeta();
					chestmeta.setDisplayName(e.getCurrentItem().getItemMeta()
							.getDisplayName());
					chest.setItemMeta(chestmeta);
					// Removes one chest and one key. removeItem matches by equal item and amount,
					// so a key with its own meta or name is not matched by this plain template.
					// It returns what it could not take: a chest that is not in the player's
					// inventory gives no draw.
					if (!player.getInventory().removeItem(chest).isEmpty()) {
						// The click stays cancelled, and the key has not been taken yet, so
						// nothing is consumed.
						return;
					}
					// The key is taken only after one chest has been removed.
					player.getInventory().removeItem(key);
					// Re-read on every unbox, so edits to the Rewards section change the draw
					// range without a restart; getKeys(false) counts only direct children.
					plugin.keys = plugin.getConfig()
							.getConfigurationSection("Rewards")
							.getKeys(false);
					// Picks a reward index from 1 to the number of keys under "Rewards", e.g. 3
					// keys give 1, 2 or 3. It only matches real entries if the reward sections are
					// named "1", "2", "3" and so on; any other key names make every lookup by
					// "Rewards." + n return null.
					final int n = (int) (plugin.keys.size() * Math.random()) + 1;
					// Closing the view ends the click's inventory screen before the countdown
					// begins.
					player.closeInventory();
					// & codes in the message are turned into colour codes, as in every message
					// below.
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							plugin.getConfig().getString("UnboxingMessage")));

					// Countdown messages one second apart, then the reward
					plugin.getServer()
							.getScheduler()
							.scheduleSyncDelayedTask(plugin, new Runnable() {

								// Runs 20 ticks after the click, one second at the normal rate,
								// and schedules the next step only when it runs. This gives CD3 at
								// one second, CD2 at two, CD1 at three and the reward at four.
								public void run() {
									// Each step closes any inventory the player has opened since
									// the previous step.
									player.closeInventory();
									player.sendMessage(ChatColor
											.translateAlternateColorCodes(
													'&',
													plugin.getConfig()
															.getString("CD3")));

									// Chaining from inside the task keeps the messages in order
									// even if the server lags, since each delay starts after the
									// previous message.
									plugin.getServer()
											.getScheduler()
											.scheduleSyncDelayedTask(plugin,
													new Runnable() {

														public void run() {
															player.closeInventory();
															player.sendMessage(ChatColor
																	.translateAlternateColorCodes(
																			'&',
																			plugin.getConfig()
																					.getString(
																							"CD2")));

															plugin.getServer()
																	.getScheduler()
																	.scheduleSyncDelayedTask(
																			plugin,
																			new Runnable() {

																				// Third step, sending CD1, and then queuing the
																				// reward one second later.
																				public void run() {
																					player.closeInventory();
																					player.sendMessage(ChatColor
																							.translateAlternateColorCodes(
																									'&',
																									plugin.getConfig()
																											.getString(
																													"CD1")));

																					plugin.getServer()
																							.getScheduler()
																							.scheduleSyncDelayedTask(
																									plugin,
																									new Runnable() {

																										// Final step: the reward is read from config now,
																										// not at click time, so config changes made during
																										// the countdown apply.
																										public void run() {
																											player.closeInventory();

																											// %reward% becomes the material's enum name, then
																											// every underscore in the whole message becomes a
																											// space. For example, DIAMOND_SWORD shows as DIAMOND
																											// SWORD.
																											player.sendMessage(ChatColor
																													.translateAlternateColorCodes(
																															'&',
																															plugin.getConfig()
																																	.getString(
																																			"UnboxingSuccessfulMessage")
																																	.replaceAll(
																																			"%reward%",
																																			""
																																					+ Material
																																							.getMaterial(plugin
																																									.getConfig()
																																									.getString(
																																											("Rewards."
																																													+ n + ".ItemName")))))
																													.replaceAll(
																															"_",
																															" "));
																											// Material comes from ItemName and the amount from
																											// the ItemQuantity text through Integer.parseInt, so
																											// "16" gives a stack of 16.
																											ItemStack reward = new ItemStack(
																													Material.getMaterial(plugin
																															.getConfig()
																															.getString(
																																	("Rewards."
																																			+ n + ".ItemName"))),
																													Integer.parseInt(plugin
																															.getConfig()
																															.getString(
																																	("Rewards."
																																			+ n + ".ItemQuantity"))));
																											// An enchantment is applied only when the entry
																											// gives a name that is neither empty nor NOTHING.
																											String enchantment = plugin
																													.getConfig()
																													.getString(
																															("Rewards."
																																	+ n + ".Enchantment"));

																											if (enchantment != null
																													&& !enchantment.isEmpty()
																													&& !enchantment.equals("NOTHING")) {
																												// The enchantment is looked up by name and its level
																												// is parsed from EnchantmentLevel. addEnchantment
																												// accepts only a level within the enchantment's
																												// range on an item it can apply to.
																												reward.addEnchantment(
																														Enchantment
																																.getByName(enchantment),
																														Integer.parseInt(plugin
																																.getConfig()
																																.getString(
																																		("Rewards."
																																				+ n + ".EnchantmentLevel"))));
																											}

																											// The translation runs before the null check, so a
																											// missing SetItemName is read as NOTHING.
																											String displayName = ChatColor
																													.translateAlternateColorCodes(
																															'&',
																															plugin.getConfig()
																																	.getString(
																																			("Rewards."
																																					+ n + ".SetItemName"), "NOTHING"));

																											// The name is applied only when the translated text
																											// is not NOTHING or empty.
																											if (displayName != null
																													&& !displayName
																															.isEmpty()
																													&& !displayName.equals("NOTHING")) {
																												// getItemMeta hands back a copy, so the changed meta
																												// must be set back onto the stack.
																												ItemMeta rmeta = reward
																														.getItemMeta();
																												rmeta.setDisplayName(displayName);
																												reward.setItemMeta(rmeta);
																											}

																											// addItem returns whatever did not fit, and that
																											// leftover is dropped at the player's feet.
																											for (ItemStack left : player.getInventory()
																													.addItem(reward).values()) {
																												player.getWorld().dropItem(
																														player.getLocation(), left);
																											}
																											// Special decides whether the reward is celebrated
																											// with fireworks.
																											String special = plugin
																													.getConfig()
																													.getString(
																															("Rewards."
																																	+ n + ".Special"));

																											// Only the exact, case-sensitive text TRUE calls
																											// plugin.launchFireworks; any other value, or none,
																											// gives no fireworks.
																											if (special != null
																													&& !special.isEmpty()
																													&& special.equals("TRUE")) {
																												plugin.launchFireworks(player);
																											} else if (special != null
																													&& !special.isEmpty()
																													&& special.equals("FALSE")) {
																											}
																										}
																									},
																									20L);
																				}
																			},
																			20L);
														}
													}, 20L);
								}
							}, 20L);

				}
			} else {
				// In unnamed mode, a chest with any meta, such as a name or lore, is refused and
				// the click goes through normally.
				if (player.getInventory().containsAtLeast(key, 1)
						&& e.getCurrentItem().getType() == Material.CHEST
						&& !e.getCurrentItem().hasItemMeta()) {
					// Cancelled before removal for the same reason as in the named branch.
					e.setCancelled(true);
					// The chest template has no meta, which matches the unnamed chest this branch
					// accepts; as above, a chest not in the player's inventory gives no draw.
					if (!player.getInventory().removeItem(chest).isEmpty()) {
						return;
					}
					// As in the named branch, one key is taken only once a chest has been removed.
					player.getInventory().removeItem(key);
					// The reward count is refreshed here too, so both modes draw from the same
					// Rewards entries.
					plugin.keys = plugin.getConfig()
							.getConfigurationSection("Rewards")
							.getKeys(false);
					// Uses the same draw as the named mode. For example, four reward entries give
					// n from 1 to 4.
					final int n = (int) (plugin.keys.size() * Math.random()) + 1;
					// The player's open inventory is closed before the unboxing message, as in the
					// named mode.
					player.closeInventory();
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							plugin.getConfig().getString("UnboxingMessage")));
					// Countdown messages one second apart, then the reward
					plugin.getServer()
							.getScheduler()
							.scheduleSyncDelayedTask(plugin, new Runnable() {

								// The unnamed mode runs the same four one-second steps, starting
								// with CD3.
								public void run() {
									player.closeInventory();
									player.sendMessage(ChatColor
											.translateAlternateColorCodes(
													'&',
													plugin.getConfig()
															.getString("CD3")));

									plugin.getServer()
											.getScheduler()
											.scheduleSyncDelayedTask(plugin,
													new Runnable() {

														// Second step, sending CD2 two seconds after the
														// click.
														public void run() {
															player.closeInventory();
															player.sendMessage(ChatColor
																	.translateAlternateColorCodes(
																			'&',
																			plugin.getConfig()
																					.getString(
																							"CD2")));

															plugin.getServer()
																	.getScheduler()
																	.scheduleSyncDelayedTask(
																			plugin,
																			new Runnable() {

																				// Third step, sending CD1 three seconds after the
																				// click.
																				public void run() {
																					player.closeInventory();
																					player.sendMessage(ChatColor
																							.translateAlternateColorCodes(
																									'&',
																									plugin.getConfig()
																											.getString(
																													"CD1")));

																					plugin.getServer()
																							.getScheduler()
																							.scheduleSyncDelayedTask(
																									plugin,
																									new Runnable() {

																										// Reward step, four seconds after the click, reading
																										// entry n as it stands in config at this moment.
																										public void run() {
																											player.closeInventory();

																											// The reward material's enum name fills %reward%,
																											// and underscores anywhere in the message become
																											// spaces.
																											player.sendMessage(ChatColor
																													.translateAlternateColorCodes(
																															'&',
																															plugin.getConfig()
																																	.getString(
																																			"UnboxingSuccessfulMessage")
																																	.replaceAll(
																																			"%reward%",
																																			""
																																					+ Material
																																							.getMaterial(plugin
																																									.getConfig()
																																									.getString(
																																											("Rewards."
																																													+ n + ".ItemName")))))
																													.replaceAll(
																															"_",
																															" "));
																											// The stack size is the parsed ItemQuantity of entry
																											// n.
																											ItemStack reward = new ItemStack(
																													Material.getMaterial(plugin
																															.getConfig()
																															.getString(
																																	("Rewards."
																																			+ n + ".ItemName"))),
																													Integer.parseInt(plugin
																															.getConfig()
																															.getString(
																																	("Rewards."
																																			+ n + ".ItemQuantity"))));
																											// Missing, empty or NOTHING values leave the reward
																											// without enchantment.
																											String enchantment = plugin
																													.getConfig()
																													.getString(
																															("Rewards."
																																	+ n + ".Enchantment"));

																											if (enchantment != null
																													&& !enchantment.isEmpty()
																													&& !enchantment.equals("NOTHING")) {
																												reward.addEnchantment(
																														Enchantment
																																.getByName(enchantment),
																														Integer.parseInt(plugin
																																.getConfig()
																																.getString(
																																		("Rewards."
																																				+ n + ".EnchantmentLevel"))));
																											}

																											// The NOTHING default means an entry without
																											// SetItemName keeps the item's normal name.
																											String displayName = ChatColor
																													.translateAlternateColorCodes(
																															'&',
																															plugin.getConfig()
																																	.getString(
																																			("Rewards."
																																					+ n + ".SetItemName"), "NOTHING"));

																											if (displayName != null
																													&& !displayName
																															.isEmpty()
																													&& !displayName.equals("NOTHING")) {
																												// Sets the name on a copy of the meta, then stores
																												// it back on the reward.
																												ItemMeta rmeta = reward
																														.getItemMeta();
																												rmeta.setDisplayName(displayName);
																												reward.setItemMeta(rmeta);
																											}

																											// Any part of the reward that does not fit in the
																											// inventory drops at the player's location.
																											for (ItemStack left : player.getInventory()
																													.addItem(reward).values()) {
																												player.getWorld().dropItem(
																														player.getLocation(), left);
																											}
																											String special = plugin
																													.getConfig()
																													.getString(
																															("Rewards."
																																	+ n + ".Special"));

																											// Fireworks run only for the exact text TRUE.
																											if (special != null
																													&& !special.isEmpty()
																													&& special.equals("TRUE")) {
																												plugin.launchFireworks(player);
																											} else if (special != null
																													&& !special.isEmpty()
																													&& special.equals("FALSE")) {
																											}
																										}
																									},
																									20L);
																				}
																			},
																			20L);
														}
													}, 20L);
								}
							}, 20L);
				}
			}
		}
	}
}
