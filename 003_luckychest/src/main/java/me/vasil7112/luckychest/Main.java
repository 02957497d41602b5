/*
 * Plugin entry point: on enable it requires a Vault permission provider, loads config.yml or
 * writes a default one with ten numbered rewards, caches the reward keys and registers LuckyUnbox
 * as the click listener. The static Instance set in the constructor is how LuckyUnbox reaches this
 * plugin and its config. The keys set is shared with that listener, which refreshes it on every
 * draw. The luckychest command lets holders of luckychest.cmds give key items or chests to an
 * online player.
 */
package me.vasil7112.luckychest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin{
	
	/**
	 * Points at config.yml in the plugin's data folder; set in onEnable and used there to choose
	 * between loading and generating.
	 */
	protected static File configFile; //config file
	public static Main Instance; //instance
	public Main() {
		// Set when the server constructs the plugin, before onEnable, so LuckyUnbox can read it
		// when the listener is created.
		Instance = this; //instance
	}
	
	/**
	 * Top-level names under rewards, such as 1 through 10 in the generated config; filled in
	 * onEnable and overwritten by LuckyUnbox before every draw.
	 */
	public Set<String> keys; //set for rewards
	/**
	 * Vault permission provider found by setupPermissions; onCommand calls it directly, which
	 * relies on the plugin disabling itself when setup fails.
	 */
	public Permission perms;
	
	public void onEnable(){
		getLogger().info("Initializing plugin.");
		// Vault is checked first; when it is missing the plugin disables itself and returns, so no
		// config is loaded and no listener is registered.
		if (!setupPermissions()) {
			getLogger().info("VAULT NOT FOUND! DISABLING PLUGIN");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		
		// The data folder is found by looking this plugin up by the name LuckyChest, so that name
		// must match the one the plugin is registered under.
		configFile = new File(Bukkit.getServer().getPluginManager().getPlugin("LuckyChest").getDataFolder(), "/config.yml");
		if (configFile.exists()) { //If config exist
			try {
				// A load failure is logged and disables the plugin, as a missing Vault does.
				getConfig().load(configFile);
				getLogger().info("Config file successfully loaded.");
			} catch (FileNotFoundException e){
				getLogger().info("Error while loading config!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			} catch (IOException e) {
				getLogger().info("Error while loading config!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			} catch (InvalidConfigurationException e) {
				getLogger().info("Error while loading config!"); //catch loading errors
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			}
		} else { //if not, then create new config
			try {
				getLogger().info("Config file not found!");
				getLogger().info("Generating config.yml");
				// Ten default rewards numbered 1 to 10 match the numbering LuckyUnbox draws from;
				// NOTHING is the placeholder LuckyUnbox reads as no enchantment and no custom
				// name.
				getConfig().set("key", "FEATHER"); //default key item
                getConfig().set("UnboxingMessage", "Uncrating your loot...");
                getConfig().set("UnboxingSuccessfulMessage", "Poof, Uncreation was successful!");
                getConfig().set("CD3", "3...");
                getConfig().set("CD2", "2...");
                getConfig().set("CD1", "1...");
                getConfig().set("rewards.1.ItemName", "DIAMOND_SWORD");
                getConfig().set("rewards.1.ItemQuantity", "1");
                getConfig().set("rewards.1.Enchantement", "NOTHING");
                getConfig().set("rewards.1.SetItemName", "NOTHING");
                getConfig().set("rewards.2.ItemName", "ANVIL");
                getConfig().set("rewards.2.ItemQuantity", "1");
                getConfig().set("rewards.2.Enchantement", "NOTHING");
                getConfig().set("rewards.2.SetItemName", "NOTHING");
                getConfig().set("rewards.3.ItemName", "APPLE");
                getConfig().set("rewards.3.ItemQuantity", "1");
                getConfig().set("rewards.3.Enchantement", "NOTHING");
                getConfig().set("rewards.3.SetItemName", "NOTHING");
                getConfig().set("rewards.4.ItemName", "ARROW");
                getConfig().set("rewards.4.ItemQuantity", "1");
                getConfig().set("rewards.4.Enchantement", "NOTHING");
                getConfig().set("rewards.4.SetItemName", "NOTHING");
                getConfig().set("rewards.5.ItemName", "BED");
                getConfig().set("rewards.5.ItemQuantity", "1");
                getConfig().set("rewards.5.Enchantement", "NOTHING");
                getConfig().set("rewards.5.SetItemName", "NOTHING");
                getConfig().set("rewards.6.ItemName", "BEDROCK");
                getConfig().set("rewards.6.ItemQuantity", "1");
                getConfig().set("rewards.6.Enchantement", "NOTHING");
                getConfig().set("rewards.6.SetItemName", "NOTHING");
                getConfig().set("rewards.7.ItemName", "DIRT");
                getConfig().set("rewards.7.ItemQuantity", "1");
                getConfig().set("rewards.7.Enchantement", "NOTHING");
                getConfig().set("rewards.7.SetItemName", "NOTHING");
                getConfig().set("rewards.8.ItemName", "CACTUS");
                getConfig().set("rewards.8.ItemQuantity", "1");
                getConfig().set("rewards.8.Enchantement", "NOTHING");
                getConfig().set("rewards.8.SetItemName", "NOTHING");
                getConfig().set("rewards.9.ItemName", "DIAMOND_SPADE");
                getConfig().set("rewards.9.ItemQuantity", "1");
                getConfig().set("rewards.9.Enchantement", "NOTHING");
                getConfig().set("rewards.9.SetItemName", "NOTHING");
                getConfig().set("rewards.10.ItemName", "DIODE");
                getConfig().set("rewards.10.ItemQuantity", "1");
                getConfig().set("rewards.10.Enchantement", "NOTHING");
                getConfig().set("rewards.10.SetItemName", "NOTHING");
                // copyDefaults and saveConfig write the values set above to config.yml; they also
                // stay in memory, so the defaults are usable during this run.
                getConfig().options().copyDefaults(true);
				saveConfig(); //create config file
				getLogger().info("Config.yml was successfully created!");
				getLogger().info("Please edit config.yml, and then restart the server.");
			} catch (Exception e) {
				e.printStackTrace();
				getLogger().info("Error while creating config.yml!");
			}
		}
		// Counts the reward entries for the log line below; with the generated config this gives
		// 10.
		keys = getConfig().getConfigurationSection("rewards").getKeys(false);
		
		// The listener takes its plugin reference from Main.Instance, so null is passed as the
		// argument.
		getServer().getPluginManager().registerEvents(new LuckyUnbox(null), this);
		getLogger().info(keys.size() + " rewards found.");
		
	}
	
	public void onDisable() {
		getLogger().info("Plugin has been disabled.");
	}
	
	@Override
	public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
		
		if (cmd.getName().equalsIgnoreCase("luckychest")) {
			
			// Without the luckychest.cmds permission the method falls through to return false,
			// which Bukkit treats as a usage error for the command.
			if (perms.has(sender, "luckychest.cmds")) {
				
				// Exactly three arguments are expected: key or chest, compared case-sensitively,
				// then a player name and a quantity, a number.
				if (args.length == 3 && args[2].matches("\\d+")) {
					if (args[0].equals("key")) {
						// getPlayer matches only online players; when no one matches, nothing is
						// given and no message is sent.
						Player target = Bukkit.getServer().getPlayer(args[1]);
						if (Bukkit.getServer().getPlayer(args[1]) != null) {
							// The quantity goes straight into the stack size through parseInt; the
							// material is the configured key, FEATHER by default.
							ItemStack key = new ItemStack(Material.getMaterial(getConfig().getString("key")), Integer.parseInt(args[2]));
							target.getInventory().addItem(key);
						}
					} else if (args[0].equals("chest")) {
						Player target = Bukkit.getServer().getPlayer(args[1]);
						if (Bukkit.getServer().getPlayer(args[1]) != null) {
							// Chests are plain Material.CHEST items, the same type LuckyUnbox
							// looks for on a shift-click.
							ItemStack chest = new ItemStack(Material.CHEST, Integer.parseInt(args[2]));
							target.getInventory().addItem(chest);
						}
					} else {
						sender.sendMessage(ChatColor.RED + "Wrong format. The correct one is:");
						sender.sendMessage(ChatColor.RED + "/luckychest key playername quantity");
						sender.sendMessage(ChatColor.RED + "/luckychest chest playername quantity");
					}
				} else {
					sender.sendMessage(ChatColor.RED + "Wrong format. The correct one is:");
					sender.sendMessage(ChatColor.RED + "/luckychest key playername quantity");
					sender.sendMessage(ChatColor.RED + "/luckychest chest playername quantity");
				}
				// Any permitted luckychest call counts as handled, including one answered with the
				// usage text.
				return true;
			}
			
		}
		
		return false;
	}
	
	/**
	 * Returns true only when the Vault plugin is loaded and a non-null Permission service provider
	 * is registered; on success it fills perms.
	 */
	private boolean setupPermissions() { 
	  if (this.getServer().getPluginManager().getPlugin("Vault") == null) {
	      return false;
	  }
	  RegisteredServiceProvider<Permission> rsp = this.getServer().getServicesManager().getRegistration(Permission.class);
	  if (rsp == null) {
	      return false;
	  }
	  perms = rsp.getProvider();
	  return perms != null;
	}
	
}
