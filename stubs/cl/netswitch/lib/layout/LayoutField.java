/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A field of a layout: a plain field, an occurs group, or a sub-field of a group. */
public final class LayoutField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final LayoutField group;
    private final int occurs;
    private final List<LayoutField> subFields = new ArrayList<>();

    LayoutField(String name, LayoutField group, int occurs) {
        this.name = name;
        this.group = group;
        this.occurs = occurs;
        if (group != null) {
            group.subFields.add(this);
        }
    }

    String getName() {
        return name;
    }

    LayoutField getGroup() {
        return group;
    }

    List<LayoutField> getSubFields() {
        return subFields;
    }

    boolean holdsValue() {
        return subFields.isEmpty() && (group != null || occurs == 1);
    }

    /** The text name of one occurrence: NAME, or NAME[row] in a group. */
    String key(int index) {
        if (!holdsValue()) {
            throw new IllegalArgumentException(name + " is an occurs group");
        }
        if (index < 0 || index >= getOccurs()) {
            throw new IndexOutOfBoundsException(name + "[" + index + "]");
        }
        return group == null ? name : name + "[" + index + "]";
    }

    public int getOccurs() {
        return group != null ? group.occurs : occurs;
    }

    /** Clears one occurrence; on a group, all its sub-fields in that row. */
    public void setNull(LayoutMessage message, int index) {
        if (holdsValue()) {
            message.put(key(index), null);
        }
        for (LayoutField subField : subFields) {
            subField.setNull(message, index);
        }
    }

    public void setString(LayoutMessage message, int index, String value) {
        message.put(key(index), value);
    }

    public void setInteger(LayoutMessage message, int index, int value) {
        message.put(key(index), Integer.toString(value));
    }
}
