/*
 * Part 003 through the stand-in server, which loads this part's plug-in from target/classes as
 * plugin.yml names it: enable, key, chest, format and permission, unbox.
 */
package me.vasil7112.luckychest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own server from target/classes; this part's config has no chest name and no
 * Special setting, and the key material comes from key.
 */
class LuckyChestTest {
	/**
	 * A fresh empty folder per test keeps each server's config apart.
	 */
	@TempDir
	File dir;

	/** One reward, so that the draw is known. */
	private static String config(String key, String enchantment, String name) {
		// Only the key and the single reward's Enchantement and SetItemName vary, and the doubled
		// percent signs leave %reward% in the YAML.
		return String.format("""
				key: %s
				UnboxingMessage: Open
				UnboxingSuccessfulMessage: You got %%reward%%
				CD3: three
				CD2: two
				CD1: one
				rewards:
				  1:
				    ItemName: DIAMOND_SWORD
				    ItemQuantity: '1'
				    Enchantement: %s
				    SetItemName: '%s'
				""", key, enchantment, name);
	}

	/** Starts a server in root, with config.yml written first when one is given. */
	private static Server start(File root, String config) throws Exception {
		// Without a config the plug-in must write its own default.
		if (config != null) {
			File file = new File(root, "plugins/LuckyChest/config.yml");
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), config);
		}
		Server server = new Server(root, true);
		// Loading happens only after the config is in place.
		server.load(new File("target/classes"));
		return server;
	}

	@Test
	void enableWritesDefaultConfigAndLogsRewardCount() throws Exception {
		Server server = start(dir, null);
		assertTrue(server.getOutput().contains("[INFO] [LuckyChest] 10 rewards found."));
		YamlConfiguration written = new YamlConfiguration();
		written.load(new File(dir, "plugins/LuckyChest/config.yml"));
		// The written default has key FEATHER and a tenth reward of DIODE.
		assertEquals("FEATHER", written.getString("key"));
		assertEquals("DIODE", written.getString("rewards.10.ItemName"));
	}

	@Test
	void enableWithoutVaultDisablesItselfAndWritesNothing() throws Exception {
		Server server = new Server(dir, false);
		// A server built with false comes up with the plug-in disabled and no plugins folder, so
		// no default config is written first.
		assertFalse(server.load(new File("target/classes")).isEnabled());
		assertTrue(server.getOutput().contains("[INFO] [LuckyChest] VAULT NOT FOUND! DISABLING PLUGIN"));
		assertFalse(new File(dir, "plugins").exists());
	}

	@Test
	void laterStartLoadsEditedConfigAndReportsBrokenOne() throws Exception {
		List<String> output = start(new File(dir, "edited"), config("FEATHER", "NOTHING", "NOTHING")).getOutput();
		assertTrue(output.contains("[INFO] [LuckyChest] Config file successfully loaded."));
		assertTrue(output.contains("[INFO] [LuckyChest] 1 rewards found."));
		// An unclosed flow sequence can't be parsed as YAML, so the error line is logged.
		assertTrue(start(new File(dir, "broken"), "rewards: [1,\n").getOutput().contains("[INFO] [LuckyChest] Error while loading config!"));
	}

	@Test
	void keyAndChestCommandsGiveToAnOnlinePlayerOnly() throws Exception {
		Server server = start(dir, null);
		server.console("join Alex");
		// Keys and chests go to separate slots, 3 feathers at 0 and 2 chests at 1, and neither
		// gift for the absent player adds anything.
		server.console("luckychest key Alex 3");
		server.console("luckychest chest Alex 2");
		server.console("luckychest key Bob 4");
		server.console("luckychest chest Bob 4");
		assertEquals(List.of("[inv Alex] 0: 3 x FEATHER:0, name: -, enchantments: {}", "[inv Alex] 1: 2 x CHEST:0, name: -, enchantments: {}"),
				server.console("inv Alex"));
	}

	@Test
	void wrongFormatGetsUsageAndSenderWithoutNodeGetsNothing() throws Exception {
		Server server = start(dir, null);
		List<String> usage = List.of("[to CONSOLE] Wrong format. The correct one is:", "[to CONSOLE] /luckychest key playername quantity",
				"[to CONSOLE] /luckychest chest playername quantity");
		server.console("join Alex");
		// Too few arguments on chest get the same usage as an unknown subcommand.
		assertEquals(usage, server.console("luckychest chest Alex"));
		assertEquals(usage, server.console("luckychest gift Alex 1"));
		// The joined player lacks the node, so only the short usage line comes back and the
		// inventory stays empty.
		assertEquals(List.of("[to Alex] /luckychest key|chest <player> <quantity>"), server.console("as Alex luckychest chest Alex 1"));
		assertEquals(List.of(), server.console("inv Alex"));
	}

	@Test
	void unboxCountsDownThenGivesTheConfiguredReward() throws Exception {
		Server server = start(dir, config("FEATHER", "DAMAGE_ALL", "&aBlade"));
		server.console("join Alex");
		server.console("luckychest key Alex 2");
		server.console("luckychest chest Alex 1");
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 1 shift"));
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}"), server.console("inv Alex"));
		// The reward comes 80 ticks after the click; with no Special setting only the message
		// follows the countdown.
		assertEquals(List.of(), server.tick(19));
		assertEquals(List.of("[to Alex] three"), server.tick(1));
		assertEquals(List.of("[to Alex] two"), server.tick(20));
		assertEquals(List.of("[to Alex] one"), server.tick(20));
		assertEquals(List.of(), server.tick(19));
		assertEquals(List.of("[to Alex] You got DIAMOND SWORD"), server.tick(1));
		// The key count drops from 2 to 1 and the sword fills slot 1, which the chest freed.
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x DIAMOND_SWORD:0, name: Blade, enchantments: {DAMAGE_ALL=1}"),
				server.console("inv Alex"));
	}

	@Test
	void anyChestUnboxesWhileAPlainChestIsHeldWhichIsTheOneTaken() throws Exception {
		Server server = start(dir, config("FEATHER", "NOTHING", "NOTHING"));
		server.console("join Alex");
		server.console("luckychest chest Alex 1");
		server.console("luckychest key Alex 1");
		// The chest in slot 0 is renamed Gift, with the key in slot 1.
		ItemStack chest = server.getPlayer("Alex").getInventory().getItem(0);
		ItemMeta meta = chest.getItemMeta();
		meta.setDisplayName("Gift");
		chest.setItemMeta(meta);
		// With only the named chest held, its shift-click is left alone.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0 shift"));
		// A plain chest can't stack with the named one, so it goes to slot 2.
		server.console("luckychest chest Alex 1");
		// Now the shift-click on the named chest in slot 0 unboxes.
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 0 shift"));
		assertEquals(List.of("[to Alex] three", "[to Alex] two", "[to Alex] one", "[to Alex] You got DIAMOND SWORD"), server.tick(80));
		// The Gift chest stays and the plain one is taken instead, while the sword fills slot 1,
		// which the key freed.
		assertEquals(List.of("[inv Alex] 0: 1 x CHEST:0, name: Gift, enchantments: {}", "[inv Alex] 1: 1 x DIAMOND_SWORD:0, name: -, enchantments: {}"),
				server.console("inv Alex"));
	}

	@Test
	void rewardWithoutSetItemNameIsBuiltAndDroppedWhenTheInventoryIsFull() throws Exception {
		// replace turns the only SetItemName key into Unused, so the reward is built with no name
		// setting.
		Server server = start(dir, config("FEATHER", "NOTHING", "NOTHING").replace("SetItemName", "Unused"));
		server.console("join Alex");
		server.console("luckychest key Alex 1");
		server.console("luckychest chest Alex 1");
		server.console("click Alex 1 shift");
		// 2304 is 36 stacks of 64 dirt, given before the reward at tick 80, so the sword is
		// expected as a drop on the fifth line, after three countdown lines and the message.
		server.console("give Alex DIRT 2304");
		assertEquals("[drop] 1 x DIAMOND_SWORD:0, name: -, enchantments: {} at world 0.0,64.0,0.0", server.tick(80).get(4));
	}

	@Test
	void chestIsHandedBackWhenTheKeyCannotBeTaken() throws Exception {
		// With key CHEST the single chest is both the chest and the key.
		Server server = start(dir, config("CHEST", "NOTHING", "NOTHING"));
		server.console("join Alex");
		server.console("luckychest chest Alex 1");
		// The click is cancelled, but once the chest is taken no key remains, so no countdown runs
		// and the chest is back in slot 0.
		assertEquals(List.of("click cancelled"), server.console("click Alex 0 shift"));
		assertEquals(List.of(), server.tick(80));
		assertEquals(List.of("[inv Alex] 0: 1 x CHEST:0, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void clickWithoutKeyOrWithoutShiftChangesNothing() throws Exception {
		Server server = start(dir, null);
		server.console("join Alex");
		server.console("luckychest chest Alex 1");
		// Without a key the shift-click is left alone, and with a key but no shift it is too, so
		// nothing is taken and no countdown runs.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0 shift"));
		server.console("luckychest key Alex 1");
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0"));
		assertEquals(List.of(), server.tick(80));
		assertEquals(List.of("[inv Alex] 0: 1 x CHEST:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x FEATHER:0, name: -, enchantments: {}"),
				server.console("inv Alex"));
	}
}
