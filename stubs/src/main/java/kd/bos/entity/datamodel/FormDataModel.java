// Stand-in for the host platform's model of a plain form: a new data object of the form's type.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
