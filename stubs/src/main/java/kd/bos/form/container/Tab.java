// Stand-in for the host platform's tab control: a selection, by a user or by selectTab from code, goes to its listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A user's selection of a tab. */
    public void tabSelected(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : listenersOf(TabSelectListener.class)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    public void selectTab(String tabKey) {
        if (!tabKey.equals(currentTab)) {
            tabSelected(tabKey);
        }
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    @Override
    public String describe() {
        return currentTab == null ? null : "tab " + currentTab;
    }
}
