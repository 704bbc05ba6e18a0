// Stand-in for the host platform's query of an app's custom key/value parameters.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class AppCustomParam {

    private final String appId;
    private final Set<String> searchKeySet = new HashSet<>();

    public AppCustomParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
