// Stand-in for the host platform's panel: a container of controls or of a form shown in it.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
