/*
 * Turns a shift-click on a lucky chest into a timed reward draw. While the player holds a key of
 * the configured Key material and KeySID data value, a shift-click on the lucky chest is
 * cancelled and one chest and one key are taken. With ChestName set, the clicked item must carry
 * that display name; with ChestName NOTHING it must be a chest without item meta. A reward number
 * is drawn from the Rewards section, then one chain of 20-tick tasks sends CD3, CD2 and CD1 and
 * finally gives the reward with its ItemSID data value, quantity, enchantment, name and fireworks.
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
	 * Taken from Main.Instance rather than from the constructor argument, so Main must have been
	 * constructed before this listener.
	 */
	protected static Main plugin;
	public LuckyUnbox(Main plugin){
		LuckyUnbox.plugin = Main.Instance;
	}
	@EventHandler
	public void onInventoryClick(InventoryClickEvent e){
		Player player = (Player) e.getWhoClicked();
		// The key carries KeySID as its data value, as the key command gives it, so only such
		// keys are found and taken.
		ItemStack key = new ItemStack(Material.getMaterial(plugin.getConfig().getString("Key")), 1, (short) Integer.parseInt(plugin.getConfig().getString("KeySID")));
		ItemStack chest = new ItemStack(Material.CHEST, 1);
		if(e.isShiftClick()){
			if(!plugin.getConfig().getString("ChestName").equals("NOTHING")){
				if(player.getInventory().containsAtLeast(key, 1) && e.getCurrentItem().getType() == Material.CHEST && e.getCurrentItem().hasItemMeta() && e.getCurrentItem().getItemMeta().hasDisplayName() && e.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase(plugin.getConfig().getString("ChestName"))){
					// The template chest gets the clicked chest's name, in its own letter case, so
					// that removeItem takes that named chest.
					ItemMeta chestmeta = chest.getItemMeta();
					chestmeta.setDisplayName(e.getCurrentItem().getItemMeta().getDisplayName());
					chest.setItemMeta(chestmeta);
					unbox(e, player, chest, key);
				}
			} else if(player.getInventory().containsAtLeast(key, 1) && e.getCurrentItem().getType() == Material.CHEST && !e.getCurrentItem().hasItemMeta()){
				unbox(e, player, chest, key);
			}
		}
	}
	/**
	 * Cancels the click, takes one chest and one key, draws a reward number from 1 to the number
	 * of Rewards entries and starts the countdown. A chest that is not in the player's inventory
	 * can't be taken and gives no draw.
	 */
	private void unbox(InventoryClickEvent e, Player player, ItemStack chest, ItemStack key){
		e.setCancelled(true);
		if(!player.getInventory().removeItem(chest).isEmpty()){
			return;
		}
		player.getInventory().removeItem(key);
		plugin.keys = plugin.getConfig().getConfigurationSection("Rewards").getKeys(false);
		int n = (int) (plugin.keys.size() * Math.random()) + 1;
		player.closeInventory();
		player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("UnboxingMessage")));
		countdown(player, n, 3);
	}
	/**
	 * Waits 20 ticks, then sends CD<count> and counts on; after CD1 the next step gives the
	 * reward, 80 ticks after the click.
	 */
	private void countdown(final Player player, final int n, final int count){
		plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable(){
			public void run(){
				player.closeInventory();
				if(count > 0){
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("CD" + count)));
					countdown(player, n, count - 1);
				} else {
					reward(player, n);
				}
			}
		}, 20L);
	}
	private void reward(Player player, int n){
		String path = "Rewards." + n + ".";
		Material material = Material.getMaterial(plugin.getConfig().getString(path + "ItemName"));
		// %reward% becomes the material name, and every underscore in the message a space.
		player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("UnboxingSuccessfulMessage").replaceAll("%reward%", "" + material)).replaceAll("_", " "));
		ItemStack reward = new ItemStack(material, Integer.parseInt(plugin.getConfig().getString(path + "ItemQuantity")));
		// ItemSID NOTHING leaves the data value at 0; any other value is the data value, such as
		// 3 for the default SKULL_ITEM.
		String sid = plugin.getConfig().getString(path + "ItemSID");
		if(sid != null && !sid.isEmpty() && !sid.equals("NOTHING")){
			reward.setDurability((short) Integer.parseInt(sid));
		}
		String enchantment = plugin.getConfig().getString(path + "Enchantment");
		if(enchantment != null && !enchantment.isEmpty() && !enchantment.equals("NOTHING")){
			reward.addEnchantment(Enchantment.getByName(enchantment), Integer.parseInt(plugin.getConfig().getString(path + "EnchantmentLevel")));
		}
		String name = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(path + "SetItemName", "NOTHING"));
		if(name != null && !name.isEmpty() && !name.equals("NOTHING")){
			ItemMeta rmeta = reward.getItemMeta();
			rmeta.setDisplayName(name);
			reward.setItemMeta(rmeta);
		}
		// What does not fit into the inventory is dropped at the player's feet.
		for(ItemStack left : player.getInventory().addItem(reward).values()){
			player.getWorld().dropItem(player.getLocation(), left);
		}
		// Special is compared as Main's defaults say: TRUE in any letter case.
		String special = plugin.getConfig().getString(path + "Special");
		if(special != null && special.equalsIgnoreCase("TRUE")){
			plugin.launchFireworks(player);
		}
	}
}
