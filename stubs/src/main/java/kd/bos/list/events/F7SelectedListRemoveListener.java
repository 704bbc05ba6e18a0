// Stand-in for the host platform's listener of removals from a selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    default void RemoveClick(F7SelectedListRemoveEvent evt) {
    }
}
