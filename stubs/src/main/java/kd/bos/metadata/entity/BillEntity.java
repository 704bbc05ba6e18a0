// Stand-in for the host platform's design metadata of a bill (or basedata) entity: the bill parameter form it binds.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {

    private String billParameter;

    public String getBillParameter() {
        return billParameter;
    }

    public void setBillParameter(String billParameter) {
        this.billParameter = billParameter;
    }
}
