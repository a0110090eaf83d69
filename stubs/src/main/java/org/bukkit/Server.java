// Stand-in for the Paper API: the single host object (plugins, scheduler, the world, players, commands, recipes).
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Light;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.potion.PotionBrewer;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Client;

public final class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PotionBrewer potionBrewer = new PotionBrewer();
    private final World world = new World("world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final List<PluginDescriptionFile> descriptions = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final List<Recipe> unkeyedRecipes = new ArrayList<>();
    private volatile Thread mainThread;

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public PotionBrewer getPotionBrewer() { return potionBrewer; }

    /**
     * False on every thread until the host calls setMainThread, whereas Paper's answer tracks its
     * main thread from startup.
     */
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /**
     * Always just the one world here; Paper lists every loaded world.
     */
    public List<World> getWorlds() { return List.of(world); }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }

    // Players

    public synchronized Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public synchronized Player getPlayer(UUID id) { return players.get(id); }

    public synchronized Player getPlayerExact(String name) {
        for (Player player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public synchronized Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Returns the first prefix match in join order here; Paper picks the online player whose
        // name is closest in length to the given prefix.
        for (Player player : players.values()) if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return player;
        return null;
    }

    public Entity getEntity(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        for (Entity entity : world.getEntities()) if (entity.getUniqueId().equals(id)) return entity;
        return null;
    }

    /** Host: a player comes online or leaves. */
    public synchronized void addPlayer(Player player) { players.put(player.getUniqueId(), player); }

    public synchronized void removePlayer(Player player) { players.remove(player.getUniqueId()); }

    // Inventories, block data, recipes

    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }

    public BlockData createBlockData(Material material) { return material == Material.LIGHT ? new Light() : new BlockData(material); }

    /** Parses the text of BlockData.getAsString(), e.g. "minecraft:stone" or "minecraft:light[level=7]". */
    public BlockData createBlockData(String text) {
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Could not parse data: " + text);
        BlockData data = createBlockData(material);
        // Only a light's level is read here; other bracketed properties are ignored, whereas Paper
        // applies every state given in the brackets.
        if (bracket >= 0 && data instanceof Light light && text.endsWith("]"))
            for (String property : text.substring(bracket + 1, text.length() - 1).split(","))
                if (property.startsWith("level=")) light.setLevel(Integer.parseInt(property.substring(6)));
        return data;
    }

    public synchronized boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) return unkeyedRecipes.add(recipe);
        if (recipes.containsKey(keyed.getKey())) return false;
        recipes.put(keyed.getKey(), recipe);
        return true;
    }

    public synchronized boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    public synchronized Iterator<Recipe> recipeIterator() {
        List<Recipe> all = new ArrayList<>(recipes.values());
        all.addAll(unkeyedRecipes);
        return all.iterator();
    }

    // Commands and permissions

    /** Host: registers a loaded plugin's plugin.yml commands and permissions. */
    public synchronized void register(Plugin plugin, PluginDescriptionFile description) {
        descriptions.add(description);
        for (PluginDescriptionFile.CommandInfo info : description.getCommands()) {
            PluginCommand command = new PluginCommand(info.name(), info.aliases(), info.permission(), info.usage(), plugin);
            String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
            commands.putIfAbsent(info.name().toLowerCase(Locale.ROOT), command);
            commands.put(prefix + info.name().toLowerCase(Locale.ROOT), command);
            for (String alias : info.aliases()) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    public synchronized Command getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** The plugin.yml default of a permission for a player who is (or is not) op; unknown permissions are op only. */
    public synchronized boolean permissionDefault(String permission, boolean op) {
        for (PluginDescriptionFile description : descriptions) {
            String value = description.getPermissionDefaults().get(permission);
            if (value == null) continue;
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "notop", "!op", "not_op", "non-op", "!operator", "notoperator" -> !op;
                default -> op;
            };
        }
        return op;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ");
        if (words.length == 0 || words[0].isEmpty()) return false;
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Runtime errors from the command are caught and reported here and the call returns true;
        // in Paper a CommandException reaches the caller of dispatchCommand.
        try {
            if (!command.execute(sender, words[0], args) && command instanceof PluginCommand own && !own.getUsage().isEmpty())
                for (String usage : own.getUsage().replace("<command>", words[0]).split("\n")) sender.sendMessage(usage);
        } catch (RuntimeException error) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            Plugin owner = command instanceof PluginCommand own ? own.getPlugin() : null;
            if (owner != null) owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", error);
            else Client.print("Unhandled exception executing command '" + line + "': " + error);
        }
        return true;
    }

    /** Tab completion of a partial command line: command names for the first word, else the command's completer. */
    public List<String> tabComplete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> names = new ArrayList<>();
            synchronized (this) {
                for (String name : commands.keySet()) if (name.startsWith(line.toLowerCase(Locale.ROOT))) names.add(name);
            }
            names.sort(null);
            return names;
        }
        Command command = getCommand(line.substring(0, space));
        if (command == null) return List.of();
        String[] args = line.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, line.substring(0, space), args);
    }

    /** Host: the thread that runs ticks, commands and tasks. */
    public void setMainThread(Thread thread) { mainThread = thread; }
}
