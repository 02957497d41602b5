/*
 * Stand-in for the Bukkit server that the parts run in; no registry we reach serves a real one.
 * It loads one plug-in from a jar or a classes folder as a server does (plugin.yml, main class,
 * data folder plugins/<name>/, onEnable), offers a Vault plug-in and its permission service unless
 * started with --no-vault, runs the scheduler 20 ticks a second and handles the console lines that
 * README.md lists between ticks. Tests drive the same object through console and tick and read
 * what it printed from getOutput.
 *
 * java -jar stubs/target/stubs-1.0.jar [--no-vault] <plug-in jar>
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File root;
	private final PluginManager pluginManager = new PluginManager(this);
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler(this);
	private final World world = new World("world");
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final List<String> output = new ArrayList<>();
	private JavaPlugin plugin;

	/** The console holds every permission. */
	private final CommandSender console = new CommandSender() {
		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public void sendMessage(String message) {
			print("[to CONSOLE] " + message);
		}

		@Override
		public boolean hasPermission(String name) {
			return true;
		}
	};

	/** A server whose plug-in folders lie in root/plugins. */
	public Server(File root, boolean vault) {
		this.root = root;
		Bukkit.setServer(this);
		if (vault) {
			JavaPlugin vaultPlugin = new JavaPlugin() {
			};
			vaultPlugin.init(this, new PluginDescriptionFile(Collections.singletonMap("name", "Vault")), new File(root, "plugins/Vault"));
			pluginManager.enablePlugin(vaultPlugin);
			servicesManager.register(Permission.class, new Permission() {
			});
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), !args[0].equals("--no-vault"));
		server.load(new File(args[args.length - 1]));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			long start = System.nanoTime();
			server.tick(1);
			for (String line = lines.poll(); line != null; line = lines.poll()) {
				server.console(line);
				if (line.trim().equals("stop")) {
					System.exit(0);
				}
			}
			Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1000000));
		}
	}

	/** Loads the plug-in in a jar or classes folder holding plugin.yml, and enables it. */
	public JavaPlugin load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
		PluginDescriptionFile description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile((Map<?, ?>) new Yaml().load(in));
		}
		plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(root, "plugins/" + description.getName()));
		pluginManager.enablePlugin(plugin);
		return plugin;
	}

	/** Advances the given number of ticks, running the tasks due in each; returns what they printed. */
	public List<String> tick(int count) {
		int from = output.size();
		for (int i = 0; i < count; i++) {
			scheduler.mainThreadHeartbeat();
		}
		return printedSince(from);
	}

	/** Handles one console line and returns what it printed. */
	public List<String> console(String line) {
		int from = output.size();
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "join":
				players.put(words[1].toLowerCase(), new Player(words[1], new Location(world, 0, 64, 0)));
				print(words[1] + " joined the game");
				break;
			case "op":
				online(words[1]).setOp(true);
				print("Made " + words[1] + " a server operator");
				break;
			case "as":
				dispatch(online(words[1]), Arrays.copyOfRange(words, 2, words.length));
				break;
			case "give":
				online(words[1]).getInventory().addItem(new ItemStack(Material.getMaterial(words[2]), Integer.parseInt(words[3]),
						words.length > 4 ? Short.parseShort(words[4]) : 0));
				break;
			case "click":
				Player player = online(words[1]);
				InventoryClickEvent event = new InventoryClickEvent(player, player.getInventory().getItem(Integer.parseInt(words[2])),
						words.length > 3 && words[3].equals("shift"));
				pluginManager.callEvent(event);
				print("click " + (event.isCancelled() ? "cancelled" : "not cancelled"));
				break;
			case "inv":
				PlayerInventory inventory = online(words[1]).getInventory();
				for (int slot = 0; slot < inventory.getSize(); slot++) {
					if (inventory.getItem(slot) != null) {
						print("[inv " + words[1] + "] " + slot + ": " + inventory.getItem(slot));
					}
				}
				break;
			case "stop":
				print("Stopping the server");
				pluginManager.disablePlugin(plugin);
				break;
			default:
				dispatch(console, words);
			}
		} catch (RuntimeException e) {
			print("Could not run '" + line + "': " + e);
		}
		return printedSince(from);
	}

	/** Runs a plugin.yml command; false from onCommand sends its usage, an exception the internal error. */
	private void dispatch(CommandSender sender, String[] words) {
		Map<String, Object> info = plugin.getDescription().getCommands().get(words[0].toLowerCase());
		if (info == null) {
			sender.sendMessage("Unknown command. Type \"help\" for help.");
			return;
		}
		try {
			if (!plugin.isEnabled()) {
				throw new IllegalStateException("Cannot execute command '" + words[0] + "' in plugin " + plugin.getName() + " - plugin is disabled.");
			}
			if (!plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], Arrays.copyOfRange(words, 1, words.length))) {
				for (String usage : String.valueOf(info.get("usage")).replace("<command>", words[0]).split("\n")) {
					sender.sendMessage(usage);
				}
			}
		} catch (Throwable t) {
			sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
			log(Level.SEVERE, "Unhandled exception executing command '" + words[0] + "' in plugin " + plugin.getName(), t);
		}
	}

	private Player online(String name) {
		Player player = getPlayer(name);
		if (player == null) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return player;
	}

	/** Prints a line without colour codes, and keeps it for getOutput. */
	public void print(String line) {
		line = ChatColor.stripColor(line);
		output.add(line);
		System.out.println(line);
	}

	/** Prints "[LEVEL] message", then the stack trace of thrown if there is one. */
	public void log(Level level, String message, Throwable thrown) {
		print("[" + level + "] " + message);
		if (thrown != null) {
			StringWriter trace = new StringWriter();
			thrown.printStackTrace(new PrintWriter(trace));
			print(trace.toString().trim());
		}
	}

	/** Every line printed so far. */
	public List<String> getOutput() {
		return new ArrayList<>(output);
	}

	private List<String> printedSince(int from) {
		return new ArrayList<>(output.subList(from, output.size()));
	}

	/** Returns the online player with this name, in any letter case, or null. */
	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public Collection<Player> getOnlinePlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}
}
