// Stand-in for the host platform's org field property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
