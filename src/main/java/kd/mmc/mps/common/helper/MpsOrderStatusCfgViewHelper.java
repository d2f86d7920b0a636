package kd.mmc.mps.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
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
     * 当前组织可用的订单状态配置中，每个表单要显示的订单状态 ID；没有配置该表单的状态时为空集合（不会为 null）。
     */
    public static Map<String, Set<Long>> getStatusIdsForMultipleFormIds(List<String> formIds) {
        Map<String, Set<Long>> statusIds = new LinkedHashMap<>();
        for (String formId : formIds) {
            statusIds.put(formId, new HashSet<>());
        }
        long orgId = RequestContext.get().getOrgId();
        DynamicObject statusCfg = BusinessDataServiceHelper.loadSingle(ENTITY_ORDER_STATUS_CFG,
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ENTITY_ORDER_STATUS_CFG, orgId),
                        new QFilter("enable", "=", "1")});
        if (statusCfg == null) {
            return statusIds;
        }
        for (DynamicObject row : statusCfg.getDynamicObjectCollection("entryentity")) {
            DynamicObject orderStatus = row.getDynamicObject("orderstatus");
            for (DynamicObject view : row.getDynamicObjectCollection("viewentry")) {
                Set<Long> ids = statusIds.get(view.getString("viewform"));
                if (ids != null && orderStatus != null) {
                    ids.add(orderStatus.getLong("id"));
                }
            }
        }
        return statusIds;
    }
}
