// Stand-in for the platform: a data record of a dynamic type. A reference field holds the
// referenced record, or its id until read; get() follows dotted paths through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A record without a type: any name can be set and read (the rows of a query). */
    public DynamicObject() {
        this.type = null;
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property.getDefaultValue() != null) {
                values.put(property.getName(), property.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * This stub reads whatever value is stored under "id", whatever the type names as its primary
     * key. The platform's record reads its type's primary key property instead.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type != null && type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name) && (type == null || type.getProperty(name) == null)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        Object value = values.get(name);
        if (property instanceof MulBasedataProp || property instanceof EntryProp) {
            if (!(value instanceof DynamicObjectCollection)) {
                value = new DynamicObjectCollection(Store.rowType(property));
                values.put(name, value);
            }
        } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Store.load(((BasedataProp) property).getBaseEntityId(), value);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property instanceof MulBasedataProp || property instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.rowType(property));
            if (value instanceof Iterable) {
                for (Object row : (Iterable<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
            value = rows;
        } else if (property instanceof BasedataProp) {
            value = value instanceof DynamicObject ? value : Store.idOf(value);
        } else if (property instanceof FieldProp) {
            value = ((FieldProp) property).convert(value instanceof Character ? value.toString() : value);
        }
        values.put(name, value);
    }

    /** The raw value held under a name: a reference is not loaded. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && type == null) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
