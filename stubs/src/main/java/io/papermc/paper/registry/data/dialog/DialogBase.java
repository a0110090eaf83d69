// Stand-in for the Paper API: the common part of a dialog (title, body, inputs, behaviour).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * Lacks Paper's externalTitle and afterAction, and canCloseWithEscape and pause are stored but,
 * unlike Paper, have no getters.
 */
public final class DialogBase {
    private final Component title;
    private final boolean canCloseWithEscape;
    private final boolean pause;
    private final List<DialogBody> body;
    private final List<DialogInput> inputs;

    private DialogBase(Builder builder) {
        this.title = builder.title;
        this.canCloseWithEscape = builder.canCloseWithEscape;
        this.pause = builder.pause;
        this.body = List.copyOf(builder.body);
        this.inputs = List.copyOf(builder.inputs);
    }

    public static Builder builder(Component title) { return new Builder(title); }

    public Component title() { return title; }
    public List<DialogBody> body() { return body; }
    public List<DialogInput> inputs() { return inputs; }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) { this.title = title; }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) { this.canCloseWithEscape = canCloseWithEscape; return this; }
        public Builder pause(boolean pause) { this.pause = pause; return this; }
        public Builder body(List<? extends DialogBody> body) { this.body = body; return this; }
        public Builder inputs(List<? extends DialogInput> inputs) { this.inputs = inputs; return this; }
        public DialogBase build() { return new DialogBase(this); }
    }
}
