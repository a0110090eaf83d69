// Stand-in for the Paper API: a dialog button with its label and the action it runs.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

/**
 * Keeps only the label and action, without Paper's tooltip and width.
 */
public final class ActionButton {
    private final Component label;
    private final DialogAction action;

    private ActionButton(Component label, DialogAction action) {
        this.label = label;
        this.action = action;
    }

    public static Builder builder(Component label) { return new Builder(label); }

    public Component label() { return label; }
    public DialogAction action() { return action; }

    public static final class Builder {
        private final Component label;
        private DialogAction action;

        private Builder(Component label) { this.label = label; }

        public Builder action(DialogAction action) { this.action = action; return this; }
        public ActionButton build() { return new ActionButton(label, action); }
    }
}
