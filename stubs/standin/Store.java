// Stand-in for the platform: the in-memory database. One table per entity; a record is kept with
// its references as ids, and every read hands out a copy.
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps one insertion-ordered table per entity name, where the name is resolved through
 * Meta.entityOf. A table is created the first time it is used, and its preset records are saved
 * into it at that point. Saving assigns ids from a single counter shared by all tables, and reset
 * rewinds that counter to its start. It also numbers entry rows from 1 in their seq field. Keys
 * pass through idOf, so 0, "0" and blank mean no id, and digit strings become longs.
 */
public final class Store {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final Map<DynamicProperty, DynamicObjectType> ROW_TYPES = new ConcurrentHashMap<>();
    private static long sequence = 100000L;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        sequence = 100000L;
    }

    public static synchronized long newId() {
        return ++sequence;
    }

    /** The table of an entity; a new one holds the records the application ships for it (metadata/preset.json). */
    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        String name = Meta.entityOf(entity);
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(name);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(name, table);
            JSONObject preset = Meta.find("preset");
            JSONArray records = preset == null ? null : preset.getJSONArray(name);
            for (int i = 0; records != null && i < records.size(); i++) {
                save(fromJson(name, records.getJSONObject(i)));
            }
        }
        return table;
    }

    /** The id a value stands for: the pk of a record, a number, or null for none. */
    public static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id == 0 ? null : id;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty() || "0".equals(text)) {
                return null;
            }
            return text.matches("-?\\d+") ? (Object) Long.parseLong(text) : text;
        }
        return value;
    }

    /** The row type of an entry, or of the rows (fbasedataid) of a multi-select reference. */
    public static DynamicObjectType rowType(DynamicProperty property) {
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getItemType();
        }
        return ROW_TYPES.computeIfAbsent(property, p -> {
            DynamicObjectType type = new DynamicObjectType(p.getName());
            type.addProperty(new kd.bos.entity.property.LongProp("id"));
            type.addProperty(new BasedataProp("fbasedataid", ((BasedataProp) p).getBaseEntityId()));
            return type;
        });
    }

    /** A copy of a stored record, or null when the id is none or not stored. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = table(entity).get(idOf(id));
        return stored == null ? null : copy(stored);
    }

    /** Copies of the records of an entity that pass every filter, in the order they were stored. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject record = copy(stored);
            if (QFilter.matches(record, filters)) {
                result.add(record);
            }
        }
        return result;
    }

    /** Stores a record and its entry rows, giving new ones an id. */
    public static synchronized void save(DynamicObject record) {
        giveIds(record);
        table(record.getDataEntityType().getName()).put(idOf(record.getPkValue()), copy(record));
    }

    private static void giveIds(DynamicObject record) {
        if (idOf(record.getPkValue()) == null) {
            record.set("id", newId());
        }
        for (DynamicProperty property : record.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    row.set("seq", seq++);
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(idOf(id)) != null;
    }

    /** A copy that holds every reference as its id. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObjectType type = source.getDataEntityType();
        DynamicObject copy = type == null ? new DynamicObject() : new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            DynamicProperty property = type == null ? null : type.getProperty(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else if (property instanceof BasedataProp || !(value instanceof DynamicObject)) {
                copy.getValues().put(entry.getKey(), property instanceof BasedataProp ? idOf(value) : value);
            } else {
                copy.getValues().put(entry.getKey(), copy((DynamicObject) value));
            }
        }
        return copy;
    }

    /** A record of an entity made from JSON: references by id, entries as arrays of rows. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        return fill(new DynamicObject(Meta.type(Meta.entityOf(entity))), json);
    }

    private static DynamicObject fill(DynamicObject record, JSONObject json) {
        for (String key : json.keySet()) {
            DynamicProperty property = record.getDataEntityType().getProperty(key);
            if (property == null) {
                throw new IllegalArgumentException(record.getDataEntityType().getName() + " has no field " + key);
            }
            Object value = json.get(key);
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) value) {
                    DynamicObject row = rows.addNew();
                    if (property instanceof EntryProp) {
                        fill(row, (JSONObject) item);
                    } else {
                        row.set("fbasedataid", item);
                    }
                }
            } else {
                record.set(key, value);
            }
        }
        return record;
    }

    /** A record as JSON, references by id, for printing. */
    public static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject(true);
        DynamicObjectType type = record.getDataEntityType();
        for (Map.Entry<String, Object> entry : record.getValues().entrySet()) {
            DynamicProperty property = type == null ? null : type.getProperty(entry.getKey());
            json.put(entry.getKey(), plain(property, entry.getValue()));
        }
        return json;
    }

    public static Object plain(DynamicProperty property, Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(property instanceof MulBasedataProp ? idOf(row.getRaw("fbasedataid")) : toJson(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return property instanceof BasedataProp || ((DynamicObject) value).getPkValue() != null
                    ? idOf(value) : toJson((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
        }
        return value;
    }
}
