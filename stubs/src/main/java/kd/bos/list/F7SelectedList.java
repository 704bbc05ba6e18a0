// Stand-in for the host platform's selected list: the items chosen so far.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        addListener(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        addListener(listener);
    }

    /** These items are added after those the list shows. */
    public void addItems(List<ValueTextItem> newItems) {
        items.addAll(newItems);
    }

    public void removeAllItems() {
        items.clear();
    }

    /** A user's click on an item's remove mark (its value), or on remove-all (null): the item goes, the listeners hear it. */
    public void remove(String value) {
        items.removeIf(item -> value == null || value.equals(item.getValue()));
        F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener listener : listenersOf(F7SelectedListRemoveListener.class)) {
            listener.RemoveClick(event);
        }
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder();
        items.forEach(item -> text.append(text.length() == 0 ? "" : ", ").append(item.getText()));
        return text.toString();
    }
}
