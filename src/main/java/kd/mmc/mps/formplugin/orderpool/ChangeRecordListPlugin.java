/*
 * Narrows the change resume list (mps_changeresume) and the change log list (mps_xorderpoolclog)
 * to the bills named by the list's show parameter: srcbillid, the source bill, and xbillid, one
 * change bill id or several joined by commas.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 变更履历、变更日志列表插件：按传入的来源单据ID、变更模型单ID过滤。
 */
public class ChangeRecordListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object srcbillId = showParameter.getCustomParam("srcbillid");
        if (!CommonUtils.isNull(srcbillId)) {
            e.addCustomQFilter(new QFilter("srcbillid", "=", srcbillId));
        }
        Object xbillid = showParameter.getCustomParam("xbillid");
        if (!CommonUtils.isNull(xbillid)) {
            // 变更日志传入以逗号分隔的多个变更模型单ID
            List<Long> xbillIds = new ArrayList<>();
            for (String id : String.valueOf(xbillid).split(",")) {
                xbillIds.add(Long.valueOf(id.trim()));
            }
            e.addCustomQFilter(new QFilter("xbillid", "in", xbillIds));
        }
    }
}
