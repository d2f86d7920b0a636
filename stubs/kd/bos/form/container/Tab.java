// Stand-in for the platform: a tab control; activating a tab page tells its listeners.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import standin.Client;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Client.record(getView(), "activeTab " + getKey() + " " + tabKey);
        for (TabSelectListener listener : listeners(TabSelectListener.class)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
