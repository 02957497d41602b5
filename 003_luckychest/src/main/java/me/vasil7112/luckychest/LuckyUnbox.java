/*
 * Turns a shift-click on a chest into a timed reward draw. When the player holds both a chest and
 * the configured key item, one of each is taken and a reward number is picked from the config's
 * rewards section. A chain of four delayed scheduler tasks then prints a countdown before building
 * the reward item and giving it. The reward keys are re-read into the shared Main.keys set on
 * every draw, and all messages and reward fields come from Main's config.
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
	 * Shared across instances; the constructor fills it from Main.Instance rather than from its
	 * argument, so Main's constructor must have run before this listener is created.
	 */
	protected static Main plugin;
	public LuckyUnbox(Main plugin){
		LuckyUnbox.plugin = Main.Instance;
	}
	
	@EventHandler
	public void onInventoryClick(final InventoryClickEvent e){
		
		final Player player = (Player) e.getWhoClicked();
		
		// The key item is rebuilt from the config on every click, so the current key material is
		// always used; only one key is taken per draw.
		ItemStack key = new ItemStack(Material.getMaterial(plugin.getConfig().getString("key")), 1);
        ItemStack chest = new ItemStack(Material.CHEST, 1);
        // Fires only for a shift-click on a chest stack, and only when the inventory also holds at
        // least one chest and one key; any other click passes through untouched.
        if ((e.isShiftClick()) && (e.getCurrentItem() != null) && (e.getCurrentItem().getType() == Material.CHEST)
                && player.getInventory().containsAtLeast(chest, 1) && player.getInventory().containsAtLeast(key, 1)) {
            // Cancelling stops the shift-click from moving the chest stack, so the single removals
            // below are the only inventory changes the click makes.
            e.setCancelled(true);
            // removeItem returns whatever it could not remove, so a non-empty result means the
            // chest was not taken and the draw stops before anything else changes.
            if (!player.getInventory().removeItem(chest).isEmpty()) {
                return;
            }
            if (!player.getInventory().removeItem(key).isEmpty()) {
                // The chest is already gone at this point, so it is handed back to restore the
                // inventory when the key cannot be taken.
                player.getInventory().addItem(chest);
                return;
            }
            // Re-reading the section each time makes the draw follow the current reward count.
            // With ten reward keys, a Math.random() of 0.37 gives 3.7, truncated to 3, plus 1, so
            // rewards.4 is chosen; results run from 1 to the key count, fixed before the countdown
            // starts.
            plugin.keys = plugin.getConfig().getConfigurationSection("rewards").getKeys(false);
            // reward sections are expected to be numbered 1..n
            final int index = (int) (plugin.keys.size() * Math.random()) + 1;
            // Closing the inventory here and again at each countdown step keeps the player out of
            // any inventory view while the draw runs.
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("UnboxingMessage")));
            // countdown: each step runs 20 ticks after the previous one
            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                public void run() {
                    player.closeInventory();
                    // CD3, CD2 and CD1 are printed in that order, one per task, and the reward is
                    // built in the fourth task, 80 ticks after the click.
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("CD3")));
                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                        public void run() {
                            player.closeInventory();
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("CD2")));
                            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                                public void run() {
                                    player.closeInventory();
                                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("CD1")));
                                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                                        public void run() {
                                            player.closeInventory();
                                            // The %reward% placeholder becomes the material's enum
                                            // name, and the underscore replacement runs over the
                                            // whole message. DIAMOND_SWORD therefore shows as
                                            // DIAMOND SWORD, and any underscore in the configured
                                            // text also turns into a space.
                                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("UnboxingSuccessfulMessage")
                                            		.replaceAll("%reward%", Material.getMaterial(plugin.getConfig()
                                                    .getString("rewards." + index + ".ItemName")) + "")).replaceAll("_", " "));
                                            // The reward stack amount is ItemQuantity, 1 when it is unset.
                                            ItemStack itemreward = new ItemStack(Material.getMaterial(plugin.getConfig().getString("rewards." + index + ".ItemName")), Integer.parseInt(plugin.getConfig().getString("rewards." + index + ".ItemQuantity", "1")));
                                            String enchant = plugin.getConfig().getString("rewards." + index + ".Enchantement");
                                            // An enchantment is added at level 1 only when the
                                            // Enchantement value is present, non-empty and not the
                                            // NOTHING placeholder used by the generated config.
                                            if ((enchant != null) && (!enchant.isEmpty()) && (!enchant.equals("NOTHING"))) {
                                                itemreward.addEnchantment(Enchantment.getByName(enchant), 1);
                                            }
                                            String name = ChatColor.translateAlternateColorCodes('&', plugin.getConfig()
                                                    .getString("rewards." + index + ".SetItemName", "NOTHING"));
                                            // The same NOTHING placeholder, or no SetItemName,
                                            // leaves the item with its default name; otherwise the
                                            // colour-translated text becomes its display name.
                                            if ((name != null) && (!name.isEmpty()) && (!name.equals("NOTHING"))) {
                                                ItemMeta meta = itemreward.getItemMeta();
                                                meta.setDisplayName(name);
                                                itemreward.setItemMeta(meta);
                                            }
                                            // Given only after the success message is sent, at the
                                            // end of the countdown; what does not fit is dropped at
                                            // the player's feet.
                                            for (ItemStack left : player.getInventory().addItem(itemreward).values()) {
                                                player.getWorld().dropItem(player.getLocation(), left);
                                            }
                                        }
                                    }, 20L);
                                }
                            }, 20L);
                        }
                    }, 20L);
                }
            }, 20L);
        }
		
	}
	
}
