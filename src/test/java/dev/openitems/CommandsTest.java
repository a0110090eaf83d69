/*
 * Runs /oi commands and tab completion on the shared test server and asserts on the logged output
 * lines. It covers help by permission, validate and reload with broken files, status and inspect,
 * give and refresh stack splitting, the 45-per-page item browser, item creation from an inbox
 * texture, and the setup wizard. Each test that writes into the data folder removes its files in
 * finally. Where loaded content changed, it also reloads, so the shared content is back for the
 * next test.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.lines;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class CommandsTest {
    /**
     * True when no logged line so far contains the fragment; the log is shared, so fragments carry
     * a test-specific player name to stay specific.
     */
    private static boolean none(String fragment) { return lines().stream().noneMatch(line -> line.contains(fragment)); }

    @Test void helpAndCompletionFollowPermissionAndPrefix() {
        player("H2Op"); run("join H2Guest");
        // An operator sees the Create line; a guest sees Emotes but none of the item, create or
        // wizard entries.
        run("as H2Op oi"); await("[H2Op] chat: Create: /oi make");
        run("as H2Guest oi"); await("[H2Guest] chat: Emotes: /emote");
        assertTrue(none("[H2Guest] chat: Items:") && none("[H2Guest] chat: Create:") && none("[H2Guest] chat: [Setup wizard]"));
        // Each pair is the text typed after tab and the expected space-joined suggestions; an
        // empty expected string means the reply lists nothing, as for the guest after pack send.
        String[][] cases = {{"H2Op oi s", "screen setup sound spawn status"}, {"H2Guest oi ", "emote pack"}, {"H2Guest oi pack ", "send"}, {"H2Guest oi pack send ", ""},
            {"H2Op oi pack send H2", "H2Guest H2Op"}, {"H2Op oi give H2Op ruby_c", "ruby_cache ruby_candy ruby_chestplate"}, {"H2Op emote w", "wave"}, {"H2Op emote wave H2G", "H2Guest"}};
        // The player name is the first word of the case, and the whole reply line must match
        // exactly, so extra or reordered suggestions fail.
        for (String[] tab : cases) { run("tab " + tab[0]); String who = tab[0].split(" ")[0]; assertEquals("[" + who + "] tab: " + tab[1], await("[" + who + "] tab:"), tab[0]); }
    }

    @Test void reloadAndValidateLeaveLiveContentWhenAFileIsBroken() throws Exception {
        run("oi validate"); await("Validation passed; live content was not changed");
        // Captures the item count from the reload line, so a later status can prove a failed
        // reload left the count unchanged.
        run("oi reload"); Matcher loaded = Pattern.compile("Loaded (\\d+) items").matcher(await("OpenItems: Loaded ")); assertTrue(loaded.find());
        Path bad = data().resolve("items/h3broken.yml"), model = data().resolve("models/h3broken.bbmodel");
        try {
            Files.writeString(bad, "items:\n  h3bad:\n    material: NOT_A_MATERIAL\n");
            // Both validate and reload must name the file and the item with the bad material.
            for (String verb : new String[] {"validate", "reload"}) { run("oi " + verb); await("h3broken.yml -> h3bad: Invalid material"); }
            // A broken model file fails the whole reload: status still shows the earlier item
            // count and models still lists rune_bot.
            Files.delete(bad); Files.writeString(model, "{");
            run("oi reload"); await("h3broken.bbmodel"); await("Previous live content remains active.");
            run("oi status"); await(": " + loaded.group(1) + " items |");
            run("oi models"); assertTrue(await("Models: ").contains("rune_bot"));
        } finally { Files.deleteIfExists(bad); Files.deleteIfExists(model); }
        // Two reloads back to back: the second is refused while the first is running, and the
        // first still finishes with its Loaded line.
        run("oi reload"); run("oi reload"); await("A content operation is already running"); await("OpenItems: Loaded ");
    }

    @Test void statusListModelsInspectAndPackInfo() throws Exception {
        player("H4Look");
        // The status line and pack info must both show the SHA-1 stored beside the generated pack.
        String sha1 = Files.readString(data().resolve("generated/resource-pack.sha1")).trim();
        run("as H4Look oi status"); await("[H4Look] chat: OpenItems "); await("[H4Look] chat: Pack: " + sha1 + " | warnings: "); await("[H4Look] chat: Your pack status: ");
        run("oi list"); assertTrue(await("OpenItems: ").contains("ruby, ruby_apple"));
        run("oi models"); assertTrue(await("Models: ").contains("rune_bot"));
        run("as H4Look oi inspect"); await("[H4Look] chat: This is not an OpenItems item.");
        // Before the give, inspect says the held item is not an OpenItems item; after it, inspect
        // shows the registered ID.
        run("oi give H4Look ruby_wand"); run("as H4Look oi inspect"); await("[H4Look] chat: ID: openitems:ruby_wand | registered: true");
        run("oi pack info"); await("Pack: generated/resource-pack.zip | SHA-1: " + sha1); await("URL: not configured");
    }

    @Test void giveSplitsIntoStacksDropsOverflowAndRefreshRebuilds() {
        Player player = player("H5Give");
        // 40 candies split into 16, 16 and 8, so ruby_candy stacks to 16.
        run("oi give H5Give ruby_candy 40"); await("Gave 40 ruby_candy to H5Give.");
        run("inv H5Give"); assertTrue(await("H5Give Inventory").contains("| 0:sugarx16 \"Ruby Candy\" | 1:sugarx16 \"Ruby Candy\" | 2:sugarx8 \"Ruby Candy\" | held"));
        // Slot 0 is renamed and raised to 40, past the stack size. The 64 candies then held are
        // rebuilt as four stacks of 16, with three slots reported as refreshed.
        ItemStack old = player.getInventory().getItem(0); ItemMeta meta = old.getItemMeta(); meta.customName(Component.text("Old")); old.setItemMeta(meta); old.setAmount(40);
        run("oi refresh H5Give"); await("Refreshed 3 inventory slots.");
        run("inv H5Give"); assertTrue(await("H5Give Inventory").contains("| 0:sugarx16 \"Ruby Candy\" | 1:sugarx16 \"Ruby Candy\" | 2:sugarx16 \"Ruby Candy\" | 3:sugarx16 \"Ruby Candy\" | held"));
        // Counts the dropped item entities first, so only the new overflow is measured.
        int dropped = player.getWorld().getEntitiesByClass(Item.class).size();
        // 2304 is 36 stacks of 64 and the top of the allowed range. Slots 4 to 35 take 32 stacks,
        // which leaves 4 stacks dropped in the world.
        run("oi give H5Give ruby 2304"); await("Gave 2304 ruby to H5Give.");
        for (int slot = 4; slot < 36; slot++) assertEquals(64, player.getInventory().getItem(slot).getAmount());
        assertEquals(dropped + 4, player.getWorld().getEntitiesByClass(Item.class).size());
        // Zero is below the 1..2304 range and is refused.
        run("oi give H5Give ruby 0"); await("Amount must be 1..2304");
    }

    @Test void browserPagesOf45GiveOneOrAStack() throws Exception {
        Path file = data().resolve("items/h6page.yml");
        StringBuilder yaml = new StringBuilder("items:\n");
        // Fifty sticks whose IDs start with 0 and carry a two-digit index, so they sort first and
        // in order. Page 1 shows 00 to 44 in slots 0 to 44, and page 2 starts at 45.
        for (int i = 0; i < 50; i++) yaml.append(String.format("  0h6_%02d:\n    material: STICK\n    name: H6 %02d\n    texture: minecraft:item/stick\n", i, i));
        Files.writeString(file, yaml);
        try {
            run("oi reload"); await("OpenItems: Loaded "); player("H6Menu");
            // Page layout: slots 0 to 44 hold items, 49 closes, 53 goes to the next page, and on
            // later pages 45 goes back.
            run("as H6Menu oi menu"); assertTrue(await("[H6Menu] inventory: OpenItems — Page 1").contains("| 44:stickx1 \"H6 44\" | 49:barrierx1 \"Close\" | 53:arrowx1 \"Next page\""));
            run("click H6Menu 53"); String second = await("[H6Menu] inventory: OpenItems — Page 2");
            assertTrue(second.contains("| 0:stickx1 \"H6 45\" | 1:stickx1 \"H6 46\"") && second.contains("| 45:arrowx1 \"Previous page\" |"), second);
            // A plain click gives one item and a shift click a full stack of 64.
            run("click H6Menu 0"); run("click H6Menu 1 shift"); run("wait 2");
            run("inv H6Menu"); assertTrue(await("H6Menu Inventory").contains("| 0:stickx1 \"H6 45\" | 1:stickx64 \"H6 46\" | held"));
            run("click H6Menu 45"); await("[H6Menu] inventory: OpenItems — Page 1");
            // After close, the open top inventory belongs to the player again.
            run("click H6Menu 49"); run("wait 2"); assertEquals(player("H6Menu"), player("H6Menu").getOpenInventory().getTopInventory().getHolder());
        } finally { Files.deleteIfExists(file); run("oi reload"); await("OpenItems: Loaded "); }
    }

    @Test void createWritesAnItemFileAndCopiesTheInboxTexture() throws Exception {
        Path inbox = data().resolve("inbox/h7gem.png"), file = data().resolve("items/generated/h7gem.yml"), texture = data().resolve("pack/assets/openitems/textures/item/h7gem.png"), plain = data().resolve("items/generated/h7plain.yml");
        byte[] png = Files.readAllBytes(data().resolve("pack/assets/openitems/textures/item/ruby.png"));
        Files.createDirectories(inbox.getParent()); Files.write(inbox, png);
        try {
            // With a matching PNG in the inbox, create points the item at openitems:item/h7gem and
            // copies the PNG byte for byte into the pack textures.
            run("oi create h7gem DIAMOND"); await("Created h7gem.");
            assertTrue(Files.readString(file).contains("texture: openitems:item/h7gem")); assertArrayEquals(png, Files.readAllBytes(texture));
            // Without an inbox file, the texture falls back to the material's vanilla item
            // texture.
            run("oi create h7plain STICK"); await("Using an inferred vanilla texture");
            assertTrue(Files.readString(plain).contains("texture: minecraft:item/stick"));
            // Refusals: a second generated definition, an ID already loaded, uppercase in the ID,
            // and an unknown material.
            String[][] refused = {{"h7gem DIAMOND", "A generated definition already exists"}, {"ruby STICK", "That item ID already exists"}, {"H7Bad STICK", "Invalid content ID"}, {"h7x NOT_A_MATERIAL", "Invalid item material"}};
            for (String[] bad : refused) { run("oi create " + bad[0]); await("OpenItems: " + bad[1]); }
        } finally { for (Path path : new Path[] {inbox, file, texture, plain}) Files.deleteIfExists(path); }
    }

    @Test void setupWizardInstallsStarterAndRewritesConfigWithABackup() throws Exception {
        Path config = data().resolve("config.yml"), backup = data().resolve("config.before-setup.yml"), advanced = data().resolve("items/advanced.yml");
        byte[] original = Files.readAllBytes(config), items = Files.readAllBytes(advanced);
        try {
            // A fresh operator gets the ready message with the wizard link on join; the last step
            // checks it does not come back after setup.
            player("H8Setup"); await("[H8Setup] chat: OpenItems is ready. [Open setup wizard]");
            // A marker line is prepended so the test can show that installing the starter content
            // keeps an existing file.
            Files.writeString(advanced, "# h8 edit\n" + new String(items));
            run("as H8Setup oi setup"); assertTrue(await("[H8Setup] inventory: OpenItems setup").contains("10:diamondx1 \"1. Install starter content\""));
            run("click H8Setup 10"); await("[H8Setup] chat: Starter workshop installed");
            assertTrue(Files.readString(advanced).startsWith("# h8 edit\n"));
            // Slot 12 asks for a base URL in chat. The typed URL must not be echoed into any
            // logged line, and the config gets enabled, public-url and port derived from it.
            run("click H8Setup 12"); await("[H8Setup] chat: Enter your public base URL");
            run("chat H8Setup http://127.0.0.1:18088/"); await("[H8Setup] chat: Pack settings saved");
            assertTrue(none("18088/"));
            assertTrue(Files.readString(config).matches("(?s).*enabled: true.*public-url: http://127.0.0.1:18088\n.*port: 18088.*"));
            // The first config rewrite saves the untouched original as config.before-setup.yml.
            assertArrayEquals(original, Files.readAllBytes(backup));
            // An external HTTPS URL turns local hosting off and stores the URL. A plain HTTP URL,
            // a host URL with a query and a cancelled chat prompt all leave the config bytes
            // unchanged.
            run("oi setup external https://example.com/h8.zip"); await("Pack settings saved");
            assertTrue(Files.readString(config).contains("url: https://example.com/h8.zip") && Files.readString(config).contains("enabled: false"));
            byte[] before = Files.readAllBytes(config);
            run("oi setup external http://example.com/h8.zip"); await("OpenItems: Enter a public HTTPS download URL");
            run("oi setup host http://example.com/?q=1"); await("OpenItems: A host base URL cannot contain a query");
            run("as H8Setup oi setup"); run("click H8Setup 14"); await("Enter your direct public HTTPS ZIP URL");
            run("chat H8Setup cancel"); await("[H8Setup] chat: Setup input cancelled.");
            assertArrayEquals(before, Files.readAllBytes(config));
            // Rejoining after setup must not show the ready message again.
            run("quit H8Setup"); run("join H8Setup"); run("op H8Setup"); run("wait 30"); assertTrue(none("OpenItems is ready"));
        } finally { Files.write(config, original); Files.write(advanced, items); Files.deleteIfExists(backup); }
    }
}
