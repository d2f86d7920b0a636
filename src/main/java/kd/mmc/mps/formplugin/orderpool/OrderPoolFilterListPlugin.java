/*
 * Runs the filter popup opened from the order-pool workbench and hands the chosen filter back to
 * that workbench. The setFilter handler stores the panel's current filter values and scheme ID in
 * instance fields. The confirm button writes them into the workbench's page cache under
 * orderpool_* keys, as serialized values, a JSON list of fieldName/value items and a scheme ID,
 * and then closes the popup. When the popup is opened again, filterContainerInit reads those keys
 * back once per page. It restores them either by switching to the saved scheme or by setting field
 * default values. Both directions find the workbench the same way: first through the
 * workbenchPageId custom parameter, otherwise through the grandparent view.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

/**
 * 看板筛选弹单插件
 */
public class OrderPoolFilterListPlugin extends AbstractListPlugin {

    /**
     * 日志记录器
     */
    private static final Log log = LogFactory.getLog(OrderPoolFilterListPlugin.class);

    /**
     * pageCache 中存储方案 ID 的 Key
     */
    private static final String CACHE_KEY_SCHEME_ID = "si";

    /**
     * pageCache 中标记筛选是否已初始化的 Key（防止重复执行）
     */
    private static final String CACHE_KEY_FILTER_INITIALIZED = "_filter_init";

    /**
     * 确定按钮标识
     */
    private static final String BTN_CONFIRM = "confirm";

    /**
     * 取消按钮标识
     */
    private static final String BTN_CANCEL = "cancel";

    /**
     * 缓存的方案 ID
     */
    private String pendingSchemeId;

    /**
     * 缓存的过滤值对象
     */
    private FilterContainerFilterValues pendingFilterValues;

    /**
     * Only the confirm and cancel keys are registered, so click below receives events from just
     * these two controls besides whatever the superclass registers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(BTN_CONFIRM, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        // Only a Control carries a key to compare, so an event from any other source is ignored
        // after the superclass has handled it.
        if (!(source instanceof Control)) {
            return;
        }

        String key = ((Control) source).getKey();

        // Any other control key falls through both branches, so nothing happens beyond
        // super.click.
        if (BTN_CONFIRM.equals(key)) {
            // 应用过滤条件到工作台页面
            applyFiltersAndClose();
        } else if (BTN_CANCEL.equals(key)) {
            // 取消：不应用
            getView().close();
        }
    }

    /**
     * 获取工作台视图
     *
     * 优先通过 workbenchPageId 参数获取，否则取
     * <code>getParentView().getParentView()</code>。
     *
     * @return 工作台 IFormView，获取失败返回 null
     */
    private IFormView getWorkbenchView() {
        // 优先通过 FormShowParameter 的 customParam 获取工作台页面 ID
        FormShowParameter formParam = getView().getFormShowParameter();
        // A missing show parameter or a missing custom parameter both give null, which sends the
        // lookup to the parent-chain fallback.
        String workbenchPageId = formParam != null
            ? (String) formParam.getCustomParam("workbenchPageId")
            : null;

        if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
            // An ID that no longer resolves in the current session does not end the search;
            // control falls through to the parent-view route.
            IFormView workbenchView = SessionManager.getCurrent().getView(workbenchPageId);
            if (workbenchView != null) {
                return workbenchView;
            }
        }

        // 回退方案：通过父视图链找到工作台
        IFormView parentView = getView().getParentView();
        // Null tells both callers that there is no workbench: applyFiltersAndClose then only
        // closes the popup, and the restore step does nothing.
        if (parentView == null) {
            return null;
        }

        // 往上还有一层，那才是工作台
        return parentView.getParentView();
    }

    /**
     * 应用过滤条件到工作台，然后关闭弹单
     *
     * <p>缓存筛选数据到工作台的 pageCache。
     */
    private void applyFiltersAndClose() {
        // Every failure inside is logged and swallowed, and the close below runs either way, so
        // the popup always closes even if writing to the workbench cache throws.
        try {
            IFormView workbenchView = getWorkbenchView();
            // Without a workbench nothing is saved, and the earlier orderpool_* entries stay as
            // they were.
            if (workbenchView == null) {
                getView().close();
                return;
            }

            // 优先用 setFilter 阶段缓存的 filterValues，仅作兜底再读一次 API
            FilterContainer filterContainer = getControl("filtercontainerap");
            // Example: if the user never triggered a search, pendingFilterValues is null, so the
            // control's cached values are read instead; if the control is also missing the result
            // is null and the clear branch runs.
            FilterContainerFilterValues filterValues = (pendingFilterValues != null && !pendingFilterValues.isEmpty())
                ? pendingFilterValues
                : (filterContainer != null ? filterContainer.getCachedFilterValues() : null);

            // storeCardQFiltersToWorkbench writes orderpool_filterQFilters when at least one item
            // survives its empty-value filtering; otherwise it removes that key.
            if (filterValues != null && !filterValues.isEmpty()) {
                // 保存 filterValues 序列化数据到工作台
                workbenchView.getPageCache().put("orderpool_filterValues",
                    filterValues.serialize());
                // 直接从 FilterContainerFilterValues 提取筛选条件，写入 QFilter JSON 缓存
                storeCardQFiltersToWorkbench(workbenchView, filterValues);
            } else {
                // 无筛选条件，清除筛选缓存
                workbenchView.getPageCache().remove("orderpool_filterValues");
                // Removing both keys together keeps the serialized values and the JSON list from
                // describing different filters.
                workbenchView.getPageCache().remove("orderpool_filterQFilters");
            }

            // 存储方案 ID：优先用缓存值，补充从控件取值
            String schemeId = pendingSchemeId;
            // The scheme ID is looked up in three places in turn: the field set in setFilter, this
            // popup's own "si" page-cache entry, then the filter control itself.
            if ((schemeId == null || schemeId.isEmpty())) {
                schemeId = getPageCache().get(CACHE_KEY_SCHEME_ID);
            }
            if ((schemeId == null || schemeId.isEmpty()) && filterContainer != null) {
                schemeId = filterContainer.getSchemeId();
            }
            // A missing scheme removes the key, so the next restore does not switch to a scheme
            // from an earlier session.
            if (schemeId != null && !schemeId.isEmpty()) {
                workbenchView.getPageCache().put("orderpool_filterSchemeId", schemeId);
            } else {
                workbenchView.getPageCache().remove("orderpool_filterSchemeId");
            }
        } catch (Exception ex) {
            // Only logged; the close after the try block still runs.
            log.error("应用过滤条件失败", ex);
        }

        // 关闭弹单
        getView().close();
    }

    /**
     * The framework may call this more than once for the same page, so the restore below is
     * guarded by a page-cache flag.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 确保只执行一次（防止多次刷新导致重复回显）
        String initialized = getPageCache().get(CACHE_KEY_FILTER_INITIALIZED);
        // Any non-null value counts as already initialized; the flag is set before the restore
        // runs, so a restore that fails is not retried on the next init.
        if (initialized == null) {
            getPageCache().put(CACHE_KEY_FILTER_INITIALIZED, "1");
            // 回显前次筛选条件：优先 schemeId，回退 filterValues 字段回填
            applyPreviousFilterValues(args);
        }
    }

    /**
     * 回显前次筛选条件
     *
     * <p>策略：
     * <ul>
     *   <li>优先通过 {@link FilterContainer#setSchemeId(String)} 切换方案</li>
     *   <li>若无已保存的 schemeId，则通过 FilterColumn 默认值回填</li>
     * </ul>
     *
     * @param args 筛选面板初始化参数，包含可用的筛选字段列表
     */
    private void applyPreviousFilterValues(FilterContainerInitArgs args) {
        // Errors are logged and the panel simply opens without restored values.
        try {
            IFormView workbenchView = getWorkbenchView();
            if (workbenchView == null) {
                return;
            }
            // These are the keys applyFiltersAndClose writes on the workbench, so restoring
            // depends on a previous confirm against the same workbench view.
            String serializedValues = workbenchView.getPageCache().get("orderpool_filterValues");
            String schemeId = workbenchView.getPageCache().get("orderpool_filterSchemeId");

            // 无历史筛选记录，无需初始化
            if ((serializedValues == null || serializedValues.isEmpty())
                    && (schemeId == null || schemeId.isEmpty())) {
                return;
            }

            // The same control key as in applyFiltersAndClose and setFilter; without it neither
            // restore route can run.
            FilterContainer filterContainer = getControl("filtercontainerap");
            if (filterContainer == null) {
                return;
            }

            // 优先方案1：通过 schemeId 切换方案
            if (schemeId != null && !schemeId.isEmpty()) {
                // When a scheme ID exists, the serialized values are never used, even if both were
                // saved.
                filterContainer.setSchemeId(schemeId);
                // 清除可能残留的缓存值，避免与方案应用冲突
                filterContainer.setCachedFilterValues(new FilterContainerFilterValues());
                // Returning here skips applyFilterColumnDefaultValues entirely, so the column
                // defaults stay as the panel built them.
                return;
            }

            // 方案2：通过 FilterColumn DefaultValues 回填。
            if (serializedValues != null && !serializedValues.isEmpty()) {
                // An empty or failed deserialization leaves the panel untouched; a thrown error is
                // caught by the outer handler.
                FilterContainerFilterValues filterValues =
                    FilterContainerFilterValues.deSerialize(serializedValues);
                if (filterValues != null && !filterValues.isEmpty()) {
                    // The values are set both as the control's cached values and as column
                    // defaults, so the later fallback read in applyFiltersAndClose also sees them.
                    filterContainer.setCachedFilterValues(filterValues);
                    applyFilterColumnDefaultValues(args, filterValues);
                }
            }
        } catch (Exception ex) {
            log.error("回显前次过滤条件失败", ex);
        }
    }

    /**
     * 将缓存的筛选值设置到筛选字段列表中，实现字段级回填
     *
     * <p>字段名含 "org" 的字段跳过回填。</p>
     *
     * @param args          筛选面板初始化参数
     * @param filterValues  缓存的前次筛选值
     */
    private void applyFilterColumnDefaultValues(
            FilterContainerInitArgs args,
            FilterContainerFilterValues filterValues) {
        // 从缓存值中建立 fieldName -> valueList 的映射
        Map<String, List<Map<String, List<Object>>>> filterMap = filterValues.createMapFilterValues();

        // 遍历三类筛选字段列表（common、fast、scheme），按字段名匹配并设置默认值
        setColumnDefaultValues(args.getCommonFilterColumns(), filterMap);
        // The same map is applied to each list independently, so a field that appears in several
        // lists gets the same defaults in each.
        setColumnDefaultValues(args.getFastFilterColumns(), filterMap);
        setColumnDefaultValues(args.getSchemeFilterColumns(), filterMap);
    }

    /**
     * 遍历筛选字段列表，为匹配的字段设置默认值
     *
     * @param filterColumns 当前面板的筛选字段列表
     * @param filterMap     缓存值中的字段名到值列表映射
     */
    private void setColumnDefaultValues(List<FilterColumn> filterColumns,
            Map<String, List<Map<String, List<Object>>>> filterMap) {
        // A null list or map means there is nothing to match, so the call is a no-op rather than
        // an error.
        if (filterColumns == null || filterMap == null) {
            return;
        }
        // The outer map keys are not used; every entry is matched only through its own FieldName
        // and Value lists.
        for (List<Map<String, List<Object>>> filterList : filterMap.values()) {
            if (filterList == null) {
                continue;
            }
            for (Map<String, List<Object>> filterValue : filterList) {
                // Entries lacking either list, or with an empty one, cannot be matched or filled
                // and are skipped.
                List<Object> fieldNames = filterValue.get("FieldName");
                List<Object> values = filterValue.get("Value");
                if (fieldNames == null || fieldNames.isEmpty()
                        || values == null || values.isEmpty()) {
                    continue;
                }
                // Only the first FieldName element is used; the whole Value list becomes the
                // default.
                String fieldName = fieldNames.get(0).toString();

                // 跳过字段名含 "org" 的组织相关字段，不做回填
                if (fieldName.toLowerCase().contains("org")) {
                    // The match is a case-insensitive substring test, so names such as "useorg" or
                    // "ORGID" are both skipped.
                    continue;
                }
                // Columns are compared by exact, case-sensitive filter field name.
                for (FilterColumn filterColumn : filterColumns) {
                    if (fieldName.equals(filterColumn.getFilterFieldName())) {

                        try {
                            // The Value list is passed through unchanged, with no conversion to
                            // the column's type.
                            filterColumn.setDefaultValues(values);
                        } catch (Exception ex) {
                            // setDefaultValues 失败时仅跳过该字段，不影响整体初始化。
                            log.error("设置字段 {} 默认值失败，跳过: {}",
                                fieldName, ex.getMessage());
                        }
                        // The search stops at the first column with that name, whether or not
                        // setting its defaults succeeded.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs whenever the list applies its filter, so the instance fields always reflect the latest
     * search before confirm is clicked.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        try {
            FilterContainer filterContainer = getControl("filtercontainerap");
            if (filterContainer == null) {
                return;
            }

            // 缓存 filterValues（作为 schemeId 机制之外的兜底）
            // getCachedFilterValues() 为 null 时保留上一次缓存的 filterValues。
            FilterContainerFilterValues cached = filterContainer.getCachedFilterValues();
            // Example: after a search with values followed by a search with an empty panel, the
            // empty values replace the first search's, so confirm clears the workbench filter.
            if (cached != null) {
                pendingFilterValues = cached;
            }

            // 缓存方案 ID
            String schemeId = getPageCache().get(CACHE_KEY_SCHEME_ID);
            // This popup's "si" page-cache entry takes precedence over the scheme the control
            // reports.
            if (schemeId == null || schemeId.isEmpty()) {
                schemeId = filterContainer.getSchemeId();
            }
            // The field is overwritten on every call, even with null or empty, and in that case
            // applyFiltersAndClose repeats both lookups itself.
            pendingSchemeId = schemeId;
        } catch (Exception ex) {
            log.error("缓存过滤面板信息失败", ex);
        }
    }

    /**
     * 将筛选条件以 JSON 形式写入工作台 pageCache
     *
     * <p>取 <code>fastFilterValues</code> 和 <code>otherFilterValues</code>
     * 两类筛选条件，解析 {@link FilterContainerFilterValues} 的 List&lt;Map&lt;String, List&lt;Object&gt;&gt;&gt;
     * 结构，提取字段名和值写入 JSON。
     *
     * <h3>两类筛选条件获取方式</h3>
     * <ul>
     *   <li>{@code getFastFilterValues().createFilterValuesList()} → List&lt;Map&lt;String,List&lt;Object&gt;&gt;&gt;
     *       → 快速筛选条件</li>
     *   <li>{@code getOtherFilterValues().createFilterValuesList()} → List&lt;Map&lt;String,List&lt;Object&gt;&gt;&gt;
     *       → 其他筛选条件</li>
     * </ul>
     *
     * @param workbenchView 工作台视图
     * @param filterValues  已缓存的 {@link FilterContainerFilterValues} 对象
     */
    private void storeCardQFiltersToWorkbench(IFormView workbenchView, FilterContainerFilterValues filterValues) {
        // Failures are logged, and orderpool_filterQFilters keeps whatever it held before.
        try {
            if (filterValues == null || filterValues.isEmpty()) {
                return;
            }

            // Each element becomes one JSON object with exactly the keys fieldName and value.
            List<Map<String, Object>> serializedFilters = new ArrayList<>(16);

            // 快速筛选条件：直接获取 FilterKeyValueCollections 并调用 createFilterValuesList()
            FilterKeyValueCollections fastFilters = filterValues.getFastFilterValues();
            // Fast items are collected first, then other items; a field present in both yields two
            // separate items, because nothing merges them.
            if (fastFilters != null) {
                List<Map<String, List<Object>>> fastList = fastFilters.createFilterValuesList();
                if (fastList != null) collectFilters(serializedFilters, fastList);
            }

            // 其他筛选条件：直接获取 FilterKeyValueCollections 并调用 createFilterValuesList()
            FilterKeyValueCollections otherFilters = filterValues.getOtherFilterValues();
            if (otherFilters != null) {
                List<Map<String, List<Object>>> otherList = otherFilters.createFilterValuesList();
                if (otherList != null) collectFilters(serializedFilters, otherList);
            }

            // 序列化：直接 Map 序列化，不手动拼接
            if (!serializedFilters.isEmpty()) {
                // Example output: [{"fieldName":"status","value":["A","B"]}]; fastjson serializes
                // the maps directly.
                String json = JSON.toJSONString(serializedFilters);
                workbenchView.getPageCache().put("orderpool_filterQFilters", json);
            } else {
                workbenchView.getPageCache().remove("orderpool_filterQFilters");
            }
        } catch (Exception ex) {
            log.error("构建卡片过滤条件失败", ex);
        }
    }

    /**
     * 将筛选条件 List 中的每个 Map 提取为 fieldName + value 后添加到结果列表
     *
     * <p>兼容两种数据源格式：
     * <ul>
     *   <li>BOS 拆解格式：{@code {"FieldName": ["field"], "Value": ["val"], ...}}</li>
     *   <li>直接格式：{@code {"fieldName": ["v1","v2"], ...}}</li>
     * </ul>
     *
     * @param serializedFilters  目标 JSON 输出列表
     * @param filterValuesList    筛选条件 List（每项为 Map&lt;String, List&lt;Object&gt;&gt;）
     */
    private void collectFilters(
            List<Map<String, Object>> serializedFilters,
            List<Map<String, List<Object>>> filterValuesList) {

        // The callers already check for null; this guard keeps the method safe if it is called
        // directly.
        if (filterValuesList == null) return;

        for (Map<String, List<Object>> filterMap : filterValuesList) {
            if (filterMap == null || filterMap.isEmpty()) continue;

            // The presence of the FieldName key alone decides the format; in that case keys other
            // than FieldName, Id and Value are ignored.
            if (filterMap.containsKey("FieldName")) {
                // BOS 拆解格式：{FieldName:[...], Id:[...], Value:[...]}
                collectBosDecomposedFilter(serializedFilters, filterMap);
            } else {
                // 直接格式：{"field":[...], ...}
                collectDirectFormatFilters(serializedFilters, filterMap);
            }
        }
    }

    /**
     * 收集 BOS 拆解格式条目
     *
     * @param serializedFilters  目标输出列表
     * @param filterMap          单项 Map：{@code {FieldName:[...], Id:[...], Value:[...]}}
     */
    private void collectBosDecomposedFilter(
            List<Map<String, Object>> serializedFilters,
            Map<String, List<Object>> filterMap) {

        // Only the first FieldName element names the item; any further elements are dropped.
        List<Object> fieldNameVals = filterMap.get("FieldName");
        if (fieldNameVals == null || fieldNameVals.isEmpty()) return;

        // String.valueOf turns a null first element into the text "null", which is not empty and
        // so passes the next check.
        String fieldName = String.valueOf(fieldNameVals.get(0));
        if (fieldName.isEmpty()) return;

        // Id 优先于 Value
        List<Object> values = filterMap.get("Id");
        // Id is preferred over Value, so an item with both keeps only the Id values; when both are
        // missing, addNonEmptyFilterItem discards it.
        if (values == null || values.isEmpty()) {
            values = filterMap.get("Value");
        }

        addNonEmptyFilterItem(serializedFilters, fieldName, values);
    }

    /**
     * 收集直接格式条目
     *
     * @param serializedFilters  目标输出列表
     * @param filterMap          单项 Map：{@code {"fieldName": [v1, v2, ...]}}
     */
    private void collectDirectFormatFilters(
            List<Map<String, Object>> serializedFilters,
            Map<String, List<Object>> filterMap) {

        // Every key in the map becomes its own item, so one map with three keys yields up to three
        // entries.
        for (Map.Entry<String, List<Object>> entry : filterMap.entrySet()) {
            String fieldName = entry.getKey();
            List<Object> values = entry.getValue();
            addNonEmptyFilterItem(serializedFilters, fieldName, values);
        }
    }

    /**
     * 过滤空值后添加一条筛选项
     *
     * <p>跳过以下情况：
     * <ul>
     *   <li>字段名为空</li>
     *   <li>id = -1（占位值，未实际选择）</li>
     *   <li>所有值均为 null、空字符串或 -1</li>
     * </ul>
     *
     * @param serializedFilters  目标输出列表
     * @param fieldName          字段名
     * @param values             值列表（可能为 null）
     */
    private void addNonEmptyFilterItem(
            List<Map<String, Object>> serializedFilters,
            String fieldName,
            List<Object> values) {

        // A null or empty name or value list produces no item.
        if (fieldName == null || fieldName.isEmpty()) return;
        if (values == null || values.isEmpty()) return;

        // id = -1 占位跳过
        if ("id".equals(fieldName) && values.size() == 1 && "-1".equals(String.valueOf(values.get(0)))) {
            // This drops a lone "-1" under the "id" field; the loop below would discard it anyway,
            // so this return only saves building the list.
            return;
        }

        // 过滤掉空值
        List<Object> nonEmptyValues = new ArrayList<>(values.size());
        for (Object v : values) {
            if (v == null) continue;
            String strVal = String.valueOf(v).trim();
            // Example: ["", null, " -1", 7] keeps only 7, because " -1" trims to "-1"; if every
            // value is dropped, no item is added.
            if (!strVal.isEmpty() && !"-1".equals(strVal)) {
                nonEmptyValues.add(v);
            }
        }
        if (nonEmptyValues.isEmpty()) return;

        // The key names fieldName and value make up the JSON shape stored in
        // orderpool_filterQFilters.
        Map<String, Object> item = new HashMap<>(4);
        item.put("fieldName", fieldName);
        item.put("value", nonEmptyValues);
        serializedFilters.add(item);
    }

    /**
     * Left empty, so clicking search in the panel changes nothing here; values are captured in
     * setFilter instead.
     */
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // 无需处理
    }

}
