/* Stand-in for the host platform: a toolbar; item clicks go to its item click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar() {
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** Host side: beforeItemClick to every listener, then itemClick unless one cancelled; returns false if cancelled. */
    public boolean fireItemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
        return true;
    }
}
