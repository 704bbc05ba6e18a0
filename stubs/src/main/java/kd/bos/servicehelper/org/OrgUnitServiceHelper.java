// Stand-in for the host platform's org service helper, over the org structure rows and views (bos_org_structure, bos_org_viewschema).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

public class OrgUnitServiceHelper {

    /** The administrative view ("01") whose root org is the root of the org tree. */
    public static final String ROOT_VIEW = "01";

    /** The org at the top of the administrative view, or 0 when there is none. */
    public static long getRootOrgId() {
        DynamicObjectCollection rows = ORM.create().query("bos_org_structure", "org",
                new QFilter[]{new QFilter("view.number", "=", ROOT_VIEW), new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null))});
        return rows.isEmpty() ? 0L : rows.get(0).getLong("org");
    }

    /** The orgs of the view (by its number), each superior before its subordinates. */
    public static List<Long> getAllOrg(String viewNumber) {
        return ServiceFactory.getService(IOrgService.class).getAllOrg(viewNumber);
    }

    /** The orgs of the view (by its number); the flag is taken and not used. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnabled) {
        return getAllOrg(viewNumber);
    }

    /** Each org's superiors in the view, the top org first. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        return ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(viewNumber, orgIds);
    }

    /** Every org below the given orgs in the view, level by level; the given orgs first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : ORM.create().query("bos_org_structure", "org,parent",
                new QFilter[]{new QFilter("view.number", "=", viewNumber)}, "longnumber")) {
            children.computeIfAbsent(row.getLong("parent"), parent -> new ArrayList<>()).add(row.getLong("org"));
        }
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long orgId : level) {
                for (Long child : children.getOrDefault(orgId, new ArrayList<>())) {
                    if (!result.contains(child) && !orgIds.contains(child)) {
                        result.add(child);
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /** The id of the view with that number, or 0 when there is none. */
    public static long getViewIdByType(String viewNumber) {
        DynamicObjectCollection views = ORM.create().query("bos_org_viewschema", "id", new QFilter[]{new QFilter("number", "=", viewNumber)});
        return views.isEmpty() ? 0L : views.get(0).getLong("id");
    }
}
