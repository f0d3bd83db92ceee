/*
 * Stand-in of the kd.bos platform for running here: loads copies of whole records from the
 * in-memory store; nothing reaches the store until SaveServiceHelper.update writes it back.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            records.add(InMemoryStore.get(type.getName(), id));
        }
        return records.stream().filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    /** Whole records pass or fail by the filters; selectFields is not narrowed. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : InMemoryStore.query(entity, "id", filters)) {
            ids.add(row.get("id"));
        }
        return load(ids.toArray(), new MainEntityType(entity));
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return InMemoryStore.get(entity, id);
    }
}
