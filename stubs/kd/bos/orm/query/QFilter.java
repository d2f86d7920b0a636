// Stand-in for the platform: a query filter, evaluated on records by the in-memory store.
// "field compare value" with nested AND/OR filters applied left to right; a path into an entry or
// a multi-select reference matches when any of its rows matches; a numeric field name is a literal.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Evaluates query filters against records in memory and converts them to and from JSON text. A
 * filter holds a field path, a lower-cased compare operator, a value and a list of nested filters
 * joined by and or or. `test` folds these strictly left to right with no precedence, so
 * `a.and(b).or(c)` means (a and b) or c. `values` resolves a path through references and across
 * entry rows, and one matching row is enough. Before comparing, entities become their pk and
 * booleans and numbers become BigDecimal, so 1L equals "1" and true equals "true". Serialization
 * tags Long, BigDecimal and Date values so that their types survive a round trip.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Adds a filter that must hold too; this filter is changed and returned. A null adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Any of the fields contains any of the values. */
    public static QFilter ftlike(boolean unused, String[] values, String[] fields) {
        return new QFilter(String.join(",", fields), QCP.ftlike, Arrays.asList(values));
    }

    // ---------- evaluation ----------

    /** True when the record passes every filter (null filters are skipped). */
    public static boolean matches(DynamicObject record, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        if (QCP.ftlike.equals(cp)) {
            for (String field : property.split(",")) {
                for (Object found : values(record, field.trim())) {
                    for (Object word : list(value)) {
                        if (found != null && String.valueOf(found).contains(String.valueOf(word))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        for (Object found : values(record, property)) {
            if (compare(found)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object found) {
        switch (cp) {
            case "=":
                return same(found, value);
            case "!=":
            case "<>":
                return !same(found, value);
            case ">":
                return order(found, value) > 0;
            case ">=":
                return order(found, value) >= 0;
            case "<":
                return order(found, value) < 0 && found != null;
            case "<=":
                return order(found, value) <= 0 && found != null;
            case "in":
                return list(value).stream().anyMatch(v -> same(found, v));
            case "not in":
                return list(value).stream().noneMatch(v -> same(found, v));
            case "like":
                return found != null && like(found, value);
            case "is null":
                return found == null || "".equals(found);
            case "is not null":
                return !(found == null || "".equals(found));
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private static boolean like(Object found, Object pattern) {
        String regex = Pattern.quote(String.valueOf(pattern)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(found)).matches();
    }

    /** The values a path reaches: through references, and fanning out over entry rows. */
    public static List<Object> values(Object node, String path) {
        List<Object> out = new ArrayList<>();
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            out.add(new BigDecimal(path));
            return out;
        }
        collect(node, path, out);
        return out;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (!(node instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject record = (DynamicObject) node;
        if (record.getValues().containsKey(path) && record.getDataEntityType() == null) {
            out.add(record.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = record.get(head);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                boolean reference = row.getDataEntityType() != null
                        && row.getDataEntityType().getProperty("fbasedataid") != null;
                if (dot < 0) {
                    out.add(reference ? row.get("fbasedataid") : row);
                } else if (reference && !path.substring(dot + 1).startsWith("fbasedataid")) {
                    collect(row.get("fbasedataid"), path.substring(dot + 1), out);
                } else {
                    collect(row, path.substring(dot + 1), out);
                }
            }
        } else if (dot < 0) {
            out.add(value);
        } else {
            collect(value, path.substring(dot + 1), out);
        }
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return BigDecimal.ONE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return BigDecimal.ZERO;
            }
            if (text.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(text);
            }
        }
        return null;
    }

    static boolean same(Object left, Object right) {
        Object a = norm(left);
        Object b = norm(right);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Orders two values: numbers, dates and texts; a null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object left, Object right) {
        Object a = norm(left);
        Object b = norm(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    // ---------- serialization ----------

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("c", cp);
        json.put("v", encode(value));
        JSONArray nested = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject item = new JSONObject(true);
            item.put("o", nest[0]);
            item.put("f", ((QFilter) nest[1]).toJson());
            nested.add(item);
        }
        json.put("n", nested);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), decode(json.get("v")));
        JSONArray nested = json.getJSONArray("n");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONObject item = nested.getJSONObject(i);
            filter.nests.add(new Object[]{item.getString("o"), fromJson(item.getJSONObject("f"))});
        }
        return filter;
    }

    private static Object encode(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Long || value instanceof BigDecimal || value instanceof Date) {
            JSONObject typed = new JSONObject();
            String tag = value instanceof Long ? "L" : value instanceof Date ? "T" : "D";
            typed.put(tag, value instanceof Date ? ((Date) value).getTime() : value.toString());
            return typed;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Collection || value instanceof Object[] || value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (Object item : list(value)) {
                array.add(encode(item));
            }
            return array;
        }
        return value;
    }

    private static Object decode(Object value) {
        if (value instanceof JSONObject) {
            JSONObject typed = (JSONObject) value;
            if (typed.containsKey("L")) {
                return Long.parseLong(typed.getString("L"));
            }
            if (typed.containsKey("T")) {
                return new Date(typed.getLongValue("T"));
            }
            return new BigDecimal(typed.getString("D"));
        }
        if (value instanceof JSONArray) {
            List<Object> items = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                items.add(decode(item));
            }
            return items;
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp);
        if (!cp.startsWith("is ")) {
            text.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
