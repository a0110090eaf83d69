// Stand-in for the Paper API: a dialog input where the player picks one of several options.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * Starts on the first entry marked initial, else the first entry, and lacks Paper's width and
 * labelVisible settings.
 */
public final class SingleOptionDialogInput extends DialogInput {
    private SingleOptionDialogInput(String key, Component label, List<OptionEntry> entries) {
        super("options", key, label, entries.stream().filter(OptionEntry::initial).findFirst().orElse(entries.get(0)).id(), 0, 0, 0);
    }

    /** The chosen option id, taken as the client sends it. */
    @Override
    public Object answer(String raw) { return raw == null ? super.answer(null) : raw; }

    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) { return new OptionEntry(id, display, initial); }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;

        Builder(String key, Component label, List<OptionEntry> entries) {
            if (entries.isEmpty()) throw new IllegalArgumentException("A single option input needs options");
            this.key = key;
            this.label = label;
            this.entries = entries;
        }

        public SingleOptionDialogInput build() { return new SingleOptionDialogInput(key, label, entries); }
    }
}
