// Stand-in for the platform's tab container: which tab page is shown.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
