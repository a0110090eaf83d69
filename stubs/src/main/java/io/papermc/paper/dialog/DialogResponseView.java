// Stand-in for the Paper API: the answers a client sent with a dialog button, by input key.
package io.papermc.paper.dialog;

import java.util.Map;

public final class DialogResponseView {
    private final Map<String, Object> values;

    public DialogResponseView(Map<String, Object> values) { this.values = Map.copyOf(values); }

    public String getText(String key) { return values.get(key) instanceof String text ? text : null; }
    public Boolean getBoolean(String key) { return values.get(key) instanceof Boolean bool ? bool : null; }
    public Float getFloat(String key) { return values.get(key) instanceof Float number ? number : null; }
}
