// Stand-in for the platform: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    /**
     * The body is empty in this stub; the platform's data set releases its query resources on
     * close.
     */
    @Override
    public void close() {
    }
}
