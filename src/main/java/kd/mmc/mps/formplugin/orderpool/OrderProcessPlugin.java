/*
 * Drives an order-pool list page: it restores filter state handed over by a parent workbench page,
 * validates toolbar operations, and starts background order-fulfillment calculations.
 * beforeDoOperation runs the pre-checks and cancels the operation when one fails. afterDoOperation
 * then maps each operation key to a single calculation step class, while the "runplan" menu item
 * runs every step. Each calculation loads the organization's audited, enabled default run plan and
 * refuses if the plan is marked running or locked. Otherwise it creates a run-log record, records
 * which steps to run, marks the plan running and asks the calculation service to start. Order
 * splitting holds a per-order mutex from the moment the split dialog opens until its close
 * callback.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;

/**
 * State is shared with the parent page only through the parent's page cache. The orderpool_ keys
 * are read when filters are built, the card keys are removed after one use, and
 * orderpool_filterQFilters is written back.
 */
public class OrderProcessPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(OrderProcessPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call, so all localized texts on
     * this page are looked up under this module.
     */
    private static final String CUR_PROJECT = "mmc-mps-formplugin";
    /**
     * Group id passed to getLockInfo when checking whether the run plan is already locked before a
     * calculation starts.
     */
    private static final String MRP_MUTEX_GROUP_ID = "mmc.mps";
    /**
     * Action id of the split dialog's close callback, and also the page-cache key of the order it
     * locked; closedCallBack matches on it to release the split lock and refresh the list.
     */
    private static final String CALLBACK_KEY_ORDER_SPLIT = "closedCallBack_ordersplit";
    /**
     * Callback id, and also the page-cache key, used when some selected orders fail the confirm
     * check and the user is asked whether to continue with the rest.
     */
    private static final String CONFIRM_CALLBACK = "confirm_partial_callback";
    /**
     * Same role as the confirm key, but for the unconfirm prompt; confirmCallBack tells the two
     * apart by comparing against these constants.
     */
    private static final String UNCONFIRM_CALLBACK = "unconfirm_partial_callback";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Runs the base initialization first, so the synced values are applied on top of a fully
        // initialized container.
        super.filterContainerInit(args);
        // 检测父页面(工作台)是否存在同步过来的过滤条件
        applySyncedFilterValues(args);
    }

    /**
     * 应用同步过来的过滤面板条件
     * 子窗口通过 deSerialize() 重建，用 setCachedFilterValues() + setSchemeId() 恢复
     */
    private void applySyncedFilterValues(FilterContainerInitArgs args) {
        // The whole restore is wrapped so that any failure is only logged. The list then still
        // opens with its normal filters instead of failing to load.
        try {
            // Without a parent view the page was opened on its own, and there is nothing to
            // restore.
            IFormView parentView = getView().getParentView();
            if (parentView == null) {
                return;
            }

            // 检查同步过来的过滤面板序列化值
            String serializedValues = parentView.getPageCache().get("orderpool_filterValues");
            // 优先检查方案ID
            String schemeId = parentView.getPageCache().get("orderpool_filterSchemeId");

            // Both keys are filled by the parent page and are read here without being removed.
            // Every time this list is rebuilt under the same parent, they are applied again.
            if ((serializedValues == null || serializedValues.isEmpty())
                    && (schemeId == null || schemeId.isEmpty())) {
                return;
            }

            // Only the container keyed filtercontainerap is handled; if the page has no such
            // control, the restore is skipped.
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            if (filterContainer == null) {
                return;
            }

            // 只处理订单处理页面自身的 filterContainer
            String containerBillFormId = filterContainer.getBillFormId();
            // Guards against applying order-pool values to a filter container that is bound to a
            // different form id.
            if (!"mps_orderpoolmodel".equals(containerBillFormId)) {
                return;
            }

            // 方式1：优先通过 setSchemeId 加载方案
            if (schemeId != null && !schemeId.isEmpty()) {
                // A scheme id takes precedence: when both keys are cached, only the scheme is
                // loaded and the serialized values are ignored. The cached values are reset to an
                // empty set so no stale values travel with the scheme.
                filterContainer.setSchemeId(schemeId);
                // 初始化空的过滤值存储
                filterContainer.setCachedFilterValues(new FilterContainerFilterValues());
                // 方案模式下不将 filterValues 设为字段控件默认值
            }
            // 方式2：直接通过 filterValues 恢复（非方案选中场景）
            else if (serializedValues != null && !serializedValues.isEmpty()) {
                // Serialized values are used only when no scheme id is cached. A null or empty
                // result from deSerialize leaves the container and its column defaults untouched.
                FilterContainerFilterValues filterValues = FilterContainerFilterValues.deSerialize(serializedValues);
                if (filterValues != null && !filterValues.isEmpty()) {
                    filterContainer.setCachedFilterValues(filterValues);
                    // 将过滤条件设为对应过滤字段控件的默认值
                    applyFilterColumnDefaultValues(args, filterValues);
                }
            }
        } catch (Exception ex) {
            log.error("应用同步过滤面板信息失败", ex);
        }
    }

    /**
     * 根据同步的 filterValues，将具体字段值设置到常用、快速、方案三类过滤字段控件（字段级别默认值）
     * 使用 QFilter 的 FieldName 直接匹配 FilterColumn 的 getFilterFieldName()。
     * 注意：对涉及组织字段（FieldName中包含 "org"）不进行设置
     */
    private void applyFilterColumnDefaultValues(FilterContainerInitArgs args,
                                                         FilterContainerFilterValues filterValues) {
        // 直接从 FilterContainerFilterValues 中获取原始数据
        Map<String, List<Map<String, List<Object>>>> filterMap = filterValues.createMapFilterValues();

        // 设置三类过滤字段默认值（通过 FieldName 直接匹配 FilterColumn）
        setColumnDefaultValues(args.getCommonFilterColumns(), filterMap);
        // The same map is applied to the common, fast and scheme column lists independently. A
        // field that appears in more than one list therefore gets the default in each of them.
        setColumnDefaultValues(args.getFastFilterColumns(), filterMap);
        setColumnDefaultValues(args.getSchemeFilterColumns(), filterMap);
    }

    private void setColumnDefaultValues(List<FilterColumn> filterColumns,
                                                 Map<String, List<Map<String, List<Object>>>> filterMap) {
        // Null inputs make this a no-op, so a container without one of the column lists still
        // processes the others.
        if (filterColumns == null || filterMap == null) {
            return;
        }
        // 遍历 filterMap，通过 QFilter 的 FieldName 直接在 filterColumns 中查找并设置值
        for (List<Map<String, List<Object>>> filterList : filterMap.values()) {
            if (filterList == null) {
                continue;
            }
            for (Map<String, List<Object>> filterValue : filterList) {
                List<Object> fieldNames = filterValue.get("FieldName");
                List<Object> values = filterValue.get("Value");
                // Entries lacking either a field name or a value are skipped rather than clearing
                // a column's default.
                if (fieldNames == null || fieldNames.isEmpty() || values == null || values.isEmpty()) {
                    continue;
                }
                // Only the first FieldName element is used; any further elements are ignored.
                String fieldName = fieldNames.get(0).toString();
                // 跳过涉及组织字段（FieldName中包含"org"）
                if (fieldName.toLowerCase().contains("org")) {
                    continue;
                }
                // 通过 FieldName 直接匹配对应的 FilterColumn
                for (FilterColumn filterColumn : filterColumns) {
                    // Only the first column with an exactly equal filter field name receives the
                    // value. Both the success and the failure path break out, so a failing
                    // setDefaultValues is logged with its message only, and matching moves on to
                    // the next filter entry.
                    if (fieldName.equals(filterColumn.getFilterFieldName())) {
                        // 直接设置值，若抛出异常则跳过该过滤字段
                        try {
                            filterColumn.setDefaultValues(values);
                        } catch (Exception ex) {
                            log.error("订单处理: 设置字段 {} 默认值失败，跳过: {}", fieldName, ex.getMessage());
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String entityId = args.getRefEntityId();
        // Only F7 lookups on the configured-code entity are narrowed; every other lookup keeps its
        // default filters.
        if(entityId.equals("bd_configuredcode")) {
            ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
            Map<String, List<ControlFilter>> filtersListMap = controlFilters.getFiltersListMap();
            // Reads the material filter currently applied to the list. Only the first
            // ControlFilter under material.id is considered.
            List<ControlFilter> materialFilters = filtersListMap.get("material.id");
            if (materialFilters==null || materialFilters.isEmpty() || materialFilters.get(0)==null) {
                return;
            }
            // With no material values the lookup stays unrestricted. Values may be Long or String,
            // so each is turned into text and parsed as a long before building the in filter:
            // ["1001", 1002L] becomes material.id in (1001, 1002).
            List<Object> materialObjects = materialFilters.get(0).getValue();
            if (materialObjects == null || materialObjects.isEmpty()) {
                return;
            }
            // 将过滤后的物料ID转换为QFilter添加到配置编码f7控件中
            args.addCustomQFilter(new QFilter("material.id", "in", materialObjects.stream().map(String::valueOf)
                    .map(Long::valueOf).collect(Collectors.toList())));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is always treated as a FormOperate; its operate key selects which
        // pre-check below runs.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Confirm and unconfirm are cancelled when the selection fails the check, and also when a
        // continue prompt was shown. In the prompt case, a Yes answer invokes the operation again
        // from confirmCallBack.
        if ("confirm".equals(operateKey)) {
            if (!handleConfirmOrUnconfirm(true)) {
                args.setCancel(true);
            }
        } else if ("unconfirm".equals(operateKey)) {
            if (!handleConfirmOrUnconfirm(false)) {
                args.setCancel(true);
            }
        } else if ("fulfillmentlog".equals(operateKey)) {
            // 获取选中的订单记录（需要选中才能打开订单履约单）
            BillList billList = this.getView().getControl("billlistap");
            // The fulfillment log needs at least one selected order; with none, the user gets a
            // tip and the operation is cancelled.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择订单履约单。", "OrderProcessPlugin_29", CUR_PROJECT));
                args.setCancel(true);
            } else {
                // 以弹窗方式打开履约单列表
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                // Each primary key is cast straight to Long, so this path relies on the list
                // returning Long keys.
                List<Long> idList = new ArrayList<>(pkIds.length);
                for (Object pkId : pkIds) {
                    idList.add((Long) pkId);
                }
                // Opens the fulfillment log as a modal form and passes the selected ids in the
                // custom parameter selectedOrderIds; its close is routed back under
                // fulfillmentlog_callback.
                FormShowParameter param = new FormShowParameter();
                param.setFormId("mps_fulfillmentlog");
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCloseCallBack(new CloseCallBack(this, "fulfillmentlog_callback"));
                param.getCustomParams().put("selectedOrderIds", idList);
                this.getView().showForm(param);
                // The operation is cancelled on both branches. Opening the form is the whole
                // effect, and the operation itself does not run.
                args.setCancel(true);
            }
        } else if ("orderprioritycalc".equals(operateKey)) {
            // 前置校验：优先级计算
            formOperate.getOption().setVariableValue("orderprioritycalc", "1");
            // The option variable is set to "1" first and reset to "0" on every failed check
            // below. The operation itself is not cancelled; afterDoOperation starts the priority
            // step only while the variable still reads "1".
            long orgId = getOrgIdFromFilter();
            // When no organization can be found, orgId is 0 and the plan lookup filters on
            // createorg.id = 0.
            QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
            String selectProperties = "prioritymode,prioritymodel,datefieldmark";
            // 加载默认运行方案
            DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",
                    selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
            // With no default plan there is nothing to compute, so the flag is cleared and a
            // message is shown.
            if (runPlan == null) {
                getView().showMessage(ResManager.loadKDString("未找到创建组织下已审核可用的订单履约运行方案。",
                        "OrderPocessPlugin_3", CUR_PROJECT));
                formOperate.getOption().setVariableValue("orderprioritycalc", "0");
                return;
            }
            // 检查优先级应用模式
            String model = runPlan.getString("prioritymode");
            // Priority mode values as handled here: "3" means no calculation, "1" requires a date
            // field mark, "2" requires a priority model, and any other value is rejected.
            if ("3".equals(model)) { // 不应用
                getView().showTipNotification(ResManager.loadKDString("优先级应用模式为不应用，无需计算。",
                        "OrderPocessPlugin_6", CUR_PROJECT));
                formOperate.getOption().setVariableValue("orderprioritycalc", "0");
                return;
            }
            if("1".equals(model)) {  // 按订单日期
                String dateFieldMark = runPlan.getString("datefieldmark");
                if (dateFieldMark == null || dateFieldMark.isEmpty()) {
                    getView().showMessage(ResManager.loadKDString("订单日期字段未设置，请检查订单履约运行方案。", "OrderPocessPlugin_8", CUR_PROJECT));
                    formOperate.getOption().setVariableValue("orderprioritycalc", "0");
                    return;
                }
            } else if ("2".equals(model)) { // 按优先级模型
                // A priority model id of 0 is treated as not set.
                long prioritymodelId = runPlan.getLong("prioritymodel.id");
                if (prioritymodelId == 0) {
                    getView().showMessage(ResManager.loadKDString("优先级模型未设置，请检查订单履约运行方案。",
                            "OrderPocessPlugin_4", CUR_PROJECT));
                    formOperate.getOption().setVariableValue("orderprioritycalc", "0");
                    return;
                }
            } else {
                // 未知状态，也否决
                getView().showTipNotification(ResManager.loadKDString("优先级应用模式无法识别，无需计算。",
                        "OrderPocessPlugin_9", CUR_PROJECT));
                formOperate.getOption().setVariableValue("orderprioritycalc", "0");
                return;
            }
        }

        // These three checks are separate if statements after the chain, because their keys never
        // match any branch above. Each one cancels the operation when its check returns false.
        if ("materialsp".equals(operateKey)) {
            // 判断是否维护了物料供应评估方案和供应评估业务方案
            if (!checkMaterialSupplyScheme()) {
                args.setCancel(true);
            }
        }

        if ("inventoryallocate".equals(operateKey)){
            // 判断是否维护了库存分配方案
            if (!checkInventoryAllocate()) {
                args.setCancel(true);
            }
        }

        if ("produceallocate".equals(operateKey)){
            // 判断是否维护了分配应用方案
            if (!checkProduceAllocate()) {
                args.setCancel(true);
            }
        }

        // 运行：设置标记为 1 并取消操作
        if("runplan".equals(operateKey)) {
            // The runplan operation only sets the flag and is always cancelled. The full run
            // itself is started from itemClick through executeFullRunPlan.
            formOperate.getOption().setVariableValue("orderprioritycalc", "1");
            args.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 处理从工作台传来的额外过滤条件
        IFormView parentView = this.getView().getParentView();
        // Only when opened under a parent: card filters from the parent cache are added first.
        // After that, the list's current control filters are written back to the parent on every
        // setFilter call, so the parent always holds the latest ones.
        if (parentView != null) {
            // 检查卡片传来的订单状态过滤
            String cardStatusFilter = parentView.getPageCache().get("orderpool_cardStatusFilter");
            if (cardStatusFilter != null && !cardStatusFilter.isEmpty()) {
                // 添加状态过滤：订单状态名称
                QFilter statusFilter = new QFilter("orderstatus.name", "=", cardStatusFilter);
                // The card filters are one-shot. Each is removed from the parent cache right after
                // being added, so a later refresh of this list no longer applies it.
                e.addCustomQFilter(statusFilter);
                // 清除缓存，避免影响下次打开
                parentView.getPageCache().remove("orderpool_cardStatusFilter");
            }

            // 处理预警卡片指定的订单ID列表
            String warnCardIdsJson = parentView.getPageCache().get("orderpool_warnCardIds");
            if (warnCardIdsJson != null && !warnCardIdsJson.isEmpty()) {
                // The cache holds a JSON array of ids: "[11,12]" becomes id in (11, 12). The entry
                // is removed even when the array parses to an empty list.
                List<Long> warnCardIds = JSON.parseArray(warnCardIdsJson, Long.class);
                if (warnCardIds != null && !warnCardIds.isEmpty()) {
                    e.addCustomQFilter(new QFilter("id", "in", warnCardIds));
                }
                // 清除缓存，避免影响下次打开
                parentView.getPageCache().remove("orderpool_warnCardIds");
            }

            // 将列表当前的控制过滤条件存储到工作台 PageCache
            storeControlFiltersToWorkbench(parentView);
        }
    }

    /**
     * 将当前列表ControlFilters中的过滤条件存储到工作台 PageCache
     * 存储格式：[{"fieldName":"字段1","value":["值1","值2"]},{...}]
     */
    private void storeControlFiltersToWorkbench(IFormView parentView) {
        // Any failure while collecting or serializing is only logged, so building the list's
        // filter is never blocked by the write-back.
        try {
            IListView listView = (IListView) this.getView();
            ControlFilters controlFilters = listView.getControlFilters();
            if (controlFilters == null) {
                return;
            }
            Map<String, List<ControlFilter>> filterMap = controlFilters.getFiltersListMap();
            // No control filters means nothing is written, and the parent keeps whatever value it
            // held before.
            if (filterMap == null || filterMap.isEmpty()) {
                return;
            }
            // 将每个字段的过滤条件序列化为 JSON 数组
            // 跳过值为空、null 或 -1 的过滤条件
            List<Map<String, Object>> serializedFilters = new ArrayList<>(filterMap.size() * 2);
            // Every ControlFilter of every field becomes its own item, so a field with two filters
            // yields two items. For example, material.id with values [null, " ", "-1", 5] yields
            // {"fieldName":"material.id","value":[5]}.
            for (Map.Entry<String, List<ControlFilter>> entry : filterMap.entrySet()) {
                for (ControlFilter cf : entry.getValue()) {
                    if (cf == null || cf.getValue() == null || cf.getValue().isEmpty()) {
                        continue;
                    }
                    // 过滤掉 null 值和字符串 "-1" 的无效条件
                    List<Object> nonEmptyValues = new ArrayList<>(cf.getValue().size());
                    for (Object v : cf.getValue()) {
                        if (v == null) {
                            continue;
                        }
                        String strVal = String.valueOf(v).trim();
                        // The comparison is done on trimmed text, so blanks, the number -1 and the
                        // string " -1 " are all dropped as placeholder values.
                        if (strVal.isEmpty() || "-1".equals(strVal)) {
                            continue;
                        }
                        nonEmptyValues.add(v);
                    }
                    if (nonEmptyValues.isEmpty()) {
                        // 所有值都无效，跳过该过滤条件
                        continue;
                    }
                    Map<String, Object> item = new HashMap<>(4);
                    // The field name is taken from the ControlFilter itself, not from the map key
                    // it was grouped under.
                    item.put("fieldName", cf.getFieldName());
                    item.put("value", nonEmptyValues);
                    serializedFilters.add(item);
                }
            }
            // When no filter survives, the parent cache is not written, so an earlier stored value
            // stays in place.
            if (!serializedFilters.isEmpty()) {
                String json = JSON.toJSONString(serializedFilters);
                parentView.getPageCache().put("orderpool_filterQFilters", json);
            }
        } catch (Exception ex) {
            // 存储失败不影响正常流程
            log.error("存储过滤条件到工作台 PageCache 失败", ex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The priority step runs only when beforeDoOperation left the option variable at "1",
        // meaning a valid default plan with a usable priority mode was found.
        if ("orderprioritycalc".equals(operateKey)) {
            OperateOption option = formOperate.getOption();
            if ("1".equals(option.getVariableValue("orderprioritycalc"))) {
                // 订单优先级计算：按运行STEP链执行
                executeCalcByStep("kd.mmc.mps.calcnode.orderpool.OrderPoolPriorityStep",
                        ResManager.loadKDString("优先级计算", "OrderProcessPlugin_18", CUR_PROJECT));
            }
        } else if ("ordersplit".equals(operateKey)) { // 拆分
            // Splitting does its checks and opens its dialog after the operation completes, rather
            // than in beforeDoOperation.
            handleOrderSplit();
        } else if ("materialsp".equals(operateKey)) {
            // 物料供需计算：按运行STEP链执行
            executeCalcByStep("kd.mmc.mps.calcnode.orderpool.OrderPoolMaterialSupplyStep",
                    ResManager.loadKDString("物料供需计算", "OrderProcessPlugin_17", CUR_PROJECT));
        } else if ("ordersync".equals(operateKey)) {
            // 订单同步：按运行STEP链执行
            executeCalcByStep("kd.mmc.mps.calcnode.orderpool.OrderPoolGetDataStep",
                    ResManager.loadKDString("订单同步", "OrderProcessPlugin_19", CUR_PROJECT));
        } else if ("inventoryallocate".equals(operateKey)) {
            // 库存分配：按运行STEP链执行
            executeCalcByStep("kd.mmc.mps.calcnode.orderpool.OrderPoolInventoryAllocateStep",
                    ResManager.loadKDString("库存分配", "OrderProcessPlugin_20", CUR_PROJECT));
        } else if ("produceallocate".equals(operateKey)) {
            // 生产分配：按运行STEP链执行
            executeCalcByStep("kd.mmc.mps.calcnode.orderpool.OrderPoolProduceAllocateStep",
                    ResManager.loadKDString("生产分配", "OrderProcessPlugin_27", CUR_PROJECT));
        }
    }

    /**
     * 其他按钮菜单点击事件处理
     * 用于处理 itemClick 事件（如运行菜单）
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Order sync goes through invokeOperation, so it passes the operation hooks and
        // afterDoOperation starts the sync step. Runplan bypasses operations and starts the full
        // run directly.
        if ("ordersync".equals(evt.getItemKey())) {
            // 订单同步通过调用操作触发
            this.getView().invokeOperation("ordersync");
        } else if ("runplan".equals(evt.getItemKey())) {
            executeFullRunPlan();
        }
    }

    /**
     * 校验库存分配方案是否已维护
     */
    private boolean checkInventoryAllocate() {
        // Every run-plan lookup in this class uses the same four filters: createorg equal to the
        // resolved organization, status C, enable 1 and isdefaultscheme 1, loaded with loadSingle.
        long orgId = getOrgIdFromFilter();
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        String selectProperties = "number,invallocplan";
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",
                selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
        if (runPlan == null) {
            getView().showMessage(ResManager.loadKDString("未找到创建组织下已审核可用的订单履约运行方案。",
                    "OrderPocessPlugin_3", CUR_PROJECT));
            return false;
        }
        // 获取库存分配方案
        Long invAllocPlanId = runPlan.getLong("invallocplan.id");

        // 库存分配方案未维护，提示
        if (invAllocPlanId == null || invAllocPlanId == 0) {
            // An allocation plan id of null or 0 counts as not maintained. The plan number fills
            // the {0} placeholder of the message.
            String planNumber = runPlan.getString("number");
            getView().showMessage(ResManager.loadKDString("{0}订单履约运行方案，未维护库存分配方案，请确认。",
                    "OrderProcessPlugin_23", CUR_PROJECT, planNumber));
            return false;
        }
        // 库存分配方案已维护，检查选中的订单
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With a selection, each selected order must have order status CREATED, bill status C and
        // invallocate null or "N"; the first failing order stops the check. The plan organization
        // is not checked on this path.
        if (!selectedRows.isEmpty()) {
            // 有选中数据时，选中数据须满足订单状态=CREATED、单据状态=C且库存分配为空或N，否则提示并不可执行
            Object[] pkIds = selectedRows.getPrimaryKeyValues();
            String selectFields = "id,orderstatus.number,billstatus,invallocate";
            DynamicObject[] orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", selectFields,
                    new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
            for (DynamicObject order : orders) {
                String orderStatus = order.getString("orderstatus.number");
                String billStatus = order.getString("billstatus");
                String invAllocate = order.getString("invallocate");
                boolean isCreated = "CREATED".equals(orderStatus);
                boolean isAudited = "C".equals(billStatus);
                boolean notAllocated = invAllocate == null || "N".equals(invAllocate);
                if (!isCreated || !isAudited || !notAllocated) {
                    getView().showTipNotification(ResManager.loadKDString("请选择订单状态=已创建、单据状态=已审核且库存分配=否的订单履约单。",
                                    "OrderProcessPlugin_24", CUR_PROJECT));
                    return false;
                }
            }
        } else {
            // 没有选中数据时，计划组织下须存在订单状态=CREATED、单据状态=C且库存分配为空或N的订单，否则提示并不可执行
            QFilter planOrgFilter = new QFilter("org.id", "=", orgId);
            // Without a selection, candidates are counted within the plan organization. The first
            // query counts orders whose invallocate is "N", and orders from the second query add
            // one each when invallocate is null or empty. For example, 3 "N" orders and 2 blank
            // ones give 5; a count of 0 refuses the run.
            QFilter orderStatusFilter = new QFilter("orderstatus.number", "=", "CREATED");
            QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
            QFilter invAllocateN = new QFilter("invallocate", "=", "N");
            DynamicObject[] validOrdersN = BusinessDataServiceHelper.load("mps_orderpoolmodel", "id",
                    new QFilter[]{planOrgFilter, orderStatusFilter, billStatusFilter, invAllocateN});
            DynamicObject[] allOrders = BusinessDataServiceHelper.load("mps_orderpoolmodel", "id,invallocate",
                    new QFilter[]{planOrgFilter, orderStatusFilter, billStatusFilter});
            // A null result from load is counted as zero, and the second loop is skipped when its
            // result is null.
            int validCount = validOrdersN != null ? validOrdersN.length : 0;
            if (allOrders != null) {
                for (DynamicObject order : allOrders) {
                    String invAllocate = order.getString("invallocate");
                    if (invAllocate == null || invAllocate.isEmpty()) {
                        validCount++;
                    }
                }
            }
            if (validCount == 0) {
                getView().showTipNotification(ResManager.loadKDString("计划组织下不存在订单状态=已创建、单据状态=已审核且库存分配=否的订单履约单，不允许进行库存分配运算。",
                            "OrderProcessPlugin_26", CUR_PROJECT));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验物料供应评估方案和供应评估业务方案是否已维护
     *
     * @return true 已维护，false 未维护
     */
    private boolean checkMaterialSupplyScheme() {
        // Uses the same default-plan lookup as the other checks, but also reads the promise entry
        // rows for the two scheme references.
        long orgId = getOrgIdFromFilter();
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        String selectProperties = "number,name,promisepentry.materialassplan,promisepentry.supbizplan";
        // 加载默认运行方案
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",
                selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
        if (runPlan == null) {
            getView().showMessage(ResManager.loadKDString("未找到创建组织下已审核可用的订单履约运行方案。",
                    "OrderPocessPlugin_3", CUR_PROJECT));
            return false;
        }
        // 物料供应评估方案+供应业务方案
        // 获取承诺页签
        DynamicObjectCollection promiseEntry = runPlan.getDynamicObjectCollection("promisepentry");
        Long matsupplySchemeId = null;
        Long supBizPlanId = null;
        // 从承诺页签获取物料供应评估方案
        if (promiseEntry != null && !promiseEntry.isEmpty()) {
            // Only the first promise entry row is read. An empty or missing entry leaves both ids
            // null, which triggers the first message below.
            matsupplySchemeId = promiseEntry.get(0).getLong("materialassplan.id");
            supBizPlanId = promiseEntry.get(0).getLong("supbizplan.id");
        }
        // The plan number, not its name, fills the {0} placeholder of both messages.
        String planNumber = runPlan.getString("number");
        // 物料供应评估方案未维护，提示
        if (matsupplySchemeId == null || matsupplySchemeId == 0) {
            getView().showMessage(ResManager.loadKDString(
                    "{0}订单履约运行方案，未设置物料供应评估方案，执行失败",
                    "OrderProcessPlugin_21", CUR_PROJECT, planNumber));
            return false;
        }
        // 供应业务方案未维护，提示
        if (supBizPlanId == null || supBizPlanId == 0) {
            getView().showMessage(ResManager.loadKDString(
                    "{0}订单履约运行方案，未设置供应评估业务方案，执行失败",
                    "OrderProcessPlugin_22", CUR_PROJECT, planNumber));
            return false;
        }
        return true;
    }


    /**
     * 校验分配应用方案是否已维护
     */
    private boolean checkProduceAllocate() {
        long orgId = getOrgIdFromFilter();
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        String selectProperties = "number,lgallocscope_tag";
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",
                selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
        if (runPlan == null) {
            getView().showMessage(ResManager.loadKDString("未找到创建组织下已审核可用的订单履约运行方案。",
                    "OrderPocessPlugin_3", CUR_PROJECT));
            return false;
        }
        // The allocation application scheme is stored as text in lgallocscope_tag; null or empty
        // text means it is not maintained.
        String allocScopeTag = runPlan.getString("lgallocscope_tag");
        // 分配应用方案不能为空
        if (allocScopeTag == null || allocScopeTag.isEmpty()) {
            String planNumber = runPlan.getString("number");
            getView().showMessage(ResManager.loadKDString(
                    "订单履约运行方案：{0} , 未维护分配应用方案，请先维护分配应用方案后重新执行。",
                    "OrderProcessPlugin_28", CUR_PROJECT, planNumber));
            return false;
        }

        // 选中数据状态校验
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Without a selection this check passes without querying orders. With one, every selected
        // order must be CREATED with bill status C.
        if(selectedRows != null && !selectedRows.isEmpty()) {
            Object[] pkIds = selectedRows.getPrimaryKeyValues();
            if(pkIds != null && pkIds.length > 0){
                String selectFields = "id,orderstatus.number,billstatus";
                DynamicObject[] orders = BusinessDataServiceHelper.load(
                        "mps_orderpoolmodel", selectFields,
                        new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
                for (DynamicObject order : orders) {
                    String orderStatus = order.getString("orderstatus.number");
                    String billStatus = order.getString("billstatus");
                    if (!"CREATED".equals(orderStatus) || !"C".equals(billStatus)) {
                        getView().showTipNotification(ResManager.loadKDString(
                                "请选择订单状态=已创建且单据状态=已审核的订单履约单。",
                                "OrderProcessPlugin_32", CUR_PROJECT));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 获取组织id，用于查询履约运行方案
     *
     * @return 组织id，未取到时为0
     */
    private long getOrgIdFromFilter() {
            // 方式1：从业务组织（MainOrg）选中值获取
            List<Long> mainOrgIds = ((IListView) this.getView()).getSelectedMainOrgIds();
            // The first selected main organization takes precedence over any org.id control
            // filter.
            if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
                return mainOrgIds.get(0);
            }
            // 方式2：从 ControlFilters 的 org.id 过滤条件获取
            ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
            if (controlFilters == null) {
                return 0;
            }
            Map<String, List<ControlFilter>> filtersListMap = controlFilters.getFiltersListMap();
            // Falls back to the first value of the first org.id control filter, parsed from its
            // text: ["100001"] gives 100001. Anything missing yields 0, and callers then query
            // plans with createorg.id = 0.
            List<ControlFilter> orgFilters = filtersListMap.get("org.id");
            if (orgFilters == null || orgFilters.isEmpty() || orgFilters.get(0).getValue() == null || orgFilters.get(0).getValue().isEmpty()) {
                return 0;
            }
            return Long.parseLong(orgFilters.get(0).getValue().get(0).toString());
    }

    /**
     * 按运行STEP链只执行指定步骤的计算
     * 查找已审核的默认运行方案 → 检查互斥锁 → 构建needrunsteps_tag（仅目标步骤=true）→ 启动计算
     */
    private void executeCalcByStep(String targetStepClass, String title) {
        long orgId = getOrgIdFromFilter();
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        // Runlog, runstatus and createorg are loaded because runCalcWithStep updates and saves
        // this same object and reads its organization.
        String selectProperties = "isdefaultscheme,status,enable,runlog,runstatus,bussplan,createorg,number,name";

        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",
                selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
        if (runPlan == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "未找到创建组织下已审核可用的默认订单履约运行方案，请检查数据。",
                    "OrderProcessPlugin_14", CUR_PROJECT));
            return;
        }

        // 先检查僵尸运行状态并自动恢复
        OrderPoolUtils.recoverStaleRunStatus(runPlan);

        // 检查运行状态是否为运行中
        if ("1".equals(runPlan.getString("runstatus"))) {
            // The recover call runs before this test, so the test sees whatever runstatus value it
            // leaves. "1" is the same value runCalcWithStep writes when it starts a run.
            this.getView().showTipNotification(ResManager.loadKDString(
                    "该运行方案存在正在运行的计划，请等待运行结束或终止运行后再执行。",
                    "OrderProcessPlugin_15", CUR_PROJECT));
            return;
        }

        // 检查互斥锁
        checkMutexAndRunCalc(runPlan, targetStepClass, title);
    }

    /**
     * 检查互斥锁并执行STEP计算
     */
    private void checkMutexAndRunCalc(DynamicObject runPlan, String targetStepClass, String title) {
        Map<String, String> lockMap = null;
        // The try-with-resources closes the mutex. An IOException is only logged and leaves
        // lockMap null, so the calculation then proceeds as if no lock existed.
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            lockMap = mutex.getLockInfo(runPlan.getString("id"), MRP_MUTEX_GROUP_ID, "mps_orderpoolrunplan");
        } catch (IOException ioException) {
            // 获取互斥锁异常，忽略
            log.info("获取互斥锁异常");
        }
        // A non-null lock-info map means the plan is locked under the mps group, and the user gets
        // an error instead of a new run.
        if (lockMap != null) {
            // 已加锁，提示并返回
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                    "OrderProcessPlugin_16", CUR_PROJECT));
        } else {
            runCalcWithStep(runPlan, targetStepClass, title);
        }
    }

    /**
     * 按STEP链执行计算（核心方法）
     * needrunsteps_tag 仅目标步骤=true
     */
    private void runCalcWithStep(DynamicObject runPlan, String targetStepClass, String title) {
        // The creating organization is read here because its id and name are passed to startCalc.
        DynamicObject org = runPlan.getDynamicObject("createorg");
        // 初始化计算日志
        Long logId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IMRPCalcRuntimeService", "initRuntime", new Object[]{"mps_orderpool_runlog"});
        // 写入计算日志
        DynamicObject caculateLog = writeCalcLog(logId, runPlan);

        // 记录选中的订单ID，用于在needrunsteps_tag中写入_bizIds
        // 未选中数据时不包含_bizIds
        Set<Long> bizIdSet = getSelectedOrderIds();

        // 构建needrunsteps_tag：仅目标步骤=true，其余=false
        saveNeedRunSteps(runPlan, caculateLog, targetStepClass, bizIdSet);

        // 标记为运行中
        runPlan.set("runstatus", "1");
        // The log id and runstatus "1" are saved before startCalc is called. A second start on the
        // same plan is then refused by the runstatus test while this run is under way.
        runPlan.set("runlog", logId);
        SaveServiceHelper.update(new DynamicObject[]{runPlan});

        // 启动计算任务
        try {
            // startCalc receives the log id, a null, the organization id and name, the plan
            // entity, the title and the log entity. Its returned id is opened as the log form's
            // primary key; a null return fails on unboxing and falls into the catch below.
            Long evntId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                    "IMRPCalcRuntimeService", "startCalc", new Object[]{
                            caculateLog.getLong("id"), null,
                            org.getLong("id"), org.getString("name"),
                            "mps_orderpoolrunplan", title, "mps_orderpool_runlog"});
            showLogForm(evntId);
        } catch (Exception e) {
            log.error("启动订单履约计算失败，重置运行状态", e);
            // On failure only runstatus is cleared. The log record and its needrunsteps_tag,
            // written earlier, stay as they are.
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "启动计算失败，请重试。", "OrderProcessPlugin_25", CUR_PROJECT));
        }
    }

    /**
     * 构建needrunsteps_tag：仅目标步骤=true，其余=false
     */
    private void saveNeedRunSteps(DynamicObject runPlan, DynamicObject caculateLog,
                                   String targetStepClass, Set<Long> bizIdSet) {
        try {
            // 按运行STEP链构建runStepsMap
            Map<String, Boolean> needRunStepsMap = OrderPoolUtils.buildNeedRunStepsMap(runPlan);
            // An empty step map writes nothing, and the calculation then starts with no
            // needrunsteps_tag on the log.
            if (!needRunStepsMap.isEmpty()) {
                // 将所有步骤置为false
                Map<String, Object> extendedMap = new LinkedHashMap<>(needRunStepsMap);
                // The map is copied into one with Object values so the id set can sit beside the
                // flags. LinkedHashMap keeps the source map's iteration order, and every step is
                // forced to false first.
                for (Map.Entry<String, Object> entry : extendedMap.entrySet()) {
                    entry.setValue(Boolean.FALSE);
                }
                // 仅目标步骤=true
                if (extendedMap.containsKey(targetStepClass)) {
                    // If the target class is not a key in the map, every step stays false. For
                    // example, {A:true, B:true, C:false} with target B and selected ids {101, 102}
                    // is written as {"A":false,"B":true,"C":false,"_bizIds":[101,102]}.
                    extendedMap.put(targetStepClass, Boolean.TRUE);
                }
                // 写入选中订单ID，未选中数据时不包含_bizIds
                if (bizIdSet != null && !bizIdSet.isEmpty()) {
                    extendedMap.put("_bizIds", bizIdSet);
                }
                String json = JSON.toJSONString(extendedMap);
                caculateLog.set("needrunsteps_tag", json);
                SaveServiceHelper.update(caculateLog);
            }
        } catch (Exception e) {
            // Any failure is only logged, so the plan is still marked running and the calculation
            // is still started.
            log.error("保存needrunsteps_tag失败", e);
        }
    }

    /**
     * 从列表选中行获取订单ID
     */
    private Set<Long> getSelectedOrderIds() {
        // LinkedHashSet drops duplicates and keeps the selection order. Long keys are taken as
        // they are, String keys are parsed, and other key types are skipped. An exception part-way
        // through returns the ids gathered so far.
        Set<Long> bizIdSet = new LinkedHashSet<>();
        try {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                for (Object pkId : selectedRows.getPrimaryKeyValues()) {
                    if (pkId instanceof Long) {
                        bizIdSet.add((Long) pkId);
                    } else if (pkId instanceof String) {
                        bizIdSet.add(Long.parseLong((String) pkId));
                    }
                }
            }
        } catch (Exception e) {
            log.error("获取选中订单ID失败", e);
        }
        return bizIdSet;
    }

    /**
     * 写入计算日志
     */
    private DynamicObject writeCalcLog(Long ctxId, DynamicObject runPlan) {
        // ctxId is the id returned by initRuntime; the log record is loaded by that primary key
        // and then filled in.
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, "mps_orderpool_runlog");
        DynamicObject org = runPlan.getDynamicObject("createorg");
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        // clearstatus is set from a char literal, while the other status fields are set from
        // strings.
        caculateLog.set("clearstatus", 'A');
        caculateLog.set("plantype", ResManager.loadKDString("订单履约", "OrderProcessPlugin_30", CUR_PROJECT));
        caculateLog.set("plangram", runPlan.getLong("id"));
        caculateLog.set("programname", runPlan.getString("name"));
        caculateLog.set("programnumber", runPlan.getString("number"));
        caculateLog.set("plangramentity", "mps_orderpoolrunplan");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        // Records the display name and form id of the current list form as the operating mode of
        // the run.
        caculateLog.set("operatmode", this.getView().getFormShowParameter().getFormName());
        caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
        caculateLog.set("runtype", "ORDERPOOL");
        // A number is assigned only when the log has none. It comes from the code rule under the
        // request's organization, with the record id as text used as the fallback when the rule
        // returns nothing.
        if (caculateLog.getString("number") == null || "".equals(caculateLog.getString("number"))) {
            String number = CodeRuleServiceHelper.getNumber("mps_orderpool_runlog",
                    caculateLog, String.valueOf(RequestContext.get().getOrgId()));
            if (StringUtils.isNotEmpty(number)) {
                caculateLog.set("number", number);
            } else {
                caculateLog.set("number", caculateLog.getString("id"));
            }
        }
        // The log is saved before it is returned, so the needrunsteps update and startCalc both
        // work on a persisted record.
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }

    /**
     * 展示计算结果
     */
    private void showLogForm(long id) {
        // Opens the run log in edit mode on a new main tab, passing the id both as primary key and
        // as the custom parameter id.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mps_orderpool_runlog");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 全量执行运行方案（用于"运行"菜单）
     * 执行全部步骤的计算
     */
    private void executeFullRunPlan() {
        // Uses the same plan lookup and running-state checks as executeCalcByStep, but does the
        // mutex check inline and then starts every step.
        long orgId = getOrgIdFromFilter();
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        String selectProperties = "isdefaultscheme,status,enable,runlog,runstatus,bussplan,createorg,number,name";

        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",
                selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
        if (runPlan == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "未找到创建组织下已审核可用的默认订单履约运行方案，请检查数据。",
                    "OrderProcessPlugin_14", CUR_PROJECT));
            return;
        }

        // 先检查僵尸运行状态并自动恢复
        OrderPoolUtils.recoverStaleRunStatus(runPlan);

        // 检查运行状态是否为运行中
        if ("1".equals(runPlan.getString("runstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "该运行方案存在正在运行的计划，请等待运行结束或终止运行后再执行。",
                    "OrderProcessPlugin_15", CUR_PROJECT));
            return;
        }

        // 检查互斥锁
        Map<String, String> lockMap = null;
        // As in checkMutexAndRunCalc, an IOException from the mutex only logs and lets the run
        // proceed.
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            lockMap = mutex.getLockInfo(runPlan.getString("id"), MRP_MUTEX_GROUP_ID, "mps_orderpoolrunplan");
        } catch (IOException ioException) {
            log.info("获取互斥锁异常");
        }
        if (lockMap != null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                    "OrderProcessPlugin_16", CUR_PROJECT));
        } else {
            runFullCalc(runPlan);
        }
    }

    /**
     * 全量执行计算（执行全部步骤）
     */
    private void runFullCalc(DynamicObject runPlan) {
        // Follows the same order as runCalcWithStep. The difference is that the step map is saved
        // as built, without _bizIds, so the full run ignores the list selection.
        DynamicObject org = runPlan.getDynamicObject("createorg");
        // 初始化计算日志
        Long logId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IMRPCalcRuntimeService", "initRuntime", new Object[]{"mps_orderpool_runlog"});
        // 写入计算日志
        DynamicObject caculateLog = writeCalcLog(logId, runPlan);

        // 保存所有步骤needrunsteps_tag
        saveAllNeedRunSteps(runPlan, caculateLog);

        // 标记为运行中
        runPlan.set("runstatus", "1");
        runPlan.set("runlog", logId);
        SaveServiceHelper.update(new DynamicObject[]{runPlan});

        // 启动计算任务
        try {
            // The title is fixed for full runs, whereas single-step runs pass the step's own
            // title.
            String title = ResManager.loadKDString("订单履约运行", "OrderProcessPlugin_31", CUR_PROJECT);
            Long evntId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                    "IMRPCalcRuntimeService", "startCalc", new Object[]{
                            caculateLog.getLong("id"), null,
                            org.getLong("id"), org.getString("name"),
                            "mps_orderpoolrunplan", title, "mps_orderpool_runlog"});
            showLogForm(evntId);
        } catch (Exception e) {
            log.error("启动订单履约计算失败，重置运行状态", e);
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "启动计算失败，请重试。", "OrderProcessPlugin_25", CUR_PROJECT));
        }
    }

    /**
     * 保存所有步骤needrunsteps_tag（用于全量执行）
     */
    private void saveAllNeedRunSteps(DynamicObject runPlan, DynamicObject caculateLog) {
        try {
            // The map is written exactly as buildNeedRunStepsMap returns it; an empty map or a
            // failure leaves the log without needrunsteps_tag.
            Map<String, Boolean> needRunStepsMap = OrderPoolUtils.buildNeedRunStepsMap(runPlan);
            if (!needRunStepsMap.isEmpty()) {
                String json = JSON.toJSONString(needRunStepsMap);
                caculateLog.set("needrunsteps_tag", json);
                SaveServiceHelper.update(caculateLog);
            }
        } catch (Exception e) {
            log.error("保存needrunsteps_tag失败", e);
        }
    }

    private void handleOrderSplit() {
        // The permission item id is an empty string when no item with number ORDER_SPLIT exists.
        String permItem = getPermItemId("ORDER_SPLIT");
        String entityTypeId = "mps_orderpoolmodel";
        String appId = AppMetadataCache.getAppInfo("mps").getId();
        // Without split permission the method returns silently, with no message to the user.
        if (!checkPermission(appId, "mps_orderpoolmodel", permItem)) {
            return;
        }

        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // An empty selection returns without a message, while more than one row gets a tip.
        if (selectedRows.isEmpty()) {
            return;
        }

        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持单条数据拆分。", "OrderPocessPlugin_0", CUR_PROJECT));
            return;
        }

        Object pkId = selectedRows.getPrimaryKeyValues()[0];
        // Loads the full order by primary key, so the dotted path orderstatus.number can be read
        // from it below.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(pkId, "mps_orderpoolmodel");

        // Splitting needs bill status A and order status CREATED, the reverse of the audited
        // status that the calculation checks require.
        if (!"A".equals(order.get("billstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("单据状态为暂存才允许拆分，请重新选择。", "OrderPocessPlugin_1", CUR_PROJECT));
            return;
        }

        if (!"CREATED".equals(order.get("orderstatus.number"))) {
            this.getView().showTipNotification(ResManager.loadKDString("订单状态为已创建才允许拆分，请重新选择。", "OrderPocessPlugin_7", CUR_PROJECT));
            return;
        }


        String opKey = "ordersplit";
        // 加锁
        boolean lockAcquired = getlock((Long) pkId, entityTypeId, opKey);
        if (!lockAcquired) {
            return;
        }
        this.getView().getPageCache().put(CALLBACK_KEY_ORDER_SPLIT, String.valueOf(pkId));

        try {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mps_ordersplit");
            // The split form receives the order id through the custom parameter id.
            showParameter.setCustomParam("id", order.get("id"));

            CloseCallBack callBack = new CloseCallBack(this, CALLBACK_KEY_ORDER_SPLIT);
            showParameter.setCloseCallBack(callBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } catch (Exception e) {
            // 异常时释放锁
            closelock((Long) pkId, entityTypeId, opKey);
            this.getView().showErrorNotification("Failed to open mps_ordersplit form.");
        }
    }

    private boolean handleConfirmOrUnconfirm(boolean isConfirm) {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Both confirm and unconfirm need at least one selected row; with none, the user gets a
        // tip and the operation is cancelled.
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行数据。", "OrderProcessPlugin_8", CUR_PROJECT));
            return false;
        }

        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // Only the fields that the two checks and the keys need are loaded for the selected
        // orders.
        String selectFields = "id,billstatus,actsbmtdate,actshipdate,expectsbmtdate,billno";
        DynamicObject[] orders = BusinessDataServiceHelper.load(
                "mps_orderpoolmodel", selectFields, new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});

        List<DynamicObject> validOrders = new ArrayList<>();
        int invalidCount = 0;
        // Confirm accepts audited orders (status C) that have an expected submit date. Unconfirm
        // accepts confirmed orders (status D) that have neither an actual submit date nor an
        // actual ship date.
        for (DynamicObject order : orders) {
            String billStatus = order.getString("billstatus");
            if (isConfirm) { // 订单确认校验
                boolean statusOk = "C".equals(billStatus); // 已审核
                boolean promiseDateOk = order.getDate("expectsbmtdate") != null; // 承诺交单日期不为空
                if (statusOk && promiseDateOk) {
                    validOrders.add(order);
                } else {
                    invalidCount++;
                }
            } else { // 取消确认校验
                boolean statusOk = "D".equals(billStatus); // 已确认
                boolean actSbmtDateEmpty = order.getDate("actsbmtdate") == null; // 实际交单日期为空
                boolean actShipDateEmpty = order.getDate("actshipdate") == null; // 实际发货日期为空
                if (statusOk && actSbmtDateEmpty && actShipDateEmpty) {
                    validOrders.add(order);
                } else {
                    invalidCount++;
                }
            }
        }

        // When every loaded order fails, a tip is shown and the operation is cancelled. If no
        // orders load at all, both counts are zero and the operation proceeds.
        if (validOrders.isEmpty() && invalidCount > 0) {
            if (isConfirm) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据不符合单据状态为已审核且承诺交单日期不为空的条件，不允许订单确认。",
                        "OrderProcessPlugin_9", CUR_PROJECT));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据不符合单据状态=已确认且实际交单日期和实际发货日期为空的条件，不允许取消确认。",
                        "OrderProcessPlugin_10", CUR_PROJECT));
            }
            return false;
        }

        // With a mix, the valid ids are cached as comma-separated text and the user is asked. For
        // example, 5 selected with 2 invalid caches the 3 valid ids and shows a message with {0} =
        // 2.
        if (invalidCount > 0) {
            String callbackKey = isConfirm ? CONFIRM_CALLBACK : UNCONFIRM_CALLBACK;
            List<Long> validIds = validOrders.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
            String idsStr = validIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getView().getPageCache().put(callbackKey, idsStr);

            String msg;
            if (isConfirm) {
                msg = ResManager.loadKDString("存在{0}条不符合单据状态为已审核且承诺交单日期不为空的数据，不允许订单确认，是否继续订单确认其他数据?", "OrderProcessPlugin_11", CUR_PROJECT,
                        String.valueOf(invalidCount));
            } else {
                msg = ResManager.loadKDString("存在{0}条不符合单据状态=已确认且实际交单日期和实际发货日期为空的数据，不允许取消确认，是否继续取消确认其他数据?",
                        "OrderProcessPlugin_12", CUR_PROJECT, String.valueOf(invalidCount));
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener(callbackKey, this);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
            // Returning false cancels the current run. The operation is invoked again only if the
            // user answers Yes in confirmCallBack.
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRM_CALLBACK.equals(callBackId) || UNCONFIRM_CALLBACK.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                boolean isConfirm = CONFIRM_CALLBACK.equals(callBackId);
                String opKey = isConfirm ? "confirm" : "unconfirm";
                // Only the cached valid orders stay selected, so the operation runs on them alone.
                BillList billList = this.getView().getControl("billlistap");
                List<String> validIds = Arrays.asList(this.getView().getPageCache().get(callBackId).split(","));
                for (Object pkId : billList.getSelectedRows().getPrimaryKeyValues()) {
                    if (!validIds.contains(String.valueOf(pkId))) {
                        billList.removeSelectRow(String.valueOf(pkId));
                    }
                }
                // Invoking the operation again sends it back through beforeDoOperation and its
                // checks.
                this.getView().invokeOperation(opKey);
            }
            // The cached ids are removed whatever the answer was.
            this.getView().getPageCache().remove(callBackId);// 清除缓存
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CALLBACK_KEY_ORDER_SPLIT.equals(closedCallBackEvent.getActionId())) {
            // The lock is released for the order that handleOrderSplit locked, also when the split
            // form returns no data.
            Object pkId = Long.valueOf(this.getView().getPageCache().get(CALLBACK_KEY_ORDER_SPLIT));
            String entityTypeId = "mps_orderpoolmodel";
            String opKey = "ordersplit";
            if (pkId != null) {
                closelock((Long) pkId, entityTypeId, opKey);
            }
            // The list is refreshed every time the split dialog closes, with or without return
            // data.
            this.getView().invokeOperation("refresh");
        }
    }

    // 校验用户是否拥有某操作的权限
    private static boolean checkPermission(String appid, String formId, String permissionItemId) {

        // Checks the current user against the request's organization; only a result of 1 counts as
        // permitted, and any other value denies.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int result = PermissionServiceHelper.checkPermission(userId, RequestContext.get().getOrgId(), appid, formId,
                permissionItemId);
        return result == 1;
    }

    /**
     * 根据权限项编码获取权限项ID
     *
     * @param permItemNum 权限项编码
     * @return 权限项ID，未找到时为空字符串
     */
    private String getPermItemId(String permItemNum) {
        String permItemId = "";
        // Looks the permission item up by its number and returns its id as text.
        DynamicObject permPermitem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number",
                new QFilter("number", "=", permItemNum).toArray());
        if (permPermitem != null) {
            permItemId = permPermitem.getString("id");
        }
        return permItemId;
    }

    /**
     * 单据解锁
     *
     * @param objid      数据项标识ID
     * @param entityname 实体编码
     * @param opKey      操作标识
     */
    private static void closelock(Long objid, String entityname, String opKey) {
        // The release uses the same entity, operation key and id text that getlock registered, so
        // the two must be called with identical arguments.
        MutexHelper.release(entityname, opKey, String.valueOf(objid));
    }

    /**
     * 单据加锁
     *
     * @param objid      数据项标识ID
     * @param entityname 实体编码
     * @param opKey      操作标识
     * @return 是否加锁成功
     */
    private static boolean getlock(Long objid, String entityname, String opKey) {
        // Builds a strict lock keyed by operation, entity and data id; the return value tells
        // whether MutexHelper granted it.
        MutexLockInfo info = new MutexLockInfo();
        info.setOperationKey(opKey);
        info.setEntityNumber(entityname);
        info.setDataObjId(String.valueOf(objid));
        info.setStrict(true);
        StringBuilder msg = new StringBuilder();
        return MutexHelper.require(info, msg);
    }
}
