// Stand-in for the host platform's bill entity type: names its bill parameter and user option forms.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billParameter;
    private String userOption;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillParameter() {
        return billParameter;
    }

    public void setBillParameter(String billParameter) {
        this.billParameter = billParameter;
    }

    public String getUserOption() {
        return userOption;
    }

    public void setUserOption(String userOption) {
        this.userOption = userOption;
    }
}
