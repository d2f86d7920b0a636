/*
 * Handles the Disable and Enable items on the production quota list. It loads the selected quotas,
 * writes the target enable value into each one and saves them, then refreshes the list and reports
 * how many were changed. Both items go through toggleEnable, which differs only in the value
 * written.
 */
package kd.mmc.mps.formplugin.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产配额数据模型单据列表插件。
 *
 * 主要功能：
 * 1. 按钮"禁用"：将选中数据启用状态改为"否"
 * 2. 按钮"启用"：将选中数据启用状态改为"是"
 */
public class ProductionQuotaListPlugin extends AbstractListPlugin {

    /**
     * Resource project name for the messages loaded through ResManager.
     */
    private static final String APPLICATION_NAME = "mmc-mps-formplugin";

    // ========== 按钮 Key ==========
    private static final String OP_DISABLE = "disable";
    private static final String OP_ENABLE = "enable";

    // ========== 启用状态值 ==========
    private static final String ENABLE_YES = "1";
    /**
     * Values written to the enable field; the edit form also writes 1 for new bills.
     */
    private static final String ENABLE_NO = "0";

    // ========== 实体标识 ==========
    private static final String ENTITY_PRODUCTION_QUOTA = "mps_prodquota";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Other item keys receive only the base class handling.
        if (OP_DISABLE.equals(key)) {
            toggleEnable(ENABLE_NO);
        } else if (OP_ENABLE.equals(key)) {
            toggleEnable(ENABLE_YES);
        }
    }

    /**
     * 批量更新选中数据的启用状态。
     *
     * @param targetEnable 目标启用状态，"1"=启用，"0"=禁用
     */
    private void toggleEnable(String targetEnable) {
        BillList billList = getControl("billlistap");
        if (billList == null) {
            return;
        }

        // Primary keys of the checked rows; an empty selection shows a tip and changes nothing.
        Object[] selectedRows = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择需要操作的数据。",
                            "ProductionQuotaListPlugin_0", APPLICATION_NAME));
            return;
        }

        QFilter idFilter = new QFilter("id", "in", selectedRows);

        // Only id and enable are loaded for the update.
        DynamicObject[] dataObjs = BusinessDataServiceHelper.load(
                ENTITY_PRODUCTION_QUOTA,
                "id,enable",
                new QFilter[]{idFilter}
        );

        // Every loaded quota is written and saved, including those that already hold the target
        // value.
        if (dataObjs != null && dataObjs.length > 0) {
            for (DynamicObject obj : dataObjs) {
                obj.set("enable", targetEnable);
            }
            SaveServiceHelper.save(dataObjs);
            getView().invokeOperation("refresh");

            String statusName = ENABLE_YES.equals(targetEnable)
                    ? ResManager.loadKDString("启用", "ProductionQuotaListPlugin_1", APPLICATION_NAME)
                    : ResManager.loadKDString("禁用", "ProductionQuotaListPlugin_2", APPLICATION_NAME);
            // The count is the number of loaded objects, which can be smaller than the selection
            // if some ids no longer match a stored quota.
            getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("已成功%1$s %2$s 条数据。",
                            "ProductionQuotaListPlugin_3", APPLICATION_NAME), statusName, dataObjs.length));
        }
    }
}
