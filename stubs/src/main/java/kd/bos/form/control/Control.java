// Stand-in for the host platform's control of a form: its key and the listeners registered on it in the current request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Forgets the listeners; the host does this before each request registers them again. */
    public void clearListeners() {
        listeners.clear();
    }

    protected void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected <T> List<T> listenersOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object listener : new ArrayList<>(listeners)) {
            if (type.isInstance(listener)) {
                found.add(type.cast(listener));
            }
        }
        return found;
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    /** A user's click on the control. */
    public void click() {
        for (ClickListener listener : listenersOf(ClickListener.class)) {
            listener.click(new EventObject(this));
        }
    }

    /** What the control shows besides the model values, for the host runner. */
    public String describe() {
        return null;
    }
}
