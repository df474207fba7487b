// Stand-in for the platform's tab control: its tab pages (items) and the active one.
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void activeTab(String key) {
        this.currentTab = key;
    }
}
