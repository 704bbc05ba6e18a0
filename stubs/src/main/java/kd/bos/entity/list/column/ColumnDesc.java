// Stand-in for the host platform's column of a list: the field path it shows.
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
