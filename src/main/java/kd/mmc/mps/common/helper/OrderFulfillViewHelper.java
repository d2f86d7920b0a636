/*
 * Builds the map the fulfillment view control renders for one order-pool record: hasData, an order
 * info map and a list of progress nodes. buildFullViewData loads the order and fills the info map
 * with names and yyyy-MM-dd dates. It then has buildStatusNodes lay the org's status configuration
 * against the order's current status. Both paths start from buildEmptyViewData, so all three keys
 * are always present.
 */
package kd.mmc.mps.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订单履约视图数据（前端控件 front）：订单池订单的基本信息与履约状态进度。
 * <p>进度节点为组织订单状态配置（mps_orderstatuscfg）中在履约视图显示（fulfillviewctrl）的状态行，按状态序号排列；
 * 同一序号只取第一行；序号小于订单当前状态序号的为 done，相等的为 current，其余为 todo。</p>
 */
public class OrderFulfillViewHelper {

    private static final String ENTITY_ORDER_POOL = "mps_orderpoolmodel";

    /**
     * 未选中订单时的视图数据：无订单信息、无进度节点。
     */
    public static Map<String, Object> buildEmptyViewData() {
        Map<String, Object> viewData = new LinkedHashMap<>();
        viewData.put("hasData", false);
        viewData.put("order", new LinkedHashMap<String, Object>());
        viewData.put("nodes", new ArrayList<Map<String, Object>>());
        return viewData;
    }

    /**
     * 订单号、订单行号对应订单的履约视图数据，进度取 orgId 组织可用的订单状态配置；找不到订单时为空视图数据。
     */
    public static Map<String, Object> buildFullViewData(String orderNo, String orderSeq, long orgId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orderno", "=", orderNo));
        // orderSeq is optional; without it the order is matched by order number alone.
        if (orderSeq != null) {
            filters.add(new QFilter("orderseq", "=", orderSeq));
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(ENTITY_ORDER_POOL, filters.toArray(new QFilter[0]));
        // Starting from the empty shape keeps the key set identical whether or not the order is
        // found.
        Map<String, Object> viewData = buildEmptyViewData();
        if (order == null) {
            return viewData;
        }
        viewData.put("hasData", true);
        Map<String, Object> orderInfo = new LinkedHashMap<>();
        orderInfo.put("billno", order.getString("billno"));
        orderInfo.put("orderno", order.getString("orderno"));
        orderInfo.put("orderseq", order.getString("orderseq"));
        orderInfo.put("org", name(order.getDynamicObject("org")));
        orderInfo.put("material", name(order.getDynamicObject("material")));
        orderInfo.put("orderqty", order.getBigDecimal("orderqty"));
        orderInfo.put("orderstatus", name(order.getDynamicObject("orderstatus")));
        orderInfo.put("bizdate", format(order.getDate("bizdate")));
        orderInfo.put("reqshipdate", format(order.getDate("reqshipdate")));
        orderInfo.put("actshipdate", format(order.getDate("actshipdate")));
        viewData.put("order", orderInfo);
        // getLong on the orderstatus reference gives the id of the current status, which decides
        // where the progress marker sits.
        viewData.put("nodes", buildStatusNodes(order.getLong("orderstatus"), orgId));
        return viewData;
    }

    private static List<Map<String, Object>> buildStatusNodes(long orderStatusId, long orgId) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        DynamicObject statusCfg = MpsOrderStatusCfgViewHelper.loadOrgStatusCfg(orgId);
        if (statusCfg == null) {
            return nodes;
        }
        // The rows are copied into a list so they can be sorted by statusseq without reordering
        // the loaded collection.
        List<DynamicObject> rows = new ArrayList<>(statusCfg.getDynamicObjectCollection("entryentity"));
        // List.sort is stable, so rows that share a seq keep their entry order and the first of
        // them wins below.
        rows.sort(Comparator.comparingInt(row -> row.getInt("statusseq")));
        // currentSeq is searched over all rows, including those hidden from the view. The current
        // status can therefore fall between the shown nodes.
        int currentSeq = -1;
        for (DynamicObject row : rows) {
            if (row.getLong("orderstatus") == orderStatusId) {
                currentSeq = row.getInt("statusseq");
                break;
            }
        }
        Set<Integer> emittedSeqs = new HashSet<>();
        for (DynamicObject row : rows) {
            int seq = row.getInt("statusseq");
            // Rows not flagged for the view are skipped, and Set.add returning false drops later
            // rows whose seq was already emitted.
            if (!row.getBoolean("fulfillviewctrl") || !emittedSeqs.add(seq)) {
                continue;
            }
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("seq", seq);
            node.put("status", name(row.getDynamicObject("orderstatus")));
            node.put("desc", row.getString("fulfillviewdesc"));
            node.put("state", currentSeq < 0 || seq > currentSeq ? "todo" : seq == currentSeq ? "current" : "done");
            nodes.add(node);
        }
        return nodes;
    }

    private static String name(DynamicObject data) {
        return data == null ? null : data.getString("name");
    }

    private static String format(Date date) {
        // Each call creates a new formatter, which uses the default time zone.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
