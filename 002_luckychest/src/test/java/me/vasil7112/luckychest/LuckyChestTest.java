/*
 * Part 002 through the stand-in server, which loads this part's plug-in from target/classes as
 * plugin.yml names it: enable, key, chest, format and permission, help, unbox.
 */
package me.vasil7112.luckychest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own server from target/classes and checks the lines that console commands,
 * ticks and direct events return; this part's config uses capitalised keys such as ChestName, Key
 * and Rewards.
 */
class LuckyChestTest {
	/**
	 * A fresh empty folder per test, so no config is there unless start writes one.
	 */
	@TempDir
	File dir;

	/** One reward, so that the draw is known. */
	private static String config(String chestName, String item, int quantity, String enchantment, int level, String name, String special) {
		// The doubled percent signs leave %reward% in the YAML; ChestName and SetItemName are
		// quoted because a plain YAML value may not start with &, and ItemQuantity and
		// EnchantmentLevel are written as quoted strings.
		return String.format("""
				ChestName: '%s'
				Key: FEATHER
				UnboxingMessage: Open
				UnboxingSuccessfulMessage: You got %%reward%%
				CD3: three
				CD2: two
				CD1: one
				Rewards:
				  1:
				    ItemName: %s
				    ItemQuantity: '%d'
				    Enchantment: %s
				    EnchantmentLevel: '%d'
				    SetItemName: '%s'
				    Special: '%s'
				""", chestName, item, quantity, enchantment, level, name, special);
	}

	/** Starts a server in root, with config.yml written first when one is given. */
	private static Server start(File root, String config) throws Exception {
		// With null the folder stays empty, so the plug-in has to write its own default config.
		if (config != null) {
			File file = new File(root, "plugins/LuckyChest/config.yml");
			file.getParentFile().mkdirs();
			// The file is written before load, so it is already there when the plug-in is loaded.
			Files.writeString(file.toPath(), config);
		}
		// The Vault test passes false here instead and expects a disabled plug-in, so true keeps
		// these servers usable.
		Server server = new Server(root, true);
		server.load(new File("target/classes"));
		return server;
	}

	@Test
	void enableWritesDefaultConfigLogsRewardCountAndStartsMetrics() throws Exception {
		List<String> output = start(dir, null).getOutput();
		// Besides the reward count, a Metrics line is expected at enable; the written default
		// gives the tenth reward an EnchantmentLevel of 1.
		assertTrue(output.contains("[INFO] [LuckyChest] 10 Rewards found."));
		assertTrue(output.contains("[INFO] [LuckyChest] Metrics started (stand-in: no statistics are sent)."));
		YamlConfiguration written = new YamlConfiguration();
		written.load(new File(dir, "plugins/LuckyChest/config.yml"));
		assertEquals("NOTHING", written.getString("ChestName"));
		assertEquals("1", written.getString("Rewards.10.EnchantmentLevel"));
	}

	@Test
	void enableWithoutVaultDisablesItselfAndWritesNothing() throws Exception {
		Server server = new Server(dir, false);
		// No plugins folder afterwards means the plug-in disabled itself before writing any
		// config.
		assertFalse(server.load(new File("target/classes")).isEnabled());
		assertTrue(server.getOutput().contains("[INFO] [LuckyChest] VAULT NOT FOUND! DISABLING PLUGIN"));
		assertFalse(new File(dir, "plugins").exists());
	}

	@Test
	void laterStartLoadsEditedConfigAndReportsBrokenOne() throws Exception {
		// The edited and broken configs get separate roots, so neither start sees the other's
		// file.
		List<String> output = start(new File(dir, "edited"), config("NOTHING", "APPLE", 1, "NOTHING", 1, "NOTHING", "FALSE")).getOutput();
		assertTrue(output.contains("[INFO] [LuckyChest] Config file successfully loaded."));
		assertTrue(output.contains("[INFO] [LuckyChest] 1 Rewards found."));
		// An unclosed flow sequence is invalid YAML, so the load must fail and log the error line.
		assertTrue(start(new File(dir, "broken"), "Rewards: [1,\n").getOutput().contains("[INFO] [LuckyChest] Error while loading config!"));
	}

	@Test
	void keyCommandGivesKeysToAnOnlinePlayerOnly() throws Exception {
		Server server = start(dir, null);
		server.console("join Alex");
		// A successful key command sends no line back to the console.
		assertEquals(List.of(), server.console("luckychest key Alex 3"));
		// KEY in capitals still counts, so 3 and 2 add up to 5 feathers in one slot, while the 4
		// for a player who never joined add nothing.
		server.console("luckychest KEY Alex 2");
		server.console("luckychest key Bob 4");
		assertEquals(List.of("[inv Alex] 0: 5 x FEATHER:0, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void chestCommandNamesChestsOnlyWhenChestNameIsSet() throws Exception {
		Server plain = start(new File(dir, "plain"), null);
		plain.console("join Alex");
		// With the default ChestName NOTHING the chests carry no name; with Lucky configured they
		// are named Lucky.
		plain.console("luckychest chest Alex 2");
		assertEquals(List.of("[inv Alex] 0: 2 x CHEST:0, name: -, enchantments: {}"), plain.console("inv Alex"));
		Server named = start(new File(dir, "named"), config("Lucky", "APPLE", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		named.console("join Alex");
		named.console("luckychest chest Alex 2");
		assertEquals(List.of("[inv Alex] 0: 2 x CHEST:0, name: Lucky, enchantments: {}"), named.console("inv Alex"));
	}

	@Test
	void wrongArgumentCountsGetTheFormatAndSenderWithoutNodeGetsNothing() throws Exception {
		Server server = start(dir, null);
		server.console("join Alex");
		// Too few arguments and too many get different messages, each naming the subcommand that
		// was used.
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] You used the wrong format. The correct format is:",
				"[to CONSOLE] /luckychest key <PlayerName><Quantity>"), server.console("luckychest key Alex"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] You used too many arguments. The correct format is:",
				"[to CONSOLE] /luckychest chest <PlayerName><Quantity>"), server.console("luckychest chest Alex 1 2"));
		// Both commands run as the joined player, who lacks the node; their output isn't checked,
		// only that nothing reached the inventory.
		server.console("as Alex luckychest key Alex 1");
		server.console("as Alex luckychest chest Alex 1");
		assertEquals(List.of(), server.console("inv Alex"));
	}

	@Test
	void helpCreditsAndHowToInBothChestModes() throws Exception {
		Server server = start(dir, null);
		// The bare command lists the four subcommands, and credits and how-to answer under the
		// same header line.
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] /luckychest <command>",
				"[to CONSOLE] Commands: |chest| |key| |how-to| |credits|"), server.console("luckychest"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] PluginMaker - Manager, Author, Developer"),
				server.console("luckychest credits"));
		// With the default ChestName NOTHING the how-to names a plain Chest and the default key
		// FEATHER.
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] It's as easy as 1,2,3", "[to CONSOLE] 1) Get 1 Chest",
				"[to CONSOLE] 2) Get 1 FEATHER", "[to CONSOLE] 3) Open your Inventory and ShiftClick the Chest."), server.console("luckychest how-to"));
		// The how-to shows &6Lucky as Lucky in both steps that name the chest, and its last step
		// has no full stop.
		Server named = start(new File(dir, "named"), config("&6Lucky", "APPLE", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] It's as easy as 1,2,3", "[to CONSOLE] 1) Get 1 Lucky",
				"[to CONSOLE] 2) Get 1 FEATHER", "[to CONSOLE] 3) Open your Inventory and ShiftClick the Lucky"), named.console("luckychest how-to"));
	}

	@Test
	void unboxCountsDownThenGivesTheConfiguredReward() throws Exception {
		// EnchantmentLevel 3 must come through as DAMAGE_ALL=3 on the sword, and the colour-coded
		// name as Blade.
		Server server = start(dir, config("Lucky", "DIAMOND_SWORD", 1, "DAMAGE_ALL", 3, "&aBlade", "TRUE"));
		server.console("join Alex");
		server.console("luckychest key Alex 2");
		server.console("luckychest chest Alex 1");
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 1 shift"));
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}"), server.console("inv Alex"));
		// The timeline in ticks: nothing up to 19, three at 20, two at 40, one at 60, nothing
		// through 79, then at 80 the message and three firework bursts.
		assertEquals(List.of(), server.tick(19));
		assertEquals(List.of("[to Alex] three"), server.tick(1));
		assertEquals(List.of("[to Alex] two"), server.tick(20));
		assertEquals(List.of("[to Alex] one"), server.tick(20));
		assertEquals(List.of(), server.tick(19));
		assertEquals(List.of("[to Alex] You got DIAMOND SWORD", "[firework] [BALL_LARGE [RED]] power 3 at world 0.0,64.0,0.0",
				"[firework] [BALL_LARGE [BLUE]] power 3 at world 0.0,64.0,0.0", "[firework] [BALL_LARGE [YELLOW]] power 3 at world 0.0,64.0,0.0"),
				server.tick(1));
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x DIAMOND_SWORD:0, name: Blade, enchantments: {DAMAGE_ALL=3}"),
				server.console("inv Alex"));
	}

	@Test
	void plainChestModeGivesItemQuantityWithoutFireworks() throws Exception {
		// ItemQuantity 5 of ARROW must arrive as one stack of 5, with Special FALSE giving no
		// fireworks.
		Server server = start(dir, config("NOTHING", "ARROW", 5, "NOTHING", 1, "NOTHING", "FALSE"));
		server.console("join Alex");
		server.console("luckychest key Alex 1");
		server.console("luckychest chest Alex 1");
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 1 shift"));
		// The message names the material, so the count of 5 does not appear in it.
		assertEquals(List.of("[to Alex] three", "[to Alex] two", "[to Alex] one", "[to Alex] You got ARROW"), server.tick(80));
		assertEquals(List.of("[inv Alex] 0: 5 x ARROW:0, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void namedChestMatchesInAnyCaseIsTakenAndMustBeAChest() throws Exception {
		Server server = start(dir, config("Lucky", "APPLE", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		server.console("join Alex");
		server.console("luckychest key Alex 2");
		// DIRT lands in slot 1 and CHEST in slot 2, both named lUCKY, which is the configured
		// Lucky in another letter case.
		for (Material material : List.of(Material.DIRT, Material.CHEST)) {
			ItemStack item = new ItemStack(material, 1);
			ItemMeta meta = item.getItemMeta();
			meta.setDisplayName("lUCKY");
			item.setItemMeta(meta);
			server.getPlayer("Alex").getInventory().addItem(item);
		}
		// The named dirt is not a chest, so its shift-click is left alone although the name
		// matches.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 1 shift"));
		// The named chest matches despite the letter case and starts the unbox.
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 2 shift"));
		server.tick(80);
		// After the draw one key is left, the dirt is untouched and the apple takes slot 2, which
		// the chest freed.
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x DIRT:0, name: lUCKY, enchantments: {}",
				"[inv Alex] 2: 1 x APPLE:0, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void chestOutsideTheInventoryGivesNothingAndRewardWithoutSetItemNameIsGiven() throws Exception {
		// The same steps run once with chests named Lucky and once with plain chests, each in its
		// own root.
		for (String chestName : List.of("Lucky", "NOTHING")) {
			// replace turns the only SetItemName key into Unused, so the reward is built with no
			// name setting at all.
			Server server = start(new File(dir, chestName), config(chestName, "APPLE", 1, "NOTHING", 1, "NOTHING", "FALSE").replace("SetItemName", "Unused"));
			server.console("join Alex");
			server.console("join Bob");
			server.console("luckychest key Alex 1");
			// The other player's chest is made by the chest command, so it has the right name or
			// none for the current mode.
			server.console("luckychest chest Bob 1");
			// The click is for the player holding the key, but the item is the other player's
			// chest, which is not in the clicker's inventory, so nothing may be taken and no
			// countdown may start.
			server.getPluginManager().callEvent(new InventoryClickEvent(server.getPlayer("Alex"), server.getPlayer("Bob").getInventory().getItem(0), true));
			assertEquals(List.of(), server.tick(80));
			server.console("luckychest chest Alex 1");
			server.console("click Alex 1 shift");
			server.tick(80);
			// Key at 0 and chest at 1 are used up, so the apple lands in slot 0 without a display
			// name.
			assertEquals(List.of("[inv Alex] 0: 1 x APPLE:0, name: -, enchantments: {}"), server.console("inv Alex"));
		}
	}

	@Test
	void clickWithoutKeyOrWithoutShiftChangesNothing() throws Exception {
		Server server = start(dir, null);
		server.console("join Alex");
		server.console("luckychest chest Alex 1");
		// Without a key the shift-click is left alone, and with a key but no shift it is too, so
		// both items stay and no countdown runs.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0 shift"));
		server.console("luckychest key Alex 1");
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0"));
		assertEquals(List.of(), server.tick(80));
		assertEquals(List.of("[inv Alex] 0: 1 x CHEST:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x FEATHER:0, name: -, enchantments: {}"),
				server.console("inv Alex"));
	}
}
