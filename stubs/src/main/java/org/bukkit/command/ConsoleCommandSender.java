// Stand-in for the Paper API: the server console; its messages are printed as they are.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import standin.Client;

public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(String message) { Client.print(message); }

    @Override public void sendMessage(Component message) { Client.print(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override public boolean hasPermission(String permission) { return true; }

    @Override public String getName() { return "CONSOLE"; }
}
