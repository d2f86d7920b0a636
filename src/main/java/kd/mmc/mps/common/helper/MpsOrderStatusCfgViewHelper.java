package kd.mmc.mps.common.helper;

import java.util.LinkedHashSet;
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
     * 当前组织的订单状态配置中要求在该表单显示的订单状态编码；配置中没有任何视图配置时为 null。
     */
    public static Set<String> getVisibleStatusNumbersByFormId(String formId) {
        long orgId = RequestContext.get().getOrgId();
        DynamicObject statusCfg = BusinessDataServiceHelper.loadSingle(ENTITY_ORDER_STATUS_CFG,
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ENTITY_ORDER_STATUS_CFG, orgId)});
        if (statusCfg == null) {
            return null;
        }
        Set<String> statusNumbers = new LinkedHashSet<>();
        boolean hasViewCfg = false;
        for (DynamicObject row : statusCfg.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject view : row.getDynamicObjectCollection("viewentry")) {
                hasViewCfg = true;
                DynamicObject orderStatus = row.getDynamicObject("orderstatus");
                if (formId.equals(view.getString("viewform")) && orderStatus != null) {
                    statusNumbers.add(orderStatus.getString("number"));
                }
            }
        }
        return hasViewCfg ? statusNumbers : null;
    }
}
