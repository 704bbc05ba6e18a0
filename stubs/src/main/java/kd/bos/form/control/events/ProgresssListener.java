// Stand-in for the host platform's listener polled by a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {

    default void onProgress(ProgressEvent e) {
    }
}
