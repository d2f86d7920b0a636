/*
 * Reads an org's enabled order status configuration and works out which order statuses each form
 * should show, based on the view sub-entries under each status row. loadOrgStatusCfg is the shared
 * loader and is also used by OrderFulfillViewHelper; the two lookup methods use the org of the
 * current request. getVisibleStatusNumbersByFormId separates "no view setup at all" (null) from
 * "nothing listed for this form" (empty set). The multi-form variant always returns one entry for
 * each requested form.
 */
package kd.mmc.mps.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 订单状态配置（mps_orderstatuscfg）中的视图配置：每个订单状态行的显示视图子分录（viewentry.viewform）列出显示该状态的表单。
 */
public class MpsOrderStatusCfgViewHelper {

    private static final String ENTITY_ORDER_STATUS_CFG = "mps_orderstatuscfg";

    /**
     * 组织可用的订单状态配置，没有时为 null。
     */
    public static DynamicObject loadOrgStatusCfg(long orgId) {
        // Restricts the load to records usable by the given org that are also enabled.
        return BusinessDataServiceHelper.loadSingle(ENTITY_ORDER_STATUS_CFG,
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ENTITY_ORDER_STATUS_CFG, orgId),
                        new QFilter("enable", "=", "1")});
    }

    /**
     * 当前组织的订单状态配置中要求在该表单显示的订单状态编码；配置中没有任何视图配置时为 null。
     */
    public static Set<String> getVisibleStatusNumbersByFormId(String formId) {
        DynamicObject statusCfg = loadOrgStatusCfg(RequestContext.get().getOrgId());
        if (statusCfg == null) {
            return null;
        }
        Set<String> statusNumbers = new LinkedHashSet<>();
        // hasViewCfg turns true for any view row under any status, even one for another form. So
        // null means the config has no view setup at all, while an empty set means no view targets
        // this form.
        boolean hasViewCfg = false;
        for (DynamicObject row : statusCfg.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject view : row.getDynamicObjectCollection("viewentry")) {
                hasViewCfg = true;
                DynamicObject orderStatus = row.getDynamicObject("orderstatus");
                // Status rows without an order status are skipped; the set keeps first-seen order
                // and drops duplicate numbers.
                if (formId.equals(view.getString("viewform")) && orderStatus != null) {
                    statusNumbers.add(orderStatus.getString("number"));
                }
            }
        }
        return hasViewCfg ? statusNumbers : null;
    }

    /**
     * 当前组织可用的订单状态配置中，每个表单要显示的订单状态 ID；没有配置该表单的状态时为空集合（不会为 null）。
     */
    public static Map<String, Set<Long>> getStatusIdsForMultipleFormIds(List<String> formIds) {
        Map<String, Set<Long>> statusIds = new LinkedHashMap<>();
        for (String formId : formIds) {
            // Every requested form gets an empty set up front, so forms that are not configured
            // still map to an empty set.
            statusIds.put(formId, new HashSet<>());
        }
        DynamicObject statusCfg = loadOrgStatusCfg(RequestContext.get().getOrgId());
        if (statusCfg == null) {
            return statusIds;
        }
        for (DynamicObject row : statusCfg.getDynamicObjectCollection("entryentity")) {
            DynamicObject orderStatus = row.getDynamicObject("orderstatus");
            for (DynamicObject view : row.getDynamicObjectCollection("viewentry")) {
                // A null lookup means the view's form was not among those requested, so that view
                // is ignored.
                Set<Long> ids = statusIds.get(view.getString("viewform"));
                if (ids != null && orderStatus != null) {
                    ids.add(orderStatus.getLong("id"));
                }
            }
        }
        return statusIds;
    }
}
