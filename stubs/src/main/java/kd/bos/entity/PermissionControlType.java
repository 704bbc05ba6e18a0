// Stand-in for the host platform's permission control of an entity: the dimension its permissions are granted on.
package kd.bos.entity;

public class PermissionControlType {

    private final String dimension;

    public PermissionControlType(String dimension) {
        this.dimension = dimension;
    }

    public String getDimension() {
        return dimension;
    }
}
