// Stand-in for the host platform's form configuration: the caption of a form.
package kd.bos.form;

public class FormConfig {

    private final String caption;

    public FormConfig(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
