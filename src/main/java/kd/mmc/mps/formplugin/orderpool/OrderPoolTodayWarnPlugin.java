/*
 * Feeds a custom control with "today focus" warning cards from EarlyWarnSchemeQueryService and
 * reacts to the control's events. Card data is pre-filtered by the order pool ids that match the
 * workbench's filter. It is pushed after binding and again when the control reports it is ready. A
 * card click asks the service for matched document ids and routes them by data source:
 * batch-change orders open a list in a new tab, and anything else switches the workbench to its
 * order-process tab through the workbench page cache. Errors are logged rather than thrown.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.mservice.earlywarn.EarlyWarnSchemeQueryService;

/**
 * 功能描述 今日关注预警插件
 *
 * <p>afterBindData 时加载今日关注预警数据，并推送到自定义控件 customcontrolap。</p>
 *
 * <p>控件事件处理：</p>
 * <ul>
 *   <li>itemClick — 预警卡片点击 → 打开订单处理Tab或批量变更单列表并展示匹配订单</li>
 *   <li>controlReady — 控件渲染就绪 → 重新推送预警数据，避免 controlModel 竞态</li>
 * </ul>
 */
public class OrderPoolTodayWarnPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(OrderPoolTodayWarnPlugin.class);

    /**
     * The same key is used to fetch the control for setData and to target invokeControlMethod.
     */
    private static final String CUSTOM_CONTROL_KEY = "customcontrolap";
    /** MPS 业务应用标识 */
    private static final String MPS_BIZ_APP_NUMBER = "mps";
    /** 订单处理页签 key */
    private static final String TAB_ORDER_PROCESS = "taborderprocess";
    /** 标准订单池实体 */
    private static final String ENTITY_ORDERPOOL = "mps_orderpoolmodel";
    /** 批量变更单实体 */
    private static final String ENTITY_BATCHX = "mps_batchxorderpoolmodel";

    /** 预警过滤ID参数名（打开批量变更单列表时传递匹配的 ID 列表） */
    public static final String PARAM_WARN_FILTER_IDS = "warnFilterIds";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A failed load is only logged, so data binding still completes and the form opens without
        // cards.
        try {
            loadAndPushWarnData();
        } catch (Exception ex) {
            logger.error("[OrderPoolTodayWarn] 今日关注预警数据加载失败", ex);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // "itemClick" carries a JSON string of title, groupTitle and label. "controlReady"
        // triggers a second full load and push.
        if ("itemClick".equals(e.getEventName())) {
            handleWarnCardClick(e.getEventArgs());
        } else if ("controlReady".equals(e.getEventName())) {
            // 控件渲染完成后重新推送数据，避免 afterBindData 时 controlModel 尚未创建的竞态条件
            try {
                loadAndPushWarnData();
            } catch (Exception ex) {
                logger.error("[OrderPoolTodayWarn] controlReady 重推预警数据失败", ex);
            }
        }
    }

    /**
     * 加载预警扫描数据并推送至自定义控件。
     * afterBindData 和 controlReady 均调用此方法，确保数据在 controlModel 就绪后送达。
     */
    private void loadAndPushWarnData() {
        EarlyWarnSchemeQueryService service = new EarlyWarnSchemeQueryService();

        // 获取工作台过滤弹窗匹配的文档ID，用于预过滤扫描数据
        List<Long> preFilterDocIds = getPopupFilterMatchedIds();

        // Two results are kept distinct here. null means the workbench has no filter or the lookup
        // failed, while an empty list means the filter matched no orders.
        Map<String, Object> todayFocusData = service.queryTodayFocusData(
                MPS_BIZ_APP_NUMBER, preFilterDocIds);

        pushToCustomControl(todayFocusData);

        // The logged counts fall back to 0 when the id list or the "cards" entry is null.
        logger.info("[OrderPoolTodayWarn] 已推送今日关注预警数据, preFilterDocIds={}, cards={}",
                preFilterDocIds != null ? preFilterDocIds.size() : 0,
                todayFocusData.get("cards") != null
                        ? ((List<?>) todayFocusData.get("cards")).size() : 0);
    }

    /**
     * 将数据回传到自定义控件
     */
    private void pushToCustomControl(Map<String, Object> todayFocusData) {
        // setData runs only when the control exists, but the client method call below always runs.
        // The same map goes to both, wrapped under "todayFocus" for setData.
        CustomControl customControl = (CustomControl) getControl(CUSTOM_CONTROL_KEY);
        if (customControl != null) {
            Map<String, Object> controlData = new HashMap<>(1);
            controlData.put("todayFocus", todayFocusData);
            customControl.setData(controlData);
        }

        // 同时推送控件事件
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(CUSTOM_CONTROL_KEY, "pushTodayFocus", new Object[]{todayFocusData});
    }

    // ==================== 预警卡片点击 → 打开订单处理Tab ====================

    /**
     * 处理预警卡片点击事件。
     * <p>根据 title+group+label 查询预警方案，获取匹配订单ID列表；
     * 数据源为批量变更单时打开批量变更单列表，否则跳转到订单处理页签。</p>
     *
     * @param eventArgs JSON 格式: {title, groupTitle, label}
     */
    private void handleWarnCardClick(String eventArgs) {
        try {
            // Only title is required. groupTitle and label may be null and are passed to the
            // service as they are.
            JSONObject json = JSONObject.parseObject(eventArgs);
            String title = json.getString("title");
            String groupTitle = json.getString("groupTitle");
            String label = json.getString("label");

            if (title == null || title.isEmpty()) return;

            EarlyWarnSchemeQueryService service = new EarlyWarnSchemeQueryService();
            Map<String, Object> queryResult = service.queryMatchedDocIdsByScheme(
                    MPS_BIZ_APP_NUMBER, title, groupTitle, label);
            @SuppressWarnings("unchecked")
            List<Object> docIds = (List<Object>) queryResult.get("ids");
            String dataSourceId = (String) queryResult.get("dataSourceId");

            if (docIds == null || docIds.isEmpty()) {
                logger.info("[OrderPoolTodayWarn] 无匹配文档, title={}, label={}", title, label);
                return;
            }

            // The ids are serialized as a JSON array, e.g. [101,102], which is the form stored in
            // the page cache or passed as the list's custom parameter.
            String idsJson = JSONObject.toJSONString(docIds);

            // Only an exact match on the batch-change entity opens the list. Any other value,
            // including null, goes to the order-process tab.
            if (ENTITY_BATCHX.equals(dataSourceId)) {
                // 预警方案数据源为批量变更订单：打开批量订单列表界面
                openBatchXOrderPoolList(idsJson);
            } else {
                // 默认：跳转到订单处理页签
                navigateToOrderProcessTab(idsJson);
            }
        } catch (Exception ex) {
            logger.error("[OrderPoolTodayWarn] handleWarnCardClick error", ex);
        }
    }

    /**
     * 跳转到工作台订单处理Tab，将预警匹配文档ID写入工作台页面缓存。
     */
    private void navigateToOrderProcessTab(String idsJson) {
        IFormView workbenchView = findWorkbenchView();
        if (workbenchView == null) {
            logger.error("[OrderPoolTodayWarn] navigateToOrderProcessTab: 无法定位工作台视图");
            return;
        }

        // Without the workbench's tabap control there is nowhere to navigate, so the ids are not
        // stored.
        Tab tab = (Tab) workbenchView.getControl("tabap");
        if (tab == null) {
            logger.error("[OrderPoolTodayWarn] navigateToOrderProcessTab: tabap 未找到");
            return;
        }

        // The ids are written to the workbench's own cache, not this view's, before its tab
        // switches.
        workbenchView.getPageCache().put("orderpool_warnCardIds", idsJson);
        workbenchView.getPageCache().remove(TAB_ORDER_PROCESS);
        tab.selectTab(TAB_ORDER_PROCESS);
        tab.activeTab(TAB_ORDER_PROCESS);
        // The changes target another view, so its pending actions are sent through this view's
        // response.
        getView().sendFormAction(workbenchView);

        logger.info("[OrderPoolTodayWarn] 已跳转到订单处理页签");
    }

    /**
     * 打开批量变更订单列表界面（mps_batchxorderpoolmodel）。
     * 将预警匹配的 ID 列表作为自定义参数传递。
     */
    private void openBatchXOrderPoolList(String idsJson) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        // The generic list form is shown for the batch-change entity, with the ids attached under
        // PARAM_WARN_FILTER_IDS.
        param.setBillFormId(ENTITY_BATCHX);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam(PARAM_WARN_FILTER_IDS, idsJson);

        getView().showForm(param);
        logger.info("[OrderPoolTodayWarn] 已打开批量变更单列表");
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取工作台过滤条件所匹配的订单池ID列表。
     * 无过滤条件或查询失败时返回 null，表示不预过滤。
     */
    private List<Long> getPopupFilterMatchedIds() {
        try {
            QFilter[] popupFilters = getWorkbenchPopupFilters();
            // No workbench filters means no pre-filtering, signalled by null.
            if (popupFilters.length == 0) {
                return null; // 无过滤条件，不预过滤
            }
            DynamicObjectCollection orders = QueryServiceHelper.query(
                    ENTITY_ORDERPOOL, "id", popupFilters);
            // A filter that matches nothing yields an empty list rather than null.
            if (orders == null || orders.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> ids = new ArrayList<>(orders.size());
            for (DynamicObject order : orders) {
                ids.add(order.getLong("id"));
            }
            logger.info("[OrderPoolTodayWarn] 过滤弹窗匹配 {} 条订单履约单", ids.size());
            return ids;
        } catch (Exception ex) {
            logger.warn("[OrderPoolTodayWarn] 获取过滤弹窗匹配文档ID失败，跳过预过滤", ex);
            return null;
        }
    }

    /**
     * 从工作台视图缓存构建过滤条件 QFilter[]；未找到工作台或出错时返回空数组。
     */
    private QFilter[] getWorkbenchPopupFilters() {
        try {
            IFormView workbenchView = findWorkbenchView();
            if (workbenchView == null) return new QFilter[0];

            // cleanQFilterJson runs on the workbench view before the filters are built from its
            // cache.
            OrderPoolBoardEditPlugin.cleanQFilterJson(workbenchView);
            return OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(workbenchView);

        } catch (Exception ex) {
            logger.warn("[OrderPoolTodayWarn] 获取工作台过滤条件失败", ex);
            return new QFilter[0];
        }
    }

    /**
     * 查找工作台主视图（含 tabap 控件的视图）。
     * <p>定位顺序：
     * <ol>
     *   <li>自定义参数 workbenchPageId 指定的视图</li>
     *   <li>直接父视图 getParentView()</li>
     *   <li>沿 FormShowParameter.getParentPageId() 向上最多遍历 5 层</li>
     *   <li>当前视图自身</li>
     * </ol>
     * </p>
     */
    private IFormView findWorkbenchView() {
        // 1. 首选：通过自定义参数 workbenchPageId 获取工作台视图
        String workbenchPageId = (String) getView().getFormShowParameter()
                .getCustomParam("workbenchPageId");
        // A page id given by the opener wins, but only if that view still exists in the session
        // and contains tabap.
        if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
            IFormView view = SessionManager.getCurrent().getView(workbenchPageId);
            if (view != null && view.getControl("tabap") != null) {
                return view;
            }
        }
        // 2. 降级：直接父视图
        IFormView parentView = getView().getParentView();
        // The direct parent is tried next. Every candidate must contain tabap to be accepted.
        if (parentView != null && parentView.getControl("tabap") != null) {
            return parentView;
        }
        // 3. 沿父页面链向上查找
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // The loop walks up at most 5 parent page ids. It stops early on a null or empty id, or on
        // a page missing from the session; for example, a workbench three levels up is found when
        // i is 2.
        for (int i = 0; i < 5 && parentPageId != null && !parentPageId.isEmpty(); i++) {
            IFormView view = SessionManager.getCurrent().getView(parentPageId);
            if (view == null) break;
            if (view.getControl("tabap") != null) return view;
            parentPageId = view.getFormShowParameter().getParentPageId();
        }
        // 4. 兜底：当前视图自身
        if (getView().getControl("tabap") != null) return getView();
        return null;
    }

}
