// Stand-in for the platform: a floating menu; its items are clicked by key.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class FloatMenu extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }
}
