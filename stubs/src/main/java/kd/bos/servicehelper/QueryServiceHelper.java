/*
 * Stand-in of the kd.bos platform for running here: queries on the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Rows come in id order, whatever orderBy says. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<Row> rows = InMemoryStore.query(entity, selectFields, filters).stream().map(Row::new)
                .collect(Collectors.toList());
        // All rows are read into a list up front, whereas the platform's DataSet reads its rows
        // from the database as it goes.
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        InMemoryStore.query(entity, selectFields, filters).forEach(row -> {
            DynamicObject o = new DynamicObject();
            o.putAll(row);
            coll.add(o);
        });
        return coll;
    }
}
