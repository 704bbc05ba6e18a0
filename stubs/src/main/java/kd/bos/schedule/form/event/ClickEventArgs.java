// Stand-in for the host platform's click on a task in the task list.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {

    public ClickEventArgs(Object source) {
        super(source);
    }
}
