// Stand-in for the host platform's org service: superior org chains (top first), root orgs and orgs of views.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {
    List<Long> getAllSuperiorOrgs(String viewType, long orgId);

    Map<Long, List<Long>> getAllSuperiorOrgs(String viewType, List<Long> orgIds);

    Map<Long, Long> getRootOrgId(List<Long> viewIds);

    List<Long> getAllOrg(String viewType);
}
