// Stand-in for the host platform's search box: Enter goes to its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public void addEnterListener(SearchEnterListener listener) {
        addListener(listener);
    }

    /** A user's Enter in the box. */
    public void search(String text) {
        for (SearchEnterListener listener : listenersOf(SearchEnterListener.class)) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
