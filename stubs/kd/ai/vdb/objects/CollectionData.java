// Stand-in for the vector database client's rows: values in the column order of the meta.
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

public class CollectionData {

    private final CollectionMeta meta;

    private final List<Object[]> rows;

    public CollectionData(CollectionMeta meta, int capacity) {
        this.meta = meta;
        this.rows = new ArrayList<>(capacity);
    }

    public void append(Object[] row) {
        if (row.length != meta.getFields().length) {
            throw new IllegalArgumentException("Row has " + row.length + " values, collection " + meta.getName() + " has " + meta.getFields().length + " fields");
        }
        rows.add(row);
    }

    public Object[][] getData() {
        return rows.toArray(new Object[0][]);
    }

    public int size() {
        return rows.size();
    }

    public CollectionMeta getMeta() {
        return meta;
    }

    public Object getId(int row) {
        return getValue(row, meta.getIdField().getName());
    }

    public Object getValue(int row, String fieldName) {
        int column = meta.indexOf(fieldName);
        if (column < 0) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + meta.getName());
        }
        return rows.get(row)[column];
    }
}
