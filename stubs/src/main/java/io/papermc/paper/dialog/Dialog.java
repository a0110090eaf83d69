// Stand-in for the Paper API: a dialog screen (title, body, inputs, buttons) a player can be shown.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.Objects;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Dialog implements DialogLike {
    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = Objects.requireNonNull(base, "dialog base");
        this.type = Objects.requireNonNull(type, "dialog type");
    }

    public static Dialog create(Consumer<Factory> value) {
        Factory factory = new Factory();
        value.accept(factory);
        if (factory.builder == null) throw new IllegalStateException("Dialog.create: the factory was not used");
        return new Dialog(factory.builder.base, factory.builder.type);
    }

    public DialogBase base() { return base; }
    public DialogType type() { return type; }

    /** The one-line client view: title | body: ... | input id (kind) | [1] label | ... */
    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder line = new StringBuilder(plain.serialize(base.title()));
        for (DialogBody body : base.body()) line.append(" | body: ").append(plain.serialize(body.contents()));
        for (DialogInput input : base.inputs()) line.append(" | input ").append(input.key()).append(" (").append(input.kind()).append(')');
        int number = 1;
        for (ActionButton button : type.actions()) line.append(" | [").append(number++).append("] ").append(plain.serialize(button.label()));
        return line.toString();
    }

    public static final class Factory {
        private Builder builder;

        private Factory() {}

        /**
         * Only empty() is offered, while Paper's factory can also copy an existing registry entry.
         */
        public Builder empty() { return builder = new Builder(); }
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        private Builder() {}

        public Builder base(DialogBase base) { this.base = base; return this; }
        public Builder type(DialogType type) { this.type = type; return this; }
    }
}
