// Stand-in for the Paper API: renders a chat message for one viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The vanilla look: {@code <name> message}. */
    static ChatRenderer defaultRenderer() {
        return (source, name, message, viewer) -> Component.text("<").append(name).append(Component.text("> ")).append(message);
    }
}
