// Stand-in for the host platform's design metadata item of an entity (the entity itself, an entry, a field).
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
