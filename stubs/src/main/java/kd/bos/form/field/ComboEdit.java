// Stand-in for the host platform's edit of a combo field: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** Marks the item shown as chosen in the browser; the model value is set separately. */
    public void selectedStore(ComboItem item) {
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder();
        for (ComboItem item : comboItems) {
            text.append(text.length() == 0 ? "items " : ", ").append(item.getValue()).append('=').append(item.getCaption());
        }
        return text.length() == 0 ? null : text.toString();
    }
}
