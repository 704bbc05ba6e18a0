// Stand-in for the host platform's key of one parameter item at one org.
package kd.bos.entity.param;

import java.util.Objects;

public class ParamKey {

    private final String item;
    private final long orgId;

    public ParamKey(String item, long orgId) {
        this.item = item;
        this.orgId = orgId;
    }

    public String getItem() {
        return item;
    }

    public long getOrgId() {
        return orgId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParamKey && ((ParamKey) o).orgId == orgId && Objects.equals(((ParamKey) o).item, item);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, orgId);
    }
}
