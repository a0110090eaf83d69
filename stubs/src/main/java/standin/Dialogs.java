// Stand-in host: the `dialog` verb, which presses a button of the dialog a player has open.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Player;

public final class Dialogs {
    private Dialogs() {}

    /**
     * Presses button number {@code button} (1-based) of the dialog last shown to the player, sending the answers
     * (input id to value; inputs not named keep their initial value). The dialog closes, then the button's
     * custom-click callback runs with the player as the audience.
     */
    public static void press(Player p, int button, Map<String, String> answers) {
        if (!(p.shownDialog() instanceof Dialog dialog)) throw new IllegalArgumentException(p.getName() + " has no dialog open");
        List<ActionButton> buttons = dialog.type().actions();
        if (button < 1 || button > buttons.size()) {
            throw new IllegalArgumentException("The dialog has buttons 1 to " + buttons.size());
        }
        Set<String> unknown = new HashSet<>(answers.keySet());
        Map<String, Object> values = new HashMap<>();
        for (DialogInput input : dialog.base().inputs()) {
            unknown.remove(input.key());
            values.put(input.key(), input.answer(answers.get(input.key())));
        }
        if (!unknown.isEmpty()) throw new IllegalArgumentException("The dialog has no input " + String.join(", ", unknown));
        // Always closes, whatever the dialog's after-action; in the game a dialog can stay open.
        p.closeDialog();
        Client.show(p.getName(), "dialog", "closed");
        ActionButton pressed = buttons.get(button - 1);
        if (pressed.action() != null) pressed.action().click(new DialogResponseView(values), p);
    }
}
