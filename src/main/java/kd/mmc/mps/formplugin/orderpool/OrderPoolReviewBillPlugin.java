/*
 * Builds the status cards shown by the order-pool review page's custom control and handles clicks
 * on them. Cards are built after data binding and again when the control reports controlReady.
 * Each build loads the audited status configuration for the current org and keeps distinct
 * statuses, leaving out the closed one. It then counts matching orders in one query, restricted
 * further by filters rebuilt from the workbench cache. The label/value list reaches the control
 * both as control data and through a pushStatusCards client call. A card click stores the clicked
 * label in the workbench page cache, switches the workbench's Tab control to taborderprocess and
 * sends the workbench's client actions.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 看板复核界面插件
 *
 * <p>负责：
 * <ul>
 *   <li>根据当前组织查询已审核的需求状态配置</li>
 *   <li>查询订单池中各状态的数量</li>
 *   <li>通过自定义控件状态卡片展示</li>
 * </ul>
 */
public class OrderPoolReviewBillPlugin extends AbstractBillPlugIn {

    /** 日志记录器 */
    private static final Log logger = LogFactory.getLog(OrderPoolReviewBillPlugin.class);

    /** 自定义控件标识 */
    private static final String CUSTOM_CONTROL_KEY = "customcontrolap";

    /** 工作台中目标 Tab 页签标识 */
    private static final String TAB_ORDER_PROCESS = "taborderprocess";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Every custom event is logged; only itemClick and controlReady lead to any action.
        logger.info("customEvent received: key={}, eventName={}", e.getKey(), e.getEventName());
        if ("itemClick".equals(e.getEventName())) {
            handleStatusCardClick(e.getEventArgs());
        } else if ("controlReady".equals(e.getEventName())) {
            // Together with afterBindData, cards may be built twice; each build re-queries and
            // re-sends the full list rather than updating it.
            loadAndPushStatusCards();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every data bind, so counts are refreshed whenever the bill is bound again.
        loadAndPushStatusCards();
    }

    /**
     * 加载状态配置和订单数量，并通过自定义控件推送到前端
     */
    private void loadAndPushStatusCards() {
        // Every failure below is logged and swallowed, so the control keeps showing whatever it
        // last received.
        try {
            long orgId = RequestContext.get().getOrgId();
            // A non-positive org ID skips loading entirely, and nothing is pushed.
            if (orgId <= 0) {
                logger.warn("Current org id is invalid, skip loading status cards.");
                return;
            }

            // 1. 服务端查询已审核的状态配置
            DynamicObject statusCfg = loadAuditedStatusConfig(orgId);
            // Without a matching configuration nothing is pushed, so no empty card list is sent
            // either.
            if (statusCfg == null) {
                logger.debug("No audited order status config found for org: " + orgId);
                return;
            }

            DynamicObjectCollection entries = statusCfg.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                logger.debug("Order status config has no entries for org: " + orgId);
                return;
            }

            // 2. 收集去重后的状态映射（ID → 名称）
            Map<Long, String> statusIdToName = extractDistinctStatuses(entries);

            // 3. 为每个状态统计订单数量，构建状态卡片数据
            List<Map<String, Object>> statusCards = buildStatusCards(orgId, statusIdToName);

            // 4. 通过自定义控件传递数据给前端
            pushToCustomControl(statusCards);

            if (logger.isDebugEnabled()) {
                logger.debug("Pushed " + statusCards.size() + " status cards to custom control for org: " + orgId);
            }
        } catch (Exception ex) {
            logger.error("Failed to load order status cards", ex);
        }
    }

    /**
     * 加载已审核的需求状态配置
     */
    private DynamicObject loadAuditedStatusConfig(long orgId) {
        // Three conditions: the designed entity must be mps_orderpoolmodel, the base-data
        // visibility filter for the org must match, and status must equal "C".
        QFilter desEntityFilter = new QFilter("desentity", "=", "mps_orderpoolmodel");
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_orderstatuscfg", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");

        return BusinessDataServiceHelper.loadSingle(
            "mps_orderstatuscfg",
            "entryentity,entryentity.orderstatus",
            new QFilter[]{desEntityFilter, orgFilter, statusFilter});
    }

    /**
     * 从配置分录中提取去重后的状态映射（ID → 名称）
     */
    private Map<Long, String> extractDistinctStatuses(DynamicObjectCollection entries) {
        // The LinkedHashMap keeps insertion order, so the cards appear in the order of the
        // configuration entries.
        Map<Long, String> statusIdToName = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject orderStatus = entry.getDynamicObject("orderstatus");
            if (orderStatus == null) {
                continue;
            }
            long statusId = orderStatus.getLong("id");
            // The first entry for a status ID wins; later duplicates are skipped without reading
            // their names.
            if (!statusIdToName.containsKey(statusId)) {
                String statusName = orderStatus.getString("name");
                // 排除"已关闭"状态，看板不展示已关闭卡片
                if (ResManager.loadKDString("已关闭", "OrderPoolReviewBillPlugin_0",
                        "mmc-mps-formplugin")
                        .equals(statusName)) {
                    // The name is compared with the localized resource string, so a status counts
                    // as closed only if its name equals that text exactly in the current language.
                    continue;
                }
                statusIdToName.put(statusId, statusName);
            }
        }
        return statusIdToName;
    }

    /**
     * 为每个状态统计订单数量，构建统一的状态卡片数据结构
     */
    private List<Map<String, Object>> buildStatusCards(long orgId, Map<Long, String> statusIdToName) {
        List<Map<String, Object>> statusCards = new ArrayList<>(statusIdToName.size());
        // With no statuses left, the order query is skipped, and the empty list is still pushed to
        // the control.
        if (statusIdToName.isEmpty()) {
            return statusCards;
        }

        // 构建基础条件：当前组织 + 上述状态列表 + 弹单过滤条件
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        // The in-filter uses exactly the map's keys, so orders in the excluded closed status are
        // never counted.
        QFilter statusFilter = new QFilter("orderstatus.id", "in", statusIdToName.keySet());
        QFilter[] extraFilters = getWorkbenchPopupFilters();
        QFilter[] allFilters = mergeFilters(orgFilter, statusFilter, extraFilters);

        // 单次查询查出全部匹配订单，Java 侧按状态归组统计
        DynamicObject[] orders = BusinessDataServiceHelper.load(
            "mps_orderpoolmodel", "orderstatus", allFilters);

        // 按状态 ID 归组计数
        Map<Long, Integer> statusCounts = new HashMap<>();
        // Example: orders with status IDs 10, 10 and 20 give {10:2, 20:1}; with statuses 10, 20
        // and 30 configured, the cards read 2, 1 and 0.
        if (orders != null) {
            for (DynamicObject order : orders) {
                DynamicObject os = order.getDynamicObject("orderstatus");
                if (os != null) {
                    long sid = os.getLong("id");
                    statusCounts.merge(sid, 1, Integer::sum);
                }
            }
        }

        // 构建状态卡片列表（0 数量的状态也展示）
        for (Map.Entry<Long, String> entry : statusIdToName.entrySet()) {
            // Each card is a map with just label and value; value is an Integer, and 0 when no
            // order matched.
            Map<String, Object> card = new HashMap<>();
            card.put("label", entry.getValue());
            card.put("value", statusCounts.getOrDefault(entry.getKey(), 0));
            statusCards.add(card);
        }
        return statusCards;
    }

    /**
     * 设置自定义控件数据，并通过 invokeControlMethod 调用前端 pushStatusCards 方法。
     */
    private void pushToCustomControl(List<Map<String, Object>> statusCards) {
        // 获取自定义控件并设置数据
        CustomControl customControl = this.getControl(CUSTOM_CONTROL_KEY);
        // setData runs only when the control is found, but the client method below is invoked in
        // either case.
        if (customControl != null) {
            Map<String, Object> controlData = new HashMap<>(1);
            controlData.put("statusCards", statusCards);
            customControl.setData(controlData);
        }

        // 调用前端控件方法 pushStatusCards 推送数据
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(CUSTOM_CONTROL_KEY, "pushStatusCards", statusCards);
    }

    /**
     * 处理状态卡片点击事件：切换到工作台 Tab 控件中的目标页签，
     * 并通过 pageCache 传递状态筛选值。
     *
     * @param eventArgs 前端推送的事件参数，包含 {@code label} 字段（状态名称）
     */
    private void handleStatusCardClick(String eventArgs) {
        try {
            // The event argument must be a JSON object; its label is the status name used as the
            // filter value.
            JSONObject json = JSONObject.parseObject(eventArgs);
            String statusLabel = json.getString("label");

            if (statusLabel == null || statusLabel.isEmpty()) {
                return;
            }

            // 定位工作台页面——搜索可能的视图，找到包含 Tab 控件的那个
            IFormView workbenchView = findWorkbenchView();
            if (workbenchView == null) {
                logger.error("handleStatusCardClick: cannot locate workbench view");
                return;
            }

            Tab tab = workbenchView.getControl("tabap");
            if (tab == null) {
                logger.error("handleStatusCardClick: tabap not found on formId={}",
                    workbenchView.getFormShowParameter().getFormId());
                return;
            }

            // The workbench is expected to read the label from orderpool_cardStatusFilter; the
            // page-cache entry stored under the tab key is removed at the same time.
            workbenchView.getPageCache().put("orderpool_cardStatusFilter", statusLabel);
            workbenchView.getPageCache().remove(TAB_ORDER_PROCESS);

            // The tab is both selected and activated, so the workbench shows taborderprocess as
            // the current tab.
            tab.selectTab(TAB_ORDER_PROCESS);
            tab.activeTab(TAB_ORDER_PROCESS);

            // The changes were made on another view, so its pending actions are sent through this
            // view's response.
            this.getView().sendFormAction(workbenchView);
            logger.info("handleStatusCardClick: switched to {} with filter={}",
                TAB_ORDER_PROCESS, statusLabel);
        } catch (Exception ex) {
            logger.error("handleStatusCardClick error", ex);
        }
    }

    /**
     * 定位包含 Tab 控件的工作台页面
     *
     * <p>搜索顺序：
     * <ol>
     *   <li>通过 workbenchPageId 参数从 SessionManager 获取</li>
     *   <li>检查 getParentView()</li>
     *   <li>从 getParentPageId() → SessionManager 逐级向上遍历</li>
     *   <li>当前视图本身</li>
     * </ol>
     */
    private IFormView findWorkbenchView() {
        // 方法 1：SessionManager + workbenchPageId 参数
        String workbenchPageId = (String) this.getView().getFormShowParameter()
            .getCustomParam("workbenchPageId");
        // Each candidate is accepted only if it has a tabap control; a view without one does not
        // stop the search.
        if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
            IFormView view = SessionManager.getCurrent().getView(workbenchPageId);
            if (view != null && view.getControl("tabap") != null) {
                return view;
            }
        }

        // 方法 2：检查父视图
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && parentView.getControl("tabap") != null) {
            return parentView;
        }

        // 方法 3：从 getParentPageId() → SessionManager 逐级遍历（最多 5 层）
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // At most five ancestors are visited, and the walk stops early when a page ID does not
        // resolve in the session.
        for (int i = 0; i < 5 && parentPageId != null && !parentPageId.isEmpty(); i++) {
            IFormView view = SessionManager.getCurrent().getView(parentPageId);
            if (view == null) {
                break;
            }
            if (view.getControl("tabap") != null) {
                return view;
            }
            parentPageId = view.getFormShowParameter().getParentPageId();
        }

        // 方法 4：回退——当前视图本身可能就是工作台页面
        if (this.getView().getControl("tabap") != null) {
            return this.getView();
        }

        logger.error("findWorkbenchView failed: formId={}, parentPageId={}",
            this.getView().getFormShowParameter().getFormId(),
            this.getView().getFormShowParameter().getParentPageId());
        return null;
    }

    /**
     * 获取弹单过滤条件
     *
     * <p>取父视图的父视图作为工作台，调用
     * {@link OrderPoolBoardEditPlugin#buildQFilterFromWorkbenchCache(IFormView)} 从工作台缓存构建过滤条件。
     *
     * @return QFilter 数组，工作台不存在时返回空数组
     */
    private QFilter[] getWorkbenchPopupFilters() {
        // The workbench here is always the grandparent view, without the workbenchPageId lookup
        // that findWorkbenchView uses.
        IFormView workbenchView = this.getView().getParentView();
        if (workbenchView != null) {
            workbenchView = workbenchView.getParentView();
        }
        if (workbenchView == null) {
            return new QFilter[0];
        }
        // cleanQFilterJson is called on the workbench before the filters are built from its cache;
        // the two calls run in this order.
        OrderPoolBoardEditPlugin.cleanQFilterJson(workbenchView);
        return OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(workbenchView);
    }

    /**
     * 合并组织、状态和额外过滤条件到一个数组
     */
    private static QFilter[] mergeFilters(QFilter orgFilter, QFilter statusFilter, QFilter[] extraFilters) {
        // Null elements in the extra filters are skipped, so the result always starts with the org
        // and status filters.
        List<QFilter> merged = new ArrayList<>(2 + (extraFilters != null ? extraFilters.length : 0));
        merged.add(orgFilter);
        merged.add(statusFilter);
        if (extraFilters != null) {
            for (QFilter f : extraFilters) {
                if (f != null) {
                    merged.add(f);
                }
            }
        }
        return merged.toArray(new QFilter[0]);
    }
}
