// Stand-in for the host platform's toolbar: item clicks go to its item listeners, then run the item's operation.
package kd.bos.form.control;

import kd.bos.form.FormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }

    /** A user's click on an item: the before event, then the click unless one cancelled it. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : listenersOf(ItemClickListener.class)) {
            listener.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            for (ItemClickListener listener : listenersOf(ItemClickListener.class)) {
                listener.itemClick(new ItemClickEvent(this, itemKey));
            }
            String operation = ((FormView) getView()).getItemOperation(getKey(), itemKey);
            if (operation != null) {
                getView().invokeOperation(operation);
            }
        }
    }
}
