/*
 * Turns a shift-click on a lucky chest into a timed reward draw. When the player holds a key of
 * the configured material and shift-clicks a chest that fits the current mode, the click is
 * cancelled and one chest and one key are taken. In named mode the chest must carry the configured
 * chest name; in unnamed mode, used when chestname is NOTHING, it must have no item meta. A reward
 * number is then drawn from the rewards section. Four chained one-shot tasks run one second apart:
 * three countdown messages, then the reward item with its optional enchantment, custom name and
 * fireworks. Every setting is read from the plugin's config at the moment it is used.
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
     * Shared by every listener instance. onInventoryClick and its scheduled tasks read config and
     * keys through it, and pass it to the scheduler as the owning plugin.
     */
    protected static Main plugin;
    
    /**
     * Takes the plugin from Main.Instance, which Main's constructor sets, so this must be built
     * after the plugin object exists.
     */
    public LuckyUnbox(Main plugin) {
    	LuckyUnbox.plugin = Main.Instance;
    }
    
    /**
     * Fires for every inventory click on the server. Only shift-clicks on a matching chest, while
     * the player holds a key, go further; every other click passes through untouched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        final Player player = (Player) event.getWhoClicked();
        // Template key of the configured material with amount 1, built fresh on each click. It is
        // used both to test that the player owns a key and to remove exactly one.
        ItemStack key = new ItemStack(Material.getMaterial(plugin.getConfig().getString("key")),1);
        // Plain chest template. The named branch adds the configured display name so that
        // removeItem matches the lucky chest rather than an ordinary one.
        ItemStack chest = new ItemStack(Material.CHEST,1);
        if (event.isShiftClick()) {
        	// The value NOTHING selects between two kinds of lucky chest: a named chest here, or
        	// any chest without item meta in the else branch below.
        	if(!plugin.getConfig().getString("chestname").equals("NOTHING")){
	        	if(player.getInventory().containsAtLeast(key, 1)) {
	        		if(event.getCurrentItem().getType() == Material.CHEST) {
	        			if(plugin.getConfig().getString("chestname").equals(event.getCurrentItem().getItemMeta().getDisplayName())) {
	        				if(event.getCurrentItem().hasItemMeta()){
	        					// Cancelling stops the shift-click from moving the chest, so the
	        					// removal below acts on the player's inventory as it was.
	        					event.setCancelled(true);
	        					ItemMeta chestmeta = chest.getItemMeta();
	        					chestmeta.setDisplayName(plugin.getConfig().getString("chestname"));
	        					chest.setItemMeta(chestmeta);
	        					// Takes one chest and one key. removeItem matches stacks of the
	        					// same type and meta and lowers their amount, so a stack of 5 keys
	        					// becomes 4. It returns what it could not take: a chest that is not
	        					// in the player's inventory gives no draw.
	        					if(!player.getInventory().removeItem(chest).isEmpty()) {
	        						return;
	        					}
	        					player.getInventory().removeItem(key);
	        					// Re-reads the reward keys into the plugin's shared set so the
	        					// count below follows the current config.
	        					plugin.keys = plugin.getConfig().getConfigurationSection("rewards").getKeys(false);
	        			        // Picks a number from 1 to size inclusive. With 10 rewards and
	        			        // Math.random() = 0.37, 10 * 0.37 + 1 = 4.7 truncates to 4, giving
	        			        // rewards.4. Reward sections must therefore be numbered 1 to n
	        			        // without gaps.
	        			        int randomNum = (int)(plugin.keys.size() * Math.random() + 1);
	        					// Closing the inventory here and again before each later message
	        					// keeps the player out of any container screen while the countdown
	        					// and reward arrive.
	        					player.closeInventory();
	        					player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("UnboxingMessage")));
	        					// Each task schedules the next with a 20-tick delay, about one
	        					// second at the normal 20 ticks per second. CD3, CD2, CD1 and the
	        					// reward therefore land roughly 1, 2, 3 and 4 seconds after the
	        					// click, all on the main server thread.
	        					plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        						public void run() {
	        							player.closeInventory();
	        							player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("CD3")));
	        							plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        								public void run() {
	        									player.closeInventory();
	        									player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("CD2")));
	        									plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        										public void run() {
	        											player.closeInventory();
	        											player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("CD1")));
	        											plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        												public void run() {
	        													player.closeInventory();
	        													// The %reward% placeholder becomes the Material enum
	        													// name, then every underscore in the whole message
	        													// becomes a space, so DIAMOND_SWORD shows as DIAMOND
	        													// SWORD. randomNum was captured when the click was
	        													// handled, so the reward matches the number drawn
	        													// then.
	        													player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("UnboxingSuccessfulMessage").replaceAll("%reward%", String.valueOf(Material.getMaterial(plugin.getConfig().getString("rewards." + randomNum + ".ItemName"))))).replaceAll("_", " "));
	        													ItemStack reward = new ItemStack(Material.getMaterial(plugin.getConfig().getString("rewards." + randomNum + ".ItemName")),Integer.parseInt(plugin.getConfig().getString("rewards." + randomNum + ".ItemQuantity", "1")));
	        													String enchantment = plugin.getConfig().getString("rewards." + randomNum + ".Enchantement");
	        													// A missing, empty or NOTHING value means no
	        													// enchantment. Otherwise the name is looked up as a
	        													// Bukkit enchantment name and applied at level 1.
	        													if(enchantment != null && !enchantment.isEmpty() && !enchantment.equals("NOTHING")) {
		        													reward.addEnchantment(Enchantment.getByName(enchantment),1);
	        													}
	        													// Ampersand color codes are translated before the
	        													// NOTHING check. A configured name of NOTHING, or
	        													// none, therefore leaves the item's default name.
	        													final String displayName = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("rewards." + randomNum + ".SetItemName", "NOTHING"));
	        													if(displayName != null && !displayName.isEmpty() && !displayName.equals("NOTHING")) {
		        													ItemMeta rmeta = reward.getItemMeta();
		        													rmeta.setDisplayName(displayName);
		        													reward.setItemMeta(rmeta);
	        													}
	        													// The reward is added before any fireworks. addItem
	        													// fills stackable or free slots and returns what did
	        													// not fit, which is dropped at the player's feet.
	        													for(ItemStack left : player.getInventory().addItem(reward).values()) {
	        														player.getWorld().dropItem(player.getLocation(), left);
	        													}
	        													String special = plugin.getConfig().getString("rewards." + randomNum + ".Special");
	        													// Only the exact string TRUE launches fireworks;
	        													// FALSE and any other value give no effect.
	        													if(special != null && !special.isEmpty() && special.equals("TRUE")) {
	        														plugin.launchFireworks(player);
	        													} else if(special != null && !special.isEmpty()) {
	        														if(special.equals("FALSE")) {
	        															// no special effect
	        														}
	        													}
	        												}
	        											}, 20);
	        										}
	        									}, 20);
	        								}
	        							}, 20);		
	        						}
	        					}, 20);
	        				}
	        			}
	        		}
	        	}
        	} else {
        		// Unnamed mode follows the same flow as the named branch, but the clicked chest
        		// must have no item meta at all, and the plain template removes one unnamed chest.
        		if(player.getInventory().containsAtLeast(key, 1)) {
	        		if(event.getCurrentItem().getType() == Material.CHEST) {
	        			if(!event.getCurrentItem().hasItemMeta()){
	        				event.setCancelled(true);
	        				if(!player.getInventory().removeItem(chest).isEmpty()) {
	        					return;
	        				}
	        				player.getInventory().removeItem(key);
	        				// Same draw as the named branch: reward keys must run from 1 to n, and
	        				// the number is fixed before the countdown starts.
	        				plugin.keys = plugin.getConfig().getConfigurationSection("rewards").getKeys(false);
	        			    int randomNum = (int)(plugin.keys.size() * Math.random() + 1);
	        				player.closeInventory();
	        				player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("UnboxingMessage")));
	        				// Same four-step chain of 20-tick tasks as in the named branch.
	        				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        					public void run() {
	        						player.closeInventory();
	        						player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("CD3")));
	        						plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        							public void run() {
	        								player.closeInventory();
	        								player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("CD2")));
	        								plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        									public void run() {
	        										player.closeInventory();
	        										player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("CD1")));
	        										plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	        											public void run() {
	        												player.closeInventory();
	        												// Announces the reward with underscores turned into
	        												// spaces. The item is then built from the same
	        												// rewards.<n> entry.
	        												player.sendMessage(ChatColor.translateAlternateColorCodes('&',plugin.getConfig().getString("UnboxingSuccessfulMessage").replaceAll("%reward%", String.valueOf(Material.getMaterial(plugin.getConfig().getString("rewards." + randomNum + ".ItemName"))))).replaceAll("_", " "));
	        												ItemStack reward = new ItemStack(Material.getMaterial(plugin.getConfig().getString("rewards." + randomNum + ".ItemName")),Integer.parseInt(plugin.getConfig().getString("rewards." + randomNum + ".ItemQuantity", "1")));
	        												String enchantment = plugin.getConfig().getString("rewards." + randomNum + ".Enchantement");
	        												if(enchantment != null && !enchantment.isEmpty() && !enchantment.equals("NOTHING")) {
	        													reward.addEnchantment(Enchantment.getByName(enchantment),1);
	        												}
	        												final String displayName = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("rewards." + randomNum + ".SetItemName", "NOTHING"));
	        												if(displayName != null && !displayName.isEmpty() && !displayName.equals("NOTHING")) {
	        													ItemMeta rmeta = reward.getItemMeta();
	        													rmeta.setDisplayName(displayName);
	        													reward.setItemMeta(rmeta);
	        												}
	        												for(ItemStack left : player.getInventory().addItem(reward).values()) {
	        													player.getWorld().dropItem(player.getLocation(), left);
	        												}
	        												String special = plugin.getConfig().getString("rewards." + randomNum + ".Special");
	        												// Fireworks play only for TRUE, exactly as in the
	        												// named branch.
	        												if(special != null && !special.isEmpty() && special.equals("TRUE")) {
	        													plugin.launchFireworks(player);
	        												} else if(special != null && !special.isEmpty()) {
	        														if(special.equals("FALSE")) {
	        															// no special effect
	        														}
	        												}			
	        											}
	        										}, 20);
	        									}
	        								}, 20);
	        							}
	        						}, 20);
	        					}
	        				}, 20);			
	        			}
	        		}
	        	}
        	}
        }
    }
}
