/*
 * Runs the in-game setup flow: a locked 27-slot chest menu of buttons, a one-shot dialog that
 * drafts and builds an item, and a chat prompt for the pack URL. Menu clicks are matched by raw
 * slot and run on a later server tick. The two pack-URL buttons record a pending mode per player
 * in awaiting; that player's next chat message consumes it and is passed to configure. starter,
 * configure and create write files under the plugin data folder, and configure rewrites config.yml
 * after backing it up. closeAll clears pending prompts and closes any setup menu still open.
 */
package dev.openitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class SetupWizard implements Listener {
  private final OpenItems plugin;
  /**
   * Players waiting to type a pack URL, mapped to "host" or "external". It is a concurrent map
   * because chat events remove entries on an async thread while menu clicks add them on the main
   * thread.
   */
  private final Map<UUID, String> awaiting = new ConcurrentHashMap<>();
  /**
   * Holder that marks the setup inventory, so the listeners recognise the menu by its holder type
   * rather than by its title.
   */
  private static final class Menu implements InventoryHolder {
    final Inventory inventory = Bukkit.createInventory(this, 27, Component.text("OpenItems setup"));
    public Inventory getInventory() { return inventory; }
  }

  SetupWizard(OpenItems plugin) { this.plugin = plugin; }

  /**
   * Builds a fresh menu on each call; the slots filled here (10, 12, 14, 16, 19, 20, 22, 24) must
   * match the branches in click.
   */
  void open(Player player) {
    Menu menu = new Menu();
    menu.inventory.setItem(10, button(Material.DIAMOND, "1. Install starter content", "Adds working items, recipes and furniture examples."));
    menu.inventory.setItem(12, button(Material.CHEST, "2. Self-host your pack", "Enter your public URL in chat. Your host needs a reachable port."));
    menu.inventory.setItem(14, button(Material.PAPER, "Use an external pack URL", "Enter a direct HTTPS URL in chat."));
    menu.inventory.setItem(16, button(Material.EMERALD, "3. Validate and build", "Rebuild content. Then use /oi pack send to test."));
    menu.inventory.setItem(22, button(Material.BOOK, "Check setup", "Shows build status, pack URL and common next steps."));
    menu.inventory.setItem(19, button(Material.CRAFTING_TABLE, "Create an item", "A guided form. No file editing required."));
    menu.inventory.setItem(20, button(Material.WRITABLE_BOOK, "Open visual Maker", "Templates, textures, recipes and Save & Build."));
    menu.inventory.setItem(24, button(Material.ENDER_EYE, "Install Bedrock assets", "For local Geyser. Full Paper restart required afterward."));
    var status = plugin.makerStatus();
    // Slot 22 ends up as a status summary built from makerStatus, which must supply packReady,
    // items and packUrl; for example 5 items, a built pack and a blank URL show "5 items • Pack
    // built • Delivery needs a URL".
    menu.inventory.setItem(22, button(status.get("packReady").getAsBoolean() ? Material.LIME_DYE : Material.ORANGE_DYE, "Setup checklist", status.get("items").getAsInt() + " items • Pack " + (status.get("packReady").getAsBoolean() ? "built" : "pending") + " • Delivery " + (status.get("packUrl").getAsString().isBlank() ? "needs a URL" : "configured")));
    player.openInventory(menu.inventory);
  }

  /**
   * Shows a form whose single button turns the answers into one draft and hands it to makerAction
   * as a "create" request.
   */
  void createDialog(Player player) {
    var templates = java.util.List.of("item", "tool", "food", "potion", "armor", "furniture", "block");
    var inputs = java.util.List.of(
        DialogInput.singleOption("template", Component.text("What would you like to create?"),
            templates.stream().map(value -> SingleOptionDialogInput.OptionEntry.create(value, Component.text(value), value.equals("item"))).toList()).build(),
        DialogInput.text("id", Component.text("Unique ID (lowercase, underscores)")).initial("my_item").maxLength(80).build(),
        DialogInput.text("name", Component.text("Display name")).initial("My Item").maxLength(160).build(),
        DialogInput.bool("held", Component.text("Use my held item's material")).initial(false).build());
    // The click callback accepts a single use and expires after five minutes.
    var action = DialogAction.customClick((response, audience) -> {
      // Ignores clicks from anyone other than the player the dialog was shown to.
      if (!(audience instanceof Player clicked) || !clicked.getUniqueId().equals(player.getUniqueId())) return;
      Bukkit.getScheduler().runTask(plugin, () -> {
        // Online state and the make permission are checked again on the main thread, because time
        // may have passed since the dialog opened.
        if (!clicked.isOnline() || !plugin.allowed(clicked, "make")) return;
        try {
          String kind = response.getText("template"), id = ContentIds.id(response.getText("id")), name = response.getText("name");
          // The chosen template is checked against the list once more, so a response outside it is
          // rejected with a message.
          if (!templates.contains(kind)) throw new IllegalArgumentException("Choose an item template");
          var draft = new JsonObject();
          draft.addProperty("kind", kind); draft.addProperty("id", id); draft.addProperty("revision", "new");
          draft.add("definition", MakerTemplates.item(kind, id, name,
              Boolean.TRUE.equals(response.getBoolean("held")) ? clicked.getInventory().getItemInMainHand().getType() : null));
          var drafts = new JsonArray();
          drafts.add(draft);
          var request = new JsonObject(); request.add("drafts", drafts);
          clicked.sendMessage("Creating and building your item…");
          plugin.makerAction(clicked.getUniqueId(), "create", request)
              .whenComplete((result, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (!clicked.isOnline()) return;
                clicked.sendMessage(error == null
                    ? "Created " + id + ". Use /oi give " + clicked.getName() + " " + id + ", or /oi maker to customize it."
                    : "Not created: " + error.getMessage());
              }));
        } catch (Exception error) { clicked.sendMessage("Not created: " + error.getMessage()); }
      });
    }, ClickCallback.Options.builder().uses(1).lifetime(java.time.Duration.ofMinutes(5)).build());
    // The dialog does not pause the game, and Escape closes it without creating anything.
    player.showDialog(Dialog.create(factory -> factory.empty().base(DialogBase.builder(Component.text("Create with OpenItems"))
        .body(java.util.List.of(DialogBody.plainMessage(Component.text("Choose a template. OpenItems validates, saves and builds it for you. Custom art and advanced options are available in /oi maker."))))
        .inputs(inputs).canCloseWithEscape(true).pause(false).build()).type(DialogType.multiAction(java.util.List.of(ActionButton.builder(Component.text("Create & Build")).action(action).build())).build())));
  }

  /**
   * Builds a plain display item with a name and one lore line; it is used only for menu buttons.
   */
  private ItemStack button(Material material, String name, String lore) {
    ItemStack item = new ItemStack(material);
    var meta = item.getItemMeta();
    meta.customName(Component.text(name));
    meta.lore(java.util.List.of(Component.text(lore)));
    item.setItemMeta(meta);
    return item;
  }

  /**
   * Copies the bundled examples into the live folders and skips any target that already exists, so
   * repeat runs keep existing edits. A missing example source makes Files.copy throw, and any
   * copies made before that remain.
   */
  void starter(CommandSender sender) throws Exception {
    Path directory = plugin.getDataFolder().toPath().resolve("items");
    Files.createDirectories(directory);
    Path target = directory.resolve("advanced.yml");
    if (!Files.exists(target)) {
      Files.copy(plugin.getDataFolder().toPath().resolve("examples/advanced-items.yml"), target);
    }
    Path data = plugin.getDataFolder().toPath();
    Files.createDirectories(data.resolve("content"));
    Files.createDirectories(data.resolve("models"));
    for (String name : java.util.List.of("engine-items.yml", "engine.yml")) {
      // engine-items.yml is copied to items/engine-starter.yml, and engine.yml is copied to
      // content/starter.yml.
      Path destination = name.equals("engine-items.yml") ? directory.resolve("engine-starter.yml") : data.resolve("content/starter.yml");
      if (!Files.exists(destination)) Files.copy(data.resolve("examples/" + name), destination);
    }
    for (String name : java.util.List.of("rune_bot", "cart", "bike", "boat", "plane", "helicopter")) {
      Path destination = data.resolve("models/" + name + ".bbmodel");
      if (!Files.exists(destination)) Files.copy(data.resolve("examples/models/" + name + ".bbmodel"), destination);
    }
    sender.sendMessage("Starter workshop installed: items, blocks, seating/storage, armor, food, recipes, UI, liquids and animated model examples. Existing files were preserved. Choose Validate and build or run /oi reload.");
  }

  /**
   * Validates the URL and then rewrites the pack settings in config.yml; nothing is saved if
   * validation or loading fails.
   */
  void configure(CommandSender sender, String mode, String value) throws Exception {
    URI uri = URI.create(value);
    // The URL needs a host and must have no user info and no fragment; it must use https, except
    // that host mode also accepts http.
    if (uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null
        || (!"https".equals(uri.getScheme()) && !(mode.equals("host") && "http".equals(uri.getScheme())))) {
      throw new IllegalArgumentException("Enter a public " + (mode.equals("host") ? "HTTP(S) base" : "HTTPS download") + " URL");
    }
    Path path = plugin.getDataFolder().toPath().resolve("config.yml");
    var yaml = new org.bukkit.configuration.file.YamlConfiguration();
    yaml.load(path.toFile());
    if (mode.equals("host")) {
      if (uri.getQuery() != null) throw new IllegalArgumentException("A host base URL cannot contain a query");
      int port = "http".equals(uri.getScheme()) && uri.getPort() > 0 ? uri.getPort() : 8123;
      yaml.set("pack.host.enabled", true);
      yaml.set("pack.host.public-url", value.replaceAll("/+$", ""));
      yaml.set("pack.host.port", port);
      // Binds the pack host on all network interfaces.
      yaml.set("pack.host.bind", "0.0.0.0");
    } else {
      yaml.set("pack.host.enabled", false);
      yaml.set("pack.url", value);
    }
    Path backup = path.resolveSibling("config.before-setup.yml");
    // The backup holds the file as it was before this save and replaces any older backup.
    Files.copy(path, backup, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    yaml.save(path.toFile());
    sender.sendMessage("Pack settings saved; previous settings are in config.before-setup.yml. Run /oi reload to apply.");
    if (mode.equals("host")) sender.sendMessage("Your hosting provider must allow the selected port. For HTTPS, configure a reverse proxy to that HTTP origin.");
  }

  /**
   * Writes a minimal YAML definition under items/generated; it does not reload, so the item can
   * only be used after validate and reload.
   */
  void create(CommandSender sender, String id, String materialName) throws Exception {
    // The return value is discarded; only an exception thrown by this check stops creation.
    ContentIds.id(id);
    Material material = Material.matchMaterial(materialName);
    if (material == null || !material.isItem() || material.isAir()) throw new IllegalArgumentException("Invalid item material");
    // Rejects IDs that are already loaded; the file check below also catches definitions that were
    // written but not yet reloaded.
    if (plugin.items().get(id).isPresent()) throw new IllegalArgumentException("That item ID already exists");
    // Slashes in the ID become underscores in the filename, so a/b is stored in a_b.yml.
    Path directory = plugin.getDataFolder().toPath().resolve("items/generated"), file = directory.resolve(id.replace('/', '_') + ".yml");
    Files.createDirectories(directory);
    if (Files.exists(file)) throw new IllegalArgumentException("A generated definition already exists for that filename");
    var yaml = new org.bukkit.configuration.file.YamlConfiguration();
    String key = "items." + id;
    yaml.set(key + ".material", material.name());
    // The display name is the ID with underscores turned into spaces, so ruby_sword becomes "ruby
    // sword".
    yaml.set(key + ".name", id.replace('_', ' '));
    Path inbox = plugin.getDataFolder().toPath().resolve("inbox/" + id + ".png").normalize();
    // The default texture uses the vanilla key, so STONE gives minecraft:block/stone and DIAMOND
    // gives minecraft:item/diamond.
    String texture = "minecraft:" + (material.isBlock() ? "block/" : "item/") + material.getKey().getKey();
    // A matching PNG in inbox replaces the vanilla texture. It is copied, not moved, and the copy
    // throws if the pack image already exists.
    if (Files.isRegularFile(inbox)) {
      Path image = plugin.getDataFolder().toPath().resolve("pack/assets/openitems/textures/item/" + id + ".png");
      Files.createDirectories(image.getParent());
      Files.copy(inbox, image);
      texture = "openitems:item/" + id;
    }
    yaml.set(key + ".texture", texture);
    yaml.save(file.toFile());
    sender.sendMessage("Created " + id + ". Run /oi validate and /oi reload, then /oi give <player> " + id + ".");
    if (texture.startsWith("minecraft:")) sender.sendMessage("Using an inferred vanilla texture. Some special materials require a custom model/texture.");
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void click(InventoryClickEvent event) {
    // Only views whose top inventory is a Menu are handled.
    if (!(event.getView().getTopInventory().getHolder() instanceof Menu)) return;
    // Every click is cancelled before the permission check, so no player can take items out of the
    // menu.
    event.setCancelled(true);
    if (!(event.getWhoClicked() instanceof Player player) || !plugin.allowed(player, "setup")) return;
    // Raw slots 0 to 26 belong to the menu; clicks in the player's own inventory get higher
    // numbers and match no branch.
    int slot = event.getRawSlot();
    // The chosen action runs on a later tick, outside the click event.
    Bukkit.getScheduler().runTask(plugin, () -> {
      try {
        if (slot == 10) starter(player);
        else if (slot == 19) { player.closeInventory(); player.performCommand("oi make"); }
        else if (slot == 20) { player.closeInventory(); player.performCommand("oi maker"); }
        else if (slot == 24) { player.closeInventory(); player.performCommand("oi bedrock install"); }
        else if (slot == 12 || slot == 14) {
          player.closeInventory();
          // The player's next chat message is read as the URL for this mode.
          awaiting.put(player.getUniqueId(), slot == 12 ? "host" : "external");
          player.sendMessage(slot == 12
              ? "Enter your public base URL, e.g. http://YOUR-HOST:8123. Type cancel to stop."
              : "Enter your direct public HTTPS ZIP URL. Type cancel to stop.");
        }
        else if (slot == 16) { player.closeInventory(); player.performCommand("oi reload"); }
        else if (slot == 22) { player.closeInventory(); player.performCommand("oi status"); }
      } catch (Exception error) { player.sendMessage("Setup: " + error.getMessage()); }
    });
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true); }

  /**
   * Lowest priority runs first, so the URL message is cancelled before other listeners see it.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public void chat(AsyncChatEvent event) {
    // Using remove rather than get means each prompt consumes exactly one message, even if that
    // message fails validation.
    String mode = awaiting.remove(event.getPlayer().getUniqueId());
    if (mode == null) return;
    event.setCancelled(true);
    // The message is converted to plain text and trimmed before it is parsed.
    String value = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
    Bukkit.getScheduler().runTask(plugin, () -> {
      // The setup permission is checked again on the main thread before anything is written.
      if (!event.getPlayer().isOnline() || !plugin.allowed(event.getPlayer(), "setup")) return;
      // "cancel" matches in any letter case; the prompt has already been cleared either way.
      if (value.equalsIgnoreCase("cancel")) { event.getPlayer().sendMessage("Setup input cancelled."); return; }
      try { configure(event.getPlayer(), mode, value); }
      catch (Exception error) { event.getPlayer().sendMessage("Setup: " + error.getMessage() + ". Open /oi setup to retry."); }
    });
  }

  /**
   * Drops every pending URL prompt and closes the setup menu for any online player who still has
   * it open.
   */
  void closeAll() {
    awaiting.clear();
    for (Player player : Bukkit.getOnlinePlayers()) {
      var top = player.getOpenInventory().getTopInventory();
      if (top != null && top.getHolder() instanceof Menu) player.closeInventory();
    }
  }
}
