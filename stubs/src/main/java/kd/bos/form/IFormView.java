// Stand-in for the host platform's form view.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    String getEntityId();
}
