/*
 * Part 001 through the stand-in server, which loads this part's plug-in from target/classes as
 * plugin.yml names it: enable, key, chest, format and permission, unbox.
 */
package me.vasil7112.luckychest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own server from the plug-in classes in target/classes and drives it through
 * console lines, checking the lines each call returns; an inventory line reads as slot, count x
 * material:data, display name and enchantments.
 */
class LuckyChestTest {
	/**
	 * JUnit gives each test a fresh empty folder, so every server root starts with no plugins
	 * folder and no config.
	 */
	@TempDir
	File dir;

	/** One reward, so that the draw is known. */
	private static String config(String chestname, String enchantment, String name, String special) {
		// The doubled percent signs are a format escape, so the YAML holds %reward% for the
		// plug-in to fill in; the four arguments go to chestname and to Enchantement, SetItemName
		// and Special of the only reward, numbered 1, and SetItemName is quoted because a plain
		// YAML value may not start with &.
		return String.format("""
				chestname: %s
				key: FEATHER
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
				    Special: '%s'
				""", chestname, enchantment, name, special);
	}

	/** Starts a server in root, with config.yml written first when one is given. */
	private static Server start(File root, String config) throws Exception {
		// With null the folder stays empty, so whatever config the plug-in uses it must write
		// itself.
		if (config != null) {
			File file = new File(root, "plugins/LuckyChest/config.yml");
			file.getParentFile().mkdirs();
			// The file is written before load, so it is already in place when the plug-in is
			// loaded.
			Files.writeString(file.toPath(), config);
		}
		// The Vault test builds its server with false instead and expects the plug-in disabled, so
		// true is what lets these servers keep it enabled.
		Server server = new Server(root, true);
		server.load(new File("target/classes"));
		return server;
	}

	@Test
	void enableWritesDefaultConfigAndLogsRewardCount() throws Exception {
		Server server = start(dir, null);
		assertTrue(server.getOutput().contains("[INFO] [LuckyChest] 10 rewards found."));
		// The config is read back from disk, so this checks what the plug-in wrote: chestname
		// NOTHING and a tenth reward of DIODE.
		YamlConfiguration written = new YamlConfiguration();
		written.load(new File(dir, "plugins/LuckyChest/config.yml"));
		assertEquals("NOTHING", written.getString("chestname"));
		assertEquals("DIODE", written.getString("rewards.10.ItemName"));
	}

	@Test
	void enableWithoutVaultDisablesItselfAndWritesNothing() throws Exception {
		Server server = new Server(dir, false);
		// No plugins folder afterwards shows that the plug-in disables itself before any default
		// config is written.
		assertFalse(server.load(new File("target/classes")).isEnabled());
		assertTrue(server.getOutput().contains("[INFO] [LuckyChest] VAULT NOT FOUND! DISABLING PLUGIN"));
		assertFalse(new File(dir, "plugins").exists());
	}

	@Test
	void laterStartLoadsEditedConfigAndReportsBrokenOne() throws Exception {
		// Separate roots under the temp folder keep the edited and broken configs apart, so each
		// start reads only its own file.
		List<String> output = start(new File(dir, "edited"), config("NOTHING", "NOTHING", "NOTHING", "FALSE")).getOutput();
		assertTrue(output.contains("[INFO] [LuckyChest] Config file successfully loaded."));
		assertTrue(output.contains("[INFO] [LuckyChest] 1 rewards found."));
		// An unclosed flow sequence is not valid YAML, so loading must fail and log the error
		// line.
		assertTrue(start(new File(dir, "broken"), "rewards: [1,\n").getOutput().contains("[INFO] [LuckyChest] Error while loading config!"));
	}

	@Test
	void keyCommandGivesKeysToAnOnlinePlayerOnly() throws Exception {
		Server server = start(dir, null);
		server.console("join Alex");
		// The 3 and 2 stack into one slot of 5 feathers, and the 4 for a player who never joined
		// must add nothing.
		server.console("luckychest key Alex 3");
		server.console("luckychest key Alex 2");
		server.console("luckychest key Bob 4");
		assertEquals(List.of("[inv Alex] 0: 5 x FEATHER:0, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void chestCommandNamesChestsOnlyWhenChestnameIsSet() throws Exception {
		Server plain = start(new File(dir, "plain"), null);
		plain.console("join Alex");
		// With the default config chestname is NOTHING, so the chests come without a name; with
		// Lucky configured they carry that display name.
		plain.console("luckychest chest Alex 2");
		assertEquals(List.of("[inv Alex] 0: 2 x CHEST:0, name: -, enchantments: {}"), plain.console("inv Alex"));
		Server named = start(new File(dir, "named"), config("Lucky", "NOTHING", "NOTHING", "FALSE"));
		named.console("join Alex");
		named.console("luckychest chest Alex 2");
		assertEquals(List.of("[inv Alex] 0: 2 x CHEST:0, name: Lucky, enchantments: {}"), named.console("inv Alex"));
	}

	@Test
	void wrongFormatGetsUsageAndSenderWithoutNodeGetsNothing() throws Exception {
		Server server = start(dir, null);
		List<String> usage = List.of("[to CONSOLE] Wrong format. The correct one is:", "[to CONSOLE] /luckychest key playername quantity",
				"[to CONSOLE] /luckychest chest playername quantity");
		server.console("join Alex");
		// Too few arguments and an unknown subcommand both get the same three-line usage.
		assertEquals(usage, server.console("luckychest key Alex"));
		assertEquals(usage, server.console("luckychest gift Alex 1"));
		// Run as the joined player, who lacks the permission node, the command only answers with
		// the short usage line, and the inventory listing that follows shows nothing was given.
		assertEquals(List.of("[to Alex] /luckychest key|chest <player> <quantity>"), server.console("as Alex luckychest key Alex 1"));
		assertEquals(List.of(), server.console("inv Alex"));
	}

	@Test
	void unboxCountsDownThenGivesTheConfiguredReward() throws Exception {
		// Enchantment, colour-coded name and Special TRUE switch on every reward extra at once,
		// with the chest named Lucky.
		Server server = start(dir, config("Lucky", "DAMAGE_ALL", "&aBlade", "TRUE"));
		server.console("join Alex");
		// Two keys, so that one is left after the unbox; the chest then goes to slot 1, behind the
		// feathers in slot 0.
		server.console("luckychest key Alex 2");
		server.console("luckychest chest Alex 1");
		// The shift-click on slot 1 must send UnboxingMessage and be cancelled, and right after it
		// one key and the chest are gone.
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 1 shift"));
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}"), server.console("inv Alex"));
		// The timeline in ticks: nothing up to 19, three at 20, two at 40, one at 60, nothing
		// through 79, and at 80 the reward.
		assertEquals(List.of(), server.tick(19));
		assertEquals(List.of("[to Alex] three"), server.tick(1));
		assertEquals(List.of("[to Alex] two"), server.tick(20));
		assertEquals(List.of("[to Alex] one"), server.tick(20));
		assertEquals(List.of(), server.tick(19));
		// The underscore of DIAMOND_SWORD shows as a space, and Special TRUE adds three large
		// firework bursts, red, blue and yellow, at the player's location.
		assertEquals(List.of("[to Alex] You got DIAMOND SWORD", "[firework] [BALL_LARGE [RED]] power 3 at world 0.0,64.0,0.0",
				"[firework] [BALL_LARGE [BLUE]] power 3 at world 0.0,64.0,0.0", "[firework] [BALL_LARGE [YELLOW]] power 3 at world 0.0,64.0,0.0"),
				server.tick(1));
		// The &a code becomes the green colour prefix on the stored display name, while the
		// inventory listing shows only Blade.
		assertEquals(ChatColor.GREEN + "Blade", server.getPlayer("Alex").getInventory().getItem(1).getItemMeta().getDisplayName());
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x DIAMOND_SWORD:0, name: Blade, enchantments: {DAMAGE_ALL=1}"),
				server.console("inv Alex"));
		// The plain chest lands in slot 2; while chestname is Lucky it doesn't match, so its
		// shift-click is left alone even with a key still held.
		server.console("give Alex CHEST 1");
		assertEquals(List.of("click not cancelled"), server.console("click Alex 2 shift"));
	}

	@Test
	void plainChestModeGivesAPlainRewardWithoutFireworks() throws Exception {
		// NOTHING for chestname, enchantment and name and FALSE for Special make the plainest
		// reward.
		Server server = start(dir, config("NOTHING", "NOTHING", "NOTHING", "FALSE"));
		server.console("join Alex");
		server.console("luckychest key Alex 1");
		server.console("luckychest chest Alex 1");
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 1 shift"));
		// The whole countdown fits in 80 ticks, and with Special FALSE no firework line follows
		// the message.
		assertEquals(List.of("[to Alex] three", "[to Alex] two", "[to Alex] one", "[to Alex] You got DIAMOND SWORD"), server.tick(80));
		// Key and chest are both used up, so the sword takes slot 0.
		assertEquals(List.of("[inv Alex] 0: 1 x DIAMOND_SWORD:0, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void chestOutsideTheInventoryGivesNothingAndARewardThatDoesNotFitIsDropped() throws Exception {
		Server server = start(dir, config("NOTHING", "NOTHING", "NOTHING", "FALSE"));
		server.console("join Alex");
		server.console("luckychest key Alex 1");
		// The clicked item is a new chest stack that the player does not hold, so nothing can be
		// taken and no countdown may start, even though a key is held.
		server.getPluginManager().callEvent(new InventoryClickEvent(server.getPlayer("Alex"), new ItemStack(Material.CHEST, 1), true));
		assertEquals(List.of(), server.tick(80));
		server.console("luckychest chest Alex 1");
		server.console("click Alex 1 shift");
		// 2304 is 36 stacks of 64, given after the click but before the reward at tick 80, so the
		// sword does not fit and must be dropped at the player's location, as the fifth line after
		// three countdown lines and the success message.
		server.console("give Alex DIRT 2304");
		assertEquals("[drop] 1 x DIAMOND_SWORD:0, name: -, enchantments: {} at world 0.0,64.0,0.0", server.tick(80).get(4));
	}

	@Test
	void clickWithoutKeyOrWithoutShiftChangesNothing() throws Exception {
		Server server = start(dir, null);
		server.console("join Alex");
		server.console("luckychest chest Alex 1");
		// Without a key the shift-click is left alone, and with a key but no shift it is too;
		// neither starts a countdown or takes anything.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0 shift"));
		server.console("luckychest key Alex 1");
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0"));
		assertEquals(List.of(), server.tick(80));
		assertEquals(List.of("[inv Alex] 0: 1 x CHEST:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x FEATHER:0, name: -, enchantments: {}"),
				server.console("inv Alex"));
	}
}
