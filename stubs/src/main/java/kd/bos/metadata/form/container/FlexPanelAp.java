// Stand-in for the host platform's design metadata of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Object> {
}
