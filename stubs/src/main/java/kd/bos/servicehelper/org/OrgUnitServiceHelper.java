// Stand-in for the host platform's org service helper, over the org structure rows (bos_org_structure).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The administrative view ("01") whose root org is the root of the org tree. */
    public static final String ROOT_VIEW = "01";

    /** The org at the top of the administrative view, or 0 when there is none. */
    public static long getRootOrgId() {
        DynamicObjectCollection rows = ORM.create().query("bos_org_structure", "org",
                new QFilter[]{new QFilter("view.number", "=", ROOT_VIEW), new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null))});
        return rows.isEmpty() ? 0L : rows.get(0).getLong("org");
    }
}
