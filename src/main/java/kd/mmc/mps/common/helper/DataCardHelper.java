/*
 * Supports data cards on scene pages. It builds the style and property maps for the card control,
 * converts a card's CRCondition JSON into a QFilter and counts matching records. It also builds
 * data-permission filters for base data and bills. calFilterDataCard builds on getDataCardFilter,
 * and getBillListDataPermFilter takes the user's permitted orgs from SceneCommonHelper. Only
 * equals conditions can be converted.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 数据卡片：样式、卡片条件转过滤条件、卡片计数及数据权限过滤。
 */
public class DataCardHelper {

    /** 卡片类型：过滤卡片（按条件计数并过滤列表） */
    private static final String TYPE_FILTER = "1";

    /** 条件行比较符：等于 */
    static final String COMPARE_EQUALS = "67";

    /**
     * 卡片行的公共样式：卡片等分宽度，选中卡片的背景色作为行的强调色。
     */
    public static Map<String, Object> getDataCardRowCustomeStyle(List<String> bgColors, Integer selectedIndex) {
        Map<String, Object> style = new LinkedHashMap<>();
        // Integer division gives each card an equal share, e.g. 3 colors give "33%" and 4 give
        // "25%". bgColors must not be empty, since the width divides by its size.
        style.put("width", 100 / bgColors.size() + "%");
        // A null index, or one outside the color list, counts as no selection: selectedIndex
        // becomes -1 and no selected color is set.
        boolean selected = selectedIndex != null && selectedIndex >= 0 && selectedIndex < bgColors.size();
        style.put("selectedIndex", selected ? selectedIndex : -1);
        style.put("selectedBgColor", selected ? bgColors.get(selectedIndex) : null);
        return style;
    }

    /**
     * Packs one card's display settings into an ordered map for the card control, passing every
     * value through as given.
     */
    public static Map<String, Object> getDataCardCustomProperties(boolean isSelected, String numColor, String bgColor,
                                                                  String icon, String tips) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("isSelected", isSelected);
        properties.put("numColor", numColor);
        properties.put("bgColor", bgColor);
        properties.put("icon", icon);
        properties.put("tips", tips);
        return properties;
    }

    public static boolean isFilterCard(String type) {
        return TYPE_FILTER.equals(type);
    }

    /**
     * 实体中同时满足卡片条件与基础过滤条件的数据条数。
     */
    public static int calFilterDataCard(String conditionJson, String entityId, QFilter baseFilter) {
        // Counts by querying only the id column of rows that satisfy both the card condition and
        // baseFilter.
        QFilter[] filters = {getDataCardFilter(conditionJson, entityId), baseFilter};
        return QueryServiceHelper.query(entityId, "id", filters).size();
    }

    /**
     * 卡片条件（CRCondition JSON）转为过滤条件：各条件行同时满足，一个值为等于，多个值为包含；无条件行时为 null。
     */
    public static QFilter getDataCardFilter(String conditionJson, String entityId) {
        // Blank input yields null, which stands for "no card condition".
        if (StringUtils.isBlank(conditionJson) || StringUtils.isBlank(entityId)) {
            return null;
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        if (condition == null || condition.getFilterCondition() == null) {
            return null;
        }
        QFilter filter = null;
        for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
            // All rows are ANDed, so every row must use the equals code; any other compare type
            // aborts the whole conversion with IllegalArgumentException.
            if (!COMPARE_EQUALS.equals(row.getCompareType())) {
                throw new IllegalArgumentException("unsupported compare type " + row.getCompareType());
            }
            List<Object> values = new ArrayList<>();
            for (FilterValue value : row.getValue() == null ? Collections.<FilterValue>emptyList() : row.getValue()) {
                values.add(value.getValue());
            }
            // One value gives field = value; zero or several values give field in values, e.g.
            // values [A, B] become status in (A, B).
            QFilter rowFilter = values.size() == 1 ? new QFilter(row.getFieldName(), "=", values.get(0))
                    : new QFilter(row.getFieldName(), "in", values);
            // The first row starts the chain and later rows are ANDed onto it; with no rows the
            // result stays null.
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        return filter;
    }

    /**
     * 基础资料的数据权限：有权组织中任一组织可用的资料；无有权组织时不返回任何数据。
     */
    public static QFilter getListDataPermFilterForBaseData(String entityNumber, List<Long> permOrgs) {
        // Starts from the always-false 1 != 1 so that an empty org list matches nothing; each
        // org's base-data filter is then ORed on.
        QFilter filter = new QFilter("1", "!=", 1);
        for (Long org : permOrgs) {
            filter.or(BaseDataServiceHelper.getBaseDataFilter(entityNumber, org));
        }
        return filter;
    }

    /**
     * 单据的数据权限：主业务组织（首个业务单元字段）在当前用户有权的组织内；有全部组织权限或无组织字段时为 null。
     */
    public static QFilter getBillListDataPermFilter(String entityNumber) {
        HasPermOrgResult permOrgResult = SceneCommonHelper.getPermOrgResult(entityNumber);
        // With permission for every org, null is returned and no org restriction is added.
        if (permOrgResult.hasAllOrgPerm()) {
            return null;
        }
        // Properties are scanned in metadata order, and the first base-data field referencing
        // bos_org is taken as the main org field. For example, with org declared before settleorg,
        // only org is filtered.
        for (DynamicProperty property : MetadataServiceHelper.getDataEntityType(entityNumber).getProperties()) {
            if (property instanceof BasedataProp && "bos_org".equals(((BasedataProp) property).getBaseEntityId())) {
                return new QFilter(property.getName(), "in", permOrgResult.getHasPermOrgs());
            }
        }
        return null;
    }
}
