/*
 * Checks refusals and edge cases in the setup flow, the item browser, HUD and chat text seen by a
 * Bedrock client, placeholders and creative use, all through the shared test server. none() scans
 * every line printed since the last run, so it shows absence only for what was printed by the time
 * it is called. The setup test saves the bytes of config.yml and writes them back afterwards, so
 * the tests after it load the starting config.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.lines;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Rules behind setup, the browser, screens/HUDs, placeholders and use actions that the job tests do not reach. */
class RulesUiTest {
    private static boolean none(String fragment) { return lines().stream().noneMatch(line -> line.contains(fragment)); }

    @Test void setupRefusesBadUrlsAndPlayersWithoutSetupAndHttpsHostsGetPort8123() throws Exception {
        // config.before-setup.yml is the backup that setup leaves, deleted in finally along with
        // the restore.
        Path config = data().resolve("config.yml"), backup = data().resolve("config.before-setup.yml");
        byte[] original = Files.readAllBytes(config);
        Player player = player("RuSet");
        try {
            // A download URL with user info is refused as an HTTPS download, and a host URL with a
            // fragment is refused as an HTTP(S) base.
            String[][] refused = {{"external https://u@ru.example/p.zip", "HTTPS download"}, {"host http://ru.example/#top", "HTTP(S) base"}};
            for (String[] bad : refused) { run("oi setup " + bad[0]); await("OpenItems: Enter a public " + bad[1] + " URL"); }
            run("as RuSet oi setup"); await("[RuSet] inventory: OpenItems setup");
            // Once op is taken away, the click on slot 10 must print nothing about the starter
            // workshop.
            player.setOp(false); run("click RuSet 10"); run("wait 2"); assertTrue(none("Starter workshop"));
            player.setOp(true); run("click RuSet 12"); await("[RuSet] chat: Enter your public base URL");
            // An ftp answer ends the prompt with a retry hint.
            run("chat RuSet ftp://ru.example"); await("[RuSet] chat: Setup: Enter a public HTTP(S) base URL. Open /oi setup to retry.");
            // The next chat line goes out as normal chat, so the prompt no longer holds the
            // player.
            run("chat RuSet after"); await("[RuSet] chat: <RuSet> after");
            // The trailing slash is dropped on save, and with an https URL and no port given the
            // saved port is 8123.
            run("oi setup host https://ru.example/"); await("Pack settings saved");
            YamlConfiguration yaml = new YamlConfiguration(); yaml.load(config.toFile());
            assertEquals("https://ru.example", yaml.getString("pack.host.public-url"));
            assertEquals(8123, yaml.getInt("pack.host.port"));
        } finally { Files.write(config, original); Files.deleteIfExists(backup); }
    }

    @Test void browserGivesNothingWithoutGivePermission() {
        Player player = player("RuMenu");
        player.setOp(false); player.setPermission("openitems.menu", true);
        run("as RuMenu oi menu"); await("[RuMenu] inventory: OpenItems — Page 1");
        // Slot 0 is clicked plainly and slot 1 with shift, both with only openitems.menu and no
        // give permission; the whole log is shown if the inventory check fails.
        run("click RuMenu 0"); run("click RuMenu 1 shift"); run("wait 2");
        run("inv RuMenu"); assertTrue(await("RuMenu Inventory").contains("Inventory size=41 | held="), lines().toString());
    }

    @Test void uiRefusesUnknownIdsAndOthersAndShowsBedrockViewersText() {
        Player plain = player("RuUi");
        plain.setOp(false); plain.setPermission("openitems.hud", true);
        // RuRock joins as a Bedrock client, and the later lines read the HUD and chat text it
        // sees.
        run("join RuRock bedrock");
        // A player with only openitems.hud cannot set a HUD for someone else.
        run("as RuUi oi hud status RuRock"); await("[RuUi] chat: OpenItems: You need openitems.hud.others");
        run("oi hud nope RuRock"); await("OpenItems: Unknown HUD nope");
        run("oi hud status RuRock"); assertTrue(await("[RuRock] actionbar: ").contains(": ♥ 20 | RuRock |"));
        // :heart: in chat is shown to the Bedrock viewer as ♥.
        run("chat RuUi a :heart: b"); await("[RuRock] chat: <RuUi> a ♥ b");
        run("wait 25");
        // Both placeholders expand to empty text for RuRock.
        run("papi RuRock [%openitems_held_id%][%openitems_dialog_color%]"); await("[RuRock] papi: [][]");
        run("oi hud clear RuRock");
    }

    @Test void creativeUseKeepsTheItemAndNoCooldownAllowsAgain() {
        Player player = player("RuUse");
        run("oi give RuUse ruby_candy 2");
        player.setGameMode(GameMode.CREATIVE);
        try {
            // Using the candy twice in creative gives the effect both times, and the two candies
            // still in slot 0 show nothing was consumed.
            run("use RuUse"); await("[RuUse] effect: minecraft:regeneration 60 0");
            run("use RuUse"); await("[RuUse] effect: minecraft:regeneration 60 0");
            run("inv RuUse"); assertTrue(await("RuUse Inventory").contains("| 0:sugarx2 \"Ruby Candy\""));
        } finally { player.setGameMode(GameMode.SURVIVAL); }
    }
}
