// Stand-in for the platform: the data entity type of a plain class: one property per getter, named
// as the getter without "get" (getItems gives "Items"); the type is named after the class.
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) {
        DynamicObjectType entityType = new DynamicObjectType(type.getName());
        Method[] methods = type.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            String name = method.getName();
            if (name.startsWith("get") && name.length() > 3 && method.getParameterCount() == 0 && !"getClass".equals(name)) {
                entityType.addProperty(new DynamicProperty(name.substring(3)));
            }
        }
        return entityType;
    }
}
