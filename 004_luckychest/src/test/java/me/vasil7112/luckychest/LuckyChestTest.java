/*
 * Part 004 through the stand-in server, which loads this part's plug-in from target/classes as
 * plugin.yml names it: enable with the update check, key, chest, format and permission, help,
 * give-all, unbox. The update feed is answered by an HTTP server on 127.0.0.1 acting as the proxy
 * that the surefire configuration names.
 */
package me.vasil7112.luckychest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LuckyChestTest {
	/**
	 * The feed URL that the plug-in requests; because the request goes through the proxy, the
	 * proxy sees this absolute URL as the request URI, and the tests compare against it.
	 */
	private static final String FEED = "http://dev.bukkit.org/server-mods/luckychest/files.rss";

	/**
	 * Each test gets a fresh folder, so the config.yml files and plugin folders of different tests
	 * never meet.
	 */
	@TempDir
	File dir;
	private HttpServer proxy;
	/**
	 * Request URIs in arrival order; a test can count them to tell how many update checks ran.
	 */
	private final List<String> requested = new ArrayList<>();

	@AfterEach
	void stopProxy() {
		// Tests that never call serveFeed leave proxy null. Stopping the proxy frees the fixed
		// port so that the next test can bind it again.
		if (proxy != null) {
			proxy.stop(0);
		}
	}

	/** Answers every request as the proxy, with a feed whose newest item is the given version. */
	private void serveFeed(String version) throws IOException {
		// Binds to the port in the http.proxyPort system property, the same property that routes
		// the JVM's plain-HTTP URL connections through a proxy, so the plug-in's request for FEED
		// lands here.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		proxy.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().toString());
			// Two items, newest first: the update check reads only the first, so a report of 2.0
			// and never 0.1 shows that the first item was taken.
			byte[] body = ("<rss><channel><title>Files</title><item><title>" + version + "</title><link>https://files.test/" + version
					+ "</link></item><item><title>0.1</title><link>https://files.test/0.1</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Connection", "close");
			// The length is the UTF-8 byte count, not the character count, so the declared
			// Content-Length matches what is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
	}

	/** Update checks off and one reward, so that the draw is known. */
	private static String config(String chestName, int keySid, String item, String itemSid, int quantity, String enchantment, int level,
			String name, String special) {
		// %% becomes a single % in String.format, so the YAML holds the literal %reward%
		// placeholder. Check4Updates FALSE keeps these configs from reaching the proxy.
		return String.format("""
				Check4Updates: 'FALSE'
				ChestName: '%s'
				Key: FEATHER
				KeySID: '%d'
				UnboxingMessage: Open
				UnboxingSuccessfulMessage: You got %%reward%%
				CD3: three
				CD2: two
				CD1: one
				Rewards:
				  1:
				    ItemName: %s
				    ItemSID: '%s'
				    ItemQuantity: '%d'
				    Enchantment: %s
				    EnchantmentLevel: '%d'
				    SetItemName: '%s'
				    Special: '%s'
				""", chestName, keySid, item, itemSid, quantity, enchantment, level, name, special);
	}

	private static String plainConfig() {
		// No chest name, key data 0, and one apple with no data, enchantment, name or fireworks:
		// the simplest reward.
		return config("NOTHING", 0, "APPLE", "NOTHING", 1, "NOTHING", 1, "NOTHING", "FALSE");
	}

	/** Starts a server in root, with config.yml written first when one is given. */
	private static Server start(File root, String config) throws Exception {
		// config.yml must exist before load, because load enables the plug-in, and the plug-in
		// reads its config while enabling.
		if (config != null) {
			File file = new File(root, "plugins/LuckyChest/config.yml");
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), config);
		}
		// true offers Vault, which the plug-in needs in order to stay enabled.
		Server server = new Server(root, true);
		server.load(new File("target/classes"));
		return server;
	}

	@Test
	void enableWritesDefaultConfigStartsMetricsAndReportsANewerVersion() throws Exception {
		serveFeed("2.0");
		// No config is given, so the plug-in writes its default, which has 4 rewards and has the
		// update check on.
		List<String> output = start(dir, null).getOutput();
		assertTrue(output.containsAll(List.of("[INFO] [LuckyChest] 4 Rewards found.", "[INFO] [LuckyChest] Metrics started (stand-in: no statistics are sent).",
				"[INFO] [LuckyChest] A new version is available: 2.0", "[INFO] [LuckyChest] Get it from: https://files.test/2.0")));
		// Exactly one request, for the feed URL, during enable.
		assertEquals(List.of(FEED), requested);
		YamlConfiguration written = new YamlConfiguration();
		written.load(new File(dir, "plugins/LuckyChest/config.yml"));
		// The default KeySID is written as 0 and reward 1's ItemSID as 3; getString turns numbers
		// into their digits.
		assertEquals("0", written.getString("KeySID"));
		assertEquals("3", written.getString("Rewards.1.ItemSID"));
	}

	@Test
	void updateCheckIsQuietForTheSameVersionAndSkippedWhenOff() throws Exception {
		// The feed reports the same version as plugin.yml, so nothing about a new version is
		// printed.
		serveFeed("1.0");
		List<String> output = start(new File(dir, "same"), null).getOutput();
		assertEquals(List.of(FEED), requested);
		assertFalse(output.stream().anyMatch(line -> line.contains("A new version")));
		// This server's config turns the check off. The proxy is still running, yet the list still
		// holds one request, so no second request was made.
		start(new File(dir, "off"), plainConfig());
		assertEquals(List.of(FEED), requested);
	}

	@Test
	void enableWithoutVaultDisablesItselfAndWritesNothing() throws Exception {
		// false means no Vault plug-in and no permission service are registered.
		Server server = new Server(dir, false);
		assertFalse(server.load(new File("target/classes")).isEnabled());
		assertTrue(server.getOutput().contains("[INFO] [LuckyChest] VAULT NOT FOUND! DISABLING PLUGIN"));
		// No plugins folder is created, so the plug-in disabled itself before writing its config.
		assertFalse(new File(dir, "plugins").exists());
	}

	@Test
	void laterStartLoadsEditedConfigAndReportsBrokenOne() throws Exception {
		List<String> output = start(new File(dir, "edited"), plainConfig()).getOutput();
		assertTrue(output.contains("[INFO] [LuckyChest] Config file successfully loaded."));
		assertTrue(output.contains("[INFO] [LuckyChest] 1 Rewards found."));
		// An unclosed YAML flow sequence, which cannot be parsed; the plug-in logs its own error
		// line, and the server's enable failure never appears.
		List<String> broken = start(new File(dir, "broken"), "Rewards: [1,\n").getOutput();
		assertTrue(broken.contains("[INFO] [LuckyChest] Error while loading config!"));
		assertFalse(broken.contains("[SEVERE] Error occurred while enabling LuckyChest"));
	}

	@Test
	void keyCommandGivesKeysWithKeySidToAnOnlinePlayerOnly() throws Exception {
		// KeySID 5, so keys are FEATHER with data 5, shown as FEATHER:5.
		Server server = start(dir, config("NOTHING", 5, "APPLE", "NOTHING", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		server.console("join Alex");
		// A successful give prints nothing to the console.
		assertEquals(List.of(), server.console("luckychest key Alex 3"));
		// Bob has not joined, so nothing is given and Alex's inventory holds only his three keys.
		server.console("luckychest key Bob 4");
		assertEquals(List.of("[inv Alex] 0: 3 x FEATHER:5, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void chestCommandNamesChestsOnlyWhenChestNameIsSet() throws Exception {
		Server plain = start(new File(dir, "plain"), plainConfig());
		plain.console("join Alex");
		// ChestName NOTHING leaves the chest without a display name, shown as name: -.
		plain.console("luckychest chest Alex 2");
		assertEquals(List.of("[inv Alex] 0: 2 x CHEST:0, name: -, enchantments: {}"), plain.console("inv Alex"));
		Server named = start(new File(dir, "named"), config("Lucky", 0, "APPLE", "NOTHING", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		named.console("join Alex");
		named.console("luckychest chest Alex 2");
		assertEquals(List.of("[inv Alex] 0: 2 x CHEST:0, name: Lucky, enchantments: {}"), named.console("inv Alex"));
	}

	@Test
	void giveAllGivesKeysOrChestsToEveryOnlinePlayer() throws Exception {
		Server server = start(dir, config("Lucky", 3, "APPLE", "NOTHING", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		server.console("join Alex");
		server.console("join Bob");
		server.console("luckychest give-all key 2");
		server.console("luckychest give-all chest 1");
		for (String name : List.of("Alex", "Bob")) {
			// Keys were given first, so they take slot 0 and the chests take slot 1 for each
			// player.
			assertEquals(List.of("[inv " + name + "] 0: 2 x FEATHER:3, name: -, enchantments: {}", "[inv " + name + "] 1: 1 x CHEST:0, name: Lucky, enchantments: {}"),
					server.console("inv " + name));
		}
	}

	@Test
	void wrongArgumentCountsGetTheFormatAndSenderWithoutNodeGetsNothing() throws Exception {
		Server server = start(dir, plainConfig());
		server.console("join Alex");
		// Two arguments instead of three give the wrong-format message; four give the too-many
		// message.
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] You used the wrong format. The correct format is:",
				"[to CONSOLE] /luckychest key <PlayerName><Quantity>"), server.console("luckychest key Alex"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] You used too many arguments. The correct format is:",
				"[to CONSOLE] /luckychest chest <PlayerName><Quantity>"), server.console("luckychest chest Alex 1 2"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] You used the wrong format. The correct format is:",
				"[to CONSOLE] /luckychest give-all key/chest <Quantity>"), server.console("luckychest give-all key"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] You used too many arguments. The correct format is:",
				"[to CONSOLE] /luckychest give-all key/chest <Quantity>"), server.console("luckychest give-all chest 1 2"));
		// Alex is not an operator, so as Alex these commands run without the permission, and
		// nothing is given.
		for (String command : List.of("key Alex 1", "chest Alex 1", "give-all key 1", "give-all chest 1")) {
			server.console("as Alex luckychest " + command);
		}
		assertEquals(List.of(), server.console("inv Alex"));
	}

	@Test
	void helpCreditsAndHowToInBothChestModes() throws Exception {
		Server server = start(dir, plainConfig());
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] /luckychest <command>",
				"[to CONSOLE] Commands: |chest| |key| |give-all| |how-to| |credits|"), server.console("luckychest"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] rowan_dev - Manager, Author, Developer",
				"[to CONSOLE] kestrel - Give-All command idea"), server.console("luckychest credits"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] It's as easy as 1,2,3", "[to CONSOLE] 1) Get 1 Chest",
				"[to CONSOLE] 2) Get 1 FEATHER", "[to CONSOLE] 3) Open your Inventory and ShiftClick the Chest."), server.console("luckychest how-to"));
		// &6 turns into a gold colour code, which print strips, leaving Lucky. In this chest-name
		// form, the third how-to line has no closing period.
		Server named = start(new File(dir, "named"), config("&6Lucky", 0, "APPLE", "NOTHING", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		assertEquals(List.of("[to CONSOLE] =====[LuckyChest]=====", "[to CONSOLE] It's as easy as 1,2,3", "[to CONSOLE] 1) Get 1 Lucky",
				"[to CONSOLE] 2) Get 1 FEATHER", "[to CONSOLE] 3) Open your Inventory and ShiftClick the Lucky"), named.console("luckychest how-to"));
	}

	@Test
	void unboxTakesAKeyWithKeySidAndGivesTheRewardWithItemSid() throws Exception {
		// Key data 5, and a reward of 2 SKULL_ITEM with data 3, DURABILITY 2, name &aHead and
		// Special true.
		Server server = start(dir, config("Lucky", 5, "SKULL_ITEM", "3", 2, "DURABILITY", 2, "&aHead", "true"));
		server.console("join Alex");
		// Slot 0 gets a feather with data 0, which must not count as a key. The keys go to slot 1
		// and the chest to slot 2.
		server.console("give Alex FEATHER 1");
		server.console("luckychest key Alex 2");
		server.console("luckychest chest Alex 1");
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 2 shift"));
		// One data-5 key was taken, the data-0 feather is untouched, and slot 2 is empty now that
		// the chest is gone.
		assertEquals(List.of("[inv Alex] 0: 1 x FEATHER:0, name: -, enchantments: {}", "[inv Alex] 1: 1 x FEATHER:5, name: -, enchantments: {}"),
				server.console("inv Alex"));
		// The countdown messages fall at ticks 20, 40 and 60, one second apart at 20 ticks a
		// second, and the reward comes at tick 80.
		assertEquals(List.of(), server.tick(19));
		assertEquals(List.of("[to Alex] three"), server.tick(1));
		assertEquals(List.of("[to Alex] two"), server.tick(20));
		assertEquals(List.of("[to Alex] one"), server.tick(20));
		assertEquals(List.of(), server.tick(19));
		// Underscores become spaces in the message. Special true adds three large-ball fireworks,
		// in red, blue and yellow, at power 3 and at the player's spot.
		assertEquals(List.of("[to Alex] You got SKULL ITEM", "[firework] [BALL_LARGE [RED]] power 3 at world 0.0,64.0,0.0",
				"[firework] [BALL_LARGE [BLUE]] power 3 at world 0.0,64.0,0.0", "[firework] [BALL_LARGE [YELLOW]] power 3 at world 0.0,64.0,0.0"),
				server.tick(1));
		// The reward takes slot 2, freed by the chest; the name's colour code is stripped when
		// printed.
		assertEquals("[inv Alex] 2: 2 x SKULL_ITEM:3, name: Head, enchantments: {DURABILITY=2}", server.console("inv Alex").get(2));
	}

	@Test
	void plainChestModeWithItemSidNothingGivesNoFireworks() throws Exception {
		Server server = start(dir, config("NOTHING", 0, "ARROW", "NOTHING", 5, "NOTHING", 1, "NOTHING", "FALSE"));
		server.console("join Alex");
		server.console("luckychest key Alex 1");
		server.console("luckychest chest Alex 1");
		// The key sits in slot 0 and the chest in slot 1; both are used up, so the 5 arrows land
		// in slot 0.
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 1 shift"));
		// All four messages within 80 ticks, and no firework lines, since Special is FALSE.
		assertEquals(List.of("[to Alex] three", "[to Alex] two", "[to Alex] one", "[to Alex] You got ARROW"), server.tick(80));
		assertEquals(List.of("[inv Alex] 0: 5 x ARROW:0, name: -, enchantments: {}"), server.console("inv Alex"));
	}

	@Test
	void onlyANamedChestInTheInventoryIsTakenAndARewardWithoutNameThatDoesNotFitIsDropped() throws Exception {
		// Removing SetItemName leaves the reward with no name.
		Server server = start(dir, config("Lucky", 0, "APPLE", "NOTHING", 1, "NOTHING", 1, "NOTHING", "FALSE").replace("SetItemName", "Unused"));
		server.console("join Alex");
		server.console("luckychest key Alex 1");
		for (Material material : List.of(Material.DIRT, Material.CHEST)) {
			ItemStack item = new ItemStack(material, 1);
			ItemMeta meta = item.getItemMeta();
			// lUCKY differs from the ChestName Lucky only in letter case.
			meta.setDisplayName("lUCKY");
			item.setItemMeta(meta);
			// The event is fired before the item is added, so the clicked item is not in the
			// inventory; the empty tick(80) below shows that nothing started.
			server.getPluginManager().callEvent(new InventoryClickEvent(server.getPlayer("Alex"), item, true));
			server.getPlayer("Alex").getInventory().addItem(item);
		}
		assertEquals(List.of(), server.tick(80));
		// Slots are key 0, dirt 1 and chest 2. The named dirt does not open.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 1 shift"));
		// The chest named lUCKY opens, so letter case does not matter for the name.
		assertEquals(List.of("[to Alex] Open", "click cancelled"), server.console("click Alex 2 shift"));
		// 2240 is 35 stacks of 64. The named dirt in slot 1 does not stack with plain dirt, so
		// these stacks take up the free slots.
		server.console("give Alex DIRT 2240");
		// Index 4 follows three, two, one and the reward message: the apple that no longer fits is
		// dropped at Alex's spot.
		assertEquals("[drop] 1 x APPLE:0, name: -, enchantments: {} at world 0.0,64.0,0.0", server.tick(80).get(4));
	}

	@Test
	void clickWithoutAKeyOfKeySidOrWithoutShiftChangesNothing() throws Exception {
		// KeySID 5, so a plain feather with data 0 does not count as a key.
		Server server = start(dir, config("NOTHING", 5, "APPLE", "NOTHING", 1, "NOTHING", 1, "NOTHING", "FALSE"));
		server.console("join Alex");
		server.console("luckychest chest Alex 1");
		server.console("give Alex FEATHER 1");
		// Slot 0 holds the chest, but the only feather has data 0, so the click is not cancelled.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0 shift"));
		server.console("luckychest key Alex 1");
		// A data-5 key now sits in slot 2, but the click without shift is still ignored.
		assertEquals(List.of("click not cancelled"), server.console("click Alex 0"));
		assertEquals(List.of(), server.tick(80));
		// The chest, the data-0 feather and the data-5 key are all still there.
		assertEquals(3, server.console("inv Alex").size());
	}
}
