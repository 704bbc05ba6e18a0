// Stand-in for the host platform's org service, over the org structure rows (bos_org_structure) of each view.
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrgServiceImpl implements IOrgService {

    /** The org's superiors in the view, the top org first; the org itself is not listed. */
    @Override
    public List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        Map<Long, Long> parents = parents(viewNumber);
        List<Long> superiors = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !superiors.contains(parent)) {
            superiors.add(0, parent);
            parent = parents.get(parent);
        }
        return superiors;
    }

    @Override
    public Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, getAllSuperiorOrgs(viewNumber, orgId));
        }
        return result;
    }

    /** view id -> the org at the top of that view, for the views that have one. */
    @Override
    public Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> roots = new HashMap<>();
        for (DynamicObject row : ORM.create().query("bos_org_structure", "view,org", new QFilter[]{new QFilter("view", "in", viewIds),
                new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null))}, "longnumber")) {
            roots.putIfAbsent(row.getLong("view"), row.getLong("org"));
        }
        return roots;
    }

    /** The orgs of the view, by long number (so each superior comes before its subordinates). */
    @Override
    public List<Long> getAllOrg(String viewNumber) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : ORM.create().query("bos_org_structure", "org",
                new QFilter[]{new QFilter("view.number", "=", viewNumber)}, "longnumber")) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    /** org -> parent org of a view. */
    private static Map<Long, Long> parents(String viewNumber) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : ORM.create().query("bos_org_structure", "org,parent",
                new QFilter[]{new QFilter("view.number", "=", viewNumber)})) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }
}
