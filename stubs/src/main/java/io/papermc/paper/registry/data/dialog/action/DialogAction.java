// Stand-in for the Paper API: what a dialog button does; here a custom click with a callback, limited by its options.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import java.time.Instant;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {
    private final DialogActionCallback callback;
    private final ClickCallback.Options options;
    private final Instant created = Instant.now();
    private int used;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /** Runs the callback unless its uses are spent or its lifetime is over; returns whether it ran. */
    public boolean click(DialogResponseView response, Audience audience) {
        if (options.uses() != ClickCallback.UNLIMITED_USES && used >= options.uses()) return false;
        if (Instant.now().isAfter(created.plus(options.lifetime()))) return false;
        used++;
        callback.accept(response, audience);
        return true;
    }
}
