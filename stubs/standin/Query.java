// Stand-in for the platform: runs a query on the in-memory store. The rows are flat, keyed by the
// selected names (an alias when given); selecting an entry field gives one row per entry row.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters,
                                               String orderBy, int top) {
        List<String[]> columns = columns(selectFields);
        List<String> chain = entryChain(Meta.type(Meta.entityOf(entity)), columns);
        List<DynamicObject> joined = new ArrayList<>();
        for (DynamicObject record : Store.query(entity)) {
            for (DynamicObject one : join(record, chain, 0)) {
                if (QFilter.matches(one, filters)) {
                    joined.add(one);
                }
            }
        }
        sort(joined, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject one : joined) {
            // A negative top means no limit, and zero gives no rows.
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject();
            for (String[] column : columns) {
                Object value = first(one, column[0]);
                // A reference value goes into the row as its id, through Store.idOf, not as the
                // referenced record.
                row.getValues().put(column[1], value instanceof DynamicObject ? Store.idOf(value) : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Records ordered by an order-by clause ("a desc, b"), compared with the filter's ordering. */
    public static void sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> QFilter.order(first(a, words[0]), first(b, words[0]));
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        records.sort(order);
    }

    private static Object first(DynamicObject record, String path) {
        List<Object> values = QFilter.values(record, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Each selected column as {expression, name}. */
    private static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        String text = selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields;
        for (String item : text.split(",")) {
            String[] words = item.trim().split("\\s+");
            // Both "qty as q" and "qty q" name the column q, and a lone word names itself; any
            // other word count falls back to the first word.
            String name = words.length == 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : words[0];
            columns.add(new String[]{words[0], name});
        }
        return columns;
    }

    /** The deepest chain of entries that a selected column reaches into. */
    private static List<String> entryChain(DynamicObjectType type, List<String[]> columns) {
        List<String> chain = new ArrayList<>();
        for (String[] column : columns) {
            List<String> found = new ArrayList<>();
            DynamicObjectType current = type;
            for (String segment : column[0].split("\\.")) {
                DynamicProperty property = current.getProperty(segment);
                if (!(property instanceof EntryProp)) {
                    break;
                }
                found.add(segment);
                current = ((EntryProp) property).getItemType();
            }
            // Only the longest chain is joined, and on a tie the earlier column's chain is kept,
            // so a column in another entry reads just the first value that first() finds.
            if (found.size() > chain.size()) {
                chain = found;
            }
        }
        return chain;
    }

    /** The record once per row of the entry chain, each copy holding only that row. */
    private static List<DynamicObject> join(DynamicObject record, List<String> chain, int level) {
        List<DynamicObject> result = new ArrayList<>();
        if (level == chain.size()) {
            result.add(record);
            return result;
        }
        for (DynamicObject row : new ArrayList<>(record.getDynamicObjectCollection(chain.get(level)))) {
            for (DynamicObject joinedRow : join(Store.copy(row), chain, level + 1)) {
                DynamicObject one = Store.copy(record);
                DynamicObjectCollection only = one.getDynamicObjectCollection(chain.get(level));
                only.clear();
                only.add(joinedRow);
                result.add(one);
            }
        }
        return result;
    }
}
