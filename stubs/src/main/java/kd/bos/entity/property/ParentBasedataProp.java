// Stand-in for the host platform's parent field property of a tree basedata.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {

    public ParentBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
