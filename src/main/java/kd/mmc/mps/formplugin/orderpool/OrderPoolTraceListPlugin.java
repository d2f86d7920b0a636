/*
 * Keeps an order-tracking list page in step with two other views: an embedded card form and a
 * front-end custom control. On the first data bind, it embeds the card form in a container and
 * stores that form's page id in the page cache. It then pushes any cached list filter to the card
 * form and shows the first row's view; later binds only reselect the first row. Each filter change
 * serializes the merged list filters into the page cache. When the result differs from the last
 * pushed JSON, the filters are copied to the card page and its refresh is invoked. A row click
 * loads that row's order number and sequence and sends the built view data to the control named
 * "front".
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.common.helper.OrderFulfillViewHelper;
import kd.mmc.mps.common.helper.SceneCommonHelper;

/**
 * 订单追踪列表插件
 */
public class OrderPoolTraceListPlugin extends AbstractListPlugin {

    private static final String FORM_ORDER_FULFILL_VIEW_CARD = "mps_orderfulfillview";
    private static final String CONTAINER_FLEX_CARD = "flexcard";

    private static final String CACHE_CARD_PAGE_ID = "orderpooltrace_cardpageid";
    private static final String CACHE_LIST_FILTER = "list_datacardfilter";
    private static final String CACHE_DATACARD_FILTER = "scene_dataCardFilter";

    /**
     * Page cache key of the last filter JSON pushed to the card page, used to skip refreshes when
     * the filters have not changed.
     */
    private static final String CACHE_LAST_FILTER = "orderpooltrace_lastfilter";

    @Override
    public void setFilter(SetFilterEvent e) {
        try {
            // If the base filter setup throws, the method returns at once, without touching the
            // cache or the card.
            super.setFilter(e);
        } catch (Exception ex) {
            return;
        }
        // 保存列表过滤条件到缓存，并刷新子页面
        try {
            List<QFilter> qFilters = e.getMergeQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(0);
            }
            // Copied into a new list so that removing nulls later does not alter the event's own
            // merged list.
            qFilters = new ArrayList<>(qFilters);

            // 合并缓存中的数据卡片过滤条件
            String dataCardFilterJson = this.getPageCache().get(CACHE_DATACARD_FILTER);
            if (StringUtils.isNotBlank(dataCardFilterJson)) {
                QFilter dataCardFilter = SceneCommonHelper.parseQFilter(dataCardFilterJson);
                if (dataCardFilter != null) {
                    // The data card filter is added to the event for the list query but is not put
                    // into qFilters, so the JSON stored for the card holds only the merged list
                    // filters.
                    e.addCustomQFilter(dataCardFilter);
                }
            }
            this.storeAndRefreshCard(qFilters);
        } catch (Exception ex) {
            // 忽略异常，不影响列表过滤
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Fired by the async callback registered in storeAndRefreshCard, so the front control is
        // blanked after a filter change.
        if ("clear_front_control".equals(e.getName())) {
            try {
                sendViewDataToFront(OrderFulfillViewHelper.buildEmptyViewData());
            } catch (Exception ex) {
                // 忽略异常，不影响主流程
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String childPageId = this.getPageCache().get(CACHE_CARD_PAGE_ID);
        // A cached page id means the card form is already embedded, so only the first row is
        // reselected.
        if (StringUtils.isNotBlank(childPageId)) {
            selectFirstRowAndLoadView();
            return;
        }
        // 第一次加载，根据缓存中存储的过滤器，加载子表单
        try {
            this.showChildForm();
            String filterJson = this.getPageCache().getBigObject(CACHE_LIST_FILTER);
            if (StringUtils.isNotBlank(filterJson)) {
                // Clearing the last pushed filter keeps the equality check in storeAndRefreshCard
                // from skipping this first push. Passing false registers no clear callback, since
                // selectFirstRowAndLoadView fills the control right after.
                this.getPageCache().putBigObject(CACHE_LAST_FILTER, "");
                this.storeAndRefreshCard(SceneCommonHelper.parseQFilters(filterJson), false);
            }
            selectFirstRowAndLoadView();
        } catch (Exception ex) {
            // 忽略异常，不影响主流程
        }
    }

    /**
     * 首次加载时选中第一行，自动显示视图
     */
    private void selectFirstRowAndLoadView() {
        try {
            ListSelectedRowCollection allRows = this.getCurrentListAllRowCollection();
            // With an empty list nothing is selected and the front control keeps its current data.
            if (allRows == null || allRows.isEmpty()) {
                return;
            }
            ListSelectedRow firstRow = allRows.get(0);
            // 加载第一行的视图数据
            sendViewDataToFront(buildViewData(firstRow.getPrimaryKeyValue()));
            // 列表跳转到第一行
            BillList billList = this.getView().getControl("billlistap");
            if (billList != null) {
                // Selects index 0 in the list control keyed "billlistap"; the view data was
                // already sent from the row collection.
                billList.selectRows(new int[]{0});
            }
        } catch (Exception e) {
            // 忽略异常，不影响主流程
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        try {
            ListSelectedRow currentRow = evt.getCurrentListSelectedRow();
            if (currentRow != null){
                sendViewDataToFront(buildViewData(currentRow.getPrimaryKeyValue()));
            }else {
                sendViewDataToFront(OrderFulfillViewHelper.buildEmptyViewData());
            }
        } catch (Exception e) {
            // 忽略异常，不影响主流程
        }
    }

    /**
     * 根据选中行PK构建视图数据
     */
    private Map<String, Object> buildViewData(Object pkValue) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(pkValue, "mps_orderpoolmodel",
                "orderno,orderseq");
        // A row that fails to load or has a null order number gets the empty view data. The org id
        // is the current user's main org, not a value read from the order.
        if (order != null && order.get("orderno") != null){
            String orderNo = order.getString("orderno");
            String orderSeq = order.getString("orderseq");
            long userId = UserServiceHelper.getCurrentUserId();
            long orgId = UserServiceHelper.getUserMainOrgId(userId);
            return OrderFulfillViewHelper.buildFullViewData(orderNo, orderSeq, orgId);
        }else {
            return OrderFulfillViewHelper.buildEmptyViewData();
        }
    }

    /**
     * 向前端 JS 控件发送数据
     */
    private void sendViewDataToFront(Map<String, Object> viewData) {
        CustomControl customControl = this.getControl("front");
        if (customControl != null) {
            customControl.setData(viewData);
            // Sends the changed control data to the client.
            this.getView().sendFormAction(this.getView());
        }
    }

    /**
     * 嵌入子表单，前提是该容器已在当前表单定义了
     */
    private void showChildForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ORDER_FULFILL_VIEW_CARD);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(CONTAINER_FLEX_CARD);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        // 生成子页面标识并缓存
        String pageId = UUID.randomUUID().toString();
        // A random page id lets storeAndRefreshCard find this card page later through
        // getView(childPageId).
        formShowParameter.setPageId(pageId);
        this.getPageCache().put(CACHE_CARD_PAGE_ID, pageId);
        //加载子表单
        this.getView().showForm(formShowParameter);
    }

    /**
     * 保存过滤条件到缓存，并刷新子表单页面
     */
    private void storeAndRefreshCard(List<QFilter> qFilters) {
        this.storeAndRefreshCard(qFilters, true);
    }

    private void storeAndRefreshCard(List<QFilter> qFilters, boolean registerClearCallback) {
        // Nulls are removed in place, so the list passed in must be modifiable, which is why
        // setFilter copies it first.
        qFilters.removeIf(Objects::isNull);
        try {
            String filterJson = SceneCommonHelper.serializeQFilters(qFilters);
            IPageCache pageCache = this.getPageCache();
            // Stored even when no card page exists yet, so afterBindData can push it on first
            // load.
            pageCache.putBigObject(CACHE_LIST_FILTER, filterJson);

            String childPageId = pageCache.get(CACHE_CARD_PAGE_ID);
            if (StringUtils.isBlank(childPageId)) {
                return;
            }
            // Example: two filter events that serialize to the same JSON string cause only one
            // refresh, because the second returns here.
            if (filterJson.equals(pageCache.getBigObject(CACHE_LAST_FILTER))) {
                return;
            }
            if (registerClearCallback) {
                SceneCommonHelper.addAsyncClientCallback(this.getView(), "clear_front_control", 0);
            }
            IFormView childView = this.getView().getView(childPageId);
            if (childView != null) {
                childView.getPageCache().putBigObject(CACHE_LIST_FILTER, filterJson);
                // The card page gets the filter in its own page cache under CACHE_LIST_FILTER
                // before "cardrefresh" is invoked. The last pushed filter is updated only after this
                // push succeeds.
                childView.invokeOperation("cardrefresh");
                this.getView().sendFormAction(childView);
                pageCache.putBigObject(CACHE_LAST_FILTER, filterJson);
            } else {
                // When the card page can no longer be found, the cached id is blanked, so the next
                // afterBindData embeds a new card form.
                pageCache.put(CACHE_CARD_PAGE_ID, "");
            }
        } catch (Exception e) {
            // 忽略异常，不影响列表过滤和跳转
        }
    }

}
