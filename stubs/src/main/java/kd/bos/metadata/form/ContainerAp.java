// Stand-in for the host platform's design metadata of a container: the controls placed in it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
