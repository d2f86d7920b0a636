/*
 * Supports the order-promise list (mps_orderpoolpromise): when the filter panel initialises, it
 * copies the parent page's cached filter scheme or filter values into this list, cloning the
 * parent's scheme into a same-named scheme owned by the current user. Clicking the
 * promise-analysis status cell takes a strict mutex on the order, stores the order id in page
 * cache and opens the analysis form; that form's close callback releases the lock and refreshes
 * the list. Clicking the reserve-detail cell opens the reserve records whose ids are parsed from
 * the order's JSON tag. The orderpromise operation is first gated by a check of the organisation's
 * default run plan; afterwards a run log is written, the plan is marked running and the
 * calculation is dispatched for the selected orders.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;

/**
 * 订单承诺列表插件
 * 功能：订单数据列表展示与操作控制插件，支持承诺分析、计算、锁定等核心功能
 */
public class OrderPoolPromiseListPlugin extends AbstractListPlugin {
    // ========== 日志记录 ==========
    private static final Log logger = LogFactory.getLog(OrderPoolPromiseListPlugin.class);  // 日志记录器

    // ========== 常量定义 ==========
    private static final String APPPARAM = "mmc-mps-formplugin";  // 多语言资源所属应用
    /**
     * 单据列表
     *
     */
    private final String billListAp = "billlistap";               // 单据列表控件标识符
    /**
     * Action id given to the CloseCallBack when the analysis form opens, followed by the order id;
     * closedCallBack matches on it to know that an analysis tab, and for which order, has closed.
     */
    private static final String CALLBACK_KEY = "PROMISE_ANALYSIS_CALLBACK";  // 承诺分析表单关闭回调key
    /**
     * Operation key used both when the order mutex is taken and when it is released, so both calls
     * name the same lock slot.
     */
    private static final String LOCK_OP_KEY = "promiseanalysis";  // 分布式锁操作key
    /**
     * Page cache key, followed by the order id, for the id of an order locked by an analysis click,
     * stored as a decimal string. It is written before the form opens and removed once the lock is
     * released, so each open analysis tab keeps its own entry.
     */
    private static final String CACHE_LOCKED_ORDER_ID = "promiseLockedOrderId";  // 页面缓存-已锁定订单ID

    // ========== 互斥控制常量 ==========
    private static final String MRP_MUTEX_GROUP_ID = "mmc.mps";  // MRP运算互斥组ID
    /**
     * Class name of the only step switched on in needrunsteps_tag; saveNeedRunSteps sets it to
     * true only if the map built from the run plan already has this key.
     */
    private static final String TARGET_STEP_CLASS = "kd.mmc.mps.calcnode.orderpool.OrderPoolScheduleStep";  // 目标计算步骤类
    /**
     * Bill form id of the list opened by the reserve-detail link.
     */
    private static final String MSMOD_RESERVE_RECORD = "msmod_reserve_record";  // 预留记录表名

    // ========== 重写方法 ==========

    /**
     * 过滤容器初始化：使用父页面页面缓存中的过滤方案或过滤值初始化本页面的过滤面板
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Runs after the base initialisation, so the scheme id and cached values set below are the
        // last ones written to the container.
        super.filterContainerInit(args);
        // 加载父页面的过滤信息（包括方案数据、列字段作为默认数据）
        applySyncedFilterValues(args);
    }

    /**
     * Reads orderpool_filterValues and orderpool_filterSchemeId from the parent page cache. A
     * scheme id takes precedence. Serialised values are used directly only when there is no scheme
     * id; otherwise they serve only as the fallback when the scheme cannot be synced. Any
     * exception is logged and swallowed, so a bad cache entry does not stop filter initialisation.
     */
    private void applySyncedFilterValues(FilterContainerInitArgs args) {
        try {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }

            String serializedValues = parentView.getPageCache().get("orderpool_filterValues");
            String schemeId = parentView.getPageCache().get("orderpool_filterSchemeId");

            // 如果都没有，不处理
            if ((serializedValues == null || serializedValues.isEmpty()) &&
                    (schemeId == null || schemeId.isEmpty())) {
                // Empty strings count as absent for both keys, just like null.
                return;
            }

            // filtercontainerap is the list's filter panel; without it there is nothing to fill.
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            if (filterContainer == null) {
                return;
            }

            // 仅处理订单承诺的过滤容器
            if ("mps_orderpoolpromise".equals(filterContainer.getBillFormId())) {
                // When both a scheme id and values are cached, only the scheme path runs; the
                // values are then used only if syncing the scheme returns null.
                if (schemeId != null && !schemeId.isEmpty()) {
                    // 父页面有方案ID：将方案同步到订单承诺实体并应用
                    applySchemeFilter(filterContainer, schemeId, serializedValues);
                }

                else if (serializedValues != null && !serializedValues.isEmpty()) {
                    // 没有方案，直接把临时筛选值送入容器
                    FilterContainerFilterValues filterValues =FilterContainerFilterValues.deSerialize(serializedValues);
                    // A set that deserialises but is empty is ignored, leaving the container's own
                    // defaults in place.
                    if (filterValues != null && !filterValues.isEmpty()) {
                        filterContainer.setCachedFilterValues(filterValues);
                        // Column defaults are set only on this no-scheme path; on the scheme path
                        // the scheme supplies the conditions.
                        applyFilterColumnDefaultValues(args, filterValues);
                    }
                }
                return ;
            }
        }
        catch (Exception e) {
            // Errors are only logged; the list still opens with its own filters.
            logger.error("应用同步过滤面板信息失败", e);
        }
    }

    /**
     * 应用方案ID过滤
     *
     * @param filterContainer 过滤容器
     * @param sourceSchemeId 父页面的方案ID
     * @param serializedValues 序列化的过滤值（方案同步失败时使用）
     */
    private void applySchemeFilter(FilterContainer filterContainer, String sourceSchemeId, String serializedValues) {
        // Gets back the id of a scheme of this form owned by the current user, or null on any
        // failure.
        String targetSchemeId = syncSchemeToPromiseEntity(sourceSchemeId, filterContainer);
        if (targetSchemeId != null && !targetSchemeId.isEmpty()) {
            filterContainer.setSchemeId(targetSchemeId);
            // After switching to the synced scheme, the cached values are replaced with an empty
            // set, leaving the scheme as the source of conditions.
            filterContainer.setCachedFilterValues(new FilterContainerFilterValues());
        }
        else if (serializedValues != null && !serializedValues.isEmpty()) {
            // Fallback when the scheme could not be synced: the raw values go into the container.
            // Unlike the no-scheme path, column default values are not set here.
            FilterContainerFilterValues filterValues = FilterContainerFilterValues.deSerialize(serializedValues);
            if (filterValues != null && !filterValues.isEmpty()) {
                filterContainer.setCachedFilterValues(filterValues);
            }
        }
    }

    // 方案编码在这里即方案名称(schemeName)。
    // 在当前用户的订单承诺方案中查找同名方案：存在则用源方案数据覆盖，不存在则新建同名方案。
    private String syncSchemeToPromiseEntity(String sourceSchemeId, FilterContainer filterContainer) {
        // Matches on the trimmed scheme name: a target scheme matches when its trimmed name equals
        // the source's trimmed name. Every failure is logged and returns null rather than
        // throwing.
        try {
            kd.bos.list.query.SchemeQuery schemeQuery = new kd.bos.list.query.SchemeQuery();

            //第一步：找到源方案，提取【方案编码】
            FilterScheme sourceScheme = schemeQuery.getScheme(sourceSchemeId);
            if (sourceScheme == null) {
                logger.error("订单承诺: 源方案不存在, schemeId={}", sourceSchemeId);
                return null;
            }

            // A whitespace-only name trims to empty and ends the sync, because matching needs a
            // non-blank name.
            String schemeCode = sourceScheme.getSchemeName() != null ?
                    sourceScheme.getSchemeName().trim() : null;
            if (schemeCode == null || schemeCode.isEmpty()) {
                logger.error("订单承诺: 源方案编码为空, schemeId={}", sourceSchemeId);
                return null;
            }

            // 第二步：获取订单承诺当前用户下的所有方案
            String promiseFormId = "mps_orderpoolpromise";
            // The user id is a string here. It selects the target schemes and is later parsed to
            // long as the owner of a new scheme.
            String userIdStr = RequestContext.get().getUserId();

            List<FilterScheme> targetSchemes = schemeQuery.getScheme(promiseFormId, userIdStr);

            FilterScheme existingScheme = null;
            // 第三步：遍历判断当前用户下是否有相同编码的方案
            if (targetSchemes != null) {
                // The first match wins; if several of the user's schemes share the name, the later
                // ones are left untouched.
                for (FilterScheme s : targetSchemes) {
                    // 比较方案名称是否与目标方案编码一致
                    String name = s.getSchemeName();
                    String tName = (name != null) ? name.trim() : null;
                    if (schemeCode.equals(tName)) {
                        existingScheme = s;
                        break;
                    }
                }
            }

            // A single FilterModel bound to mps_orderpoolpromise saves either the updated scheme
            // or the new one.
            kd.bos.filter.FilterModel filterModel = new kd.bos.filter.FilterModel();
            filterModel.setFormId(promiseFormId);

            // 第四步：处理方案保存逻辑 (只有不存在时才新增)
            if (existingScheme != null) {
                // 【状态：存在】--> 复用该方案，直接用源方案的数据将其覆盖
                existingScheme.setScheme(sourceScheme.getScheme());
                // The existing scheme keeps its id, name and flags. Only its condition data and
                // entry entity are replaced, so repeated syncs reuse one scheme instead of piling
                // up copies.
                existingScheme.setEntryEntity(sourceScheme.getEntryEntity());
       
                StringBuilder error = new StringBuilder();
                // For an update, failure is judged only by the error buffer; the boolean return
                // value is not read.
                filterModel.saveScheme(existingScheme, error);
                if (error.length() > 0) {
                    logger.error("订单承诺: 更新同编码方案失败, code={}, error={}", schemeCode, error);
                    return null;
                }
                logger.error("订单承诺: 复用同编码方案, schemeId={}, code={}", existingScheme.getId(), schemeCode);
                return existingScheme.getId();
            } else {
                // 【状态：不存在】--> 新增一个该编码的方案，并复制源方案的数据
                FilterScheme newScheme = new FilterScheme();
                newScheme.setFormId(promiseFormId);

                // 设置方案名称为页面传过来的方案编码
                newScheme.setSchemeName(schemeCode);

                // 复制源方案的数据
                newScheme.setScheme(sourceScheme.getScheme());
                newScheme.setEntryEntity(sourceScheme.getEntryEntity());

                // A non-numeric user id makes parseLong throw; the outer catch turns that into
                // null.
                newScheme.setUserId(Long.parseLong(userIdStr));
                // The new scheme is private to the user and is not default, not fixed and not used
                // for F7 selection.
                newScheme.setDefault(false);
                newScheme.setShare(false);
                newScheme.setFixed(false);
                newScheme.setF7(false);

                StringBuilder error = new StringBuilder();
                // Creation counts as failed if saveScheme returns false or writes anything to the
                // error buffer.
                boolean success = filterModel.saveScheme(newScheme, error);
                if (!success || error.length() > 0) {
                    logger.error("订单承诺: 创建同编码方案失败, code={}, error={}", schemeCode, error);
                    return null;
                }
                logger.error("订单承诺: 已创建同编码方案, schemeId={}, code={}", newScheme.getId(), schemeCode);
                return newScheme.getId();
            }
        } catch (Exception e) {
            logger.error("订单承诺: 同步方案到订单承诺实体失败", e);
            return null;
        }
    }

    /**
     * 用父页面的过滤值设置本页面过滤列的默认值
     *
     * @param args 过滤容器初始化参数
     * @param filterValues 反序列化后的过滤值对象
     */
    private void applyFilterColumnDefaultValues(FilterContainerInitArgs args, FilterContainerFilterValues filterValues) {
        // createMapFilterValues() 将过滤值解析为 Map 结构
        Map<String, List<Map<String, List<Object>>>> filterMap = filterValues.createMapFilterValues();

        // 分别处理三个区域的过滤列
        setColumnDefaultValues(args.getCommonFilterColumns(), filterMap);   // 普通过滤
        // The same value map is applied to all three areas, so a field that appears in more than
        // one area gets the default in each.
        setColumnDefaultValues(args.getFastFilterColumns(), filterMap);     // 快捷过滤
        setColumnDefaultValues(args.getSchemeFilterColumns(), filterMap);   // 方案过滤

        logger.error("订单承诺: 已设置过滤列默认值");
    }

    /**
     * 按字段名为过滤列设置默认值（组织相关字段除外）
     */
    private void setColumnDefaultValues(List<FilterColumn> filterColumns,
                                        Map<String, List<Map<String, List<Object>>>> filterMap) {
        // A null column list or a null value map means there is nothing to apply.
        if (filterColumns == null || filterMap == null) {
            return;
        }

        // 遍历所有过滤条件类型
        for (List<Map<String, List<Object>>> filterList : filterMap.values()) {
            if (filterList == null) {
                continue;
            }
            // 遍历每个过滤项
            for (Map<String, List<Object>> filterValue : filterList) {
                // Each filter item maps FieldName and Value to lists. Items missing either list,
                // or with an empty list, are skipped.
                List<Object> fieldNames = filterValue.get("FieldName");
                List<Object> values = filterValue.get("Value");

                if (fieldNames == null || fieldNames.isEmpty()
                        || values == null || values.isEmpty()) {
                    continue;
                }

                // 取第一个字段名
                String fieldName = fieldNames.get(0).toString();
                // 跳过组织相关字段
                if (fieldName.toLowerCase().contains("org")) {
                    // The test is a substring match on the lower-cased name, so org.id and
                    // createorg.name are both skipped, and organisation columns keep whatever
                    // default this page gives them.
                    continue;
                }
                // 查找对应的过滤列并设置默认值
                for (FilterColumn filterColumn : filterColumns) {
                    // Exact, case-sensitive match against the column's filter field name; only the
                    // first matching column in the list receives the values.
                    if (fieldName.equals(filterColumn.getFilterFieldName())) {
                        try {
                            // The whole Value list is passed, so a multi-value condition carries
                            // over as one default set.
                            filterColumn.setDefaultValues(values);
                        } catch (Exception e) {
                            // 单个字段失败不影响其他字段
                            logger.error("订单承诺: 设置字段 {} 默认值失败，跳过: {}", fieldName, e.getMessage());
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 设置过滤条件事件：仅调用父类逻辑。
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
    }

    /**
     * 超链接点击事件：处理"承诺分析状态"字段的点击操作，打开订单承诺分析表单
     * 流程：锁定订单 -> 打开分析表单 -> 关闭回调中解锁
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (args == null || args.getFieldName() == null) {
            return;
        }
        // 点击"预留详情"打开预留记录列表
        if ("reservedetail".equals(args.getFieldName())) {
            handleReserveDetailClick(args);
            return;
        }
        // 不是承诺分析状态，直接返回
        if (!"promiseanalysisstatus".equals(args.getFieldName())) {
            return;
        }
        // 取消默认的点击事件
        args.setCancel(true);
        // The event is cast to BillListHyperLinkClickEvent to reach the clicked row. The primary
        // key is cast to Long, and a null or 0 id ends the handler.
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();

        // 获取当前行的订单ID
        Long orderId = (Long)currentRow.getPrimaryKeyValue();
        if (orderId == null || orderId == 0L) {
            return;
        }
        // The list's entity id is used both to load the order and as the entity number when the
        // lock is taken.
        String entityId = this.getListViewEntityTypeId();
        // 检查actshipdate，实际发货日期
        DynamicObject order = BusinessDataServiceHelper.loadSingle(entityId,"id,actshipdate",
                new QFilter[]{new QFilter("id", "=", orderId)});
        if (order == null) {
            return;
        }

        // 如果已发货，则不允许承诺分析
        if (order.getDate("actshipdate") != null) {
            // Any value in actshipdate refuses the analysis; no lock is taken in that case.
            this.getView().showTipNotification(ResManager.loadKDString("订单已发货，承诺分析数据已失效。如需了解履约详情，请查看【订单履约跟踪】。", "OrderPoolPromiseListPlugin_1", APPPARAM));
            return;
        }

        // 打开表单前，先锁定订单
        boolean lockAcquired = this.getlock(orderId, entityId,LOCK_OP_KEY);
        // A strict mutex on entity, promiseanalysis and order id. If it cannot be acquired, only a
        // tip is shown and no form opens.
        if (!lockAcquired) {
            this.getView().showTipNotification(ResManager.loadKDString("锁定订单失败，请稍后重试。", "OrderPoolPromiseListPlugin_0", APPPARAM));
            return;
        }

        // 缓存当前锁定订单ID到页面缓存，供表单关闭后释放该订单的锁
        this.getPageCache().put(CACHE_LOCKED_ORDER_ID + orderId, String.valueOf(orderId));
        // 打开承诺分析表单
        BillShowParameter showParameter = new BillShowParameter();
        // The analysis form opens as a new main tab in add-new mode and receives the order id as
        // the string custom parameter orderpoolId.
        showParameter.setFormId("mps_orderpromiseanalysis");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("orderpoolId", String.valueOf(orderId));
        // This callback, bound to this plugin under CALLBACK_KEY and the order id, is what later
        // releases the lock; without it the lock taken above would not be released by this class.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY + orderId));
        this.getView().showForm(showParameter);
    }

    /**
     * 表单关闭回调事件：标签页关闭时自动解锁订单并刷新列表显示
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the analysis form's close is handled here; other callbacks stop at the base class.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.startsWith(CALLBACK_KEY)) {
            String lockedOrderKey = CACHE_LOCKED_ORDER_ID + actionId.substring(CALLBACK_KEY.length());
            String lockedOrderId = this.getPageCache().get(lockedOrderKey);
            // With no cached id there is nothing to release, but the list is still refreshed.
            if (lockedOrderId != null) {
                // Release uses the list's entity, LOCK_OP_KEY and the cached id, as the lock was taken.
                // The cache key is removed afterwards, so a later close does not release again.
                closelock(Long.parseLong(lockedOrderId), this.getListViewEntityTypeId(), LOCK_OP_KEY);
                this.getPageCache().remove(lockedOrderKey);
            }
            //使计划状态列自动更新。
            BillList bl = this.getView().getControl(billListAp);
            // The refresh runs whether or not a lock was found.
            bl.refresh();
        }
    }

    /**
     * 处理"预留详情"字段的点击操作
     * 从reserveinfo_tag字段解析预留ID的json数据，得到预留记录ID列表
     * 打开按这些ID过滤的预留记录列表
     */
    private void handleReserveDetailClick(HyperLinkClickArgs args) {
        // Cancels the default link action, then resolves the clicked order the same way as the
        // analysis link.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        // 获取当前行的订单ID
        Long orderId = (Long)currentRow.getPrimaryKeyValue();
        if (orderId == null || orderId == 0L) {
            return;
        }
        // 加载订单数据，获取reserveinfo_tag字段（预留ID的json数据）
        String entityId = this.getListViewEntityTypeId();
        // Only id and reserveinfo_tag are loaded.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(entityId, "id,reserveinfo_tag",
                new QFilter[]{new QFilter("id", "=", orderId)});
        if (order == null) {
            return;
        }
        Object reserveInfoTagValue = order.get("reserveinfo_tag");
        // A null or blank tag and a tag that yields no ids both end with the same tip.
        if (reserveInfoTagValue == null || reserveInfoTagValue.toString().trim().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到预留记录数据。", "OrderPoolBoardFiledPlugin_6", APPPARAM));
            return;
        }
        // 从reserveinfo_tag解析json数据，提取预留ID列表
        List<Long> reserveRecordIds = new ArrayList<>(4);
        try {
            // The tag is a JSON object whose keys are reserve record ids; the values are never
            // read. Example: {"101":5,"abc":1,"0":2} yields [101], because "abc" fails parsing and
            // is logged, and 0 is dropped.
            JSONObject reserveMap = JSON.parseObject(reserveInfoTagValue.toString().trim());
            for (String key : reserveMap.keySet()) {
                try {
                    long id = Long.parseLong(key);
                    if (id != 0L) {
                        reserveRecordIds.add(id);
                    }
                } catch (NumberFormatException e) {
                    logger.warn("预留记录ID解析失败，跳过key: " + key);
                }
            }
        } catch (Exception e) {
            // A malformed tag is logged and leaves the id list empty, which leads to the tip
            // below.
            logger.error("reserveinfo_tag JSON解析失败: " + reserveInfoTagValue, e);
        }
        if (reserveRecordIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到预留记录数据。", "OrderPoolBoardFiledPlugin_6", APPPARAM));
            return;
        }

        // 打开预留记录列表表单
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the generic bos_list form over msmod_reserve_record in a new main tab.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(MSMOD_RESERVE_RECORD);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 按预留记录ID列表过滤
        QFilter idFilter = new QFilter("id", "in", reserveRecordIds);
        showParameter.getListFilterParameter().setFilter(idFilter);
        this.getView().showForm(showParameter);
    }

    // ========== 工具方法 ==========

    /**
     * 获取订单数据的分布式锁
     *
     * @param orderId 订单ID
     * @param entityname 实体名称
     * @param opname 操作key
     * @return 锁定成功返回true，失败返回false
     */
    private static boolean getlock(Long orderId, String entityname, String opname) {
        // Builds lock info from operation key, entity number and the id as a string, in strict
        // mode, and returns the result of MutexHelper.require. The message buffer is filled by
        // require but never read.
        MutexLockInfo info = new MutexLockInfo();
        info.setOperationKey(opname);
        info.setEntityNumber(entityname);
        info.setDataObjId(String.valueOf(orderId));
        info.setStrict(true);
        // 加锁
        StringBuilder msg = new StringBuilder();
        return MutexHelper.require(info, msg);
    }

    /**
     * 释放订单数据的分布式锁
     *
     * @param orderId 订单ID
     * @param entityname 实体名称
     * @param opname 操作key
     */
    private static void closelock(Long orderId, String entityname, String opname) {
        // Releases by entity number, operation key and id string, the same three values that
        // getlock records.
        MutexHelper.release(entityname, opname, String.valueOf(orderId));
    }

    // ========== 重写方法 ==========
    /**
     * 数据操作前事件：承诺计算前校验排产方案配置，校验不通过则取消操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the operation source is a FormOperate.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // 承诺计算前先校验排产方案配置
        if ("orderpromise".equals(operateKey)) {
            // checkSchedulePlanScheme shows its own message, so cancelling is the only other step
            // needed here.
            if(! this.checkSchedulePlanScheme()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 数据操作后事件：承诺计算操作后启动计算
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Runs after the orderpromise operation without checking its result. The default run plan
        // is looked up again rather than reused from beforeDoOperation.
        if ("orderpromise".equals(operateKey)) {
            // 调用带步骤名的计算方法
            executeCalcByStep(TARGET_STEP_CLASS, ResManager.loadKDString("订单承诺计算","OrderPoolPromiseListPlugin_2", APPPARAM));
        }
    }

    // ========== 计划相关方法 ==========
    /**
     * 校验排产方案配置：检查默认订单履约运行方案中的排产计划方案是否已配置
     * 流程：获取当前组织 -> 查询可用运行方案 -> 检查排产计划方案配置 -> 无配置则提示
     *
     * @return 配置有效返回true，无配置返回false
     */
    private boolean checkSchedulePlanScheme() {
        // 获取当前组织ID
        long orgId = this.getOrgIdFromFilter();
        // 查询组织下已审核、可用的默认运行方案
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        // Together with the org filter, these select the organisation's run plan with status C,
        // enable 1 and isdefaultscheme 1; loadSingle returns a single row.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        // Loads only number, name and the promise entry's schedulplandef reference.
        String selectProperties = "number,name,promisepentry.schedulplandef";
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",selectProperties,
                new QFilter[]{orgFilter, statusFilter, enableFilter,defaultFilter});
        if (runPlan == null) {
            this.getView().showMessage(
                    ResManager.loadKDString("未找到创建组织下已审核可用的订单履约运行方案。","OrderPoolPromiseListPlugin_3", APPPARAM));
            return false;
        }
        // 检查排产计划方案配置
        DynamicObjectCollection promiseEntry = runPlan.getDynamicObjectCollection("promisepentry");
        Long schedulPlanDefId = null;
        if (promiseEntry != null && !promiseEntry.isEmpty()) {
            // Only the first promise entry row is checked; later rows are ignored.
            DynamicObject schedulPlanDef = promiseEntry.get(0).getDynamicObject("schedulplandef");
            if (schedulPlanDef != null) {
                schedulPlanDefId = ( Long )schedulPlanDef.getPkValue();
            }
        }
        // A missing plan reference and a zero key both count as not configured. The message fills
        // {0} with the plan's number.
        if (schedulPlanDefId == null || schedulPlanDefId == 0L) {
            String planNumber = runPlan.getString("number");
            this.getView().showMessage(ResManager.loadKDString("{0}订单履约运行方案，未设置排产计划方案，执行失败","OrderPoolPromiseListPlugin_4", APPPARAM,
                    planNumber));
            return false;
        }
        return true;
    }

    // ========== 计算相关方法 ==========

    /**
     * 按步骤执行计算：查询默认运行方案，检查运行状态与互斥后启动目标步骤的计算
     *
     * @param targetStepClass 需要执行的步骤类名
     * @param title 运行标题
     */
    private void executeCalcByStep(String targetStepClass, String title) {
        // 1. 获取组织和查询运行计划
        long orgId = this.getOrgIdFromFilter();
        // Uses the same four filters as checkSchedulePlanScheme, so both find the same default
        // plan for the organisation.
        QFilter orgFilter = new QFilter("createorg.id","=",orgId);
        QFilter statusFilter = new QFilter("status","=","C");
        QFilter enableFilter = new QFilter("enable","=","1");
        QFilter defaultFilter = new QFilter("isdefaultscheme","=","1");

        // runstatus and runlog are loaded because they are written later; createorg supplies the
        // organisation for the log and for startCalc.
        String selectProperties =
                "isdefaultscheme,status,enable,runlog,runstatus,bussplan,createorg,number,name";
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",selectProperties,
                new QFilter[]{orgFilter, statusFilter, enableFilter,defaultFilter});
        if (runPlan == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到创建组织下已审核可用的默认订单履约运行方案，请检查数据。","OrderPoolPromiseListPlugin_5", APPPARAM));
            return;
        }

        // 2. 检查运行状态（先恢复超时的运行状态）
        OrderPoolUtils.recoverStaleRunStatus(runPlan);
        // runstatus 1 is the value runCalcWithStep writes when it starts a run. A plan still at 1
        // after recoverStaleRunStatus blocks a second start.
        if ("1".equals(runPlan.getString("runstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该运行方案存在正在运行的计划，请等待运行结束或终止运行后再执行。","OrderPoolPromiseListPlugin_6", APPPARAM));
            return;
        }

        // 检查互斥锁，未被占用时执行计算
        checkMutexAndRunCalc(runPlan, targetStepClass, title);
    }


    /**
     * 检查互斥锁后执行计算
     *
     * @param runPlan 运行方案（mps_orderpoolrunplan）
     * @param targetStepClass 目标步骤类
     * @param title 运行标题
     */
    private void checkMutexAndRunCalc(DynamicObject runPlan, String targetStepClass, String title){
        Map<String, String> map = null;
        // 查询该运行方案上的互斥锁信息
        try (DataMutex dm = MutexFactory.createDataMutex()) {
            // Looks up lock info on the run plan id in group mmc.mps for entity
            // mps_orderpoolrunplan; any non-null map is treated as a run in progress.
            map = dm.getLockInfo(runPlan.getString("id"), MRP_MUTEX_GROUP_ID, "mps_orderpoolrunplan");
        }
        catch (IOException e1) {
            // If the try-with-resources throws IOException, map stays null unless it was already
            // assigned, and the calculation goes ahead.
            logger.info("获取互斥锁异常");
        }

        // 存在锁信息说明方案正在运算
        if(map != null) {
            this.getView().showErrorNotification(ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。","OrderPoolPromiseListPlugin_7", APPPARAM));
            return;
        }

        // 没有互斥，执行计算
        runCalcWithStep(runPlan, targetStepClass, title);
    }

    /**
     * 创建运行日志并启动计算
     *
     * @param runPlan 运行方案
     * @param targetStepClass 目标步骤类
     * @param title 运行标题
     */
    private void runCalcWithStep(DynamicObject runPlan, String targetStepClass, String title) {
        DynamicObject org = runPlan.getDynamicObject("createorg");

        // 1. 初始化计算运行时
        Long logId = (Long)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                "initRuntime", new Object[]{"mps_orderpool_runlog"});

        // 2. 写入计算日志（mps_orderpool_runlog）
        DynamicObject caculateLog = writeCalcLog(logId, runPlan);

        // 3. 获取用户选中的订单ID，并保存 needrunsteps_tag
        Set<Long> bizIdSet = getSelectedOrderIds();
        // Written after the log is filled but before the plan is marked running and before
        // startCalc, so the log already carries the step flags and the selected ids when the
        // calculation starts.
        saveNeedRunSteps(runPlan, caculateLog, targetStepClass, bizIdSet);

        // 4. 更新运行方案状态为运行中，将runstatus设置为1，记录运行日志
        runPlan.set("runstatus", "1");
        // runlog links the plan to this run's log record.
        runPlan.set("runlog", logId);
        SaveServiceHelper.update(new DynamicObject[]{runPlan});

        // 5. 启动计算，调用startCalc，返回evntId
        try {
            // startCalc receives the log id, null, the organisation's id and name, the plan
            // entity, the title and the log entity. Its returned id is the one passed to
            // showLogForm.
            Long evntId = (Long)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                    "startCalc",
                    new Object[]{caculateLog.getLong("id"), null, org.getLong("id"), org.getString("name"),
                            "mps_orderpoolrunplan", title, "mps_orderpool_runlog"});
            // 6. 弹出运行日志form
            showLogForm(evntId);
        } catch (Exception e) {
            // If startCalc or opening the log form throws, runstatus is set to an empty string and
            // saved, so the plan does not keep blocking later runs. The log record already written
            // is kept.
            logger.error("启动订单履约计算失败，重置运行状态", e);
            // 异常时回滚运行方案状态
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
            this.getView().showErrorNotification(ResManager.loadKDString("启动计算失败，请重试。","OrderPoolPromiseListPlugin_8", APPPARAM));
        }
    }

    /**
     * 保存 needrunsteps_tag，构建需运行的步骤Map并记录到runlog实体中
     * 通过调用公共类构建需运行的步骤（buildNeedRunStepsMap），将目标执行步骤设置为 true，其余步骤都设置为 false
     * ,并将用户选中的订单ID(_bizIds)保存到Map中
     *
     * @param runPlan 运行方案
     * @param caculateLog 运行日志DynamicObject
     * @param targetStepClass 目标步骤类名
     * @param bizIdSet 选中的订单ID集合
     */
    private void saveNeedRunSteps(DynamicObject runPlan, DynamicObject caculateLog, String targetStepClass,
                                  Set<Long> bizIdSet) {
        try {
            // 使用公共类构建需运行的步骤Map
            Map<String, Boolean> needRunStepsMap = OrderPoolUtils.buildNeedRunStepsMap(runPlan);
            // If the map is empty, nothing is written and the tag keeps its previous value.
            if (!needRunStepsMap.isEmpty()) {
                // 构建扩展Map，先将所有步骤设为 false，目标步骤设为 true
                Map<String, Object> extendedMap = new LinkedHashMap<>(needRunStepsMap);

                for (Map.Entry<String, Object> entry : extendedMap.entrySet()) {
                    // Every step is reset to false first, whatever buildNeedRunStepsMap returned.
                    entry.setValue(Boolean.FALSE);
                }
                // 将目标执行步骤设置为 true
                if (extendedMap.containsKey(targetStepClass)) {
                    // If the target class is not a key of the map, no step ends up true.
                    extendedMap.put(targetStepClass, Boolean.TRUE);
                }

                // 将用户选中的订单ID保存到Map中（key为_bizIds）
                if (bizIdSet != null && !bizIdSet.isEmpty()) {
                    // With no rows selected, _bizIds is left out entirely rather than written as
                    // an empty list.
                    extendedMap.put("_bizIds", bizIdSet);
                }

                // Map转为json
                String json = JSON.toJSONString(extendedMap);
                caculateLog.set("needrunsteps_tag", json);
                SaveServiceHelper.update(caculateLog);
            }
        } catch (Exception e) {
            // A failure is only logged; the caller still goes on to start the calculation.
            logger.error("保存needrunsteps_tag失败", e);
        }
    }

    /**
     * 获取选中的订单ID(用于保存到runlog实体的needrunsteps_tag中)
     *
     * @return 选中的订单ID集合
     */
    private Set<Long> getSelectedOrderIds() {
        // Insertion-ordered set, so duplicate keys collapse and the selection order is kept.
        Set<Long> bizIdSet = new LinkedHashSet<>(2);
        try {
            BillList billList = this.getView().getControl(billListAp);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                // Long keys are taken as they are and String keys are parsed; other key types are
                // skipped. A non-numeric string throws, is logged, and the ids gathered before it
                // are returned.
                for (Object pkId : selectedRows.getPrimaryKeyValues()) {
                    if (pkId instanceof Long) {
                        bizIdSet.add((Long)pkId);
                    } else if (pkId instanceof String) {
                        bizIdSet.add(Long.parseLong((String)pkId));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("获取选中订单ID失败", e);
        }
        return bizIdSet;
    }






    /**
     * 写入计算日志
     * 设置组织、计划类型、运行方案信息等字段
     *
     * @param ctxId 日志ID
     * @param runPlan 运行方案
     * @return 日志对象
     */
    private DynamicObject writeCalcLog(Long ctxId, DynamicObject runPlan) {
        // Loads the log record created by initRuntime by its id. The fields below are set on it
        // and saved once at the end.
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, "mps_orderpool_runlog");
        DynamicObject org = runPlan.getDynamicObject("createorg");

        // 设置日志字段
        caculateLog.set("createorg", org);
        // createorg and useorg both take the run plan's organisation.
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("clearstatus", 'A');
        caculateLog.set("plantype", ResManager.loadKDString("订单履约","OrderPoolPromiseListPlugin_9", APPPARAM));
        // plangram holds the plan id and plangramentity its entity name, together pointing the log
        // back at the plan that ran.
        caculateLog.set("plangram", runPlan.getLong("id"));
        caculateLog.set("programname", runPlan.getString("name"));
        caculateLog.set("programnumber", runPlan.getString("number"));
        caculateLog.set("plangramentity", "mps_orderpoolrunplan");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());

        caculateLog.set("startdate", new Date());
        // operatmode and operatmodekey record the name and the id of the form this list is shown
        // in.
        caculateLog.set("operatmode", this.getView().getFormShowParameter().getFormName());
        caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
        caculateLog.set("runtype", "ORDERPOOL");

        // 生成编号
        if (caculateLog.getString("number") == null || "".equals(caculateLog.getString("number"))) {
            // A number is generated only when the record has none. It comes from the code rule for
            // mps_orderpool_runlog under the request's org; if the rule yields nothing, the
            // record's id string is used.
            String number = CodeRuleServiceHelper.getNumber("mps_orderpool_runlog", caculateLog,
                    String.valueOf(RequestContext.get().getOrgId()));
            if (StringUtils.isNotEmpty(number)) {
                caculateLog.set("number", number);
            } else {
                caculateLog.set("number", caculateLog.getString("id"));
            }
        }

        // One save covers every field set above.
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }

    /**
     * 显示运行日志表单
     * 通过openStyle设置为MainNewTabPage，在平台tab页面展示
     *
     * @param id 日志ID
     */
    private void showLogForm(long id) {
        // Opens the run log for the id returned by startCalc, in edit mode as a new main tab,
        // passing the id both as the primary key and as the custom parameter id.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mps_orderpool_runlog");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        // 设置MainNewTabPage在平台tab页面展示
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        this.getView().showForm(formShowParameter);
    }

    // ========== 辅助方法 ==========

    /**
     * 从列表过滤条件中获取组织ID
     *
     * @return 组织过滤条件的第一个值
     */
    private long getOrgIdFromFilter() {
        // Requires an org.id control filter with at least one value. The first value's string form
        // is parsed as long, for example "100001" gives 100001. Without that filter or value, an
        // exception reaches the caller.
        IListView listView = (IListView)this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        Map<String, List<ControlFilter>> filtersListMap = controlFilters.getFiltersListMap();
        Object orgIdObj = filtersListMap.get("org.id").get(0).getValue().get(0);
        return Long.parseLong(orgIdObj.toString());
    }

    /**
     * 获取列表视图的实体标识
     */
    protected String getListViewEntityTypeId() {
        // Casts the view to ListView; the entity type id is the list's bill entity, used both for
        // loading orders and for taking the lock.
        return ((ListView) this.getView()).getEntityTypeId();
    }
}
