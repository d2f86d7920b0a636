/*
 * Drives a tabbed workbench form: before binding it shows or hides two list tabs depending on
 * configured status IDs, and each tab selection opens a child form or report inside that tab's
 * container. The order fulfilment, material supply and RCCP tabs are reopened on every selection
 * under a fresh page id. The other tabs load only once, guarded by a marker kept in the page cache
 * under the tab key. The material supply report is pre-filtered with the newest plan compute
 * record reached through the organisation's default run plan. Public static helpers turn filter
 * state kept in a view's page cache under the KEY_ constants into QFilter arrays.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.helper.MpsOrderStatusCfgViewHelper;

/**
 * <p>
 *     订单池工作台表单插件。
 * </p>
 *     The order pool workbench form plugin.
 */
public class OrderPoolBoardEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

    private static final Log log = LogFactory.getLog(OrderPoolBoardEditPlugin.class);

    // 单据内的page id、可选tab标识
    // TAB ID constants
    private static final String TAB_ORDER_FULFILL = "taborderfulfill";
    /**
     * Each tab key is also the target container for its child form, and for the once-only tabs it
     * doubles as the page cache key of their loaded marker.
     */
    private static final String TAB_ORDER_PROCESS = "taborderprocess";
    private static final String TAB_ORDER_PROMISE = "taborderpromise";
    private static final String TAB_MATERIAL_SUPPLY_EVAL = "tabmaterialsupplyeval";
    private static final String TAB_CAPACITY_EVAL = "tabcapacityeval";
    private static final String TAB_RCCP_RPT = "tabrccprpt";

    // 单据内页面的标识
    // Sub-form IDs
    private static final String FORM_ORDER_FULFILL = "mps_orderfulfill";
    /**
     * Child form ids, each also used as the prefix of the generated child page id.
     */
    private static final String FORM_MATERIAL_SUPPLY_EVAL = "mrp_matsupanalysisrpt";
    private static final String FORM_RCCP_DETA_RPT = "rccp_detarpt";
    /**
     * Used both as the report filter item key for the plan compute number and as the report
     * control hidden after opening.
     */
    private static final String F_RUN_NUMBER = "f_runlog";

    // 缓存中用于存储卡片状态筛选条件的键值
    public static final String KEY_CARD_STATUS_FILTER = "orderpool_cardStatusFilter";

    // 缓存中用于存储预警卡片ID的键值
    public static final String KEY_WARN_CARD_IDS = "orderpool_warnCardIds";

    // 缓存中存储的工作台实际生效 QFilter JSON
    public static final String KEY_FILTER_QFILTERS = "orderpool_filterQFilters";

    // BOS FilterContainerFilterValues 序列化格式，还原工作台过滤条件（FastFields + OtherField）
    public static final String KEY_FILTER_VALUES = "orderpool_filterValues";
    // 筛选方案 ID
    public static final String KEY_FILTER_SCHEME_ID = "orderpool_filterSchemeId";

    /**
     * 从工作台 PageCache 读取当前生效的过滤条件，构建 QFilter 数组。
     * 优先使用 BOS 序列化格式，无结果时回退到 JSON 数组格式，每项 {fieldName,value}。
     *
     * @param workbenchView 工作台表单视图
     * @return 可用的 QFilter 数组；找不到缓存或解析失败时返回 new QFilter[0]
     */
    public static QFilter[] buildQFilterFromWorkbenchCache(IFormView workbenchView) {
        // A null view yields an empty array rather than an exception, so callers can always pass
        // the result on as a filter list.
        if (workbenchView == null) {
            return new QFilter[0];
        }
        try {
            // Both cache entries are read up front: the serialized form wins only if it produces
            // at least one filter, otherwise the JSON entry is tried.
            String bosJson = workbenchView.getPageCache().get(KEY_FILTER_VALUES);
            String json = workbenchView.getPageCache().get(KEY_FILTER_QFILTERS);
            if (bosJson != null && !bosJson.isEmpty()) {
                // BOS 格式：含快速筛选 + 筛选方案配置的 OtherField
                QFilter[] fromBos = buildFromBosFilterValues(bosJson);
                if (fromBos.length > 0) {
                    return fromBos;
                }
                // BOS 格式解析失败或无条件 → fallback 到 JSON 缓存
            }
            // Neither entry present means no filters, not a failure.
            if (json == null || json.isEmpty()) {
                return new QFilter[0];
            }
            // Any exception from either parser path is caught below and also ends in an empty
            // array.
            return buildFromJson(json);
        } catch (Exception ex) {
            log.error("从工作台 PageCache 构建 QFilter 失败", ex);
            return new QFilter[0];
        }
    }

    /**
     * 从 BOS 的 FilterContainerFilterValues 序列化字符串重建 QFilter[]。
     * 覆盖快速筛选条件（FastFilterValueCollection）和标准筛选方案条件（OtherFilterValueCollection）。
     */
    private static QFilter[] buildFromBosFilterValues(String serializedValues) {
        try {
            // A null deserialization result or any thrown exception both end in an empty array,
            // which tells the caller to fall back to the JSON entry.
            FilterContainerFilterValues cachedValues = FilterContainerFilterValues.deSerialize(serializedValues);
            if (cachedValues == null) {
                return new QFilter[0];
            }
            List<QFilter> qFilters = new ArrayList<>(8);
            // Fast filter values are collected before the other filter values, so the returned
            // array keeps that order, and both sets become separate conditions on the same query.
            collectFromFilterKeyValues(qFilters, cachedValues.getFastFilterValues());
            collectFromFilterKeyValues(qFilters, cachedValues.getOtherFilterValues());
            return qFilters.toArray(new QFilter[0]);
        } catch (Exception e) {
            log.error("BOS格式 FilterContainerFilterValues 反序列化失败", e);
            return new QFilter[0];
        }
    }

    /**
     * Appends one QFilter per usable field found in the collections; null collections or lists are
     * skipped silently, and nothing is ever removed from qFilters.
     */
    private static void collectFromFilterKeyValues(
            List<QFilter> qFilters, FilterKeyValueCollections collections) {
        if (collections == null) {
            return;
        }
        // Two layouts are told apart by the first key of each collection: a property-style layout
        // whose keys name parts of one condition, or a plain layout whose keys are field names.
        List<FilterKeyValueCollection> collList = collections.getFilterValueCollection();
        if (collList == null) {
            return;
        }
        for (int ci = 0; ci < collList.size(); ci++) {
            FilterKeyValueCollection coll = collList.get(ci);
            List<FilterKeyValue> keyValues = coll.getFilterKeyValues();
            if (keyValues == null || keyValues.isEmpty()) {
                continue;
            }

            // 首个 key 为属性名时，过滤字段名存于 FieldName
            String firstKey = keyValues.get(0).getKey();
            if ("FieldName".equals(firstKey) || "Value".equals(firstKey)
                    || "Compare".equals(firstKey) || "Id".equals(firstKey)
                    || "Left".equals(firstKey) || "Right".equals(firstKey)
                    || "Logic".equals(firstKey)) {
                // 处理 FieldName 包装格式：FieldName + Id（ID字段）或 FieldName + Value（文本字段）
                Map<String, List<Object>> propMap = new HashMap<>(keyValues.size());
                // Keys are collapsed into a map, so a key that occurs twice keeps only its last
                // value list.
                for (FilterKeyValue fkv : keyValues) {
                    propMap.put(fkv.getKey(), fkv.getValue());
                }
                List<Object> fieldNameVals = propMap.get("FieldName");
                if (fieldNameVals != null && !fieldNameVals.isEmpty()) {
                    String actualFieldName = String.valueOf(fieldNameVals.get(0));
                    if (!actualFieldName.isEmpty()) {
                        // Id is preferred over Value, e.g. FieldName=["org.id"], Id=["100","200"]
                        // becomes org.id in [100L, 200L]; only the first FieldName entry is used.
                        List<Object> rawValues = propMap.get("Id");
                        if (rawValues == null || rawValues.isEmpty()) {
                            rawValues = propMap.get("Value");
                        }
                        // If neither Id nor Value holds anything usable, the whole collection adds
                        // no condition.
                        if (rawValues != null && !rawValues.isEmpty()) {
                            List<Object> typedValues = filterValidValues(actualFieldName, rawValues);
                            if (!typedValues.isEmpty()) {
                                addQFilter(qFilters, actualFieldName, typedValues);
                            }
                        }
                    }
                }
            } else {
                // 标准方案条件的 key 直接是字段名
                for (FilterKeyValue fkv : keyValues) {
                    // In the plain layout each key/value pair becomes its own condition, e.g. key
                    // "material.id" with ["5"] gives material.id = 5L.
                    String fieldName = fkv.getKey();
                    List<Object> values = fkv.getValue();
                    if (fieldName == null || fieldName.isEmpty()
                            || values == null || values.isEmpty()) {
                        continue;
                    }
                    // Entries whose values are all blank or "-1" are dropped so that an unset
                    // field does not restrict the query.
                    List<Object> typedValues = filterValidValues(fieldName, values);
                    if (typedValues.isEmpty()) {
                        continue;
                    }
                    addQFilter(qFilters, fieldName, typedValues);
                }
            }
        }
    }

    /** 过滤出有效值并做类型转换，跳过空值和 "-1" */
    private static List<Object> filterValidValues(String fieldName, List<Object> values) {
        // Keeps input order; numeric-looking strings of an id field become Long, and a value is
        // dropped when its trimmed text is empty or exactly "-1", e.g. ["3", " ", "-1", "x"] gives
        // [3L, "x"].
        List<Object> typedValues = new ArrayList<>(values.size());
        for (Object v : values) {
            if (v == null) {
                continue;
            }
            // Conversion runs before the "-1" test, so both the string "-1" and a Long -1 are
            // rejected.
            Object converted = toNumericIfPossible(fieldName, v);
            if (converted == null) {
                continue;
            }
            String s = String.valueOf(converted).trim();
            if (!s.isEmpty() && !"-1".equals(s)) {
                typedValues.add(converted);
            }
        }
        return typedValues;
    }

    /**
     * A single value uses "=" and two or more use "in"; callers guarantee the list is not empty.
     */
    private static void addQFilter(List<QFilter> qFilters, String fieldName, List<Object> values) {
        if (values.size() == 1) {
            qFilters.add(new QFilter(fieldName, "=", values.get(0)));
        } else {
            qFilters.add(new QFilter(fieldName, "in", values));
        }
    }

    /** 从 JSON 格式构建 QFilter（BOS 格式无结果时 fallback） */
    private static QFilter[] buildFromJson(String json) {
        // Expects a JSON array of objects with fieldName and value; malformed JSON throws and is
        // handled by the caller's catch.
        List<Map<String, Object>> items =
                (List) JSON.parseArray(json, Map.class);
        if (items == null || items.isEmpty()) {
            return new QFilter[0];
        }
        List<QFilter> qFilters = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            String fieldName = (String) item.get("fieldName");
            Object valueRaw = item.get("value");
            if (fieldName == null || fieldName.isEmpty() || valueRaw == null) {
                continue;
            }
            List<Object> values;
            // value may be a real JSON array or a string holding a JSON array, e.g.
            // "[\"7\",\"8\"]"; any other type skips the item.
            if (valueRaw instanceof List) {
                values = (List<Object>) valueRaw;
            } else if (valueRaw instanceof String) {
                values = JSON.parseArray((String) valueRaw, Object.class);
            } else {
                continue;
            }
            if (values == null || values.isEmpty()) {
                continue;
            }
            // Same cleaning as filterValidValues: numeric strings of an id field become Long, and
            // blanks and "-1" are dropped.
            List<Object> typedValues = new ArrayList<>(values.size());
            for (Object v : values) {
                if (v == null) {
                    continue;
                }
                Object converted = toNumericIfPossible(fieldName, v);
                if (converted == null) {
                    continue;
                }
                String strVal = String.valueOf(converted).trim();
                if (!strVal.isEmpty() && !"-1".equals(strVal)) {
                    typedValues.add(converted);
                }
            }
            if (typedValues.isEmpty()) {
                continue;
            }
            // One value becomes "=", several become "in", matching addQFilter.
            if (typedValues.size() == 1) {
                qFilters.add(new QFilter(fieldName, "=", typedValues.get(0)));
            } else {
                qFilters.add(new QFilter(fieldName, "in", typedValues));
            }
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Only strings of an id field (a name ending in "id", such as material.id) are converted, so a
     * text field keeps "007" as it is; Long.valueOf accepts an optional sign and decimal digits, so
     * "42" becomes 42L while "4.2" or a value beyond the long range stays a string.
     */
    private static Object toNumericIfPossible(String fieldName, Object value) {
        if (!(value instanceof String) || !fieldName.endsWith("id")) {
            return value;
        }
        String s = (String) value;
        try {
            // A successful parse returns a boxed Long, which is what the id-style comparisons
            // receive.
            return Long.valueOf(s);
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    /**
     * 从工作台 PageCache 的 QFilter JSON 中移除无效条目（value 为空、空字符串或 "-1"），
     * 有变化时写回缓存。
     */
    public static void cleanQFilterJson(IFormView workbenchView) {
        // Rewrites the JSON entry in place; any exception, including malformed JSON, is only
        // logged and leaves the cache untouched.
        try {
            String json = workbenchView.getPageCache().get(KEY_FILTER_QFILTERS);
            if (json == null || json.isEmpty()) {
                return;
            }
            List<Map<String, Object>> items =
                    (List) JSON.parseArray(json, Map.class);
            if (items == null || items.isEmpty()) {
                return;
            }
            // dirty tracks whether anything was removed, so the cache is rewritten only when the
            // cleaned list differs.
            boolean dirty = false;
            List<Map<String, Object>> cleaned = new ArrayList<>(items.size());
            for (Map<String, Object> item : items) {
                String fieldName = (String) item.get("fieldName");
                Object valueRaw = item.get("value");
                // "Value"/"FieldName" 不是真实字段名，整条移除
                if (fieldName == null || fieldName.isEmpty()
                        || "Value".equals(fieldName) || "FieldName".equals(fieldName)) {
                    // Entries named "Value" or "FieldName" are property keys rather than field
                    // names and are removed together with entries that have no name.
                    dirty = true;
                    continue;
                }
                if (valueRaw == null) {
                    dirty = true;
                    continue;
                }
                // List values and JSON arrays given as a string survive; values are kept
                // unconverted here, and an item whose list empties out is removed entirely.
                if (valueRaw instanceof List) {
                    List<Object> values = (List<Object>) valueRaw;
                    if (values == null || values.isEmpty()) {
                        dirty = true;
                        continue;
                    }
                    List<Object> cleanValues = new ArrayList<>(values.size());
                    for (Object v : values) {
                        if (v == null) {
                            dirty = true;
                            continue;
                        }
                        // Same blank and "-1" test as the QFilter builders, so the cleaned JSON
                        // yields the same filters as the raw one.
                        String s = String.valueOf(v).trim();
                        if (!s.isEmpty() && !"-1".equals(s)) {
                            cleanValues.add(v);
                        } else {
                            dirty = true;
                        }
                    }
                    if (cleanValues.isEmpty()) {
                        dirty = true;
                        continue;
                    }
                    item.put("value", cleanValues);
                    cleaned.add(item);
                } else if (valueRaw instanceof String
                        && JSON.isValidArray((String) valueRaw)) {
                    // A JSON array given as a string is kept as it is; buildFromJson reads it.
                    cleaned.add(item);
                } else {
                    // Any other non-list value removes the whole item.
                    dirty = true;
                }
            }
            // Writing back an empty list is possible when every item was invalid; the QFilter
            // builders then produce no filters.
            if (dirty) {
                String cleanJson = JSON.toJSONString(cleaned);
                workbenchView.getPageCache().put(KEY_FILTER_QFILTERS, cleanJson);
            }
        } catch (Exception e) {
            log.error("cleanQFilterJson 清理失败", e);
        }
    }

    // 表示需要动态加载的页签
    Set<String> dynamicLoadTabs = new HashSet<String>() {
        {
            add(TAB_ORDER_FULFILL);
            add(TAB_ORDER_PROCESS);
            add(TAB_ORDER_PROMISE);
        }
    };

    /**
     * The form ids whose status ID sets decide the visibility of the process and promise tabs in
     * beforeBindData.
     */
    List<String> requiredFormIds = Arrays.asList(
            "mps_orderpoolmodel", "mps_orderpoolpromise");

    /**
     * Page cache key holding the page id of the latest material supply report child; it is
     * overwritten on every selection of that tab.
     */
    private static final String CACHE_KEY_MATERIAL_SUPPLY_PAGE = "materialSupplyPageId";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The helper returns a map from form id to status IDs; the code below reads both required
        // ids directly from it.
        Map<String, Set<Long>> results = MpsOrderStatusCfgViewHelper.getStatusIdsForMultipleFormIds(requiredFormIds);

        // An empty set hides the order process tab; otherwise it is made visible, so the state is
        // set explicitly on every bind.
        if (results.get("mps_orderpoolmodel").isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, TAB_ORDER_PROCESS);
        }else{
            this.getView().setVisible(Boolean.TRUE, TAB_ORDER_PROCESS);
        }

        if (results.get("mps_orderpoolpromise").isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, TAB_ORDER_PROMISE);
        }else{
            this.getView().setVisible(Boolean.TRUE, TAB_ORDER_PROMISE);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 使用 Tab 控件
        Tab tab = this.getView().getControl("tabap");
        // Without this registration tabSelected is never called and no tab content is loaded.
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 激活子页签的第一个页签
        Tab tab = this.getView().getControl("tabap");
        // Activating the fulfilment tab after new data is created fires tabSelected, which loads
        // the fulfilment child for the initial view.
        tab.activeTab(TAB_ORDER_FULFILL);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // The three tabs checked first reopen their child on every selection and never read or
        // write the loaded marker.
        String subTabKey = event.getTabKey();
        // 订单履约跟踪
        if (TAB_ORDER_FULFILL.equals(subTabKey)) {
            showOrderFulfillForm();
            return;
        }
        // 物料供应评估处理逻辑：直接打开物料供应评估报表表单
        if (TAB_MATERIAL_SUPPLY_EVAL.equals(subTabKey)) {
            showMaterialSupplyAnalysisForm();
            return;
        }
        // 粗产能评估(RCCP)：加载RCCP明细报表
        // RCCP Detail Report: open rccp_detarpt report form in this tab
        if (TAB_RCCP_RPT.equals(subTabKey)) {
            showRccpDetailReport();
            return;
        }
        // 其他 tab 仅在首次选中时加载
        String tabCache = getPageCache().get(subTabKey);
        // The marker is the string "1" stored under the tab key itself in this view's page cache.
        log.info("页签切换: {}，缓存值={}", subTabKey, tabCache);
        // Once marked, reselecting the tab keeps the previously shown child instead of loading a
        // new one.
        if ("1".equals(tabCache)) {
            return;
        }
        // The marker is written before the dynamic-load check, so tabs outside dynamicLoadTabs are
        // marked too, but nothing is shown for them.
        getPageCache().put(subTabKey, "1");
        if (dynamicLoadTabs.contains(subTabKey)) {
            showSubFormInTab(subTabKey);
        }
    }

    private void showSubFormInTab(String targetTabKey) {
        // Opens a list inside the tab container with permission checks enabled; the bill form id
        // picks which list appears.
        ListShowParameter param = new ListShowParameter();
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(targetTabKey);
        param.setHasRight(true);
        // 根据 tab 加载对应的表单
        switch (targetTabKey) {
            // Process and promise tabs both use the generic list form, differing only in the bill
            // form id.
            case TAB_ORDER_PROCESS:
                param.setFormId("bos_list");
                param.setBillFormId("mps_orderpoolmodel");
                break;
            case TAB_ORDER_PROMISE:
                param.setFormId("bos_list");
                param.setBillFormId("mps_orderpoolpromise");
                break;
            // Any other key returns without showing a form.
            default:
                return;
        }
        this.getView().showForm(param);
    }

    /**
     * 加载或刷新订单履约跟踪页签，通过 customParams 将工作台 pageId 传递给履约跟踪子表单。
     */
    private void showOrderFulfillForm() {
        // The current time in the page id gives each call a new child page, so reselecting the tab
        // rebuilds the fulfilment form rather than reusing the old page.
        String childPageId = FORM_ORDER_FULFILL + "_" + getView().getPageId() + "_" + System.currentTimeMillis();
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(FORM_ORDER_FULFILL);
        showParam.getOpenStyle().setShowType(ShowType.InContainer);
        showParam.getOpenStyle().setTargetKey(TAB_ORDER_FULFILL);
        showParam.setPageId(childPageId);
        // The child receives this workbench's page id through customParams under workbenchPageId.
        showParam.getCustomParams().put("workbenchPageId", this.getView().getPageId());

        getView().showForm(showParam);
    }

    /**
     * 刷新订单履约跟踪页签：重新打开履约跟踪子表单。
     */
    public void refreshFulfillTab() {
        showOrderFulfillForm();
    }

    /**
     * 直接打开物料供应评估报表表单（mrp_matsupanalysisrpt），
     * 子页面 pageId 记入 PageCache。
     */
    private void showMaterialSupplyAnalysisForm() {
        // 使用实际的工作台视图 ID 构建唯一的子视图 ID
        String childPageId = FORM_MATERIAL_SUPPLY_EVAL + "_" + getView().getPageId() + "_" + System.currentTimeMillis();
        // 存入 PageCache 键值
        getPageCache().put(CACHE_KEY_MATERIAL_SUPPLY_PAGE, childPageId);

        // The child page id stored above is used here too, so the cache entry names the page that
        // is actually opened.
        ReportShowParameter showParam = new ReportShowParameter();
        showParam.setFormId(FORM_MATERIAL_SUPPLY_EVAL);
        showParam.getOpenStyle().setShowType(ShowType.InContainer);
        showParam.getOpenStyle().setTargetKey(TAB_MATERIAL_SUPPLY_EVAL);
        showParam.setPageId(childPageId);
        // 以最新的计划运算号作为报表默认过滤条件
        long orgId = RequestContext.get().getOrgId();
        // Without a positive org id, or when no plan compute record is found, the report opens
        // without a preset query parameter.
        if (orgId > 0){
            DynamicObject planComputeNo = findLatestPlanComputeNo(orgId);
            ReportQueryParam param = new ReportQueryParam();
            FilterInfo filter = param.getFilter();
            // All preset filter items are added only together with the plan compute record, so the
            // report never receives a partial default filter.
            if (planComputeNo != null){
                filter.addFilterItem(F_RUN_NUMBER, planComputeNo); //计划运算号
                filter.addFilterItem("f_requireorg", orgId); // 需求组织
                filter.addFilterItem("f_showdata", "A"); // 显示数据
                filter.addFilterItem("f_periodtype", "W"); // 视野类型
                filter.addFilterItem("f_periodstart", "W1"); // 周期开始
                filter.addFilterItem("f_periodend", "W52"); // 周期结束
                // The query parameter is attached before showForm, so the report starts with these
                // filters.
                showParam.setQueryParam(param);
            }
        }
        getView().showForm(showParam);

        // 隐藏报表的计划运算号和辅助属性过滤控件
        ReportView childView = (ReportView) SessionManager.getCurrent().getView(childPageId);
        // The child view is looked up in the current session by its generated page id after
        // showForm; if it is not found, the controls stay visible.
        if (childView != null) {
            childView.setVisible(false, F_RUN_NUMBER);
            childView.setVisible(false, "f_auxproperty");
            // sendFormAction pushes the child's visibility changes to the client through this
            // view's response.
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * Opens the RCCP detail report form (rccp_detarpt) directly in tabrccprpt.
     * Follows the pattern of showMaterialSupplyAnalysisForm().
     */
    private void showRccpDetailReport() {
        // Build unique child page ID
        String childPageId = FORM_RCCP_DETA_RPT + "_" + getView().getPageId() + "_" + System.currentTimeMillis();

        // Same pattern as the material supply report, but with no preset query parameter.
        ReportShowParameter showParam = new ReportShowParameter();
        showParam.setFormId(FORM_RCCP_DETA_RPT);
        showParam.getOpenStyle().setShowType(ShowType.InContainer);
        showParam.getOpenStyle().setTargetKey(TAB_RCCP_RPT);
        showParam.setPageId(childPageId);
        // The child page is looked up after showForm so that the adjustments below apply to the
        // newly created view.
        getView().showForm(showParam);

        // 隐藏子报表的 adjusttabpageap 控件并禁用 reqassstrategy
        ReportView childView = (ReportView) SessionManager.getCurrent().getView(childPageId);
        // If the child view cannot be resolved, the control stays visible and enabled.
        if (childView != null) {
            childView.setVisible(false, "adjusttabpageap");
            childView.setEnable(false, "reqassstrategy");
            this.getView().sendFormAction(childView);
        }
    }


    /**
     * 查找当前组织下默认的可用订单履约运行方案（生效且已审核），
     * 返回其物料供应评估方案对应的最新计划运算记录。
     */
    private DynamicObject findLatestPlanComputeNo(long orgId) {
        try {
            // All four conditions must hold; loadSingle returns one matching run plan, or null
            // when none matches.
            QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");

            // Only the id and the promise entry's materialassplan reference are loaded, which is
            // all that is read below.
            String selectProperties = "id,promisepentry.materialassplan";
            DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan", selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});

            // Each return of null here leads the caller to open the report without a preset
            // filter.
            if (runPlan == null) {
                log.info("OrderPoolBoardEditPlugin: 未找到创建组织下已审核可用的默认订单履约运行方案, orgId=" + orgId);
                return null;
            }

            // 取承诺分录第一行的物料供应评估方案
            DynamicObjectCollection promiseEntry = runPlan.getDynamicObjectCollection("promisepentry");
            // Starts at 0 so that a missing or empty promise entry falls into the same "not set"
            // branch as an unset scheme.
            Long matsupplySchemeId = 0L;
            if(promiseEntry != null && !promiseEntry.isEmpty()){
                matsupplySchemeId = promiseEntry.get(0).getLong("materialassplan.id");
            }
            // Only the first promise entry row is consulted, even if several rows exist.
            if (matsupplySchemeId == null || matsupplySchemeId.longValue() == 0) {
                log.info("OrderPoolBoardEditPlugin: 订单履约运行方案未设置物料供应评估方案, runPlanId=" + runPlan.getLong("id"));
                return null;
            }

            // 查找最新的计划运算号
            QFilter plangramFilter = new QFilter("plangram", "=", matsupplySchemeId);
            // Logs are restricted to the scheme from the run plan and to calculatestatus "A".
            QFilter calcStatusFilter = new QFilter("calculatestatus", "=", "A");

            // Sorted by createtime descending with a limit of 1, so the result is the newest
            // matching log, holding only the number field.
            DynamicObject[] logs = BusinessDataServiceHelper.load("mrp_assmaterial_log", "number", new QFilter[]{plangramFilter, calcStatusFilter}, "createtime desc", 1);
            if (logs != null && logs.length > 0) {
                String planComputeNo = logs[0].getString("number");
                log.info("OrderPoolBoardEditPlugin: 查找到计划运算号=" + planComputeNo);
                // The returned object is what the caller passes as the value of the plan compute
                // number filter item.
                return logs[0];
            }
            log.info("OrderPoolBoardEditPlugin: 未找到符合条件的计划运算号(计算状态=正常结束, 是否重算=否)");
            return null;
        } catch (Exception e) {
            // Any failure during either lookup is logged and turned into null, so opening the tab
            // never fails because of it.
            log.info("OrderPoolBoardEditPlugin: 查找计划运算号异常", e);
            return null;
        }
    }
}
