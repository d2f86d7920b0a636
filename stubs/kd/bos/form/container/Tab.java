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

    /** Selects a tab page on the client without telling the listeners. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        Client.record(getView(), "selectTab " + getKey() + " " + tabKey);
    }

    public void activeTab(String tabKey) {
        Client.record(getView(), "activeTab " + getKey() + " " + tabKey);
        select(tabKey);
    }

    /** The user selects a tab page (the host's part): the listeners are told. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : listeners(TabSelectListener.class)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
