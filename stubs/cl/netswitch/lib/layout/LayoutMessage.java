/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.layout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A message laid out by a Layout. Its text holds one line "NAME=value" (or "NAME[row]=value" in
 * an occurs group) per field that is not null. A sub-field named alone is its row 0.
 */
public class LayoutMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Layout layout;
    private final Map<String, String> values = new HashMap<>();

    public LayoutMessage() {
    }

    public LayoutMessage(String text, Layout layout) {
        this.layout = layout;
        setText(text);
    }

    public Layout getLayout() {
        return layout;
    }

    /** Keeps the values of the fields that the new layout holds too. */
    public void setLayout(Layout layout) {
        this.layout = layout;
        values.keySet().retainAll(layout.getKeys());
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        for (String key : layout.getKeys()) {
            if (values.containsKey(key)) {
                text.append(key).append('=').append(values.get(key)).append('\n');
            }
        }
        return text.toString();
    }

    /** Replaces the whole content; "" clears it. */
    public void setText(String text) {
        values.clear();
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    throw new IllegalArgumentException("Missing '=' in " + line);
                }
                put(key(line.substring(0, equals)), line.substring(equals + 1));
            }
        }
    }

    private String key(String name) {
        String key = name.endsWith("]") ? name : layout.getField(name).key(0);
        if (!layout.getKeys().contains(key)) {
            throw new IllegalArgumentException("Layout " + layout.getName() + " has no field " + key);
        }
        return key;
    }

    void put(String key, String value) {
        if (value == null || value.isEmpty()) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public LayoutField getField(String name) {
        return layout.getField(name);
    }

    public String getString(String name) {
        return values.getOrDefault(key(name), "");
    }

    public void setString(String name, String value) {
        put(key(name), value);
    }

    public int getInteger(String name) {
        BigDecimal number = getNumber(name);
        return number == null ? 0 : number.intValueExact();
    }

    public void setInteger(String name, int value) {
        put(key(name), Integer.toString(value));
    }

    /** The field as a number, or null when it is empty. */
    public BigDecimal getNumber(String name) {
        String value = values.get(key(name));
        return value == null ? null : new BigDecimal(value.trim());
    }

    public void setNull(String name) {
        put(key(name), null);
    }
}
