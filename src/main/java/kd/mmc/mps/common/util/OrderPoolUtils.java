/*
 * Supplies order-pool utilities. They recover a run plan left marked as running, read the run
 * steps of its business plan, open a modal field picker, list an entity's fields for design time
 * and describe a filter condition in words. The field picker and the design context both walk
 * every field of the main entity and its entries through forEachField. They caption each field
 * with BillFieldEntityHelper against the main entity type. translateJsonString delegates the
 * description to ConditionHelper.
 */
package kd.mmc.mps.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.helper.ConditionHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 订单池公共工具。
 */
public class OrderPoolUtils {

    private static final String ENTITY_RUN_LOG = "mps_orderpool_runlog";

    private static final String ENTITY_BUSS_PLAN = "mps_orderpoolbussplan";

    private static final String FORM_FIELD_PICKER = "bos_entityfieldpicker";

    /**
     * 恢复卡死的运行状态：方案标记为运行中（runstatus = "1"），但其运行日志已不存在、已完成（C）或已终止（D）时，
     * 清空传入方案的运行状态并保存；运行中的日志保持不变。
     */
    public static void recoverStaleRunStatus(DynamicObject runPlan) {
        // Only plans marked running ("1") are examined; a null plan or any other status returns
        // without loading anything.
        if (runPlan == null || !"1".equals(runPlan.getString("runstatus"))) {
            return;
        }
        long logId = runPlan.getLong("runlog");
        // A zero log id counts as no log and skips the lookup.
        DynamicObject runLog = logId == 0L ? null : BusinessDataServiceHelper.loadSingle(logId, ENTITY_RUN_LOG);
        String runState = runLog == null ? null : runLog.getString("runstate");
        // A log in any other state is treated as a live run, and both the plan and the log are
        // left unchanged.
        if (runLog == null || "C".equals(runState) || "D".equals(runState)) {
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(runPlan);
        }
    }

    /**
     * 按方案的业务方案（bussplan）运行步骤链构建 步骤类名 → 是否运行 的有序Map，无业务方案时为空Map。
     */
    public static Map<String, Boolean> buildNeedRunStepsMap(DynamicObject runPlan) {
        Map<String, Boolean> steps = new LinkedHashMap<>();
        // The referenced business plan is reloaded in full so that its stepentry rows are
        // available.
        DynamicObject bussPlan = runPlan == null ? null : runPlan.getDynamicObject("bussplan");
        if (bussPlan == null) {
            return steps;
        }
        bussPlan = BusinessDataServiceHelper.loadSingle(bussPlan.getPkValue(), ENTITY_BUSS_PLAN);
        if (bussPlan != null) {
            for (DynamicObject step : bussPlan.getDynamicObjectCollection("stepentry")) {
                // Map order follows stepentry. A step class listed twice keeps its first position
                // but takes the later isrun value.
                steps.put(step.getString("stepclass"), step.getBoolean("isrun"));
            }
        }
        return steps;
    }

    /**
     * 打开实体字段选择界面（模态）：列出实体（含分录）中与给定属性同类的字段（标识 → 完整标题），
     * 关闭时返回所选字段标识（String），由插件的closedCallBack按actionId接收。
     */
    public static void showSelectEntityFieldForm(AbstractFormPlugin plugin, String actionId, String entityNumber,
                                                 IDataEntityProperty propertyKind) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Fields are matched against the runtime class of the given property, so subclasses also
        // match; null matches every field. For example, passing a base-data property lists only
        // base-data fields.
        Class<?> kind = propertyKind == null ? DynamicProperty.class : propertyKind.getClass();
        Map<String, String> fields = new LinkedHashMap<>();
        forEachField(entityType, (type, property) -> {
            String key = property.getName();
            // id and seq are left out; a key that occurs in several entities keeps a single map
            // entry.
            if (kind.isInstance(property) && !"id".equals(key) && !"seq".equals(key)) {
                fields.put(key, BillFieldEntityHelper.buildPropFullCaption(entityType, key));
            }
        });
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_FIELD_PICKER);
        // The picker receives the entity number and the key-to-caption map as custom params.
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("fields", fields);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 实体的设计时上下文：实体（含分录）的每个字段一项，含字段标识（number）、完整标题（name）与所属实体或分录（entity）。
     */
    public static List<Map<String, Object>> buildDesignContext(String entityNumber) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> context = new ArrayList<>();
        forEachField(entityType, (type, property) -> {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("number", property.getName());
            // Captions are resolved through the main entity type, while entity records the entity
            // or entry that owns the field.
            field.put("name", BillFieldEntityHelper.buildPropFullCaption(entityType, property.getName()));
            field.put("entity", type.getName());
            context.add(field);
        });
        return context;
    }

    /**
     * 实体（含分录）的每个字段（分录属性除外）连同其所属实体或分录交给 action。
     */
    private static void forEachField(MainEntityType entityType, BiConsumer<EntityType, DynamicProperty> action) {
        for (EntityType type : entityType.getAllEntities().values()) {
            for (DynamicProperty property : type.getProperties()) {
                // Entry properties hold rows rather than values; the fields inside them are
                // visited through their own entity from getAllEntities.
                if (!(property instanceof EntryProp)) {
                    action.accept(type, property);
                }
            }
        }
    }

    /**
     * 过滤条件json（CRCondition）在实体上的可读描述；没有条件时为空串。
     */
    public static String translateJsonString(String filter, String entityNumber) {
        // Blank text returns early, so no entity metadata is loaded.
        if (StringUtils.isBlank(filter)) {
            return "";
        }
        return ConditionHelper.parseConditionDesc(MetadataServiceHelper.getDataEntityType(entityNumber), filter);
    }
}
