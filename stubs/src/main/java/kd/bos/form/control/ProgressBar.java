// Stand-in for the host platform's progress bar: while started, the browser polls it and its listeners set the percent.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        addListener(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll of the browser while the bar runs. */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        for (ProgresssListener listener : listenersOf(ProgresssListener.class)) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
    }

    @Override
    public String describe() {
        return percent + "%" + (started ? " running" : "");
    }
}
