// Stand-in for the platform: a list's filter panel is being set up.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    public FilterContainerInitArgs(Object source) {
        super(source);
    }
}
