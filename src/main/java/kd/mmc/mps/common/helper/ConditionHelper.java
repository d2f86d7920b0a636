/*
 * Turns a serialized CRCondition into readable text for a given entity. The public method
 * deserializes the JSON and describes each filter row through describeRow. describeRow walks the
 * dotted field path through base-data entities to collect field captions, translates the equals
 * code, and replaces dropdown values with their item captions. The texts of the rows are joined
 * with "且".
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 条件工具：条件json的可读描述。
 */
public class ConditionHelper {

    /**
     * 把条件json（CRCondition）解析为实体上的可读描述：每行为「字段标题 比较符 值」，多行以「且」连接；
     * 字段路径（如 orderstatus.number）逐段取标题，下拉字段的值取其选项标题。
     */
    public static String parseConditionDesc(MainEntityType entityType, String conditionJson) {
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        // A condition that has no filter part yields an empty string rather than an error.
        if (condition == null || condition.getFilterCondition() == null) {
            return "";
        }
        List<String> rows = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
            rows.add(describeRow(entityType, row));
        }
        return String.join(" 且 ", rows);
    }

    private static String describeRow(MainEntityType entityType, SimpleFilterRow row) {
        MainEntityType type = entityType;
        DynamicProperty property = null;
        List<String> captions = new ArrayList<>();
        // Each path segment is captioned against the entity reached so far: for
        // orderstatus.number, orderstatus is captioned on the entity, then number on the base
        // entity that orderstatus points to. After a segment that is not base data, type becomes
        // null and the remaining segments keep their raw keys.
        for (String key : row.getFieldName().split("\\.")) {
            if (type == null) {
                captions.add(key);
                property = null;
                continue;
            }
            property = type.findProperty(key);
            captions.add(BillFieldEntityHelper.buildPropFullCaption(type, key));
            type = property instanceof BasedataProp
                    ? MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId()) : null;
        }
        // Only the equals code is translated; any other compare code is shown as its raw value.
        String compare = DataCardHelper.COMPARE_EQUALS.equals(row.getCompareType()) ? "等于" : row.getCompareType();
        List<String> values = new ArrayList<>();
        for (FilterValue value : row.getValue() == null ? Collections.<FilterValue>emptyList() : row.getValue()) {
            // property belongs to the last path segment and is null once the path has left the
            // metadata. So only a final dropdown field gets item captions, and items with no
            // caption fall back to the raw value.
            String caption = property instanceof ComboProp ? ((ComboProp) property).getItemByName(value.getValue()) : null;
            values.add(caption != null ? caption : String.valueOf(value.getValue()));
        }
        return String.join(".", captions) + " " + compare + " " + String.join("、", values);
    }
}
