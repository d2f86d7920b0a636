/*
 * Adds MPS behaviour to the plan workbench, driven by two model fields: the selected MPS scheme
 * and the selected calculation log. Changing the scheme selects the newest matching calculation
 * log, and the log picker only lists logs of the chosen scheme, which keeps the two values
 * consistent. These two values feed the query filters for planned orders or calculation details,
 * the extra parameters for generating planned orders, and the two toolbar actions. Each toolbar
 * action checks the scheme settings, starts a remote run through DispatchServiceHelper, and writes
 * the returned log ID back onto the selected calculation log record.
 */
package kd.mmc.mps.formplugin.workbench;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.planscheme.model.DsConfig;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.msplan.formplugin.planscheme.AbstractPlanWorkbenchFormPlugin;

/**
 * MPS计划工作台插件
 */
public class MpsPlanWorkbenchFormPlugin extends AbstractPlanWorkbenchFormPlugin {

    /**
     * Model field keys shared by every handler below. Each method reads the current value again
     * instead of caching it, so it always acts on the user's latest selection.
     */
    private static final String KEY_MPS_SCHEME_FILTER = "mpsschemefilter";
    /**
     * This field holds an mps_plancaculate_log record. Its id is used to load and update the
     * record, and its number is what the plan order and calculation detail filters compare
     * against.
     */
    private static final String KEY_MPS_CALC_LOG_FILTER = "mpscalclogfilter";

    /** MPS计划单据类型ID */
    private static final long MPS_BILLTYPE_ID = 2402367574601082880L;

    /** 计划结果明细数据实体标识 */
    private static final String MPS_CALC_DETAIL = "mps_calcdetail";

    /** 高级工具栏容器标识 */
    private static final String ADV_CON_TOOLBAR_AP = "advcontoolbarap";

    /** 重算供应评估按钮标识 */
    private static final String RECALC_SUPPLY_ASS = "barrecalcass";

    /** 重算粗能力计划按钮标识 */
    private static final String RECALC_RCCP = "barrccp_recalc";

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first, then the toolbar click handler and the F7
        // hook. Without the F7 hook, the log picker would list logs from every scheme.
        super.registerListener(e);
        // 注册高级工具栏的itemClick事件
        addItemClickListeners(ADV_CON_TOOLBAR_AP);
        // 注册运算记录Filter的F7选择事件
        BasedataEdit mpsCalcLogEdit = this.getControl(KEY_MPS_CALC_LOG_FILTER);
        // The control must exist on the form under this key; getControl is used without a null
        // check.
        mpsCalcLogEdit.addBeforeF7SelectListener(this::beforeCalcLogFilterF7Select);
    }

    /**
     * 工具栏按钮点击事件
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the two recalculation buttons are handled here. Any other item key falls through
        // with no action.
        if (RECALC_SUPPLY_ASS.equals(itemKey)) {
            handleRecalcSupplyAss();
        } else if (RECALC_RCCP.equals(itemKey)) {
            handleRecalcRccp();
        }
    }

    /**
     * 处理重算供应评估
     */
    private void handleRecalcSupplyAss() {
        // 获取MPS计划方案
        DynamicObject mpsScheme = (DynamicObject) this.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        // Checks run in a fixed order and stop at the first failure with a tip: scheme, supply
        // assessment flag, calculation log, then both assessment plans. No remote call is made
        // until all of them pass.
        if (mpsScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择MPS计划方案。",
                    "MpsPlanWorkbenchFormPlugin_0", "mmc-mps-formplugin"));
            return;
        }

        // 检查是否设置了物料供应评估
        boolean isSupplyAssessment = mpsScheme.getBoolean("issupply_assessment");
        if (!isSupplyAssessment) {
            this.getView().showTipNotification(ResManager.loadKDString("MPS计划方案未设置物料供应评估，请先进行设置。",
                    "MpsPlanWorkbenchFormPlugin_1", "mmc-mps-formplugin"));
            return;
        }

        // 获取MPS计划运算号
        DynamicObject mpsCalcLog = (DynamicObject) this.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);
        // The log is required here even though it is only used later: writeAsslogToCalcLog
        // silently skips the write-back when no log is selected.
        if (mpsCalcLog == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择MPS计划运算号。",
                    "MpsPlanWorkbenchFormPlugin_9", "mmc-mps-formplugin"));
            return;
        }

        // 获取供应评估方案和业务方案
        DynamicObject supplyAssplan = mpsScheme.getDynamicObject("supply_assplan");
        DynamicObject supplyAssbiz = mpsScheme.getDynamicObject("supply_assbiz");
        if (supplyAssplan == null || supplyAssbiz == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("MPS计划方案的物料供应评估方案或评估业务方案未设置，请先进行设置。",
                            "MpsPlanWorkbenchFormPlugin_2", "mmc-mps-formplugin"));
            return;
        }

        // 获取组织（优先从过滤条件获取，其次从方案主数据获取）
        DynamicObject orgFilter = (DynamicObject) this.getModel().getValue("orgfilter");
        // The org falls back in three steps: org filter, then the scheme's createorg, then the
        // request's current org. For example, with the org filter empty and createorg set to id
        // 100, orgId becomes 100.
        if (orgFilter == null) {
            orgFilter = mpsScheme.getDynamicObject("createorg");
        }
        long orgId = orgFilter == null ? RequestContext.get().getOrgId() : orgFilter.getLong("id");
        long planId = supplyAssplan.getLong("id");
        long bizPlanId = supplyAssbiz.getLong("id");

        // 显示等待动画
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("物料供应评估运算启动中，请稍候...",
                "MpsPlanWorkbenchFormPlugin_10", "mmc-mps-formplugin")));

        // Every path after showLoading reaches the finally block, so the loading mask is hidden
        // after the early returns and after exceptions alike.
        try {
            // 调用供应评估计算启动器
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("mmc", "mrp", "IAssRunnerService", "assStarter",
                            new Object[]{orgId, planId, 0L, bizPlanId});

            // A null result ends the action with an error. A non-null result is then judged by its
            // status and logId entries.
            if (result == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("物料供应评估计算启动失败，未返回结果。",
                                "MpsPlanWorkbenchFormPlugin_3", "mmc-mps-formplugin"));
                return;
            }

            // 检查状态
            if ("B".equals(result.get("status"))) {
                // 状态B表示失败
                String errorMsg = result.get("errorMsg") != null ? result.get("errorMsg").toString()
                        : "";
                this.getView()
                        .showErrorNotification(String.format(
                                ResManager.loadKDString("物料供应评估计算启动失败：%s",
                                        "MpsPlanWorkbenchFormPlugin_4", "mmc-mps-formplugin"),
                                errorMsg));
                return;
            }

            // 获取运算日志ID并写入MPS计划运算记录
            Object logId = result.get("logId");
            // Any status other than B, including a missing status, counts as started. The run is
            // still reported as a failure if no logId was returned, because there would be nothing
            // to link to the calculation log.
            if (logId == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("物料供应评估计算启动异常：未返回运算日志ID。",
                                "MpsPlanWorkbenchFormPlugin_6", "mmc-mps-formplugin"));
                return;
            }

            // 将运算日志ID写入MPS计划运算记录的供应评估计算日志字段
            writeAsslogToCalcLog(logId);

            // 显示成功提示
            this.getView().showSuccessNotification(ResManager.loadKDString("物料供应评估运算已启动，请稍后查看。",
                    "MpsPlanWorkbenchFormPlugin_8", "mmc-mps-formplugin"));

        } catch (Exception e) {
            // Exceptions from the remote call and from saving the log record both end up here. If
            // the exception has no message, String.format prints the text null in its place.
            this.getView()
                    .showErrorNotification(String.format(
                            ResManager.loadKDString("物料供应评估计算启动异常：%s",
                                    "MpsPlanWorkbenchFormPlugin_7", "mmc-mps-formplugin"),
                            e.getMessage()));
        } finally {
            // 隐藏等待动画
            this.getView().hideLoading();
        }
    }

    /**
     * 将ass计算日志ID写入MPS计划运算记录
     *
     * @param logId ass计算日志ID
     */
    private void writeAsslogToCalcLog(Object logId) {
        // 获取当前选中的MPS计划运算记录
        DynamicObject mpsCalcLog = (DynamicObject) this.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);
        // The selection is read again here instead of being passed in by the caller. If it was
        // cleared meanwhile, the log ID is dropped without notice.
        if (mpsCalcLog == null) {
            return;
        }

        // 获取MPS计划运算记录并更新供应评估计算日志字段
        DynamicObject calcLog = BusinessDataServiceHelper.loadSingle(mpsCalcLog.getLong("id"),
                "mps_plancaculate_log");
        // The full record is loaded so that only supply_asslog changes before saving. If the
        // record no longer exists, nothing is written and the user still sees the success tip.
        if (calcLog == null) {
            return;
        }

        // 写入ass计算日志ID
        calcLog.set("supply_asslog", logId);
        // Saves just this one modified record. A failure here propagates to the caller's catch
        // block.
        SaveServiceHelper.update(new DynamicObject[]{calcLog});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // Only a scheme change is handled. Whenever the scheme changes, the calculation log is
        // reset to the default, which replaces any log the user picked by hand.
        if (KEY_MPS_SCHEME_FILTER.equals(propName)) {
            // MPS方案变化时，设置MPS计划运算号的默认值
            this.setDefaultMpsCalcLog();
        }
    }

    /**
     * Planned orders and calculation details name the same two selections with different fields,
     * so the filter is chosen by the indicator's source bill. A missing or unrecognised source
     * bill returns null.
     */
    protected QFilter buildQueryFilter(Keyindicator keyIndicator) {
        // 根据关键指标的dsconfig确定查询的是计划订单还是MPS计划结果明细
        String srcbill = this.resolveSrcbill(keyIndicator);

        if ("mrp_planorder".equals(srcbill)) {
            // 查询计划订单时，构建计划订单的过滤条件
            return this.buildPlanOrderFilter();
        }

        if (MPS_CALC_DETAIL.equals(srcbill)) {
            // 查询MPS计划结果明细时，构建过滤条件
            return this.buildCalcDetailFilter();
        }

        return null;
    }

    /**
     * 构建计划订单的查询过滤条件
     *
     * @return QFilter
     */
    private QFilter buildPlanOrderFilter() {
        // 获取MPS计划方案和MPS计划运算号
        DynamicObject mpsScheme = (DynamicObject) this.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        DynamicObject mpsCalcLog = (DynamicObject) this.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);

        QFilter filter = null;
        // The filter starts as null and grows with each selection. For example, scheme id 100 and
        // log number L1 give planprogram = 100 AND planoperatenum = L1. With neither selected,
        // null is returned.
        if (mpsScheme != null) {
            // 根据MPS计划方案过滤
            filter = new QFilter("planprogram", QCP.equals, mpsScheme.getLong("id"));
        }

        if (mpsCalcLog != null) {
            // 根据MPS计划运算号过滤
            if (filter != null) {
                // 如果已有过滤条件，则追加AND条件
                filter = filter.and(new QFilter("planoperatenum", QCP.equals, mpsCalcLog.getString("number")));
            } else {
                filter = new QFilter("planoperatenum", QCP.equals, mpsCalcLog.getString("number"));
            }
        }

        return filter;
    }

    /**
     * 构建MPS计划结果明细的查询过滤条件
     *
     * @return QFilter
     */
    private QFilter buildCalcDetailFilter() {
        // 获取MPS计划方案和MPS计划运算号
        DynamicObject mpsScheme = (DynamicObject) this.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        DynamicObject mpsCalcLog = (DynamicObject) this.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);
        // Same pattern as the plan order filter, but on the fields mrpplan and caculatelog. The
        // log is compared by its number, not its id.
        QFilter filter = null;
        if (mpsScheme != null) {
            // 根据MPS计划方案过滤
            filter = new QFilter("mrpplan", QCP.equals, mpsScheme.getLong("id"));
        }

        if (mpsCalcLog != null) {
            // 根据MPS计划运算号过滤
            if (filter != null) {
                filter = filter.and(new QFilter("caculatelog", QCP.equals, mpsCalcLog.getString("number")));
            } else {
                filter = new QFilter("caculatelog", QCP.equals, mpsCalcLog.getString("number"));
            }
        }
        return filter;
    }

    /**
     * 从关键指标的实体数据源配置中解析单据类型
     *
     * @param keyIndicator 关键指标对象
     * @return 单据FormId
     */
    private String resolveSrcbill(Keyindicator keyIndicator) {
        List<DsConfig> dsConfigs = keyIndicator.getDsConfigs();

        // Only the first data source config decides the bill; any later ones are ignored. A null
        // or empty list yields null, which makes buildQueryFilter return null.
        if (dsConfigs == null || dsConfigs.isEmpty()) {
            return null;
        }

        // 取第一个数据源配置的单据类型
        return dsConfigs.get(0).getSrcbill();
    }

    protected Map<String, Object> getAutoGeneratePlanOrderExtraParams() {
        // At most four keys are ever put in, so a capacity of 8 avoids any resize.
        Map<String, Object> extraParams = new HashMap<>(8);

        // 获取MPS计划方案和MPS计划运算号
        DynamicObject mpsScheme = (DynamicObject) this.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        DynamicObject mpsCalcLog = (DynamicObject) this.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);
        if (mpsScheme != null) {
            // 设置计划方案ID和编号
            extraParams.put("planprogram", mpsScheme.getLong("id"));
            String schemeNumber = mpsScheme.getString("number");
            // planprogram is set whenever a scheme is selected, but mpsplanprogram is added only
            // when the scheme number is not blank.
            if (StringUtils.isNotBlank(schemeNumber)) {
                extraParams.put("mpsplanprogram", schemeNumber);
            }
        }

        if (mpsCalcLog != null) {
            // 设置计划运算号编号
            extraParams.put("planoperatenum", mpsCalcLog.getString("number"));
        }

        // 设置默认单据类型
        extraParams.put("billtype", MPS_BILLTYPE_ID);
        // billtype is always set to the fixed MPS bill type, even when neither a scheme nor a log
        // is selected, so the returned map is never empty.
        return extraParams;
    }

    /**
     * MPS计划运算号F7查询事件
     *
     * @param evt BeforeF7SelectEvent
     */
    private void beforeCalcLogFilterF7Select(BeforeF7SelectEvent evt) {
        // 根据MPS计划方案过滤运算号
        DynamicObject mpsScheme = (DynamicObject) this.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        // With no scheme chosen, no filter is added and the picker lists logs of all schemes.
        if (mpsScheme != null) {
            evt.addCustomQFilter(new QFilter("plangram", QCP.equals, mpsScheme.getLong("id")));
        }
    }

    /**
     * 当MPS方案变更时，自动设置MPS计划运算号为该方案下最新的运算号
     */
    private void setDefaultMpsCalcLog() {
        DynamicObject mpsScheme = (DynamicObject) this.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        // Clearing the scheme also clears the log, so a log is never left pointing at a scheme
        // that is no longer selected.
        if (mpsScheme == null) {
            // 清空运算号
            this.getModel().setValue(KEY_MPS_CALC_LOG_FILTER, null);
            return;
        }

        long mpsSchemeId = mpsScheme.getLong("id");

        // 查找该MPS方案下最新的运算记录
        QFilter[] filters = new QFilter[]{new QFilter("plangram", QCP.equals, mpsSchemeId),
                new QFilter("calculatestatus", QCP.equals, "A")};

        // 查询符合条件的最新运算记录
        try (DataSet calcLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mps_plancaculate_log", "id", filters, "startdate desc", 1)) {

            // The query returns at most one id: status A, newest startdate first.
            // Try-with-resources closes the DataSet. If no row matches, the log is cleared.
            if (calcLogDataSet.hasNext()) {
                Row row = calcLogDataSet.next();
                Long lastCalcLogId = row.getLong("id");
                if (lastCalcLogId != null) {
                    // 设置为最新的运算号
                    this.getModel().setValue(KEY_MPS_CALC_LOG_FILTER, lastCalcLogId);
                }
            } else {
                this.getModel().setValue(KEY_MPS_CALC_LOG_FILTER, null);
            }
        }
    }

    /**
     * 处理重算粗能力计划
     */
    private void handleRecalcRccp() {
        // 获取MPS计划方案
        DynamicObject mpsScheme = (DynamicObject) this.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        // Checks run in order: scheme, RCCP flag, calculation log, RCCP plan, then the plan and
        // org lookups. runRccp takes numbers, not IDs, so both lookups must succeed before
        // anything is started.
        if (mpsScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择MPS计划方案。",
                    "MpsPlanWorkbenchFormPlugin_0", "mmc-mps-formplugin"));
            return;
        }

        // 检查是否勾选了"启用粗能力分析"
        boolean isRccpAnalysis = mpsScheme.getBoolean("isrccp_analysis");
        if (!isRccpAnalysis) {
            this.getView().showTipNotification(ResManager.loadKDString("MPS计划方案未启用粗能力分析，请先进行设置。",
                    "MpsPlanWorkbenchFormPlugin_11", "mmc-mps-formplugin"));
            return;
        }

        // 获取MPS计划运算号
        DynamicObject mpsCalcLog = (DynamicObject) this.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);
        if (mpsCalcLog == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择MPS计划运算号。",
                    "MpsPlanWorkbenchFormPlugin_9", "mmc-mps-formplugin"));
            return;
        }

        // 获取粗能力方案
        Long rccpPlanId = mpsScheme.getLong("rccp_planid");
        // A plan id of zero is treated the same as an unset plan.
        if (rccpPlanId == null || rccpPlanId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("MPS计划方案未设置粗能力方案，请先进行设置。",
                    "MpsPlanWorkbenchFormPlugin_12", "mmc-mps-formplugin"));
            return;
        }

        // 根据粗能力方案ID获取粗能力方案编号
        QFilter planQFilter = new QFilter("id", QCP.equals, rccpPlanId);
        // Only the number field is read, since runRccp expects the plan number.
        DynamicObject rccpPlan = QueryServiceHelper.queryOne("rccp_evaplan", "number", planQFilter.toArray());
        if (rccpPlan == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到粗能力方案，请检查方案是否存在。",
                    "MpsPlanWorkbenchFormPlugin_13", "mmc-mps-formplugin"));
            return;
        }
        String planNumber = rccpPlan.getString("number");

        // 获取组织（优先从过滤条件获取，其次从方案主数据获取）
        DynamicObject orgFilter = (DynamicObject) this.getModel().getValue("orgfilter");
        if (orgFilter == null) {
            orgFilter = mpsScheme.getDynamicObject("createorg");
        }
        // Same three-step org fallback as the supply assessment action. The id is then resolved to
        // a bos_org number, and the action stops if no org matches.
        long orgId = orgFilter == null ? RequestContext.get().getOrgId() : orgFilter.getLong("id");
        QFilter orgQFilter = new QFilter("id", QCP.equals, orgId);
        DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "number", orgQFilter.toArray());
        if (orgObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到组织信息。",
                    "MpsPlanWorkbenchFormPlugin_14", "mmc-mps-formplugin"));
            return;
        }
        String orgNumber = orgObj.getString("number");

        // 构建评估参数
        String evaluationParamJson = buildRccpEvalParamJson(mpsScheme, orgId);

        // 显示等待动画
        this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("粗能力分析运算启动中，请稍候...", "MpsPlanWorkbenchFormPlugin_15",
                        "mmc-mps-formplugin")));

        // Unlike the supply assessment action, this one checks a Map result's data entry instead
        // of a status. The finally block always hides the mask.
        try {
            // 调用粗能力计算启动接口 (Map格式)
            Object result = DispatchServiceHelper.invokeBizService("mmc", "rccp",
                    "roughCutCapacityPlanningService", "runRccp",
                    new Object[]{planNumber, orgNumber, evaluationParamJson});

            // A result that is not a Map, including null, is reported as no result returned.
            if (result instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) result;

                Object data = resultMap.get("data");
                if (data != null) {
                    // data is parsed as a long through its string form, so data 123 or "123" both
                    // become log ID 123. A non-numeric value throws NumberFormatException, which
                    // the catch below shows as a start exception.
                    Long logId = Long.valueOf(data.toString());
                    // 将粗能力日志ID写入MPS计划运算记录
                    writeRccpLogToCalcLog(logId);
                    // 显示成功提示
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("粗能力分析运算已启动，请稍后查看。", "MpsPlanWorkbenchFormPlugin_16",
                                    "mmc-mps-formplugin"));
                } else {
                    // errorMsg is read only when data is missing. If it is absent, the message
                    // shows an empty reason.
                    Object errorMsg = resultMap.get("errorMsg");
                    this.getView()
                            .showErrorNotification(
                                    String.format(ResManager.loadKDString(
                                                    "粗能力分析计算启动失败：%s", "MpsPlanWorkbenchFormPlugin_17",
                                                    "mmc-mps-formplugin"),
                                            errorMsg != null ? errorMsg.toString() : ""));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("粗能力分析计算启动失败，未返回结果。",
                        "MpsPlanWorkbenchFormPlugin_18", "mmc-mps-formplugin"));
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager
                            .loadKDString("粗能力分析计算启动异常：%s", "MpsPlanWorkbenchFormPlugin_19", "mmc-mps-formplugin"),
                    e.getMessage()));
        } finally {
            // 隐藏等待动画
            this.getView().hideLoading();
        }
    }

    /**
     * 将粗能力日志ID写入MPS计划运算记录
     *
     * @param logId 粗能力日志ID
     */
    private void writeRccpLogToCalcLog(Long logId) {
        // 获取当前选中的MPS计划运算记录
        DynamicObject mpsCalcLog = (DynamicObject) this.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);
        // Mirrors writeAsslogToCalcLog but writes rccp_analysislogid. It is skipped silently when
        // no log is selected or the record cannot be loaded.
        if (mpsCalcLog == null) {
            return;
        }

        // 获取MPS计划运算记录并更新粗能力分析日志字段
        DynamicObject calcLog = BusinessDataServiceHelper.loadSingle(mpsCalcLog.getLong("id"),
                "mps_plancaculate_log");
        if (calcLog == null) {
            return;
        }

        // 写入粗能力分析日志ID
        calcLog.set("rccp_analysislogid", logId);
        // Saves just the updated record. An exception here reaches handleRecalcRccp's catch block
        // after the success tip was already skipped.
        SaveServiceHelper.update(new DynamicObject[]{calcLog});
    }

    /**
     * 构建粗能力计算评估参数JSON
     */
    private static String buildRccpEvalParamJson(DynamicObject mpsScheme, long orgId) {
        // The map holds ten entries, so 16 leaves room without resizing. startEvalDate is the
        // moment of the call, and the cycle count comes from the scheme's planoutlook with
        // cycleType fixed at A.
        Map<String, Object> param = new HashMap<>(16);
        param.put("orgId", orgId);
        param.put("startEvalDate", new Date());
        param.put("cycleType", "A");
        param.put("cycle", mpsScheme.getInt("planoutlook"));
        param.put("demandAllocateStrategy", mpsScheme.getString("rccp_reqassstrategy"));
        Long reqPriority = null;
        DynamicObject reqPriorityObj = mpsScheme.getDynamicObject("rccp_reqpriority");
        // An unset priority is sent as 0L rather than null, so demandPriorityStrategy always
        // carries a number.
        if (reqPriorityObj != null) {
            reqPriority = reqPriorityObj.getLong("id");
        }
        param.put("demandPriorityStrategy", reqPriority != null ? reqPriority.longValue() : 0L);
        param.put("productionCalendar", "");
        param.put("considerAlternativeResource", mpsScheme.getBoolean("isrccp_alter"));
        param.put("adjustHistoryLoadToStartDate", mpsScheme.getBoolean("isrccp_adjustdate"));
        param.put("considerDemandOffsetDay", mpsScheme.getBoolean("isrccp_reqoffsetday"));
        // fastjson turns the map into the JSON string that runRccp receives as its third argument.
        return JSON.toJSONString(param);
    }
}
