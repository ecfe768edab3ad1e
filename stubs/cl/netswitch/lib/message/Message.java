/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.message;

import java.io.Serializable;

/** A message as received: its labels and its text. */
public final class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Label { LayoutName }

    private final String layoutName;
    private final String text;

    public Message(String layoutName, String text) {
        this.layoutName = layoutName;
        this.text = text;
    }

    public String getLabel(Label label) {
        return label == Label.LayoutName ? layoutName : null;
    }

    public String getText() {
        return text;
    }
}
