// Stand-in for the host platform's basedata entity type: a bill type with number and name fields.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
