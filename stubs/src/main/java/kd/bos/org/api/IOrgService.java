// Stand-in for the host platform's org service: superior org chains (top first); implemented by the org stand-in.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {
    List<Long> getAllSuperiorOrgs(String viewType, long orgId);

    Map<Long, List<Long>> getAllSuperiorOrgs(String viewType, List<Long> orgIds);
}
