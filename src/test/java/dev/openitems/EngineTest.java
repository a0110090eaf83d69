/*
 * Checks the starter engine content through the test server: an inventory screen with clickable
 * slots, a per-second action-bar HUD with placeholders, named sounds, a dialog whose answers are
 * saved on the player, and chat icons turned into a glyph in their own font. The last test also
 * fires AsyncChatEvent by hand and walks the rendered component tree to find the glyph.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.lines;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 19-23: screens, HUDs, sounds, dialogs and chat icons from the starter engine content. */
class EngineTest {
    @Test void screenShowsItsSlotsAndAClickRunsTheSlotCommand() {
        player("EngScr");
        run("as EngScr oi screen workshop");
        String menu = await("[EngScr] inventory: Ruby Workshop size=27");
        // Slot 14 is the Chime button; clicking it plays the chime at volume 1.0 and pitch 1.2.
        assertTrue(menu.contains("14:note_blockx1 \"Chime\"") && menu.contains("22:barrierx1 \"Clear HUD\""), menu);
        run("click EngScr 14");
        await("[EngScr] sound: minecraft:block.note_block.chime 1.0 1.2");
        run("close EngScr");
    }

    @Test void screenClicksNeedTheSlotPermissionAndRunAsThePlayer() {
        Player plain = player("EngScr2");
        // Without op and with the emote permission denied, slot 16 does nothing at all, not even a
        // refusal, while slot 14 names the permission the player lacks.
        plain.setOp(false);
        plain.setPermission("openitems.emote", false);
        run("oi screen workshop EngScr2");
        await("[EngScr2] inventory: Ruby Workshop");
        run("click EngScr2 16");
        run("wait 3");
        assertTrue(lines().stream().noneMatch(line -> line.startsWith("[EngScr2] sound:") || line.startsWith("[EngScr2] chat: You need")), String.join("\n", lines()));
        run("click EngScr2 14");
        await("[EngScr2] chat: You need openitems.sound.");
        run("close EngScr2");
    }

    @Test void hudShowsPlaceholdersEverySecondUntilCleared() {
        player("EngHud");
        run("as EngHud oi hud status");
        String bar = await("[EngHud] actionbar: ");
        // The bar holds the glyph and 20, the player's name, the world with coordinates 0,0, and
        // an item count.
        assertTrue(bar.matches(".*: \uE000 20 \\| EngHud \\| world 0,0 \\| \\d+ items"), bar);
        run("wait 45");
        // Waiting 45 must cover at least two refreshes, so the bar is logged twice or more; after
        // clear, no line with the name field appears.
        assertTrue(lines().stream().filter(line -> line.contains("actionbar: \uE000 20 | EngHud")).count() >= 2, String.join("\n", lines()));
        run("as EngHud oi hud clear");
        run("wait 25");
        assertTrue(lines().stream().noneMatch(line -> line.contains("| EngHud |")), String.join("\n", lines()));
    }

    @Test void soundPlaysAtTheNamedPlayer() {
        player("EngSnd");
        run("oi sound levelup EngSnd");
        await("[EngSnd] sound: minecraft:entity.player.levelup 0.8 1.0");
    }

    @Test void dialogButtonSavesAnswersAndRunsItsCommand() {
        Player player = player("EngDlg");
        run("as EngDlg oi dialog profile");
        String shown = await("[EngDlg] dialog: Ruby Profile");
        assertTrue(shown.contains("input color (options)") && shown.contains("[1] Save"), shown);
        // Button 1 saves the answers; each is stored as a string, and the number 30 becomes 30.0.
        run("dialog EngDlg 1 nickname=Neo pvp=true volume=30 color=blue");
        await("[EngDlg] sound: minecraft:block.note_block.chime");
        // The answers are one JSON object under openitems:dialog_answers in the player's
        // persistent data.
        assertEquals("{\"nickname\":\"Neo\",\"pvp\":\"true\",\"volume\":\"30.0\",\"color\":\"blue\"}",
                player.getPersistentDataContainer().get(new NamespacedKey("openitems", "dialog_answers"), PersistentDataType.STRING));
    }

    @Test void chatIconBecomesTheGlyphInItsFont() {
        Player player = player("EngIco");
        run("chat EngIco look :heart: here");
        assertTrue(await("[EngIco] chat: <EngIco> look").endsWith("look \uE000 here"));
        Component message = Component.text("a :heart:");
        // Firing the event directly lets the plugin's listener change the renderer and message;
        // the rendered component must contain the glyph.
        AsyncChatEvent event = new AsyncChatEvent(true, player, new HashSet<>(Set.of(player)), ChatRenderer.defaultRenderer(), message, message, null);
        Bukkit.getPluginManager().callEvent(event);
        assertTrue(glyph(event.renderer().render(player, Component.text("EngIco"), event.message(), player)));
    }

    /**
     * True when this component, or any child at any depth, is the glyph text in the
     * openitems:icon/heart font.
     */
    private static boolean glyph(Component component) {
        return component instanceof TextComponent text && text.content().equals("\uE000") && Key.key("openitems:icon/heart").equals(text.font())
                || component.children().stream().anyMatch(EngineTest::glyph);
    }
}
