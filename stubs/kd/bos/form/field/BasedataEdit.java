// Stand-in for the platform: the edit control of a reference field; its lookup asks the listeners
// first.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }
}
