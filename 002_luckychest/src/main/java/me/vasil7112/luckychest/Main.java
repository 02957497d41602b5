/*
 * Bukkit plugin entry point that gives out chests and keys and prepares the reward list. On enable
 * it needs a Vault permission provider, then loads config.yml or writes a default one with ten
 * rewards. It then records the reward ids, registers the unbox listener and starts metrics. The
 * /luckychest command hands chests or key items to a named player, checking permissions through
 * Vault. launchFireworks is a public helper that sets off three coloured fireworks at a player.
 * The static Instance, set in the constructor, gives other classes access to this object.
 */
package me.vasil7112.luckychest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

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
	 * Set when Bukkit builds the plugin, before onEnable runs, so it is non-null for any code
	 * running after construction.
	 */
	public static Main Instance;
	protected static File configFile;
	/**
	 * Direct child keys of the Rewards section, filled at the end of onEnable; with the generated
	 * defaults these are "1" through "10".
	 */
	public Set<String> keys;
	public Main() { Instance = this; }
	/**
	 * Vault permission service; stays null unless setupPermissions succeeds, and onCommand calls
	 * it without a null check.
	 */
	public net.milkbowl.vault.permission.Permission perms;

	@Override
	public void onEnable() {
		getLogger().info("Initializing plugin.");
		// Vault is checked first so that a missing provider stops the plugin before any config is
		// written or listener registered; the return keeps the rest of onEnable from running after
		// disablePlugin.
		if(!this.setupPermissions()) {
			getLogger().info("VAULT NOT FOUND! DISABLING PLUGIN");
			this.getServer().getPluginManager().disablePlugin(this);
			return;
		}
		// Resolves to config.yml inside the plugin's data folder; the leading slash is joined as a
		// child path, not treated as a root.
		configFile = new File(getDataFolder(), "/config.yml");
		if(configFile.exists()) {
			try {
				// Each catch logs, prints the trace and disables the plugin, so a broken file
				// stops enable as a missing Vault does.
				getConfig().load(configFile);
				getLogger().info("Config file successfully loaded.");
			} catch (FileNotFoundException e) {
				getLogger().info("Error while loading config!");
				e.printStackTrace();
				this.getServer().getPluginManager().disablePlugin(this);
				return;
			} catch (IOException e) {
				getLogger().info("Error while loading config!");
				e.printStackTrace();
				this.getServer().getPluginManager().disablePlugin(this);
				return;
			} catch (InvalidConfigurationException e) {
				getLogger().info("Error while loading config!");
				e.printStackTrace();
				this.getServer().getPluginManager().disablePlugin(this);
				return;
			}
		} else {
			try {
				getLogger().info("Config file not found!");
				getLogger().info("Generating config.yml");

				// "NOTHING" is the marker that onCommand tests for to give a plain, unnamed chest
				// instead of one with a display name.
				getConfig().set("ChestName", "NOTHING");
				getConfig().set("Key", "FEATHER");
				getConfig().set("UnboxingMessage", "Uncrating your loot...");
				getConfig().set("UnboxingSuccessfulMessage", "Poof, Uncreation was successful!");
				getConfig().set("CD3", "3...");
				getConfig().set("CD2", "2...");
				getConfig().set("CD1", "1...");

				//1
				getConfig().set("Rewards.1.ItemName", "DIAMOND_SWORD");
				// Numbers and flags are written as strings ("1", "TRUE"), so code reading them
				// must parse the text rather than expect YAML ints or booleans.
				getConfig().set("Rewards.1.ItemQuantity", "1");
				getConfig().set("Rewards.1.Enchantment", "NOTHING");
				getConfig().set("Rewards.1.EnchantmentLevel", "1");
				getConfig().set("Rewards.1.SetItemName", "NOTHING");
				getConfig().set("Rewards.1.Special", "TRUE");
				//2
				getConfig().set("Rewards.2.ItemName", "ANVIL");
				getConfig().set("Rewards.2.ItemQuantity", "1");
				getConfig().set("Rewards.2.Enchantment", "NOTHING");
				getConfig().set("Rewards.2.EnchantmentLevel", "1");
				getConfig().set("Rewards.2.SetItemName", "NOTHING");
				getConfig().set("Rewards.2.Special", "TRUE");
				//3
				getConfig().set("Rewards.3.ItemName", "APPLE");
				getConfig().set("Rewards.3.ItemQuantity", "1");
				getConfig().set("Rewards.3.Enchantment", "NOTHING");
				getConfig().set("Rewards.3.EnchantmentLevel", "1");
				getConfig().set("Rewards.3.SetItemName", "NOTHING");
				getConfig().set("Rewards.3.Special", "TRUE");
				//4
				getConfig().set("Rewards.4.ItemName", "ARROW");
				getConfig().set("Rewards.4.ItemQuantity", "1");
				getConfig().set("Rewards.4.Enchantment", "NOTHING");
				getConfig().set("Rewards.4.EnchantmentLevel", "1");
				getConfig().set("Rewards.4.SetItemName", "NOTHING");
				getConfig().set("Rewards.4.Special", "FALSE");
				//5
				getConfig().set("Rewards.5.ItemName", "BED");
				getConfig().set("Rewards.5.ItemQuantity", "1");
				getConfig().set("Rewards.5.Enchantment", "NOTHING");
				getConfig().set("Rewards.5.EnchantmentLevel", "1");
				getConfig().set("Rewards.5.SetItemName", "NOTHING");
				getConfig().set("Rewards.5.Special", "FALSE");
				//6
				getConfig().set("Rewards.6.ItemName", "BEDROCK");
				getConfig().set("Rewards.6.ItemQuantity", "1");
				getConfig().set("Rewards.6.Enchantment", "NOTHING");
				getConfig().set("Rewards.6.EnchantmentLevel", "1");
				getConfig().set("Rewards.6.SetItemName", "NOTHING");
				getConfig().set("Rewards.6.Special", "FALSE");
				//7
				getConfig().set("Rewards.7.ItemName", "DIRT");
				getConfig().set("Rewards.7.ItemQuantity", "1");
				getConfig().set("Rewards.7.Enchantment", "NOTHING");
				getConfig().set("Rewards.7.EnchantmentLevel", "1");
				getConfig().set("Rewards.7.SetItemName", "NOTHING");
				getConfig().set("Rewards.7.Special", "FALSE");
				//8
				getConfig().set("Rewards.8.ItemName", "CACTUS");
				getConfig().set("Rewards.8.ItemQuantity", "1");
				getConfig().set("Rewards.8.Enchantment", "NOTHING");
				getConfig().set("Rewards.8.EnchantmentLevel", "1");
				getConfig().set("Rewards.8.SetItemName", "NOTHING");
				getConfig().set("Rewards.8.Special", "FALSE");
				//9
				getConfig().set("Rewards.9.ItemName", "DIAMOND_SPADE");
				getConfig().set("Rewards.9.ItemQuantity", "1");
				getConfig().set("Rewards.9.Enchantment", "NOTHING");
				getConfig().set("Rewards.9.EnchantmentLevel", "1");
				getConfig().set("Rewards.9.SetItemName", "NOTHING");
				getConfig().set("Rewards.9.Special", "FALSE");
				//10
				getConfig().set("Rewards.10.ItemName", "DIODE");
				getConfig().set("Rewards.10.ItemQuantity", "1");
				getConfig().set("Rewards.10.Enchantment", "NOTHING");
				getConfig().set("Rewards.10.EnchantmentLevel", "1");
				getConfig().set("Rewards.10.SetItemName", "NOTHING");
				getConfig().set("Rewards.10.Special", "FALSE");

				// Writes the in-memory values to disk; the server keeps running with these
				// defaults until an admin edits the file and restarts, as the log line asks.
				getConfig().options().copyDefaults(true);
				saveConfig();
				getLogger().info("Config.yml was successfully created!");
				getLogger().info("Please edit config.yml, and then restart the server.");
			} catch (Exception e) {
				e.printStackTrace();
				getLogger().info("Error while creating config.yml!");
			}
		}

		// getKeys(false) returns only the immediate ids under Rewards (such as "1"), not nested
		// paths like "1.ItemName". This needs a Rewards section to exist in the loaded or
		// generated config.
		keys = getConfig().getConfigurationSection("Rewards").getKeys(false);
		this.getServer().getPluginManager().registerEvents(new LuckyUnbox(null), this);
		this.getLogger().info(keys.size() + " Rewards found.");
		try {
			// A failure to start metrics is swallowed on purpose, so the plugin stays enabled
			// without them.
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {

		}
	}
	@Override
	public void onDisable() {
		getLogger().info("Plugin has been disabled.");
	}
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Subcommands are matched case-insensitively on args[0]; an unknown one falls through
		// every branch and sends nothing.
		if(cmd.getName().equalsIgnoreCase("luckychest")) {
			if(args.length == 0) {
				sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
				sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.RED + "<" + ChatColor.GOLD + "command" + ChatColor.RED + ">");
				sender.sendMessage(ChatColor.GREEN + "Commands: " + ChatColor.RED + "|" + ChatColor.GOLD + "chest" + ChatColor.RED + "| |" + ChatColor.GOLD + "key" + ChatColor.RED + "| |" + ChatColor.GOLD + "how-to" + ChatColor.RED + "| |"
						+ ChatColor.GOLD + "credits" + ChatColor.RED + "|");
			} else
				if(args[0].equalsIgnoreCase("key")) {
					// Exactly three arguments are required: "key", the player name and the
					// quantity, a number. A sender without luckychest.cmd.key, or a name with no
					// online player, gets no reply at all.
					if(args.length == 3 && args[2].matches("\\d+")) {
						if(perms.has(sender, "luckychest.cmd.key")) {
							@SuppressWarnings("deprecation")
							Player target = Bukkit.getServer().getPlayer(args[1]);
							if((Bukkit.getServer().getPlayer(args[1]) != null)) {
								// The item type is the Material named by the Key config value,
								// such as FEATHER. The stack size comes straight from parseInt on
								// the third argument.
								ItemStack key = new ItemStack(Material.getMaterial(getConfig().getString("Key")), Integer.parseInt(args[2]));
								target.getInventory().addItem(key);
							}
						}
					} else
						if(args.length <= 3) {
							sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
							sender.sendMessage(ChatColor.GREEN + "You used the " + ChatColor.RED + "wrong format" + ChatColor.GREEN + ". The correct format is:");
							sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.GOLD + "key " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">"
									+ ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
						} else
							if(args.length > 3) {
								sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
								sender.sendMessage(ChatColor.GREEN + "You used " + ChatColor.RED + "too many arguments" + ChatColor.GREEN + ". The correct format is:");
								sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.GOLD + "key " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">"
										+ ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
							}
				} else
					if(args[0].equalsIgnoreCase("chest")) {
						// Same three-argument shape and silent failure rules as the key command,
						// but checks luckychest.cmd.chest.
						if(args.length == 3 && args[2].matches("\\d+")) {
							if(perms.has(sender, "luckychest.cmd.chest")) {
								@SuppressWarnings("deprecation")
								Player target = Bukkit.getServer().getPlayer(args[1]);
								if((Bukkit.getServer().getPlayer(args[1]) != null)) {
									// When ChestName is anything but "NOTHING", the chest gets
									// that display name. The name is set as given, without
									// colour-code translation.
									if(!(getConfig().getString("ChestName").equals("NOTHING"))) {
										ItemStack chest = new ItemStack(Material.CHEST, Integer.parseInt(args[2]));
										ItemMeta chestmeta = chest.getItemMeta();
										chestmeta.setDisplayName(getConfig().getString("ChestName"));
										chest.setItemMeta(chestmeta);
										target.getInventory().addItem(chest);
									} else {
										// ChestName of "NOTHING" gives an ordinary chest with no
										// item meta changes.
										ItemStack chest = new ItemStack(Material.CHEST, Integer.parseInt(args[2]));
										target.getInventory().addItem(chest);
									}
								}
							}
						} else
							if(args.length <= 3) {
								sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
								sender.sendMessage(ChatColor.GREEN + "You used the " + ChatColor.RED + "wrong format" + ChatColor.GREEN + ". The correct format is:");
								sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.GOLD + "chest " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">"
										+ ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
							} else
								if(args.length > 3) {
									sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
									sender.sendMessage(ChatColor.GREEN + "You used " + ChatColor.RED + "too many arguments" + ChatColor.GREEN + ". The correct format is:");
									sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.GOLD + "chest " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">"
											+ ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
								}
					} else
						if(args[0].equalsIgnoreCase("credits")) {
							sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
							sender.sendMessage(ChatColor.GREEN + "PluginMaker" + ChatColor.GOLD + " - " + ChatColor.AQUA + "Manager" + ChatColor.GOLD + "," + ChatColor.AQUA + " Author"
									+ ChatColor.GOLD + "," + ChatColor.AQUA + " Developer");
						} else
							if(args[0].equalsIgnoreCase("how-to")) {
								sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
								sender.sendMessage(ChatColor.GREEN + "It's as easy as 1,2,3");
								// Builds the step text from the current config, so edits to
								// ChestName or Key show up here right after a reload.
								if(getConfig().getString("ChestName").equals("NOTHING")) {
									sender.sendMessage(ChatColor.GREEN + "1) Get 1 " + ChatColor.AQUA + "Chest");
									sender.sendMessage(ChatColor.GREEN + "2) Get 1 " + ChatColor.AQUA + getConfig().getString("Key"));
									sender.sendMessage(ChatColor.GREEN + "3) Open your Inventory and ShiftClick the " + ChatColor.AQUA + "Chest.");
								} else {
									// Only lines that include ChestName pass through
									// translateAlternateColorCodes, so '&' colour codes in that
									// name show as colours here. The same name given to the item
									// by the chest command keeps the raw '&'.
									sender.sendMessage(ChatColor.translateAlternateColorCodes('&', ChatColor.GREEN + "1) Get 1 " + ChatColor.AQUA + getConfig().getString("ChestName")));
									sender.sendMessage(ChatColor.GREEN + "2) Get 1 " + ChatColor.AQUA + getConfig().getString("Key"));
									sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
											ChatColor.GREEN + "3) Open your Inventory and ShiftClick the " + ChatColor.AQUA + getConfig().getString("ChestName")));
								}
							}
		}
		// Every branch, including successful key and chest grants, ends here as handled, so the
		// server sends no usage line after it.
		return true;
	}
	/**
	 * Returns true only when the Vault plugin is loaded, a Permission service is registered, and
	 * its provider is non-null; it stores that provider in perms as a side effect.
	 */
	private boolean setupPermissions() {
		if(getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<net.milkbowl.vault.permission.Permission> rsp = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
		if(rsp == null) {
			return false;
		}
		perms = rsp.getProvider();
		if(perms != null)
			return true;
		return false;
	}
	/**
	 * Spawns three fireworks at the same spot, the player's current location, each with one
	 * large-ball effect in red, blue or yellow. Nothing in this file calls it.
	 */
	public void launchFireworks(Player player) {
		Firework firework = (Firework)player.getWorld().spawnEntity(player.getLocation(), EntityType.FIREWORK);
		FireworkMeta meta = firework.getFireworkMeta();
		meta.addEffects(FireworkEffect.builder().withColor(Color.RED).with(FireworkEffect.Type.BALL_LARGE).build());
		// Power 3 gives a longer flight before the burst than lower powers. The meta has to be
		// written back with setFireworkMeta, because changes to the fetched copy do not reach the
		// entity on their own.
		meta.setPower(3);
		firework.setFireworkMeta(meta);
		Firework firework2 = (Firework)player.getWorld().spawnEntity(player.getLocation(), EntityType.FIREWORK);
		FireworkMeta meta2 = firework2.getFireworkMeta();
		meta2.addEffects(FireworkEffect.builder().withColor(Color.BLUE).with(FireworkEffect.Type.BALL_LARGE).build());
		meta2.setPower(3);
		firework2.setFireworkMeta(meta2);
		Firework firework3 = (Firework)player.getWorld().spawnEntity(player.getLocation(), EntityType.FIREWORK);
		FireworkMeta meta3 = firework3.getFireworkMeta();
		meta3.addEffects(FireworkEffect.builder().withColor(Color.YELLOW).with(FireworkEffect.Type.BALL_LARGE).build());
		meta3.setPower(3);
		firework3.setFireworkMeta(meta3);
	}
}
