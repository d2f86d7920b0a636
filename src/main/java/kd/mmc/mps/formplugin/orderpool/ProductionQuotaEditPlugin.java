/*
 * Drives the production quota edit form. When a new bill is created it fills the creating
 * organization, the enable flag, row defaults for existing quota rows and a default scene type,
 * and every row added later gets the same row defaults. When the scene type changes, the form
 * reads that scene type's data dimension and blanks every product dimension field except the one
 * mapped to it in DIMENSION_FIELD_MAP. Before a save or submit it runs per-row checks, then
 * per-priority sum and duplicate checks, then a stored-data uniqueness check. The first failure
 * shows a tip and cancels the operation. The scene-type change handler and the uniqueness check
 * resolve the dimension field the same way, so the map must match the dimension numbers stored on
 * scene types.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产配额数据模型单据编辑页面插件。
 *
 * 主要功能：
 * 1. 设置创建组织为当前用户所在主业务组织
 * 2. 默认启用为是
 */
public class ProductionQuotaEditPlugin extends AbstractBillPlugIn {

    /**
     * Resource project name passed to ResManager.loadKDString for every message in this class.
     */
    private static final String APPLICATION_NAME = "mmc-mps-formplugin";
    /**
     * Scene type entity: searched for the default scene type and loaded to read a scene type's
     * datadimension.
     */
    private static final String ENTITY_SCENE_TYPE = "msplan_scenetype";

    // ========== 基础字段 Key ==========
    private static final String KEY_CREATE_ORG = "createorg";
    private static final String KEY_SCENE_TYPE = "scenetype";
    private static final String KEY_PRODUCT_CODE = "productcode";
    private static final String KEY_PRODUCT_MODEL = "productmodel";
    private static final String KEY_PRODUCT_SERIES = "productseries";
    private static final String KEY_PRODUCT_FAMILY = "productfamily";
    private static final String KEY_PRODUCT_LINE = "productline";
    private static final String KEY_ENABLE = "enable";

    // ========== 分录字段 Key ==========
    private static final String KEY_ENTRY_ENTITY = "mps_prodquota_entry";
    private static final String KEY_SUPPLY_ORG = "supplyorg";
    private static final String KEY_SUPPLY_RATE = "supplyrate";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_EFFECTIVE_DATE = "effectivedate";
    private static final String KEY_EXPIRED_DATE = "expireddate";

    // ========== 实体标识 ==========
    private static final String ENTITY_PRODUCTION_QUOTA = "mps_prodquota";

    // ========== 条件维度标识 ==========
    private static final String DIM_MATERIAL = "bd_material";
    private static final String DIM_PRODUCT_MODEL = "bd_productmodel";
    private static final String DIM_PRODUCT_SERIES = "bd_productseries";
    private static final String DIM_PRODUCT_FAMILY = "bd_productfamily";
    private static final String DIM_PRODUCT_LINE = "bd_productline";

    // ========== 条件维度到字段的映射 ==========
    private static final Map<String, String> DIMENSION_FIELD_MAP = new LinkedHashMap<>(8);

    static {
        DIMENSION_FIELD_MAP.put(DIM_MATERIAL, KEY_PRODUCT_CODE);
        DIMENSION_FIELD_MAP.put(DIM_PRODUCT_MODEL, KEY_PRODUCT_MODEL);
        DIMENSION_FIELD_MAP.put(DIM_PRODUCT_SERIES, KEY_PRODUCT_SERIES);
        DIMENSION_FIELD_MAP.put(DIM_PRODUCT_FAMILY, KEY_PRODUCT_FAMILY);
        DIMENSION_FIELD_MAP.put(DIM_PRODUCT_LINE, KEY_PRODUCT_LINE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置创建组织为当前用户所在主业务组织
        long currentOrgId = RequestContext.get().getOrgId();
        // A zero or negative organization id from the request context leaves createorg unchanged.
        if (currentOrgId > 0) {
            getModel().setValue(KEY_CREATE_ORG, currentOrgId);
        }

        // 启用默认为是（"1"）
        getModel().setValue(KEY_ENABLE, "1");

        // 初始化分录默认值
        setEntryDefaults();

        // 初始化场景类型默认值
        setDefaultSceneType();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // Only rows added to the quota entry get defaults; rows added to other entries are
        // ignored.
        if (KEY_ENTRY_ENTITY.equals(e.getEntryProp().getName())) {
            int insertRow = e.getInsertRow();
            if (insertRow < 0) {
                // insertRow 为负数时取最后一行
                insertRow = getModel().getEntryRowCount(KEY_ENTRY_ENTITY) - 1;
            }
            // With no rows the fallback gives 0 - 1 = -1, so nothing is set.
            if (insertRow >= 0) {
                setEntryRowDefaults(insertRow);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();

        // 场景类型变化时，清空与之不相关的维度字段
        if (KEY_SCENE_TYPE.equals(propertyName)) {
            // Only a scene type change triggers clearing; editing a dimension field directly does
            // not.
            clearIrrelevantDimensionFields();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The cast assumes the event source is a FormOperate; its operation key decides whether
        // validation runs.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 保存/提交前校验
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // validateBeforeSave has already shown the reason, so this line only cancels the
            // operation.
            if (!validateBeforeSave()) {
                args.setCancel(true);
            }
        }
    }

    // ==================== 分录默认值 ====================

    /**
     * 设置分录默认值：供应比例=1，优先级=1，生效日期=当前时间，失效日期=2029-12-31
     */
    private void setEntryDefaults() {
        // Runs only from afterCreateNewData, so it covers the rows present when the bill is
        // created; rows added later go through afterAddRow.
        int rowCount = getModel().getEntryRowCount(KEY_ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            setEntryRowDefaults(i);
        }
    }

    /**
     * 设置分录行默认值
     */
    private void setEntryRowDefaults(int rowIndex) {
        // 供应比例
        getModel().setValue(KEY_SUPPLY_RATE, new BigDecimal("1"), rowIndex);

        // 优先级
        getModel().setValue(KEY_PRIORITY, 1, rowIndex);

        // 生效日期 = 当前日期
        getModel().setValue(KEY_EFFECTIVE_DATE, new Date(), rowIndex);

        // 失效日期 = 2029-12-31 00:00:00
        Calendar cal = Calendar.getInstance();
        // The calendar starts at the current instant in the default time zone, and the date and
        // time-of-day fields are overwritten.
        cal.set(2029, Calendar.DECEMBER, 31, 0, 0, 0);
        // Calendar.set with year through second leaves the current milliseconds in place, so they
        // are zeroed here to get an exact midnight value.
        cal.set(Calendar.MILLISECOND, 0);
        getModel().setValue(KEY_EXPIRED_DATE, cal.getTime(), rowIndex);
    }

    // ==================== 场景类型默认值 ====================

    /**
     * 设置场景类型为系统默认数据
     */
    private void setDefaultSceneType() {
        // 查询 isdefault = true 且 enable = '1' 的默认场景类型
        QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // The two filters are combined with AND, and only the id is loaded.
        DynamicObject[] sceneTypes = BusinessDataServiceHelper.load(
                ENTITY_SCENE_TYPE,
                "id",
                new QFilter[]{defaultFilter, enableFilter}
        );

        // When several scene types match, the first array element is used; when none match, the
        // field stays empty.
        if (sceneTypes != null && sceneTypes.length > 0) {
            getModel().setValue(KEY_SCENE_TYPE, sceneTypes[0]);
        }
    }

    // ==================== 条件维度字段数据控制 ====================

    /**
     * 场景类型变化时，清空不相关的条件维度字段
     */
    private void clearIrrelevantDimensionFields() {
        // 获取当前场景类型对应的数据维度标识
        DynamicObject sceneType = (DynamicObject) getModel().getValue(KEY_SCENE_TYPE);
        // Stays null when there is no scene type, no dimension, a blank number or an unmapped
        // number; in that case every dimension field is cleared.
        String currentDimFieldKey = null;

        if (sceneType != null) {
            // 需要加载完整的场景类型数据以获取维度
            DynamicObject fullSceneType = BusinessDataServiceHelper.loadSingleFromCache(
                    sceneType.getPkValue(), ENTITY_SCENE_TYPE);
            if (fullSceneType != null) {
                DynamicObject dataDimension = fullSceneType.getDynamicObject("datadimension");
                if (dataDimension != null) {
                    String dimNumber = dataDimension.getString("number");
                    if (!StringUtils.isEmpty(dimNumber)) {
                        // Example: dimension number bd_productmodel maps to productmodel, so the
                        // loop keeps productmodel and clears productcode, productseries,
                        // productfamily and productline.
                        currentDimFieldKey = DIMENSION_FIELD_MAP.get(dimNumber);
                    }
                }
            }
        }

        // 清空不相关的维度字段
        for (Map.Entry<String, String> entry : DIMENSION_FIELD_MAP.entrySet()) {
            String fieldKey = entry.getValue();
            if (!fieldKey.equals(currentDimFieldKey)) {
                Object currentValue = getModel().getValue(fieldKey);
                // setValue is only called for fields that currently hold a value.
                if (currentValue != null) {
                    getModel().setValue(fieldKey, null);
                }
            }
        }
    }

    // ==================== 保存校验 ====================

    /**
     * 保存前校验
     *
     * 1. 供应比例 > 0
     * 2. 优先级 > 0 且为大于0的整数
     * 3. 生效日期 <= 失效日期
     * 4. 同优先级分录供应比例之和 = 100%
     * 5. 同优先级分录供应组织不能重复
     * 6. 场景类型与对应的条件维度字段值唯一
     */
    private boolean validateBeforeSave() {
        DynamicObjectCollection entries = getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        // An empty or missing entry skips the row checks, but the scene type and dimension
        // uniqueness check still runs.
        if (entries == null || entries.isEmpty()) {
            return validateDimensionUnique();
        }

        // 逐行校验
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);

            // 1. 供应比例 > 0
            BigDecimal rate = entry.getBigDecimal(KEY_SUPPLY_RATE);
            // A null rate fails along with zero and negative rates.
            if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
                String msg = ResManager.loadKDString("第%d行供应比例必须大于0",
                        "ProductionQuotaEditPlugin_1", APPLICATION_NAME);
                getView().showTipNotification(String.format(msg, i + 1));
                return false;
            }

            // 2. 优先级 > 0
            int priority = entry.getInt(KEY_PRIORITY);
            if (priority <= 0) {
                String msg = ResManager.loadKDString("第%d行优先级必须为大于0的整数",
                        "ProductionQuotaEditPlugin_2", APPLICATION_NAME);
                getView().showTipNotification(String.format(msg, i + 1));
                return false;
            }

            // 3. 生效日期 <= 失效日期
            Date effectiveDate = entry.getDate(KEY_EFFECTIVE_DATE);
            Date expiredDate = entry.getDate(KEY_EXPIRED_DATE);
            // If either date is empty the range check is skipped. Equal dates pass, because only a
            // strictly later effective date fails.
            if (effectiveDate != null && expiredDate != null) {
                if (effectiveDate.after(expiredDate)) {
                    String msg = ResManager.loadKDString("第%d行生效日期不能晚于失效日期",
                            "ProductionQuotaEditPlugin_3", APPLICATION_NAME);
                    getView().showTipNotification(String.format(msg, i + 1));
                    return false;
                }
            }
        }

        // 4. 同优先级分录供应比例之和 = 100%
        if (!validateSupplyRateSumByPriority(entries)) {
            return false;
        }

        // 5. 同优先级分录供应组织不能重复
        if (!validateSupplyOrgUniqueByPriority(entries)) {
            return false;
        }

        // 6. 场景类型与对应的条件维度字段值唯一
        if (!validateDimensionUnique()) {
            return false;
        }

        return true;
    }

    /**
     * 校验：同优先级分录供应比例之和必须为 100%
     */
    private boolean validateSupplyRateSumByPriority(DynamicObjectCollection entries) {
        // Rates are summed per priority in first-seen order, so the failure reported is for the
        // earliest priority in the entry that fails.
        Map<Integer, BigDecimal> priorityRateSum = new LinkedHashMap<>(entries.size());

        for (DynamicObject entry : entries) {
            int priority = entry.getInt(KEY_PRIORITY);
            BigDecimal rate = entry.getBigDecimal(KEY_SUPPLY_RATE);
            if (rate == null) {
                // A null rate counts as zero here, although validateBeforeSave rejects null rates
                // before this point.
                rate = BigDecimal.ZERO;
            }
            priorityRateSum.merge(priority, rate, BigDecimal::add);
        }

        BigDecimal hundred = new BigDecimal("100");
        for (Map.Entry<Integer, BigDecimal> sumEntry : priorityRateSum.entrySet()) {
            // compareTo ignores scale, so 100 and 100.00 both pass. Example: two priority 1 rows
            // with 60 and 40 sum to 100 and pass; 60 and 30 sum to 90 and the message reports 90.
            if (sumEntry.getValue().compareTo(hundred) != 0) {
                // The doubled percent signs become literal percent signs after String.format.
                String msg = ResManager.loadKDString("优先级%d的供应比例之和必须为100%%，当前为%s%%",
                        "ProductionQuotaEditPlugin_4", APPLICATION_NAME);
                getView().showTipNotification(
                        String.format(msg, sumEntry.getKey(), sumEntry.getValue().toPlainString()));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验：同优先级分录供应组织不能重复
     */
    private boolean validateSupplyOrgUniqueByPriority(DynamicObjectCollection entries) {
        // Holds one set of organization primary keys per priority, so the same organization may
        // appear under different priorities.
        Map<Integer, Set<Object>> priorityOrgMap = new HashMap<>(entries.size());

        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            int priority = entry.getInt(KEY_PRIORITY);

            // 基础资料字段：通过 DynamicObject 获取 PK
            DynamicObject supplyOrg = entry.getDynamicObject(KEY_SUPPLY_ORG);
            // Rows without a supply organization take no part in the duplicate check.
            if (supplyOrg != null) {
                Object orgId = supplyOrg.getPkValue();

                Set<Object> orgSet = priorityOrgMap.computeIfAbsent(priority, k -> new HashSet<>(4));
                // add returns false when the key is already present, so the message names the
                // later row. Example: rows 1 and 3 with priority 2 and the same organization
                // report row 3.
                if (!orgSet.add(orgId)) {
                    String msg = ResManager.loadKDString("第%d行存在重复的供应组织（同一优先级下供应组织不能重复）",
                            "ProductionQuotaEditPlugin_5", APPLICATION_NAME);
                    getView().showTipNotification(String.format(msg, i + 1));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验：场景类型与对应的条件维度字段值在已有数据中必须唯一
     */
    private boolean validateDimensionUnique() {
        DynamicObject sceneType = (DynamicObject) getModel().getValue(KEY_SCENE_TYPE);
        // Each early return in this method lets the save continue. That happens when there is no
        // scene type, the scene type cannot be loaded, it has no dimension, the number is blank or
        // unmapped, or the dimension field is empty.
        if (sceneType == null) {
            return true;
        }

        // 获取场景类型对应的数据维度
        DynamicObject fullSceneType = BusinessDataServiceHelper.loadSingleFromCache(
                sceneType.getPkValue(), ENTITY_SCENE_TYPE);
        if (fullSceneType == null) {
            return true;
        }

        DynamicObject dataDimension = fullSceneType.getDynamicObject("datadimension");
        if (dataDimension == null) {
            return true;
        }

        String dimNumber = dataDimension.getString("number");
        if (StringUtils.isEmpty(dimNumber)) {
            return true;
        }

        String dimFieldKey = DIMENSION_FIELD_MAP.get(dimNumber);
        if (dimFieldKey == null) {
            return true;
        }

        // 获取条件维度值
        DynamicObject dimValue = (DynamicObject) getModel().getValue(dimFieldKey);
        if (dimValue == null) {
            return true;
        }

        // 查询是否已存在相同场景类型和条件维度值的记录
        Object currentId = getModel().getDataEntity().getPkValue();

        QFilter sceneFilter = new QFilter("scenetype.id", "=", sceneType.getPkValue());
        // The path is the mapped field key plus .id. Example: productmodel.id is compared with the
        // selected model's primary key.
        QFilter dimFilter = new QFilter(dimFieldKey + ".id", "=", dimValue.getPkValue());

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(sceneFilter);
        filters.add(dimFilter);

        // 排除当前单据
        if (currentId != null && !"0".equals(currentId.toString())) {
            filters.add(new QFilter("id", "!=", currentId));
        }

        // One matching stored quota is enough to block the save. No enable filter is applied, so
        // disabled quotas also count.
        DynamicObject existing = QueryServiceHelper.queryOne(
                ENTITY_PRODUCTION_QUOTA,
                "id",
                filters.toArray(new QFilter[0])
        );

        if (existing != null) {
            String msg = ResManager.loadKDString("已存在相同场景类型和条件维度值的生产配额数据，不允许重复",
                    "ProductionQuotaEditPlugin_6", APPLICATION_NAME);
            getView().showTipNotification(msg);
            return false;
        }

        return true;
    }
}
