/*
 * Finds the documents that the enabled early-warning schemes of a business app match in each
 * scheme's data source. Each scheme has a stored condition, and so does each of its label rows.
 * DataCardHelper turns these conditions into filters, and a label's documents must pass both the
 * scheme filter and the label filter. queryTodayFocusData builds one card per scheme with a count
 * for each label. It can also narrow order-pool schemes to given ids. queryMatchedDocIdsByScheme
 * picks one scheme by title and returns its matched ids. Both read schemes through loadSchemes and
 * run their id queries through matchDocIds.
 */
package kd.mmc.mps.mservice.earlywarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.helper.DataCardHelper;

/**
 * 预警方案查询服务：业务应用下可用的预警方案（mps_earlywarnscheme）按其条件在数据源实体上匹配单据。
 * <p>每个方案是一张预警卡片（标题 name、分组 groupname），方案条件与各预警标签（labelentry）的条件
 * 为条件json（CRCondition），按数据卡片的规则转为过滤条件；标签的单据须同时满足方案条件与标签条件。</p>
 */
public class EarlyWarnSchemeQueryService {

    private static final String ENTITY_SCHEME = "mps_earlywarnscheme";

    /** 预过滤的文档ID是订单池的ID，只用于数据源为订单池的方案 */
    private static final String ENTITY_ORDERPOOL = "mps_orderpoolmodel";

    /**
     * 今日关注数据：cards 为各预警方案的卡片 {title, groupTitle, dataSourceId, count, labels:[{label, count}]}。
     *
     * @param preFilterDocIds 订单池单据ID；null 不预过滤，空列表时订单池方案匹配不到单据
     */
    public Map<String, Object> queryTodayFocusData(String bizAppNumber, List<Long> preFilterDocIds) {
        List<Map<String, Object>> cards = new ArrayList<>();
        for (DynamicObject scheme : loadSchemes(bizAppNumber, null, null)) {
            String dataSourceId = scheme.getString("datasource");
            // Only order-pool schemes use preFilterDocIds. For any other data source, preFilter
            // stays null and matchDocIds adds no id restriction.
            QFilter preFilter = preFilterDocIds != null && ENTITY_ORDERPOOL.equals(dataSourceId)
                    ? new QFilter("id", "in", preFilterDocIds) : null;
            List<Map<String, Object>> labels = new ArrayList<>();
            for (DynamicObject labelRow : scheme.getDynamicObjectCollection("labelentry")) {
                Map<String, Object> label = new LinkedHashMap<>();
                label.put("label", labelRow.getString("label"));
                // Each label runs its own id query. Its count is the number of documents that meet
                // the scheme condition, the label condition and the pre-filter together.
                label.put("count", matchDocIds(scheme, labelRow, preFilter).size());
                labels.add(label);
            }
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("title", scheme.getString("name"));
            card.put("groupTitle", scheme.getString("groupname"));
            card.put("dataSourceId", dataSourceId);
            // The card total uses the scheme condition alone. It can differ from the sum of the
            // label counts when labels overlap or leave documents out.
            card.put("count", matchDocIds(scheme, null, preFilter).size());
            card.put("labels", labels);
            cards.add(card);
        }
        Map<String, Object> todayFocus = new LinkedHashMap<>();
        todayFocus.put("cards", cards);
        return todayFocus;
    }

    /**
     * 按标题（及分组，给出时）找到预警方案，返回匹配的单据 ids 与方案的数据源 dataSourceId；给出标签时只取该标签的单据，
     * 方案没有该标签时无匹配单据。找不到方案时 ids 为空、dataSourceId 为 null。
     */
    public Map<String, Object> queryMatchedDocIdsByScheme(String bizAppNumber, String title, String groupTitle,
                                                          String label) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> ids = new ArrayList<>();
        List<DynamicObject> schemes = loadSchemes(bizAppNumber, title, groupTitle);
        if (!schemes.isEmpty()) {
            // Title and group are not enforced as unique here, so when several enabled schemes
            // match, only the first one loaded is used.
            DynamicObject scheme = schemes.get(0);
            DynamicObject labelRow = null;
            for (DynamicObject row : scheme.getDynamicObjectCollection("labelentry")) {
                // A null label never equals a row label, so labelRow stays null and the check
                // below falls through to the whole scheme.
                if (label != null && label.equals(row.getString("label"))) {
                    labelRow = row;
                    break;
                }
            }
            // Example: label "Late" on a scheme with no such row leaves ids empty, yet the
            // scheme's dataSourceId is still reported.
            if (label == null || labelRow != null) {
                ids = matchDocIds(scheme, labelRow, null);
            }
            result.put("dataSourceId", scheme.getString("datasource"));
        }
        result.put("ids", ids);
        return result;
    }

    /** 业务应用下可用的预警方案，按标题、分组（非 null 时）筛选。 */
    private List<DynamicObject> loadSchemes(String bizAppNumber, String title, String groupTitle) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizapp.number", "=", bizAppNumber));
        filters.add(new QFilter("enable", "=", "1"));
        // A null title or group adds no filter, so the call from queryTodayFocusData returns every
        // enabled scheme of the app.
        if (title != null) {
            filters.add(new QFilter("name", "=", title));
        }
        if (groupTitle != null) {
            filters.add(new QFilter("groupname", "=", groupTitle));
        }
        // The selected properties are exactly the ones the public methods and matchDocIds read:
        // name, group, data source, condition and label entries.
        return Arrays.asList(BusinessDataServiceHelper.load(ENTITY_SCHEME,
                "name,groupname,datasource,condition,labelentry.label,labelentry.labelcondition",
                filters.toArray(new QFilter[0])));
    }

    /** 数据源中满足方案条件、标签条件（有标签行时）与预过滤条件的单据ID；空条件不限制。 */
    private List<Object> matchDocIds(DynamicObject scheme, DynamicObject labelRow, QFilter preFilter) {
        String dataSourceId = scheme.getString("datasource");
        List<QFilter> filters = new ArrayList<>();
        // The array can hold null entries, such as a null preFilter or a null filter from
        // DataCardHelper when a condition has no rows. They are passed to the query as they are.
        filters.add(DataCardHelper.getDataCardFilter(scheme.getString("condition"), dataSourceId));
        if (labelRow != null) {
            filters.add(DataCardHelper.getDataCardFilter(labelRow.getString("labelcondition"), dataSourceId));
        }
        filters.add(preFilter);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject doc : QueryServiceHelper.query(dataSourceId, "id", filters.toArray(new QFilter[0]))) {
            // Values are read with getLong, so each entry is a Long even though the list is typed
            // Object.
            ids.add(doc.getLong("id"));
        }
        return ids;
    }
}
