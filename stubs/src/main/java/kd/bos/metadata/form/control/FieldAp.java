// Stand-in for the host platform's design metadata of a field's control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
}
