// Stand-in for the platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class FieldEdit extends Control {
    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }
}
