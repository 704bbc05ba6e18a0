// Stand-in for the host platform's selected list: the items chosen so far.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        addListener(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        addListener(listener);
    }

    /** The list shows these items. */
    public void addItems(List<ValueTextItem> newItems) {
        items = new ArrayList<>(newItems);
    }

    public void removeAllItems() {
        items.clear();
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
