// Stand-in for the host platform's show parameter of a parameter form; its view gets a ParameterModel.
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {
}
