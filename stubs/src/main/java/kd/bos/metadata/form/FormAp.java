// Stand-in for the host platform's design metadata of the form itself.
package kd.bos.metadata.form;

public class FormAp extends ContainerAp<Object> {
}
