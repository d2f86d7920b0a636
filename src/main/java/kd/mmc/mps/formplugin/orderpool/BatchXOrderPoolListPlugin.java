/*
 * Narrows the batch change list opened from a today-focus warning card to the warned bills, whose
 * ids the card passes as a JSON array in the warnFilterIds custom param.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 批量变更单列表插件：从预警卡片打开时只显示预警匹配的单据。
 */
public class BatchXOrderPoolListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String warnFilterIds = this.getView().getFormShowParameter()
                .getCustomParam(OrderPoolTodayWarnPlugin.PARAM_WARN_FILTER_IDS);
        if (!CommonUtils.isNull(warnFilterIds)) {
            e.addCustomQFilter(new QFilter("id", "in", JSON.parseArray(warnFilterIds, Long.class)));
        }
    }
}
