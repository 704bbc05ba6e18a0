// Stand-in for the host platform's data set: the rows of a query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            list.add(new Row(row));
        }
        return list.iterator();
    }

    private int cursor;

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rows.get(cursor++));
    }

    /** The rows as plain data objects. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    @Override
    public void close() {
    }
}
