/* Stand-in for the host platform: a tab container; keeps the active tab page. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public Tab() {
    }

    public void activeTab(String tabPageKey) {
        this.currentTab = tabPageKey;
    }
}
