// Stand-in for the host platform's event before a form closes; cancelling it keeps the form open.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** Whether the host asks about unsaved changes first; the stand-in never asks. */
    public void setCheckDataChange(boolean checkDataChange) {
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
