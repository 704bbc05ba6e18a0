// Stand-in for the host platform's design metadata of a field.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
