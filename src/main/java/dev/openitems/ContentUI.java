/*
 * Shows data-driven player UI from the loaded EngineContent.Data: chest menus, action-bar HUDs,
 * sounds, dialogs, and :id: icon replacement in components and chat. install swaps the whole data
 * object at once, and each method reads it when called. Text goes through text(), which fills the
 * built-in placeholders, optionally applies PlaceholderAPI, parses MiniMessage and then replaces
 * icons. Menu clicks and dialog buttons run their command in a later scheduler task. HUD choices
 * are kept per player UUID and resent every second by tick, which the constructor schedules.
 */
package dev.openitems;

import com.google.gson.JsonObject;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class ContentUI implements Listener {
    private final OpenItems plugin;
    /**
     * volatile because the async chat renderer reads it through icons away from the main thread.
     */
    private volatile EngineContent.Data data = EngineContent.Data.empty();
    /**
     * Maps a player UUID to a HUD id. Entries are removed on quit, on "clear", by closeAll, and by
     * tick once the player is offline or the HUD id no longer exists in the data.
     */
    private final Map<UUID, String> huds = new HashMap<>();
    /**
     * Key in the player's persistent data under which the last dialog answers are stored as a JSON
     * string.
     */
    private final NamespacedKey answers;

    /**
     * The holder marks an inventory as one of these menus, and the listeners recognise a menu by
     * testing the top inventory's holder type.
     */
    private static final class Screen implements InventoryHolder {
        final Inventory inventory;
        final EngineContent.Screen spec;

        Screen(EngineContent.Screen spec, Component title) {
            this.spec = spec;
            // Each row holds 9 slots, so a 3-row screen makes a 27-slot inventory.
            inventory = Bukkit.createInventory(this, spec.rows() * 9, title);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    ContentUI(OpenItems plugin) {
        this.plugin = plugin;
        answers = new NamespacedKey(plugin, "dialog_answers");
        // A 20-tick delay and period is one second at the normal 20 ticks per second, and the task
        // runs for as long as the plugin does.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    void install(EngineContent.Data loaded) {
        data = loaded;
    }

    EngineContent.Data data() {
        return data;
    }

    Component icons(Component text) {
        return icons(text, false);
    }

    /**
     * Each ":id:" literal is replaced. Java clients get a glyph in the font openitems:icon/<id>,
     * while Bedrock players get "♥" for heart and "[id]" for anything else, so ":coin:" shows as
     * "[coin]".
     */
    Component icons(Component text, boolean bedrock) {
        for (String id : data.icons().keySet()) {
            Component replacement = bedrock
                    ? Component.text(id.equals("heart") ? "♥" : "[" + id + "]")
                    : Component.text("\ue000").font(Key.key("openitems:icon/" + id));
            text = text.replaceText(builder -> builder
                    .matchLiteral(":" + id + ":")
                    .replacement(replacement));
        }
        return text;
    }

    private Component text(Player player, String value) {
        // Player and world names are tag-escaped so they cannot inject MiniMessage tags. Health is
        // rounded with no decimals, so 19.5 becomes "20".
        String rendered = value
                .replace("{player}", MiniMessage.miniMessage().escapeTags(player.getName()))
                .replace("{health}", String.format(Locale.ROOT, "%.0f", player.getHealth()))
                .replace("{food}", String.valueOf(player.getFoodLevel()))
                .replace("{world}", MiniMessage.miniMessage().escapeTags(player.getWorld().getName()))
                .replace("{x}", String.valueOf(player.getLocation().getBlockX()))
                .replace("{z}", String.valueOf(player.getLocation().getBlockZ()));
        // PlaceholderAPI is called by reflection through its own class loader, so it is not needed
        // at compile time. On a reflection failure the built-in result is kept.
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (papi != null && papi.isEnabled()) {
            try {
                Class<?> type = Class.forName(
                        "me.clip.placeholderapi.PlaceholderAPI", true, papi.getClass().getClassLoader());
                rendered = (String) type.getMethod(
                        "setPlaceholders", OfflinePlayer.class, String.class).invoke(null, player, rendered);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // MiniMessage is parsed only after all substitutions have been made.
        return icons(MiniMessage.miniMessage().deserialize(rendered), plugin.isBedrock(player));
    }

    /**
     * An unknown id throws. Each slot's name and lore are rendered for this player before the item
     * is placed.
     */
    void screen(Player player, String id) {
        EngineContent.Screen spec = data.screens().get(id);
        if (spec == null) throw new IllegalArgumentException("Unknown screen " + id);
        Screen menu = new Screen(spec, text(player, spec.title()));
        spec.slots().forEach((slot, entry) -> {
            ItemStack item = entry.item();
            var meta = item.getItemMeta();
            if (!entry.name().isBlank()) meta.customName(text(player, entry.name()));
            if (!entry.lore().isEmpty()) meta.lore(entry.lore().stream()
                    .map(line -> text(player, line)).toList());
            item.setItemMeta(meta);
            menu.inventory.setItem(slot, item);
        });
        player.openInventory(menu.inventory);
    }

    void hud(Player player, String id) {
        // "clear" is matched case-insensitively. It drops the assignment and blanks the action
        // bar.
        if (id.equalsIgnoreCase("clear")) {
            huds.remove(player.getUniqueId());
            player.sendActionBar(Component.empty());
            return;
        }
        if (!data.huds().containsKey(id)) throw new IllegalArgumentException("Unknown HUD " + id);
        huds.put(player.getUniqueId(), id);
        // Calling tick straight away makes the new HUD appear without waiting for the next timer
        // run.
        tick();
    }

    /**
     * Stale entries are pruned first, then every remaining HUD is rendered again, because the
     * action bar fades unless it is resent.
     */
    private void tick() {
        huds.entrySet().removeIf(entry -> Bukkit.getPlayer(entry.getKey()) == null
                || !data.huds().containsKey(entry.getValue()));
        huds.forEach((uuid, id) -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.sendActionBar(text(player, data.huds().get(id)));
        });
    }

    void sound(Player player, String id) {
        EngineContent.Sound sound = data.sounds().get(id);
        if (sound == null) throw new IllegalArgumentException("Unknown sound " + id);
        player.playSound(player.getLocation(), sound.event(), sound.volume(), sound.pitch());
    }

    /**
     * Any input type other than the three named cases becomes a text input limited to 512
     * characters.
     */
    void dialog(Player player, String id) {
        EngineContent.Dialog spec = data.dialogs().get(id);
        if (spec == null) throw new IllegalArgumentException("Unknown dialog " + id);
        List<DialogInput> inputs = new ArrayList<>();
        for (EngineContent.Input input : spec.inputs()) {
            DialogInput built = switch (input.type()) {
                case "boolean" -> DialogInput.bool(input.id(), text(player, input.label()))
                        .initial(Boolean.parseBoolean(input.initial())).build();
                // A blank initial value starts at min. Otherwise it is parsed with Float.valueOf,
                // which throws NumberFormatException on non-numeric text.
                case "range" -> DialogInput.numberRange(input.id(), text(player, input.label()), input.min(), input.max())
                        .initial(input.initial().isBlank() ? input.min() : Float.valueOf(input.initial())).build();
                // Each option string serves as both the id and the label, and the option equal to
                // initial is preselected.
                case "options" -> DialogInput.singleOption(input.id(), text(player, input.label()),
                        input.options().stream().map(option -> SingleOptionDialogInput.OptionEntry
                                .create(option, text(player, option), option.equals(input.initial())))
                                .toList()).build();
                default -> DialogInput.text(input.id(), text(player, input.label()))
                        .initial(input.initial()).maxLength(512).build();
            };
            inputs.add(built);
        }
        List<ActionButton> buttons = new ArrayList<>();
        // With no buttons defined, a single "Done" button with no command is used, so the dialog
        // always offers a way to submit.
        List<EngineContent.Button> definitions = spec.buttons().isEmpty()
                ? List.of(new EngineContent.Button("Done", "")) : spec.buttons();
        for (EngineContent.Button button : definitions) {
            // Only the player the dialog was built for is accepted. Values are read per input
            // type, text is cut to 512 characters, and null values are skipped.
            var action = DialogAction.customClick((response, audience) -> {
                if (!(audience instanceof Player clicked)
                        || !clicked.getUniqueId().equals(player.getUniqueId())) return;
                JsonObject values = new JsonObject();
                for (EngineContent.Input input : spec.inputs()) {
                    String value = switch (input.type()) {
                        case "boolean" -> String.valueOf(response.getBoolean(input.id()));
                        case "range" -> String.valueOf(response.getFloat(input.id()));
                        default -> response.getText(input.id());
                    };
                    if (value != null) values.addProperty(input.id(),
                            value.substring(0, Math.min(512, value.length())));
                }
                // The task runs on the server thread after checking that the player is still
                // online. Each submit overwrites the previously stored answers, and one leading
                // "/" is stripped from the command.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!clicked.isOnline()) return;
                    clicked.getPersistentDataContainer().set(
                            answers, PersistentDataType.STRING, values.toString());
                    clicked.playSound(clicked.getLocation(), "minecraft:ui.button.click", 1f, 1f);
                    if (!button.command().isBlank()) clicked.performCommand(button.command().replaceFirst("^/", ""));
                });
            }, ClickCallback.Options.builder().uses(1).lifetime(Duration.ofMinutes(5)).build());
            buttons.add(ActionButton.builder(text(player, button.label())).action(action).build());
        }
        // Escape closes the dialog, the game is not paused, and each body line becomes a plain
        // message.
        Dialog dialog = Dialog.create(factory -> factory.empty().base(DialogBase.builder(text(player, spec.title()))
                .canCloseWithEscape(true).pause(false)
                .body(spec.body().stream().map(line -> DialogBody.plainMessage(text(player, line))).toList())
                .inputs(inputs).build()).type(DialogType.multiAction(buttons).build()));
        player.showDialog(dialog);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent e) {
        // Every click is cancelled while a menu is the top inventory, including clicks in the
        // player's own inventory, whose raw slots have no entry in the map.
        if (!(e.getView().getTopInventory().getHolder() instanceof Screen menu)) return;
        e.setCancelled(true);
        EngineContent.Slot slot = menu.spec.slots().get(e.getRawSlot());
        if (slot == null || !(e.getWhoClicked() instanceof Player player)
                || (!slot.permission().isBlank() && !player.hasPermission(slot.permission()))) return;
        // The command is deferred to a task and runs only if this same menu is still open when it
        // fires.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || player.getOpenInventory().getTopInventory() != menu.inventory) return;
            player.playSound(player.getLocation(), "minecraft:ui.button.click", 1f, 1f);
            if (!slot.command().isBlank()) player.performCommand(slot.command().replaceFirst("^/", ""));
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent e) {
        // Drags are cancelled so items cannot be spread into or out of a menu.
        if (e.getView().getTopInventory().getHolder() instanceof Screen) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void chat(AsyncChatEvent e) {
        // The existing renderer is wrapped so that earlier formatting is kept. Icons are chosen
        // per viewer, and non-player viewers get the Java glyph form.
        ChatRenderer previous = e.renderer();
        e.renderer((source, displayName, message, viewer) -> previous.render(
                source, displayName, icons(message, viewer instanceof Player player
                        && plugin.isBedrock(player)), viewer));
    }

    @EventHandler
    public void quit(PlayerQuitEvent e) {
        huds.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Closes every open menu of these screens and drops all HUD assignments.
     */
    void closeAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            if (top != null && top.getHolder() instanceof Screen) player.closeInventory();
        }
        huds.clear();
    }
}
