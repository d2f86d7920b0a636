// Stand-in for the platform: a control of a view; it keeps the listeners added to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    protected void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The listeners of a kind added to this control, in the order they were added. */
    public <T> List<T> listeners(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object listener : listeners) {
            if (kind.isInstance(listener)) {
                found.add(kind.cast(listener));
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + key;
    }
}
