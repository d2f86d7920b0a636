// Stand-in for the platform: reads the form and entity metadata files (metadata/<number>.json on
// the class path) and builds the entity types from them.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;

public final class Meta {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();
    /** The default of an organization field that a form's new record takes from the current organization. */
    public static final String CURRENT_ORG = "currentorg";

    private Meta() {
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static JSONObject find(String number) {
        if (number == null) {
            return null;
        }
        JSONObject json = FILES.computeIfAbsent(number, Meta::read);
        return json == NONE ? null : json;
    }

    public static JSONObject get(String number) {
        JSONObject json = find(number);
        if (json == null) {
            throw new IllegalStateException("no metadata for form or entity " + number);
        }
        return json;
    }

    private static JSONObject read(String number) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                return NONE;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + number, e);
        }
    }

    /** The entity a form stores its data in: its own number unless it names another entity. */
    public static String entityOf(String number) {
        JSONObject json = find(number);
        return json != null && json.containsKey("entity") ? json.getString("entity") : number;
    }

    /** bill, base, form (a dynamic form), list or report. */
    public static String kind(String number) {
        JSONObject json = find(number);
        return json == null ? "form" : json.getString("kind") == null ? "form" : json.getString("kind");
    }

    public static List<String> strings(JSONObject json, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json == null ? null : json.getJSONArray(key);
        if (array != null) {
            for (Object o : array) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    public static MainEntityType type(String number) {
        return TYPES.computeIfAbsent(number, Meta::build);
    }

    private static MainEntityType build(String number) {
        JSONObject json = get(number);
        if (json.containsKey("entity") && !json.containsKey("fields")) {
            return type(json.getString("entity"));
        }
        MainEntityType type = "base".equals(json.getString("kind"))
                ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setDisplayName(new LocaleString(json.getString("name") == null ? number : json.getString("name")));
        fill(type, json);
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        type.addProperty(new LongProp("id"));
        if (type instanceof EntryType) {
            type.addProperty(new IntegerProp("seq"));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.addProperty(field(key, fields.get(key)));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject spec = entries.getJSONObject(key);
                EntryType entryType = new EntryType(key);
                entryType.setParent(type);
                entryType.setDisplayName(new LocaleString(spec.getString("name") == null ? key : spec.getString("name")));
                fill(entryType, spec);
                type.addProperty(new EntryProp(key, entryType));
            }
        }
    }

    private static FieldProp field(String key, Object spec) {
        JSONObject object = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String text = spec instanceof String ? (String) spec : object.getString("type");
        String[] words = text.trim().split("\\s+");
        String ref = words.length > 1 ? words[1] : object.getString("entity");
        FieldProp prop;
        switch (words[0]) {
            case "text": prop = new TextProp(key); break;
            case "combo": prop = new ComboProp(key); break;
            case "mulcombo": prop = new MulComboProp(key); break;
            case "integer": prop = new IntegerProp(key); break;
            case "long": prop = new LongProp(key); break;
            case "decimal": prop = new DecimalProp(key); break;
            case "boolean": prop = new BooleanProp(key); break;
            case "date": prop = new DateProp(key); break;
            case "datetime": prop = new DateTimeProp(key); break;
            case "basedata": prop = new BasedataProp(key, ref); break;
            case "mulbasedata": prop = new MulBasedataProp(key, ref); break;
            default: throw new IllegalStateException("unknown field kind " + text + " of " + key);
        }
        if (object.containsKey("name")) {
            prop.setDisplayName(new LocaleString(object.getString("name")));
        }
        JSONObject items = object.getJSONObject("items");
        if (items != null && prop instanceof ComboProp) {
            for (String value : items.keySet()) {
                ((ComboProp) prop).getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
            }
        }
        if (object.containsKey("default") && !CURRENT_ORG.equals(object.get("default"))) {
            prop.setDefaultValue(object.get("default"));
        }
        return prop;
    }
}
