/*
 * Opens the order pool filter list from a float menu and refreshes the surrounding workbench when
 * that modal closes. Clicking the filter item shows mps_orderpoolmodel as a modal list under form
 * id mps_orderpool_filter, with OrderPoolFilterListPlugin attached and the workbench page id
 * passed along. On close, it finds the workbench view and resets the process and promise tab cache
 * keys to 0. It then rebuilds mps_orderfulfill inside the fulfill tab under a new page id and
 * reshows the list in whichever list tab is current.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class OrderFulfillFormPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static final Log log = LogFactory.getLog(OrderFulfillFormPlugin.class);

    private static final String CTL_FLOATMENU = "floatmenu";
    private static final String ITEM_KEY_FILTER = "filter";
    private static final String FORM_ID_ORDERPOOL_FILTER = "mps_orderpoolfilter";
    private static final String CALLBACK_KEY_FILTER = "orderpool_filter_callback";

    private static final String TAB_ORDER_PROCESS = "taborderprocess";
    private static final String TAB_ORDER_PROMISE = "taborderpromise";
    private static final String TAB_ORDER_FULFILL = "taborderfulfill";
    private static final String FORM_ORDER_FULFILL = "mps_orderfulfill";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick never fires for the float menu; a form without the
        // floatmenu control simply gets no listener.
        super.registerListener(e);
        FloatMenu floatMenu = getControl(CTL_FLOATMENU);
        if (floatMenu != null) {
            floatMenu.addItemClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the filter item opens the list; other menu items are ignored.
        if (ITEM_KEY_FILTER.equals(itemKey)) {
            showOrderPoolFilterList();
        }
    }

    private void showOrderPoolFilterList() {
        try {
            ListShowParameter listShowParameter = ShowFormHelper
                    .createShowListForm("mps_orderpoolmodel", false, 0, false);
            // The list starts with a single id = -1 condition, and setShowFilter shows the filter
            // panel on top of it.
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "=", -1L));
            listShowParameter.setShowFilter(true);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setFormId("mps_orderpool_filter");
            listShowParameter.addCustPlugin("kd.mmc.mps.formplugin.orderpool.OrderPoolFilterListPlugin");
            // The callback id links the modal's closing back to closedCallBack on this plugin.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_FILTER));
            FormShowParameter formParam = getView().getFormShowParameter();
            String workbenchPageId = formParam != null ? (String) formParam.getCustomParam("workbenchPageId")
                    : null;
            // The workbench page id is forwarded only when this form received one itself, so the
            // opened list gets the same id this form holds.
            if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
                listShowParameter.getCustomParams().put("workbenchPageId", workbenchPageId);
            }
            getView().showForm(listShowParameter);
        } catch (Exception e) {
            log.error("弹出订单池过滤面板失败", e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Closings from any other action id are ignored.
        if (!CALLBACK_KEY_FILTER.equals(event.getActionId())) {
            return;
        }
        log.error("closedCallBack 触发，重置页签加载缓存并刷新卡片");
        IFormView workbenchView = null;
        FormShowParameter formParam = getView().getFormShowParameter();
        String workbenchPageId = formParam != null ? (String) formParam.getCustomParam("workbenchPageId") : null;
        // The workbenchPageId custom param is tried first, then the parent view; when neither
        // yields a view, nothing is refreshed.
        if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
            workbenchView = SessionManager.getCurrent().getView(workbenchPageId);
        }
        if (workbenchView == null) {
            workbenchView = getView().getParentView();
        }
        if (workbenchView == null) {
            log.error("workbenchView 为 null");
            return;
        }
        // Both list tab keys are written as 0 in the workbench page cache before anything is
        // rebuilt.
        workbenchView.getPageCache().put(TAB_ORDER_PROCESS, "0");
        workbenchView.getPageCache().put(TAB_ORDER_PROMISE, "0");
        log.error("已重置页签加载缓存: taborderprocess=0, taborderpromise=0");
        try {
            // The current time in milliseconds makes each rebuild's page id distinct, taking the
            // form mps_orderfulfill, the workbench page id and the millis joined by underscores.
            String childPageId = FORM_ORDER_FULFILL + "_" + workbenchView.getPageId()
                    + "_" + System.currentTimeMillis();
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId(FORM_ORDER_FULFILL);
            showParam.getOpenStyle().setShowType(ShowType.InContainer);
            showParam.getOpenStyle().setTargetKey(TAB_ORDER_FULFILL);
            showParam.setPageId(childPageId);
            showParam.getCustomParams().put("workbenchPageId", workbenchView.getPageId());
            workbenchView.showForm(showParam);
            // Sends the actions queued on the workbench view to the client through the current
            // view's response.
            getView().sendFormAction(workbenchView);
            log.error("已触发 mps_orderfulfill 重建，刷新履约概览");
        } catch (Exception e) {
            log.error("重建 mps_orderfulfill 失败", e);
        }
        // The list tab refresh runs even if rebuilding the fulfill form failed, because that
        // failure is caught above.
        refreshCurrentListTab(workbenchView);
    }

    /**
     * Only the process and promise tabs map to a bill form; a missing tabap control or any other
     * current tab leaves the workbench unchanged, and errors are logged.
     */
    private void refreshCurrentListTab(IFormView workbenchView) {
        try {
            Tab tab = workbenchView.getControl("tabap");
            if (tab == null) return;
            String currentTab = tab.getCurrentTab();
            String billFormId = null;
            if (TAB_ORDER_PROCESS.equals(currentTab)) {
                billFormId = "mps_orderpoolmodel";
            } else if (TAB_ORDER_PROMISE.equals(currentTab)) {
                billFormId = "mps_orderpoolpromise";
            } else {
                return;
            }
            // The list is shown as bos_list inside the current tab's own container for the
            // matching bill form, with setHasRight(true).
            ListShowParameter param = new ListShowParameter();
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey(currentTab);
            param.setHasRight(true);
            param.setFormId("bos_list");
            param.setBillFormId(billFormId);
            workbenchView.showForm(param);
            getView().sendFormAction(workbenchView);
            log.error("已重建当前页签列表: {}", currentTab);
        } catch (Exception e) {
            log.error("重建当前页签列表失败", e);
        }
    }
}
