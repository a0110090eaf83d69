// Stand-in for the Paper API: a named command with aliases.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    /**
     * Aliases are stored but never exposed; Paper's Command offers getAliases.
     */
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() { return name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
