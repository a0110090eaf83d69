// Stand-in for the Paper API: a player chats; each viewer gets the message through the renderer.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;
    private final Component originalMessage;
    private final SignedMessage signedMessage;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message,
                          Component originalMessage, SignedMessage signedMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
        this.originalMessage = originalMessage;
        this.signedMessage = signedMessage;
    }

    public Set<Audience> viewers() { return viewers; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    /**
     * Read-only here, while Paper's event also has message(Component) to replace it, plus
     * originalMessage() and signedMessage(), which this stub stores but never returns.
     */
    public Component message() { return message; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
