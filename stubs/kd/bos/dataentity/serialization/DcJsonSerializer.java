// Stand-in for the platform: serializes an object to a map through the first type its binder knows
// that the object is an instance of (property name to value; lists, nested objects and texts made
// plain); an object of no known type gives an empty map.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;

public class DcJsonSerializer {
    private final ListDcxmlBinder binder;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public Map<String, Object> serializeToMap(Object obj, Object refObj) {
        for (IDataEntityType type : binder.getDataEntityTypes()) {
            try {
                if (Class.forName(type.getName()).isInstance(obj)) {
                    return toMap(obj, (DynamicObjectType) type);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return new LinkedHashMap<>();
    }

    private static Map<String, Object> toMap(Object obj, DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : type.getProperties()) {
            try {
                map.put(property.getName(), plain(obj.getClass().getMethod("get" + property.getName()).invoke(obj)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return toMap(value, (DynamicObjectType) OrmUtils.getDataEntityType(value.getClass()));
    }
}
