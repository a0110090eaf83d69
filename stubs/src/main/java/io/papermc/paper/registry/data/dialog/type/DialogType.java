// Stand-in for the Paper API: the button layout of a dialog (multi action: numbered buttons).
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public final class DialogType {
    private final List<ActionButton> actions;

    private DialogType(List<ActionButton> actions) { this.actions = List.copyOf(actions); }

    public static Builder multiAction(List<ActionButton> actions) { return new Builder(actions); }

    public List<ActionButton> actions() { return actions; }

    public static final class Builder {
        private final List<ActionButton> actions;

        private Builder(List<ActionButton> actions) { this.actions = actions; }

        public DialogType build() { return new DialogType(actions); }
    }
}
