// Stand-in for the platform: the data model of a view. A field is found by its key on the header,
// on an entry or on a sub-entry (under the current row of its parent entry); a value that changes
// tells the listeners, except between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Meta;
import standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /** The host puts a loaded record into the model. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** A new record: the fields' defaults, an organization field marked currentorg set to the current one. */
    public void createNewData() {
        DynamicObject fresh = new DynamicObject(type);
        JSONObject meta = Meta.find(type.getName());
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
        for (DynamicProperty property : type.getProperties()) {
            Object spec = fields == null ? null : fields.get(property.getName());
            // Of the defaults written in the metadata, this stub applies only a currentorg
            // organization default and a preset number of entry rows, while the platform's model
            // fills each field's configured default value.
            if (spec instanceof JSONObject && Meta.CURRENT_ORG.equals(((JSONObject) spec).get("default"))) {
                fresh.set(property.getName(), RequestContext.get().getOrgId());
            }
            int rows = entries == null || !(property instanceof EntryProp) ? 0
                    : entries.getJSONObject(property.getName()).getIntValue("rows");
            for (int i = 0; i < rows; i++) {
                fresh.getDynamicObjectCollection(property.getName()).addNew();
            }
        }
        // No afterCreateNewData event reaches the listeners in this stub, unlike the platform's
        // model, which tells its listeners once a new record is created.
        setDataEntity(fresh);
    }

    private DynamicProperty field(String key) {
        DynamicProperty property = type.findProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        return property;
    }

    /** The entry keys from the header down to the type holding a property. */
    private static List<String> entryChain(DynamicObjectType owner) {
        List<String> chain = new ArrayList<>();
        for (DynamicObjectType t = owner; t instanceof EntryType; t = t.getParent()) {
            chain.add(0, t.getName());
        }
        return chain;
    }

    /** The record that holds a field: the header, or the row of its entry (current row when row < 0). */
    private DynamicObject holder(DynamicProperty property, int row) {
        List<String> chain = entryChain(property.getParent());
        DynamicObject holder = data;
        for (int i = 0; i < chain.size() && holder != null; i++) {
            DynamicObjectCollection rows = holder.getDynamicObjectCollection(chain.get(i));
            int index = i == chain.size() - 1 && row >= 0 ? row : getEntryCurrentRowIndex(chain.get(i));
            holder = index >= 0 && index < rows.size() ? rows.get(index) : null;
        }
        return holder;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject holder = holder(field(key), row);
        return holder == null ? null : holder.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicProperty property = field(key);
        DynamicObject holder = holder(property, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for field " + key + " on " + type.getName());
        }
        Object old = holder.get(key);
        holder.set(key, toFieldValue(property, value));
        Object now = holder.get(key);
        if (!same(old, now) && initDepth == 0) {
            List<String> chain = entryChain(property.getParent());
            int index = chain.isEmpty() ? -1 : row >= 0 ? row : getEntryCurrentRowIndex(chain.get(chain.size() - 1));
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(index, old, now)});
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.propertyChanged(args);
            }
        }
    }

    private static Object toFieldValue(DynamicProperty property, Object value) {
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.rowType(property));
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : new ArrayList<>();
            for (Object item : items) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) item).get("fbasedataid");
                }
                DynamicObject ref = Store.load(((BasedataProp) property).getBaseEntityId(), item);
                if (ref != null) {
                    rows.addNew().set("fbasedataid", ref);
                }
            }
            return rows;
        }
        if (property instanceof BasedataProp) {
            DynamicObject ref = Store.load(((BasedataProp) property).getBaseEntityId(), value);
            return ref == null && value instanceof DynamicObject ? value : ref;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return Objects.equals(Store.idOf(a), Store.idOf(b));
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a, b);
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(Store.idOf(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
        }
        return ids;
    }

    private EntryProp entry(String entryKey) {
        DynamicProperty property = field(entryKey);
        if (!(property instanceof EntryProp)) {
            throw new IllegalArgumentException(entryKey + " is not an entry of " + type.getName());
        }
        return (EntryProp) property;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp entry = entry(entryKey);
        DynamicObject holder = holder(entry, -1);
        return holder == null ? new DynamicObjectCollection(entry.getItemType())
                : holder.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return addRows(entryKey, count, -1);
    }

    /** Creates the setter's rows at the end of an entry, with their values. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = addRows(entryKey, setter.getCount(), -1);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < indexes.length; i++) {
            for (int field = 0; field < setter.getFields().size(); field++) {
                rows.get(indexes[i]).set(setter.getFields().get(field), setter.getValue(i, field));
            }
        }
        return indexes;
    }

    private int[] addRows(String entryKey, int count, int at) {
        EntryProp entry = entry(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int first = at < 0 || at > rows.size() ? rows.size() : at;
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(entry.getItemType());
            rows.add(first + i, row);
            indexes[i] = first + i;
        }
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
            if (initDepth == 0) {
                AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, first);
                for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                    listener.afterAddRow(args);
                }
            }
        }
        return indexes;
    }

    /**
     * Removing a row tells no listener here, while the platform's model raises row-delete events,
     * such as afterDeleteRow, to its listeners.
     */
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
    }

    /**
     * Clearing a whole entry also tells no listener in this stub, unlike the platform's model,
     * which raises its entry-delete event.
     */
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
