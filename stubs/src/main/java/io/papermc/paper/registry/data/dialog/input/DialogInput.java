// Stand-in for the Paper API: an input of a dialog (text, boolean, number range, single option).
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * Offers fewer builder settings than Paper, with no width, multiline text, labelVisible, true and
 * false texts, step or labelFormat, and adds answer(), which Paper lacks, to turn a raw reply into
 * the typed value for a response.
 */
public class DialogInput {
    private final String kind;
    private final String key;
    private final Component label;
    private final Object initial;
    private final int maxLength;
    private final float start;
    private final float end;

    DialogInput(String kind, String key, Component label, Object initial, int maxLength, float start, float end) {
        this.kind = kind;
        this.key = key;
        this.label = label;
        this.initial = initial;
        this.maxLength = maxLength;
        this.start = start;
        this.end = end;
    }

    public static TextBuilder text(String key, Component label) { return new TextBuilder(key, label); }
    public static BoolBuilder bool(String key, Component label) { return new BoolBuilder(key, label); }
    public static RangeBuilder numberRange(String key, Component label, float start, float end) { return new RangeBuilder(key, label, start, end); }

    public static SingleOptionDialogInput.Builder singleOption(String key, Component label,
                                                               List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }

    public String key() { return key; }
    public Component label() { return label; }

    /** The kind shown in the client view: text, boolean, range or options. */
    public String kind() { return kind; }

    /** The value a client sends for this input: the answer typed as the input's kind, or the initial value if none. */
    public Object answer(String raw) {
        if (raw == null) return initial;
        return switch (kind) {
            case "boolean" -> {
                if (!raw.equals("true") && !raw.equals("false")) throw new IllegalArgumentException(key + " takes true or false");
                yield Boolean.valueOf(raw);
            }
            case "range" -> {
                try {
                    yield Math.max(start, Math.min(end, Float.parseFloat(raw)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(key + " takes a number from " + start + " to " + end);
                }
            }
            default -> raw.length() > maxLength ? raw.substring(0, maxLength) : raw;
        };
    }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextBuilder initial(String initial) { this.initial = initial; return this; }
        public TextBuilder maxLength(int maxLength) { this.maxLength = maxLength; return this; }
        public DialogInput build() { return new DialogInput("text", key, label, initial, maxLength, 0, 0); }
    }

    public static final class BoolBuilder {
        private final String key;
        private final Component label;
        private boolean initial;

        private BoolBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public BoolBuilder initial(boolean initial) { this.initial = initial; return this; }
        public DialogInput build() { return new DialogInput("boolean", key, label, initial, 0, 0, 0); }
    }

    public static final class RangeBuilder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private Float initial;

        private RangeBuilder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public RangeBuilder initial(Float initial) { this.initial = initial; return this; }

        public DialogInput build() {
            return new DialogInput("range", key, label, initial == null ? (start + end) / 2 : initial, 0, start, end);
        }
    }
}
