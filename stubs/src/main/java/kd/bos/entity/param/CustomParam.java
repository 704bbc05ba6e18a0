// Stand-in for the host platform's query of a custom key/value parameter group.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {

    private String groupNumber;
    private Set<String> searchKeySet = new HashSet<>();

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }

    public void setSearchKeySet(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
