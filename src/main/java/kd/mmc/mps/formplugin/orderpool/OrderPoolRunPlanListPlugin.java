/*
 * List plugin for order-pool run plans that checks toolbar clicks before the platform runs an
 * operation, then does the real work in afterDoOperation once the operation returns. A run goes
 * from loadRunPlan to beforeCalculate, which checks a data mutex. Then runCal creates and fills a
 * run log, marks the plan as running and submits the background calculation. Setting a default
 * asks for confirmation when another plan is already default, and the confirm callback swaps the
 * two flags. Publishing opens a modal settings form, and its close callback writes schedule
 * settings onto each selected plan. Every handler reads the current list selection, so it must
 * stay on one row between the check and the operation.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.util.CalSetingUtils;
import kd.mmc.mps.common.util.OrderPoolUtils;

/**
 * @description: 运行方案列表
 *
 */
public class OrderPoolRunPlanListPlugin extends AbstractListPlugin {

    /**
     * Shared logger for mutex lookup problems and for failures while starting a calculation or
     * saving step tags.
     */
    private static final Log log = LogFactory.getLog(OrderPoolRunPlanListPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call, so the message keys are
     * looked up in this project's language pack.
     */
    private final static String CUR_PROJECT = "mmc-mps-formplugin";
    /**
     * Group id passed to DataMutex.getLockInfo together with the plan id and entity, so lock
     * checks only match locks taken in this group.
     */
    private static final String MRP_MUTEX_GROUP_ID = "mmc.mps";

    /**
     * 注册单据插件事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "tblrun" toolbar so beforeItemClick receives its clicks.
        this.addItemClickListeners("tblrun");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String actionId = evt.getItemKey();
        // Sends each toolbar key to its check method. Every check calls setCancel(true) to stop
        // the bound operation, so afterDoOperation never sees a rejected click. Any other key
        // passes through unchecked.
        switch (actionId) {
            //计算
            case "tblrun":
                checkCanRun(evt);
                break;
            case "tbldefault":
                checkCanSetDefault(evt);
                break;
            case "tblstop":
                checkCanStop(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Stop needs exactly one selected row. More than one is rejected before zero, and the row's
     * runstatus must be "1", the running value that runCal writes.
     */
    private void checkCanStop(BeforeItemClickEvent evt) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量执行，请选择一行数据。", "OrderPoolRunPlanListPlugin_3", CUR_PROJECT));
            evt.setCancel(true);
        } else if (ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OrderPoolRunPlanListPlugin_1", CUR_PROJECT));
            evt.setCancel(true);
        } else {
            DynamicObject runPlan = loadRunPlan();
            if (!runPlan.getString("runstatus").equals("1")) {
                getView().showTipNotification(ResManager.loadKDString("运行状态不为运行中，请重新选择。", "OrderPoolRunPlanListPlugin_2", CUR_PROJECT));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Setting a default needs exactly one row that is audited (status "C"), enabled ("1") and not
     * already default. If any one condition fails, the single combined message is shown.
     */
    private void checkCanSetDefault(BeforeItemClickEvent evt) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量执行，请选择一行数据。", "OrderPoolRunPlanListPlugin_3", CUR_PROJECT));
            evt.setCancel(true);
        } else if (ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OrderPoolRunPlanListPlugin_1", CUR_PROJECT));
            evt.setCancel(true);
        } else {
            DynamicObject runPlan = loadRunPlan();
            if (!runPlan.getString("status").equals("C")
                    || !runPlan.getString("enable").equals("1") || runPlan.getBoolean("isdefaultscheme")) {
                getView().showTipNotification(ResManager.loadKDString("请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。", "OrderPoolRunPlanListPlugin_4", CUR_PROJECT));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 计算前的校验
     *
     * @param evt
     */
    private void checkCanRun(BeforeItemClickEvent evt) {
        // Run needs exactly one row. After the stale-status recovery, the checks go in order:
        // status "C", then enable "1", then runstatus not "1". The first one that fails decides
        // the message and cancels the click.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量执行，请选择一行数据。", "OrderPoolRunPlanListPlugin_3", CUR_PROJECT));
            evt.setCancel(true);
        } else if (ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OrderPoolRunPlanListPlugin_1", CUR_PROJECT));
            evt.setCancel(true);
        } else {
            DynamicObject runPlan = loadRunPlan();
            // 恢复卡死的运行状态
            OrderPoolUtils.recoverStaleRunStatus(runPlan);
            if (!runPlan.getString("status").equals("C")) {
                // 数据状态不为已审核
                getView().showTipNotification(ResManager.loadKDString("数据状态不为已审核。", "OrderPoolRunPlanListPlugin_5", CUR_PROJECT));
                evt.setCancel(true);
            } else if (!runPlan.getString("enable").equals("1")) {
                // 使用状态不为可用
                getView().showTipNotification(ResManager.loadKDString("使用状态不为可用。", "OrderPoolRunPlanListPlugin_6", CUR_PROJECT));
                evt.setCancel(true);
            } else if (runPlan.getString("runstatus").equals("1")) {
                // 运行状态为运行中
                getView().showTipNotification(ResManager.loadKDString("该运行方案存在正在运行的计划，请等待运行结束或终止运行后再执行。", "OrderPoolRunPlanListPlugin_7", CUR_PROJECT));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs after the platform has handled the operation. Each key calls the method that does
        // the business work for the selected row or rows.
        String operationKey = args.getOperateKey();
        switch (operationKey) {
            case "run":
                excuteRunPlan();
                break;
            case "stop":
                excuteStopPlan();
                break;
            case "setdefault":
                setDefaultRunplan();
                break;
            case "publish":
                excutePublishPlan();
                break;
            case "unpublish":
                excuteUnPublishPlan();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the run log that the plan's runlog field points to, using the log entity's "stop"
     * operation. Only on success are runstatus and runlog reset to "" and 0, which lets
     * checkCanRun allow a new run. The list is refreshed either way.
     */
    private void excuteStopPlan() {
        DynamicObject runPlan = loadRunPlan();
        long logId = runPlan.getLong("runlog");
        OperationResult operationResult = OperationServiceHelper.executeOperate("stop", "mps_orderpool_runlog",
                new Object[]{logId},
                OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "OrderPoolRunPlanListPlugin_8", CUR_PROJECT));
            runPlan.set("runstatus", "");
            runPlan.set("runlog", 0L);
            SaveServiceHelper.update(runPlan);
        } else {
            getView().showTipNotification(ResManager.loadKDString("终止失败。", "OrderPoolRunPlanListPlugin_9", CUR_PROJECT));
        }
        getView().invokeOperation("refresh");
    }

    /**
     * 设置默认方案
     */
    private void setDefaultRunplan() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // Looks for some other plan that is already default, leaving out the selected id so that
        // the selected plan never counts as a conflict. The filter has no organization condition.
        QFilter filter = new QFilter("isdefaultscheme", "=", true);
        filter.and("id", "!=", ids[0]);
        DynamicObject existObj = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan", "number", filter.toArray());
        if (Objects.nonNull(existObj)) {
            String confirmTemplate = ResManager.loadKDString("当前组织已经设置默认方案，（编码：%s），是否需要设置新的默认方案？",
                    "OrderPoolRunPlanListPlugin_11", CUR_PROJECT);
            String message = String.format(confirmTemplate, existObj.getString("number"));
            // The callback id carries the current default's primary key, so confirmCallBack can
            // find it later. For example, a key of 12345 gives "setdefault_12345".
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(String.format("setdefault_%s", existObj.getPkValue()), this);
            getView().showConfirm(message, MessageBoxOptions.YesNo, callBackListener);
        } else {
            // No other default exists, so the selected plan is simply flagged and saved, with no
            // confirmation.
            DynamicObject runPlan = loadRunPlan();
            runPlan.set("isdefaultscheme", true);
            SaveServiceHelper.update(runPlan);
            getView().showSuccessNotification(ResManager.loadKDString("设置默认方案成功。", "OrderPoolRunPlanListPlugin_10", CUR_PROJECT));
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on a "setdefault_" callback answered Yes, and reads the selection as it is
        // now. The new default is saved before the old one is cleared. Splitting
        // "setdefault_12345" on "_" gives "12345" as the id of the plan to clear.
        if (messageBoxClosedEvent.getCallBackId().contains("setdefault_") && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            DynamicObject runPlan = loadRunPlan();
            runPlan.set("isdefaultscheme", true);
            SaveServiceHelper.update(runPlan);
            String[] split = messageBoxClosedEvent.getCallBackId().split("_");
            if (StringUtils.isNotEmpty(split[1])) {
                DynamicObject existObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(split[1]), "mps_orderpoolrunplan");
                existObj.set("isdefaultscheme", false);
                SaveServiceHelper.update(existObj);
                getView().showSuccessNotification(ResManager.loadKDString("设置默认方案成功。", "OrderPoolRunPlanListPlugin_10", CUR_PROJECT));
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Loads only the fields listed here, so any new field read from the returned plan must be
     * added to the list. It uses only the first selected key and casts it to Long, so callers must
     * make sure at least one row is selected.
     */
    private DynamicObject loadRunPlan() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        Long id = (Long) ids[0];
        return BusinessDataServiceHelper.loadSingle(id, "mps_orderpoolrunplan",
                "isdefaultscheme,status,enable,runlog,runstatus,publishstatus,ctrlstrategy,bussplan,entryentity_datasrc.isenable,entryentity_datasrc.datasourcecode,"
                        + "createorg,number,name");
    }

    /**
     * 计算运行方案
     */
    private void excuteRunPlan() {
        // Loads the selected plan again instead of reusing the object from the click check, so the
        // data is current when the operation finishes.
        DynamicObject runPlan = loadRunPlan();
        beforeCalculate(runPlan);
    }

    /**
     * 检查互斥锁后开始计算
     */
    private void beforeCalculate(DynamicObject runPlan) {
        // If a lock exists for this plan id in the MPS group, the run is refused. An IOException
        // leaves lockMap null, so the error is only logged and the calculation still goes ahead.
        if (runPlan != null) {
            Map<String, String> lockMap = null;
            try (DataMutex mutex = MutexFactory.createDataMutex()) {
                lockMap = mutex.getLockInfo(runPlan.getString("id"), MRP_MUTEX_GROUP_ID,
                        "mps_orderpoolrunplan");
            } catch (IOException ioException) {
                log.info("获取互斥锁异常");
            }
            if (lockMap != null) {
                getView().showErrorNotification(
                        ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                                "OrderPoolRunPlanListPlugin_13", CUR_PROJECT));
            } else {
                runCal(runPlan);
            }
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("订单池运行方案不存在，请检查数据。", "OrderPoolRunPlanListPlugin_12", CUR_PROJECT));
        }
    }

    /**
     * 开始计算
     *
     * @param runPlan
     */
    private void runCal(DynamicObject runPlan) {
        // The plan's creating organization is reused as the organization on the log and as the
        // organization id and name sent to startCalc.
        DynamicObject org = runPlan.getDynamicObject("createorg");
        // Asks the MPS calc runtime service to create a runtime for the run-log entity. The Long
        // it returns is used as the id of the run log record that writeLog loads.
        Long logid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                "initRuntime", new Object[]{"mps_orderpool_runlog"});
        DynamicObject caculateLog = writeLog(logid);

        // 预计算保存needrunsteps_tag
        saveNeedRunSteps(runPlan, caculateLog);

        // The plan is marked running and linked to the new log before the calculation is
        // submitted. During the hand-off, checkCanRun and checkCanStop therefore already see it as
        // running.
        runPlan.set("runstatus", "1");
        runPlan.set("runlog", logid);
        SaveServiceHelper.update(new DynamicObject[]{runPlan});
        getView().invokeOperation("refresh");
        try {
            // startCalc gets the log id, a null argument, the organization id and name, the plan
            // entity, a title and the log entity. The id it returns is opened as a run-log bill.
            // If anything throws, runstatus goes back to "" but runlog keeps the new log id.
            String title = ResManager.loadKDString("订单池运行", "OrderPoolRunPlanListPlugin_16", CUR_PROJECT);
            // 提交后台
            Long evntid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                    new Object[]{caculateLog.getLong("id"), null, org.getLong("id"), org.getString("name"),
                            "mps_orderpoolrunplan", title, "mps_orderpool_runlog"});
            showLogForm(evntid);
        } catch (Exception e) {
            log.error("启动订单池运行计算失败，重置运行状态", e);
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
            getView().showErrorNotification(ResManager.loadKDString("启动计算失败，请重试。", "OrderPoolRunPlanListPlugin_18", CUR_PROJECT));
        }
    }

    /**
     * 保存需要执行的步骤标记到运行日志
     *
     * @param runPlan
     * @param caculateLog
     */
    private void saveNeedRunSteps(DynamicObject runPlan, DynamicObject caculateLog) {
        // Writes the step map from OrderPoolUtils to needrunsteps_tag as JSON, and only when the
        // map is not empty. Any exception is logged and swallowed, so a missing tag never stops
        // the calculation from starting.
        try {
            Map<String, Boolean> needRunStepsMap =
                    OrderPoolUtils.buildNeedRunStepsMap(runPlan);
            if (!needRunStepsMap.isEmpty()) {
                String json = JSON.toJSONString(needRunStepsMap);
                caculateLog.set("needrunsteps_tag", json);
                SaveServiceHelper.update(caculateLog);
            }
        } catch (Exception e) {
            log.error("保存needrunsteps_tag失败", e);
        }
    }

    /**
     * 记录日志
     *
     * @param ctxId
     * @return
     */
    private DynamicObject writeLog(Long ctxId) {
        // Fills in the run log from the selected plan and the current user. The log is set to
        // audited, enabled, clear status 'A' and run type "ORDERPOOL", with plan and start dates
        // both set to the current time.
        DynamicObject runPlan = loadRunPlan();
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, "mps_orderpool_runlog");
        DynamicObject org = runPlan.getDynamicObject("createorg");
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("clearstatus", 'A');
        caculateLog.set("plantype", ResManager.loadKDString("订单履约", "OrderPoolRunPlanListPlugin_19", CUR_PROJECT));
        caculateLog.set("plangram", runPlan.getLong("id"));
        caculateLog.set("programname", runPlan.getString("name"));
        caculateLog.set("programnumber", runPlan.getString("number"));
        caculateLog.set("plangramentity", "mps_orderpoolrunplan");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        // Records the list form's name and id as where the run was started from.
        caculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
        caculateLog.set("operatmodekey", getView().getFormShowParameter().getFormId());
        caculateLog.set("runtype", "ORDERPOOL");
        // A log with a null or empty number gets one from the code rule, using the current
        // organization. If the rule also returns empty, the log's own id as a string becomes the
        // number.
        if (caculateLog.getString("number") == null || "".equals(caculateLog.getString("number"))) {// 编号自动生成
            String number = CodeRuleServiceHelper.getNumber("mps_orderpool_runlog", caculateLog,
                    String.valueOf(RequestContext.get().getOrgId()));
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(number)) {
                caculateLog.set("number", number);
            } else {
                caculateLog.set("number", caculateLog.getString("id"));
            }
        }
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }

    /**
     * 显示运行记录表单
     *
     * @param id
     */
    protected void showLogForm(final long id) {
        // Opens the run-log bill with the given primary key in edit mode in a new main tab, and
        // also passes the id as a custom parameter.
        final BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mps_orderpool_runlog");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 排程方案配置单据发布
     */
    private void excutePublishPlan() {
        // Reads the first selected row's key and opens the calculation-settings form modally for
        // that id. The "release" close callback takes the result.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        Map<String, Object> para = new HashMap();
        para.put("formId", "mps_ordercalsetting");
        para.put("id", selectedRows.get(0).getPrimaryKeyValue());
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCloseCallBack(new CloseCallBack(this, "release"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 关闭回调
     *
     * @param event
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        // Handles only the "release" callback. The returned Map must hold an Integer "op". Null or
        // empty data does nothing, and only op 0 (save and publish) records "save" in the page
        // cache and applies the settings.
        if ("release".equals(event.getActionId())) {
            final Map<String, Object> csettings = (Map<String, Object>) event.getReturnData();
            if ((null == csettings) || csettings.isEmpty()) {
                return;
            }
            final Integer action = (Integer) csettings.get("op");
            switch (action) {
                case 0: // 保存与发布
                    this.getPageCache().put("op", "save");
                    this.save(csettings);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 排程方案取消发布
     */
    private void excuteUnPublishPlan() {
        // Takes each selected plan through unrelease, then sets publishstatus to false and saves
        // it. A refresh and a success notice are shown for every plan, so selecting several plans
        // gives several notices.
        DynamicObject[] selectedData = CalSetingUtils.selectedData(getView());
        for (DynamicObject plan : selectedData) {
            CalSetingUtils.unrelease(plan);
            plan.set("publishstatus", false);
            SaveServiceHelper.update(plan);
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(
                    ResManager.loadKDString("取消发布成功。", "OrderPoolRunPlanListPlugin_14", CUR_PROJECT));
        }
    }

    private void save(final Map<String, Object> csetting) {
        // Applies the returned settings to each selected plan, saves it and runs it. publishstatus
        // then mirrors the plan's ispublished flag as read after runSgl. On failure, the plan's
        // errorinfo is shown before the general failure notice.
        final DynamicObject[] selectedData = CalSetingUtils.selectedData(this.getView());
        for (final DynamicObject plan : selectedData) {
            this.saveAndRun(plan, csetting);
            if (plan.getBoolean("ispublished")) {
                plan.set("publishstatus", true);
                SaveServiceHelper.update(plan);
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(
                        ResManager.loadKDString("发布成功。", "OrderPoolRunPlanListPlugin_15", CUR_PROJECT));
            } else {
                plan.set("publishstatus", false);
                SaveServiceHelper.update(plan);
                getView().invokeOperation("refresh");
                getView().showTipNotification(plan.getString("errorinfo"));
                getView().showTipNotification(ResManager.loadKDString("发布失败。", "OrderPoolRunPlanListPlugin_17", CUR_PROJECT));
            }
        }
    }

    /**
     * 保存参数且执行单个订单排程方案
     *
     * @param plan
     * @param csetting
     */
    public void saveAndRun(final DynamicObject plan, final Map<String, Object> csetting) {
        // The settings are copied before the save so the saved record holds them, and runSgl runs
        // only after the save.
        setCalSettings(plan, csetting);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        runSgl(plan);
    }

    /**
     * Copies five scheduling fields straight from the returned map. Then exactly one of the
     * weekly, monthly or cron branches writes its expression and clears the other two. If none
     * matches, all three expression fields keep their earlier values.
     */
    public static void setCalSettings(final DynamicObject plan, final Map<String, Object> csetting) {
        plan.set("runningtype", csetting.get("runningtype"));
        plan.set("predtime", csetting.get("predtime"));
        plan.set("losedate", csetting.get("losedate"));
        plan.set("repeattype", csetting.get("repeattype"));
        plan.set("repeat", csetting.get("repeat"));
        if (CalSetingUtils.isWeek(csetting)) {// 按周发布
            plan.set("daysofweek", CalSetingUtils.createExp("daysofweek", csetting));
            plan.set("daysofmon", "");
            plan.set("cron", "");
        } else if (CalSetingUtils.isMonth(csetting)) {// 按月发布
            plan.set("daysofmon", CalSetingUtils.createExp("daysofmon", csetting));
            plan.set("daysofweek", "");
            plan.set("cron", "");
        } else if (CalSetingUtils.isCron(csetting)) {// 按cron表达式发布
            plan.set("cron", csetting.get("cronplan"));
            plan.set("daysofweek", "");
            plan.set("daysofmon", "");
        }
    }

    /**
     * Passes the plan to CalSetingUtils.runSgl without changing it.
     */
    public void runSgl(final DynamicObject plan) {
        CalSetingUtils.runSgl(plan);
    }

}
