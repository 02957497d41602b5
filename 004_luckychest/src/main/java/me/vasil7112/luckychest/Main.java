/*
 * Runs a Bukkit plugin that hands out chest and key items and prepares the data an unboxing
 * listener reads. On enable it first requires a Vault permission provider. It then loads or
 * generates config.yml, collects the reward ids, registers LuckyUnbox, starts metrics and
 * optionally checks for updates. The /luckychest command reads the same config for materials, data
 * values and the chest name, and gates each give action on a Vault permission node. Instance is
 * set at construction, while keys and perms are only filled once onEnable has run; launchFireworks
 * is a standalone helper for a player.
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

public class Main extends JavaPlugin{
	/**
	 * Set in onEnable to config.yml inside the plugin's data folder; whether that file exists
	 * decides between loading and generating.
	 */
	protected static File configFile;
	protected UpdateChecker updateChecker;
    /**
     * Assigned in the constructor, so it refers to this plugin from the moment the server creates
     * it, before onEnable.
     */
    public static Main Instance;
    /**
     * Top-level reward ids under Rewards, filled in onEnable; with the generated config these are
     * 1, 2, 3 and 4.
     */
    public Set<String> keys;
	/**
	 * Vault permission provider; it stays null unless setupPermissions finds one, and every give
	 * subcommand checks its node through it.
	 */
	public Permission perms = null;
	public Main(){
		Instance = this;
	}
	@Override
	public void onEnable(){
		getLogger().info("Initializing plugin.");

		// The Vault check runs before anything else because onCommand calls perms.has directly;
		// returning after disablePlugin skips all remaining setup.
		if (!setupPermissions()) {
			getLogger().info("VAULT NOT FOUND! DISABLING PLUGIN");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		configFile = new File(getDataFolder(), "/config.yml");
		// An existing file is loaded into the in-memory config; a failure is logged and disables
		// the plugin, as a missing Vault does.
		if(configFile.exists()){
			try {
				getConfig().load(configFile);
				getLogger().info("Config file successfully loaded.");
			} catch (FileNotFoundException e) {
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
				getLogger().info("Error while loading config!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			} 

		} else {
			try {
				getLogger().info("Config file not found!");
				getLogger().info("Generating config.yml");
				// Every default is stored as a string, even flags and numbers, so readers compare
				// "TRUE" case-insensitively and run counts and data values through
				// Integer.parseInt; "NOTHING" marks an unset option such as ChestName, ItemSID or
				// Enchantment.
				getConfig().set("Check4Updates", "TRUE");
				getConfig().set("ChestName", "NOTHING");
				getConfig().set("Key", "FEATHER");
				getConfig().set("KeySID", "0");
				getConfig().set("UnboxingMessage", "Uncrating your loot...");
				getConfig().set("UnboxingSuccessfulMessage", "Poof, Uncreation was successful!");
				getConfig().set("CD3", "3...");
				getConfig().set("CD2", "2...");
				getConfig().set("CD1", "1...");
				// Each reward is a numbered subsection with the same seven fields; reward 1 asks
				// for one SKULL_ITEM with data value 3.
				getConfig().set("Rewards.1.ItemName", "SKULL_ITEM");
				getConfig().set("Rewards.1.ItemSID", "3");
				getConfig().set("Rewards.1.ItemQuantity", "1");
				getConfig().set("Rewards.1.Enchantment", "NOTHING");
				getConfig().set("Rewards.1.EnchantmentLevel", "1");
				getConfig().set("Rewards.1.SetItemName", "NOTHING");
				getConfig().set("Rewards.1.Special", "TRUE");
				getConfig().set("Rewards.2.ItemName", "ANVIL");
				getConfig().set("Rewards.2.ItemSID", "NOTHING");
				getConfig().set("Rewards.2.ItemQuantity", "1");
				getConfig().set("Rewards.2.Enchantment", "NOTHING");
				getConfig().set("Rewards.2.EnchantmentLevel", "1");
				getConfig().set("Rewards.2.SetItemName", "NOTHING");
				getConfig().set("Rewards.2.Special", "TRUE");
				getConfig().set("Rewards.3.ItemName", "APPLE");
				getConfig().set("Rewards.3.ItemSID", "NOTHING");
				getConfig().set("Rewards.3.ItemQuantity", "1");
				getConfig().set("Rewards.3.Enchantment", "NOTHING");
				getConfig().set("Rewards.3.EnchantmentLevel", "1");
				getConfig().set("Rewards.3.SetItemName", "NOTHING");
				getConfig().set("Rewards.3.Special", "TRUE");
				getConfig().set("Rewards.4.ItemName", "ARROW");
				getConfig().set("Rewards.4.ItemSID", "NOTHING");
				getConfig().set("Rewards.4.ItemQuantity", "1");
				getConfig().set("Rewards.4.Enchantment", "NOTHING");
				getConfig().set("Rewards.4.EnchantmentLevel", "1");
				getConfig().set("Rewards.4.SetItemName", "NOTHING");
				getConfig().set("Rewards.4.Special", "FALSE");
				getConfig().options().copyDefaults(true);
				// Writes the generated values to disk; enabling then continues with them in memory
				// rather than stopping for the restart the log asks for.
				saveConfig();
				getLogger().info("Config.yml was successfully created!");
				getLogger().info("Please edit config.yml, and then restart the server.");
			} catch(Exception e) {
				e.printStackTrace();
				getLogger().info("Error while creating config.yml!");
			}

		}
		// getKeys(false) returns only the direct children of Rewards, the reward ids, not their
		// ItemName or other fields; the section has to exist, which the generated default
		// guarantees.
		keys = getConfig().getConfigurationSection("Rewards").getKeys(false);
		getServer().getPluginManager().registerEvents(new LuckyUnbox(null), this);
		getLogger().info(keys.size() + " Rewards found.");
        try {
        	Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException e) {
        	
        }
    	// Check4Updates must read TRUE in any letter case; any other text skips the update check
    	// entirely.
    	if(getConfig().getString("Check4Updates").equalsIgnoreCase("TRUE")){
    		updateChecker = new UpdateChecker(this, "http://dev.bukkit.org/server-mods/luckychest/files.rss");
    		// The checker's version and link are only logged when updateNeeded reports true.
    		if(updateChecker.updateNeeded()){
    			getLogger().info("A new version is available: " + updateChecker.getVersion());
    			getLogger().info("Get it from: " + updateChecker.getLink());
    		}
    	}		
	}
	@Override
	public void onDisable(){
		getLogger().info("Plugin has been disabled.");
	}
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(cmd.getName().equalsIgnoreCase("luckychest")){
			// With no arguments the sender gets the list of subcommands and nothing is given.
			if(args.length == 0){
				sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
				sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.RED + "<" + ChatColor.GOLD + "command" + ChatColor.RED +">");
				sender.sendMessage(ChatColor.GREEN + "Commands: " + ChatColor.RED + "|" + ChatColor.GOLD +  "chest" + ChatColor.RED + "| |" + ChatColor.GOLD + "key" + ChatColor.RED + "| |" + ChatColor.GOLD + "give-all" + ChatColor.RED + "| |" + ChatColor.GOLD + "how-to" + ChatColor.RED +"| |" + ChatColor.GOLD + "credits" + ChatColor.RED + "|");
			}else if(args[0].equalsIgnoreCase("key")){
				// Each give subcommand wants exactly three words: subcommand, player name and
				// quantity, a number; fewer, or a quantity that is not a number, print the
				// wrong-format text and more print the too-many text.
				// For example, /luckychest key Alex 5 yields args {"key", "Alex", "5"}.
				if(args.length == 3 && args[2].matches("\\d+")){
					// Without the node, or when the named player is not online, the sender gets no
					// reply.
					if(perms.has(sender, "luckychest.cmd.key")){
						Player target = Bukkit.getServer().getPlayer(args[1]);
						if(Bukkit.getServer().getPlayer(args[1]) != null){
							// The material comes from Key by name, the count from args[2] and the
							// data value from KeySID; with the example and the defaults that is 5
							// FEATHER with data 0.
							ItemStack key = new ItemStack(Material.getMaterial(getConfig().getString("Key")), Integer.parseInt(args[2]), (short) Integer.parseInt(getConfig().getString("KeySID")));
							target.getInventory().addItem(key);
							}
					}
				}else if(args.length <= 3){
					sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
					sender.sendMessage(ChatColor.GREEN + "You used the " + ChatColor.RED + "wrong format" + ChatColor.GREEN + ". The correct format is:");
					sender.sendMessage(ChatColor.GREEN + "/luckychest " +  ChatColor.GOLD + "key " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">" + ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
				}else if(args.length > 3){
					sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
					sender.sendMessage(ChatColor.GREEN + "You used " + ChatColor.RED + "too many arguments" + ChatColor.GREEN + ". The correct format is:");
					sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.GOLD + "key " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">" + ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
				}
			}else if(args[0].equalsIgnoreCase("chest")) {
				if (args.length == 3 && args[2].matches("\\d+")) {
					if(perms.has(sender, "luckychest.cmd.chest")){
						Player target = Bukkit.getServer().getPlayer(args[1]);
						ItemMeta chestmeta;
						if(Bukkit.getServer().getPlayer(args[1]) != null){
							// ChestName set to "NOTHING" gives a plain chest stack; any other
							// value becomes the display name.
							if(getConfig().getString("ChestName").equals("NOTHING")){
								ItemStack chest = new ItemStack(Material.CHEST, Integer.parseInt(args[2]));
								target.getInventory().addItem(chest);
							} else {
								ItemStack chest = new ItemStack(Material.CHEST, Integer.parseInt(args[2]));
								// The meta is read, renamed and set back on the stack, because the
								// rename only reaches the item through setItemMeta.
								chestmeta = chest.getItemMeta();
								// The name is applied exactly as written in config; only the
								// how-to text runs ChestName through & colour-code translation.
								chestmeta.setDisplayName(getConfig().getString("ChestName"));
								chest.setItemMeta(chestmeta);
								target.getInventory().addItem(chest);
							}
						}
					}
				}else if(args.length <= 3){
					sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
					sender.sendMessage(ChatColor.GREEN + "You used the " + ChatColor.RED + "wrong format" + ChatColor.GREEN + ". The correct format is:");
					sender.sendMessage(ChatColor.GREEN + "/luckychest " +  ChatColor.GOLD + "chest " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">" + ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
				}else if(args.length > 3){
					sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
					sender.sendMessage(ChatColor.GREEN + "You used " + ChatColor.RED + "too many arguments" + ChatColor.GREEN + ". The correct format is:");
					sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.GOLD + "chest " + ChatColor.RED + "<" + ChatColor.GOLD + "PlayerName" + ChatColor.RED + ">" + ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
				}
			}else if(args[0].equalsIgnoreCase("credits")){
				sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
				sender.sendMessage(ChatColor.GREEN + "rowan_dev" + ChatColor.GOLD + " - " + ChatColor.AQUA + "Manager" + ChatColor.GOLD + "," + ChatColor.AQUA + " Author" + ChatColor.GOLD + "," + ChatColor.AQUA + " Developer");
				sender.sendMessage(ChatColor.GREEN + "kestrel" + ChatColor.GOLD + " - " + ChatColor.AQUA + "Give-All command idea");
			}else if(args[0].equalsIgnoreCase("how-to")){
				sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
				sender.sendMessage(ChatColor.GREEN + "It's as easy as 1,2,3");
				// The instructions follow the same ChestName rule as the chest command, naming a
				// plain Chest when it is "NOTHING".
				if(getConfig().getString("ChestName").equals("NOTHING")){
					sender.sendMessage(ChatColor.GREEN + "1) Get 1 " + ChatColor.AQUA + "Chest");
					sender.sendMessage(ChatColor.GREEN + "2) Get 1 " + ChatColor.AQUA + getConfig().getString("Key"));
					sender.sendMessage(ChatColor.GREEN + "3) Open your Inventory and ShiftClick the " + ChatColor.AQUA + "Chest.");
				} else {
					// translateAlternateColorCodes turns &-prefixed codes in ChestName into colour
					// codes, so the text matches what the configured name looks like in game.
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', ChatColor.GREEN + "1) Get 1 " + ChatColor.AQUA + getConfig().getString("ChestName")));
					sender.sendMessage(ChatColor.GREEN + "2) Get 1 " + ChatColor.AQUA + getConfig().getString("Key"));
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', ChatColor.GREEN + "3) Open your Inventory and ShiftClick the " + ChatColor.AQUA + getConfig().getString("ChestName")));
				}
			}else if(args[0].equalsIgnoreCase("give-all")){

				// Here args[1] picks key or chest and args[2] is the count each online player
				// gets; any other word in args[1] gives nothing and sends no reply.
				if (args.length == 3 && args[2].matches("\\d+")) {
					if(args[1].equalsIgnoreCase("key")){
						// The node is checked once, before the loop, so a permitted sender gives
						// to every online player.
						if(perms.has(sender, "luckychest.cmd.give-all.key")){
							for (Player onlinePlayer : Bukkit.getServer().getOnlinePlayers()){
								// Built as the key command builds it: the Key material, the count
								// and KeySID as the data value.
								ItemStack key = new ItemStack(Material.getMaterial(getConfig().getString("Key")), Integer.parseInt(args[2]), (short) Integer.parseInt(getConfig().getString("KeySID")));
								onlinePlayer.getInventory().addItem(key);
							}
						}
					} else if(args[1].equalsIgnoreCase("chest")){
						if(perms.has(sender, "luckychest.cmd.give-all.chest")){
							for (Player onlinePlayer : Bukkit.getServer().getOnlinePlayers()){
								// Same naming rule as the chest command, evaluated anew for each
								// player while building that player's stack.
								if(getConfig().getString("ChestName").equals("NOTHING")){
									ItemStack chest = new ItemStack(Material.CHEST, Integer.parseInt(args[2]));
									onlinePlayer.getInventory().addItem(chest);
								} else {
									ItemStack chest = new ItemStack(Material.CHEST, Integer.parseInt(args[2]));
									ItemMeta chestmeta = chest.getItemMeta();
									chestmeta.setDisplayName(getConfig().getString("ChestName"));
									chest.setItemMeta(chestmeta);
									onlinePlayer.getInventory().addItem(chest);
								}
							}
						}
					}
				}else if(args.length <= 3){
					sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
					sender.sendMessage(ChatColor.GREEN + "You used the " + ChatColor.RED + "wrong format" + ChatColor.GREEN + ". The correct format is:");
					sender.sendMessage(ChatColor.GREEN + "/luckychest " +  ChatColor.GOLD + "give-all" + " key/chest " + ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
				}else if(args.length > 3){
					sender.sendMessage(ChatColor.GOLD + "=====[LuckyChest]=====");
					sender.sendMessage(ChatColor.GREEN + "You used " + ChatColor.RED + "too many arguments" + ChatColor.GREEN + ". The correct format is:");
					sender.sendMessage(ChatColor.GREEN + "/luckychest " + ChatColor.GOLD + "give-all"+" key"+ ChatColor.RED + "/" + ChatColor.GOLD + "chest " + ChatColor.RED + "<" + ChatColor.GOLD + "Quantity" + ChatColor.RED + ">");
				}
			}
		}
		return true;
	}
	private boolean setupPermissions()
	{
		// Three checks run in order: the Vault plugin is loaded, a Permission service is
		// registered, and that registration has a provider. Any miss returns false, leaving perms
		// null.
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
	 * Spawns three fireworks at the player's location in red, blue and yellow, each carrying one
	 * large-ball effect at power 3.
	 */
	public void launchFireworks(Player player){
		Firework firework = (Firework) player.getWorld().spawnEntity(player.getLocation(), EntityType.FIREWORK);
        // Each meta is edited and then passed back through setFireworkMeta, since the edits only
        // reach the firework entity that way.
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffects(FireworkEffect.builder().withColor(Color.RED).with(FireworkEffect.Type.BALL_LARGE).build());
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
