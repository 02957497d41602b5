/*
 * Starts the LuckyChest plugin and serves its give command. On enable it requires a Vault
 * permission provider. It then loads config.yml from the plugin folder or writes a default one
 * with ten numbered rewards, caches the reward keys and registers the unboxing listener. The
 * /luckychest command hands out keys or chests to an online player. launchFireworks is the effect
 * the listener calls for rewards marked special. The listener reaches this plugin through the
 * static Instance set in the constructor, and it shares keys, refreshing it on each unbox.
 */
package me.vasil7112.luckychest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {	
	/**
	 * Names of the child sections under rewards, 1 to 10 by default. Its size bounds the random
	 * reward number.
	 */
	public Set<String> keys;
	/**
	 * Vault permission provider, set by setupPermissions during onEnable and used by onCommand to
	 * check senders.
	 */
	public Permission perms;
	protected static File configFile;
	/**
	 * Set when the server constructs the plugin, before onEnable, so LuckyUnbox can read it from
	 * its constructor.
	 */
	public static Main Instance;
	
	public Main() {
		Instance = this;
	}
	
	
	@Override
    public void onEnable() { 
		getLogger().info("Initializing plugin.");
		// Vault is checked first. Without it the plugin disables itself and returns before any
		// config or listener setup.
		if (!setupPermissions()){
			getLogger().info("VAULT NOT FOUND! DISABLING PLUGIN");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		// Points at config.yml inside the data folder of the plugin registered as LuckyChest.
		configFile = new File(Bukkit.getServer().getPluginManager().getPlugin("LuckyChest").getDataFolder(), "/config.yml");
		if(configFile.exists()) {
			try {
				// Loads the file into the same configuration object that getConfig returns, which
				// the listener and command then read. Each load failure is logged and disables the
				// plugin, as a missing Vault does.
				this.getConfig().load(configFile);
				this.getLogger().info("Config file successfully loaded.");
			} catch (FileNotFoundException e) {
				this.getLogger().info("Error while loading config!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			} catch (IOException e) {
				this.getLogger().info("Error while loading config!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			} catch (InvalidConfigurationException e) {
				this.getLogger().info("Error while loading config!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			}
		} else {
			try {
				getLogger().info("Config file not found!");
				getLogger().info("Generating config.yml");
				// chestname NOTHING makes any chest without item meta act as a lucky chest, and
				// key sets the material that counts as a key.
				getConfig().set("chestname","NOTHING");
		    	getConfig().set("key","FEATHER");
		    	getConfig().set("UnboxingMessage", "Uncrating your loot...");
		    	getConfig().set("UnboxingSuccessfulMessage", "Poof, Uncreation was successful!");
		    	getConfig().set("CD3", "3...");
		    	getConfig().set("CD2", "2...");
		    	getConfig().set("CD1", "1...");
		    	// Reward sections are numbered 1 to 10 in sequence because the listener reads
		    	// rewards.<n> with n from 1 to the number of sections. Special TRUE on the first
		    	// three adds fireworks.
		    	getConfig().set("rewards.1.ItemName","DIAMOND_SWORD");
		    	getConfig().set("rewards.1.ItemQuantity","1");
		    	getConfig().set("rewards.1.Enchantement","NOTHING");
		    	getConfig().set("rewards.1.SetItemName","NOTHING");
		    	getConfig().set("rewards.1.Special","TRUE");
		    	getConfig().set("rewards.2.ItemName","ANVIL");
		    	getConfig().set("rewards.2.ItemQuantity","1");
		    	getConfig().set("rewards.2.Enchantement","NOTHING");
		    	getConfig().set("rewards.2.SetItemName","NOTHING");
		    	getConfig().set("rewards.2.Special","TRUE");
		    	getConfig().set("rewards.3.ItemName","APPLE");
		    	getConfig().set("rewards.3.ItemQuantity","1");
		    	getConfig().set("rewards.3.Enchantement","NOTHING");
		    	getConfig().set("rewards.3.SetItemName","NOTHING");
		    	getConfig().set("rewards.3.Special","TRUE");
		    	getConfig().set("rewards.4.ItemName","ARROW");
		    	getConfig().set("rewards.4.ItemQuantity","1");
		    	getConfig().set("rewards.4.Enchantement","NOTHING");
		    	getConfig().set("rewards.4.SetItemName","NOTHING");
		    	getConfig().set("rewards.4.Special","FALSE");
		    	getConfig().set("rewards.5.ItemName","BED");
		    	getConfig().set("rewards.5.ItemQuantity","1");
		    	getConfig().set("rewards.5.Enchantement","NOTHING");
		    	getConfig().set("rewards.5.SetItemName","NOTHING");
		    	getConfig().set("rewards.5.Special","FALSE");
		    	getConfig().set("rewards.6.ItemName","BEDROCK");
		    	getConfig().set("rewards.6.ItemQuantity","1");
		    	getConfig().set("rewards.6.Enchantement","NOTHING");
		    	getConfig().set("rewards.6.SetItemName","NOTHING");
		    	getConfig().set("rewards.6.Special","FALSE");
		    	getConfig().set("rewards.7.ItemName","DIRT");
		    	getConfig().set("rewards.7.ItemQuantity","1");
		    	getConfig().set("rewards.7.Enchantement","NOTHING");
		    	getConfig().set("rewards.7.SetItemName","NOTHING");
		    	getConfig().set("rewards.7.Special","FALSE");
		    	getConfig().set("rewards.8.ItemName","CACTUS");
		    	getConfig().set("rewards.8.ItemQuantity","1");
		    	getConfig().set("rewards.8.Enchantement","NOTHING");
		    	getConfig().set("rewards.8.SetItemName","NOTHING");
		    	getConfig().set("rewards.8.Special","FALSE");
		    	getConfig().set("rewards.9.ItemName","DIAMOND_SPADE");
		    	getConfig().set("rewards.9.ItemQuantity","1");
		    	getConfig().set("rewards.9.Enchantement","NOTHING");
		    	getConfig().set("rewards.9.SetItemName","NOTHING");
		    	getConfig().set("rewards.9.Special","FALSE");
		    	getConfig().set("rewards.10.ItemName","DIODE");
		    	getConfig().set("rewards.10.ItemQuantity","1");
		    	getConfig().set("rewards.10.Enchantement","NOTHING");
		    	getConfig().set("rewards.10.SetItemName","NOTHING");
		    	getConfig().set("rewards.10.Special","FALSE");
		    	// Writes the values set above to config.yml, so the next start takes the load
		    	// branch instead.
		    	this.getConfig().options().copyDefaults(true);
		    	this.saveConfig();
		    	getLogger().info("Config.yml was successfully created!");
		    	getLogger().info("Please edit config.yml, and then restart the server.");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	getLogger().info("Error while creating config.yml!");
		    }
		}
		// Needs a rewards section in the loaded or generated config. The count logged below is the
		// number of reward sections found.
		keys = getConfig().getConfigurationSection("rewards").getKeys(false);
		// The listener takes the plugin from Main.Instance rather than from its argument, so
		// passing null still gives it this plugin.
		getServer().getPluginManager().registerEvents(new LuckyUnbox(null), this);
		getLogger().info(keys.size() + " rewards found.");
	}
	 
	@Override
    public void onDisable() {
		getLogger().info("Plugin has been disabled.");
    }
	
	/**
	 * Returns true whenever the sender has luckychest.cmds, even when the arguments are wrong (a
	 * quantity that is not a number gets the wrong-format text); senders without the permission
	 * get false.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("luckychest")){
			if(perms.has(sender, "luckychest.cmds")) {
				if (args.length == 3 && args[2].matches("\\d+")) {
					// The key subcommand gives the named online player args[2] keys of the
					// configured material. An unknown or offline name does nothing.
					if(args[0].equals("key")){
						Player target = Bukkit.getServer().getPlayer(args[1]);
						if(Bukkit.getServer().getPlayer(args[1]) != null){
							ItemStack key = new ItemStack(Material.getMaterial(getConfig().getString("key")),Integer.parseInt(args[2]));
							target.getInventory().addItem(key);
						}
					} else {
						if(args[0].equals("chest")){
							Player target = Bukkit.getServer().getPlayer(args[1]);
							if(Bukkit.getServer().getPlayer(args[1]) != null){
								// A named chest fits the listener's named branch and a plain chest
								// fits its unnamed branch, so the chest given always suits the
								// current chestname.
								if(!getConfig().getString("chestname").equals("NOTHING")){
									ItemStack chest = new ItemStack(Material.CHEST,Integer.parseInt(args[2]));
									ItemMeta chestmeta = chest.getItemMeta();
									chestmeta.setDisplayName(getConfig().getString("chestname"));
									chest.setItemMeta(chestmeta);
									target.getInventory().addItem(chest);
								} else {
									ItemStack chest = new ItemStack(Material.CHEST,Integer.parseInt(args[2]));
									target.getInventory().addItem(chest);
								}
							}
						} else {
							// Reached when the first argument is neither key nor chest.
							sender.sendMessage(ChatColor.RED + "Wrong format. The correct one is:");
							sender.sendMessage(ChatColor.RED + "/luckychest key playername quantity");
							sender.sendMessage(ChatColor.RED + "/luckychest chest playername quantity");
						}
					}
				} else {
					sender.sendMessage(ChatColor.RED + "Wrong format. The correct one is:");
					sender.sendMessage(ChatColor.RED + "/luckychest key playername quantity");
					sender.sendMessage(ChatColor.RED + "/luckychest chest playername quantity");
				}
				return true;
			}
		} 
		return false; 
	}
	
	/**
	 * Returns true only when Vault is installed and a Permission service provider is registered
	 * with the services manager.
	 */
	private boolean setupPermissions()
	{
	    if (getServer().getPluginManager().getPlugin("Vault") == null) {
	    	return false;
	    }
	    RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
	    if (rsp == null) {
	    	return false;
	    }
	    perms = rsp.getProvider();
	    return perms != null;
	}
	
	/**
	 * Spawns three fireworks at the player's location, colored red, blue and yellow, each a large
	 * ball with power 3 so it flies higher before bursting. Each meta is fetched, changed and
	 * written back with setFireworkMeta so the changes reach the entity.
	 */
	public void launchFireworks(Player player) {
        Firework fireworkRed = (Firework) player.getWorld().spawnEntity(player.getLocation(), EntityType.FIREWORK);
        FireworkMeta redMeta = fireworkRed.getFireworkMeta();
        redMeta.addEffects(FireworkEffect.builder().withColor(Color.RED).with(FireworkEffect.Type.BALL_LARGE).build());
        redMeta.setPower(3);
        fireworkRed.setFireworkMeta(redMeta);
        Firework fireworkBlue = (Firework) player.getWorld().spawnEntity(player.getLocation(), EntityType.FIREWORK);
        FireworkMeta blueMeta = fireworkBlue.getFireworkMeta();
        blueMeta.addEffects(FireworkEffect.builder().withColor(Color.BLUE).with(FireworkEffect.Type.BALL_LARGE).build());
        blueMeta.setPower(3);
        fireworkBlue.setFireworkMeta(blueMeta);
        Firework fireworkYellow = (Firework) player.getWorld().spawnEntity(player.getLocation(), EntityType.FIREWORK);
        FireworkMeta yellowMeta = fireworkYellow.getFireworkMeta();
        yellowMeta.addEffects(FireworkEffect.builder().withColor(Color.YELLOW).with(FireworkEffect.Type.BALL_LARGE).build());
        yellowMeta.setPower(3);
        fireworkYellow.setFireworkMeta(yellowMeta);
	}
}
