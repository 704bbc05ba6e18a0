// Stand-in for the host platform's edit of a basedata field: its F7 opens a list of the referenced entity.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    /** The listeners may filter the F7 list or cancel it; false when one cancelled. */
    public boolean beforeF7Select(ListShowParameter parameter) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, getView().getModel().getProperty(getKey()), parameter);
        for (BeforeF7SelectListener listener : listenersOf(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        return !event.isCancel();
    }
}
