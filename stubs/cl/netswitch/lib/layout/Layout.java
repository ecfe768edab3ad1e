/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields of a message, read from a layout file: one field name a line; "NAME*N" starts an
 * occurs group of N rows, whose sub-fields follow on indented lines.
 */
public final class Layout implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, LayoutField> fields = new LinkedHashMap<>();
    private final List<String> keys = new ArrayList<>();

    Layout(String name, List<String> lines) {
        this.name = name;
        LayoutField group = null;
        for (String line : lines) {
            String fieldName = line.strip();
            if (fieldName.isEmpty() || fieldName.startsWith("#")) {
                continue;
            }
            LayoutField field;
            int star = fieldName.indexOf('*');
            if (Character.isWhitespace(line.charAt(0))) {
                if (group == null) {
                    throw new IllegalArgumentException("Layout " + name + ": sub-field " + fieldName + " outside a group");
                }
                field = new LayoutField(fieldName, group, 0);
            } else if (star > 0) {
                field = group = new LayoutField(fieldName.substring(0, star), null, Integer.parseInt(fieldName.substring(star + 1)));
            } else {
                field = new LayoutField(fieldName, null, 1);
                group = null;
            }
            fields.put(field.getName(), field);
        }
        for (LayoutField field : fields.values()) {
            if (field.getGroup() == null && field.holdsValue()) {
                keys.add(field.key(0));
            }
            for (int row = 0; !field.holdsValue() && row < field.getOccurs(); row++) {
                for (LayoutField subField : field.getSubFields()) {
                    keys.add(subField.key(row));
                }
            }
        }
    }

    public static String normalizeName(String name) {
        return name == null ? null : name.trim().toUpperCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    public LayoutField getField(String fieldName) {
        LayoutField field = fields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Layout " + name + " has no field " + fieldName);
        }
        return field;
    }

    List<String> getKeys() {
        return keys;
    }
}
