// Stand-in for the Paper API: a command declared in plugin.yml, handed to its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
        this.permission = permission;
        this.usage = usage;
    }

    public Plugin getPlugin() { return plugin; }

    public String getUsage() { return usage; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // Paper throws CommandException for a disabled plugin and wraps executor errors in it,
        // while this stub throws IllegalStateException and lets errors pass.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled");
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        CommandExecutor target = executor != null ? executor : plugin;
        // A false result is returned as it is, whereas Paper also sends the usage text to the
        // sender.
        return target.onCommand(sender, this, label, args);
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!plugin.isEnabled() || permission != null && !sender.hasPermission(permission)) return List.of();
        TabCompleter target = completer != null ? completer : executor instanceof TabCompleter t ? t : plugin;
        List<String> result = target.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }
}
