/*
 * Stand-in of the kd.bos platform for running here: the one in-memory store behind the query,
 * load and save helpers. Records are kept by entity name and id, in id order. It fills from a
 * JSON file {"entity": [records]}: nested objects become references, nested arrays entry
 * collections, whole numbers Long, and text written yyyy-MM-dd HH:mm:ss a Date.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class InMemoryStore {

    private static final Map<String, TreeMap<Long, DynamicObject>> STORE = new HashMap<>();

    /** Adds the records of a JSON data file to the store. */
    public static synchronized void load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                DynamicObject o = (DynamicObject) fromJson(record, entity);
                table(entity).put(o.getLong("id"), o);
            }
        }
    }

    public static synchronized void clear() {
        STORE.clear();
    }

    /** The records as they are now; stored records are never changed in place, only replaced. */
    public static synchronized Map<String, TreeMap<Long, DynamicObject>> snapshot() {
        Map<String, TreeMap<Long, DynamicObject>> tables = new HashMap<>();
        STORE.forEach((entity, records) -> tables.put(entity, new TreeMap<>(records)));
        return tables;
    }

    /** Puts back the records of a snapshot. */
    public static synchronized void restore(Map<String, TreeMap<Long, DynamicObject>> tables) {
        STORE.clear();
        STORE.putAll(tables);
    }

    /** A new empty record of the entity, under an id above every id in the store. */
    public static synchronized long newRecord(String entity) {
        long id = 1L;
        for (TreeMap<Long, DynamicObject> records : STORE.values()) {
            id = records.isEmpty() ? id : Math.max(id, records.lastKey() + 1);
        }
        DynamicObject record = new DynamicObject(entity);
        record.set("id", id);
        table(entity).put(id, record);
        return id;
    }

    /** A copy of the stored record, or null. */
    static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject record = table(entity).get(Long.valueOf(String.valueOf(id)));
        return record == null ? null : (DynamicObject) copy(record);
    }

    /** Writes a copy of the record back under its entity and id. */
    public static synchronized void save(DynamicObject record) {
        if (record.getEntityName() == null) {
            throw new IllegalArgumentException("InMemoryStore: a record without entity can't be saved");
        }
        table(record.getEntityName()).put(record.getLong("id"), (DynamicObject) copy(record));
    }

    /**
     * Rows by alias from a select list of "field", "field alias", "field as alias" or
     * "collection.field" items. When a selected field or a filter names an entry collection, one row
     * per entry row that passes the filters, with the header's fields repeated; otherwise one row
     * per record. A reference reads as its id.
     */
    static synchronized List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters) {
        QFilter[] conditions = filters == null ? new QFilter[0] : filters;
        List<String[]> select = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            select.add(new String[]{words[0], words[words.length - 1]});
            paths.add(words[0]);
        }
        for (QFilter f : conditions) {
            paths.addAll(f.getProperties());
        }
        String coll = paths.stream().filter(p -> p.contains(".")).map(p -> p.substring(0, p.indexOf('.')))
                .findFirst().orElse(null);

        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (coll == null) {
                entryRows.add(null);
            } else if (record.get(coll) != null) {
                entryRows.addAll(record.getDynamicObjectCollection(coll));
            }
            for (DynamicObject entryRow : entryRows) {
                boolean pass = true;
                for (QFilter f : conditions) {
                    pass = pass && f.test(p -> read(record, coll, entryRow, p));
                }
                if (pass) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String[] s : select) {
                        row.put(s[1], copy(read(record, coll, entryRow, s[0])));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Object read(DynamicObject record, String coll, DynamicObject entryRow, String path) {
        int dot = path.indexOf('.');
        Object v = dot < 0 ? record.get(path)
                : entryRow != null && path.substring(0, dot).equals(coll) ? entryRow.get(path.substring(dot + 1)) : null;
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static TreeMap<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, e -> new TreeMap<>());
    }

    private static Object fromJson(Object v, String entity) {
        if (v instanceof JSONObject) {
            DynamicObject o = new DynamicObject(entity);
            ((JSONObject) v).forEach((k, x) -> o.put(k, fromJson(x, null)));
            return o;
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            ((JSONArray) v).forEach(x -> c.add((DynamicObject) fromJson(x, null)));
            return c;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    private static Object copy(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            ((DynamicObjectCollection) v).forEach(x -> c.add((DynamicObject) copy(x)));
            return c;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = new DynamicObject(((DynamicObject) v).getEntityName());
            ((DynamicObject) v).forEach((k, x) -> o.put(k, copy(x)));
            return o;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }
}
