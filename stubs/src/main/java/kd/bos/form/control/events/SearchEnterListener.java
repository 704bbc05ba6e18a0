// Stand-in for the host platform's search box listener.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    default void search(SearchEnterEvent evt) {
    }
}
