/*
 * Backs a list embedded in a parent scene page. It builds the list's filters from JSON conditions
 * kept in the page cache: a main organization permission filter, and data card, business date and
 * custom filters. The merged filters are then serialized into the parent's cache for the summary
 * cards, and the parent is asked to refresh its cards unless the flag
 * scene_isDataCardFilterChanged holds 1 (set by a card click and then reset to 0, so only the
 * card click's own filtering skips it). Clicking the configured hyperlink column narrows the
 * selection to that row and asks the parent to open its scene menu for it. Each call into the
 * parent view is followed by sendFormAction on that view.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.mmc.mps.common.helper.SceneCommonHelper;

public class SceneBillListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        try {
            super.setFilter(e);
        }catch (Exception ignored){
            // 父类设置过滤失败时不再追加条件
            return;
        }

        // All additions share one try block, so an exception in any step skips the remaining
        // steps, including the card refresh.
        try {
            // 主业务组织
            addMainOrgQFilter(e);

            // 数据卡片缓存条件
            addCustomQFilter(e,"scene_dataCardFilter");

            // 业务日期
            addCustomQFilter(e,"scene_bizDateFilter");

            // 自定义条件
            addCustomQFilter(e,"scene_customFilter");

            // addDataCardFilter removes null entries from this list in place before storing it.
            List<QFilter> qFilters = e.getMergeQFilters();
            // 数据卡片条件
            addDataCardFilter(qFilters);

            // 更新数据卡片：卡片点击（标记为1）引起的这次筛选不刷新卡片，只把标记复位为0，之后的筛选变化照常刷新卡片
            if (Objects.equals("1", getView().getPageCache().get("scene_isDataCardFilterChanged"))) {
                getView().getPageCache().put("scene_isDataCardFilterChanged", "0");
            } else {
                IFormView formView = getView().getParentView();
                formView.invokeOperation("cardrefresh");
                getView().sendFormAction(getView().getParentView());
            }
        }catch (Exception ignored){
            // 忽略追加过滤条件时的异常
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BillList billList = getView().getControl("billlistap");
        // Selects the first row after every data bind and assumes the billlistap control is
        // present.
        billList.selectRows(new int[]{0});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 清除缓存的自定义过滤条件
        getPageCache().remove("customfilter");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        // The column that opens the scene menu is named by the show parameter cfginvokemenukey;
        // clicks on other columns keep the default handling.
        String invokeMenuKey = (String)getView().getFormShowParameter().getCustomParam("cfginvokemenukey");
        if (args.getFieldName().equals(invokeMenuKey)) {
            // Cancelling stops the default hyperlink action, so only the parent's menu popup runs.
            args.setCancel(true);

            // 调用父页面场景菜单按钮
            invokeShowMenuPopup(args);
        }
    }

    /**
     * Gathers the filters held by the list's client query, query and filter parameters, then
     * removes each one from the event's filter list by equality.
     */
    private void removeFilterContainerFilters(SetFilterEvent e) {
        BillList billList = (BillList) (e.getSource());
        List<QFilter> removeQFilters = new ArrayList<>();
        removeQFilters.addAll(billList.getClientQueryFilterParameter().getQFilters());
        removeQFilters.addAll(billList.getQueryFilterParameter().getQFilters());
        removeQFilters.addAll(billList.getFilterParameter().getQFilters());

        List<QFilter> currentQFilters = e.getQFilters();
        for (QFilter qFilter : removeQFilters) {
            currentQFilters.remove(qFilter);
        }
    }

    // ====================== 权限相关 ======================

    private void addMainOrgQFilter(SetFilterEvent e) {
        // 主业务组织字段
        String bizOrgKey = (String)getView().getFormShowParameter().getCustomParam("cfgbizorgkey");
        // Without a configured organization field, no main organization filter is set.
        if (StringUtils.isBlank(bizOrgKey)) {
            return;
        }

        // 权限处理
        QFilter bizOrgFilter = this.getFilter("scene_bizOrgFilter");
        if (bizOrgFilter == null) {
            BillList billList = (BillList) e.getSource();
            EntityType entityType = billList.getEntityType();
            // Permissions are computed only for main entity types; for other types the method
            // returns without setting a filter.
            if (!(entityType instanceof MainEntityType)) {
                return;
            }

            // 计算权限
            HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult((MainEntityType) entityType);
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            // With permission for all organizations, bizOrgFilter stays null and null is set.
            // Example: permitted organizations 101 and 102 give bizOrgKey in (101, 102); an empty
            // list gives 1 != 1, which matches no rows.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                if (!permOrgs.isEmpty()) {
                    bizOrgFilter = new QFilter(bizOrgKey, "in", permOrgs);
                } else {
                    bizOrgFilter = new QFilter("1", "!=", 1);
                }
            }
        }

        e.setMainOrgQFilter(bizOrgFilter);
    }

    private void addCustomQFilter(SetFilterEvent e,String filterCacheKey) {
        // A missing or blank cache entry adds nothing.
        QFilter cachedFilter = this.getFilter(filterCacheKey);
        if (cachedFilter != null) {
            e.addCustomQFilter(cachedFilter);
        }
    }


    // ====================== 缓存相关 ======================

    private QFilter getFilter(String cacheKey) {
        String json = getView().getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(json)) {
            // The cache holds filters as JSON text, and SceneCommonHelper turns that text back
            // into a QFilter.
            return SceneCommonHelper.parseQFilter(json);
        }

        return null;
    }

    // ====================== 场景菜单按钮事件 ======================

    // 触发父页面场景菜单弹窗
    private void invokeShowMenuPopup(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = evt.getCurrentRow();

        // 取消勾选除当前行以外的单据
        removeSelectRow(currentRow.getPrimaryKeyValue());

        OperateOption option = OperateOption.create();
        // The clicked row reaches the parent as JSON in the option variable selectedRow.
        option.setVariableValue("selectedRow", SerializationUtils.toJsonString(currentRow));
        IFormView parentView = getView().getParentView();
        parentView.invokeOperation("showscenemenupopup", option);
        getView().sendFormAction(parentView);
    }

    private void removeSelectRow(Object excludeBillId) {
        BillList billList = getControl("billlistap");
        if (billList != null) {
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // Rows to remove are collected first and removed afterwards, so the selection is not
            // changed while it is being iterated.
            Set<String> removeBillIds = new HashSet<>(rows.size());

            for (ListSelectedRow row : rows) {
                // Keys are compared with equals, so excludeBillId must have the same type as the
                // row's primary key to match.
                if (!row.getPrimaryKeyValue().equals(excludeBillId)) {
                    removeBillIds.add(row.toString());
                }
            }

            for (String id : removeBillIds) {
                billList.removeSelectRow(id);
            }

            billList.restoreSelection("");
        }
    }

    // ====================== 数据卡片~摘要卡片 ======================

    // 将合并后的过滤条件存入父页面缓存，供摘要卡读取
    private void addDataCardFilter(List<QFilter> qFilters) {
        IPageCache parentPageCache = getView().getParentView().getPageCache();
        // Removing nulls also changes the caller's merged list. The result is serialized into the
        // parent's cache under list_datacardfilter.
        qFilters.removeIf(Objects::isNull);
        parentPageCache.putBigObject("list_datacardfilter", SceneCommonHelper.serializeQFilters(qFilters));

        getView().sendFormAction(getView().getParentView());
    }

}
