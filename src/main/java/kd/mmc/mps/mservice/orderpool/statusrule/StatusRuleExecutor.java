/*
 * Runs one order-status change rule. It selects source documents and finds the target documents
 * each one matches. It writes mapped values onto those targets, runs the conditional update
 * formulas, then sets the order status and saves. Both findTargets and the write loop get their
 * values from value, which picks a constant, a source field, a JEXL formula (calculate) or the
 * first satisfied condition (conditionalValue) by the row's mapping type. holds checks conditions
 * as database queries on a saved record, so a target is saved before each update-rule check.
 * applyOrderStatus runs last, against the target's final field values.
 */
package kd.mmc.mps.mservice.orderpool.statusrule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.ConvertTypeEnum;
import kd.mmc.mps.common.helper.DataCardHelper;

/**
 * 订单池状态变更规则执行器：按状态变更规则（mps_orderstatusrule）把源单的数据变更到目标单。
 * <p>
 * 源单为同时满足传入过滤条件与规则源单过滤条件（srcfiltertxt_tag）的源实体数据。每张源单的目标单为满足目标单过滤条件
 * （desfiltertxt_tag）且每个匹配规则（matchentry）的目标字段等于该行取值的目标实体数据（没有匹配规则时没有目标单）。
 * 目标单先写入每个反写规则（writeentry）的取值，再按更新规则（updateentry）的前置条件成立与否执行其真规则或假规则，
 * 然后按订单状态配置确定订单状态与状态日期，最后保存。
 * </p>
 * <p>
 * 行的取值按映射类型：源单字段取源单该字段的值；常量取所选的值（基础资料的内码或下拉的选项值）；计算公式、弹性域及设置了公式的
 * 其他在源单上计算公式；按条件取值取第一个条件成立的条件项的公式值。条件为条件json（CRCondition）的条件行；公式为 JEXL
 * 表达式，变量为单据的字段标识，基础资料字段可取其属性（如 material.number）。
 * </p>
 */
public class StatusRuleExecutor {

    private static final String ENTITY_RULE = "mps_orderstatusrule";

    /** 目标单的订单状态字段 */
    private static final String FIELD_ORDER_STATUS = "orderstatus";

    /** 公式可读取单据（含所引用的基础资料）的字段值 */
    private static final JexlEngine JEXL = new JexlBuilder().strict(false)
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.dataentity.entity.*")).create();

    /**
     * May be null, in which case execute loads nothing and returns at once.
     */
    private final Long ruleId;

    /** 订单状态配置（mps_orderstatuscfg），可为 null：此时不变更订单状态 */
    private final DynamicObject orderStatusCfg;

    public StatusRuleExecutor(Long ruleId, DynamicObject orderStatusCfg) {
        this.ruleId = ruleId;
        this.orderStatusCfg = orderStatusCfg;
    }

    /**
     * 对过滤条件选中的源单执行规则；规则不存在或未设置源实体、目标实体时不变更任何数据。
     */
    public void execute(QFilter filter) {
        // A null ruleId and an id with no stored rule both end the run before any document query.
        DynamicObject rule = ruleId == null ? null : BusinessDataServiceHelper.loadSingle(ruleId, ENTITY_RULE);
        if (rule == null || rule.getDynamicObject("srcentity") == null || rule.getDynamicObject("desentity") == null) {
            return;
        }
        String srcEntity = rule.getDynamicObject("srcentity").getString("number");
        String desEntity = rule.getDynamicObject("desentity").getString("number");
        // The caller's filter and the rule's source filter are passed together, so a source must
        // meet both.
        QFilter srcFilter = DataCardHelper.getDataCardFilter(rule.getString("srcfiltertxt_tag"), srcEntity);
        for (DynamicObject source : load(srcEntity, new QFilter[]{filter, srcFilter})) {
            // Targets are loaded again for each source. A target matched by two sources is written
            // twice, and the second pass starts from the values the first pass saved.
            for (DynamicObject target : findTargets(rule, source, srcEntity, desEntity)) {
                for (DynamicObject row : rule.getDynamicObjectCollection("writeentry")) {
                    // Write rows run in entry order, so when two rows name the same target field,
                    // the last row's value stays.
                    target.set(row.getString("wdestfieldflag"), value(row, "w", source, srcEntity));
                }
                for (DynamicObject row : rule.getDynamicObjectCollection("updateentry")) {
                    // 前置条件按目标单当前的数据判断
                    SaveServiceHelper.save(target);
                    // holds queries the stored record by id. Without the save just above, the
                    // check would miss the write-back values and any changes made by earlier
                    // update rows.
                    boolean holds = holds(row.getString("uprejson_tag"), target, desEntity);
                    // The true branch or the false branch is always applied. A blank json on the
                    // chosen branch leaves the target unchanged.
                    applyBizRule(row.getString(holds ? "utruerulejson_tag" : "ufalserulejson_tag"), target);
                }
                // The status is worked out after all writes and updates, so the status-mark fields
                // it reads have their final values.
                applyOrderStatus(target);
                SaveServiceHelper.save(target);
            }
        }
    }

    private DynamicObject[] findTargets(DynamicObject rule, DynamicObject source, String srcEntity, String desEntity) {
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("matchentry")) {
            // Each match row adds an equality on one target field. All of these filters must hold
            // together for a document to count as a target.
            filters.add(new QFilter(row.getString("mdestfieldflag"), "=", value(row, "m", source, srcEntity)));
        }
        // With no match row there is nothing to tie a target to this source, so no target is
        // returned.
        if (filters.isEmpty()) {
            return new DynamicObject[0];
        }
        // The target filter from desfiltertxt_tag is added only after the match filters, and it is
        // skipped when there are none.
        filters.add(DataCardHelper.getDataCardFilter(rule.getString("desfiltertxt_tag"), desEntity));
        return load(desEntity, filters.toArray(new QFilter[0]));
    }

    /** 满足过滤条件的完整单据。 */
    private static DynamicObject[] load(String entity, QFilter[] filters) {
        // Ids are queried first, then the full documents are loaded by id. The filters go through
        // the query service, but callers get whole DynamicObjects that they can set and save.
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.get("id"));
        }
        return BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entity));
    }

    /**
     * 匹配行（前缀 m）或反写行（前缀 w）对一张源单的取值；未设置映射类型的行（如按制造策略生成的匹配行）取源单字段。
     */
    private Object value(DynamicObject row, String prefix, DynamicObject source, String srcEntity) {
        String convertType = row.getString(prefix + "converttype");
        String expression = row.getString(prefix + "calculateexc");
        if (ConvertTypeEnum.BY_NUMBER.getValue().equals(convertType)) {
            // A constant is the raw calculateexc text, and it is not converted to the target
            // field's type here.
            return expression;
        }
        if (ConvertTypeEnum.BY_CONDITION.getValue().equals(convertType)) {
            // Conditional values are read from the _tag json, not from the plain calculateexc
            // text.
            return conditionalValue(row.getString(prefix + "calculateexc_tag"), source, srcEntity);
        }
        // Because && binds tighter than ||, a blank expression disqualifies only BY_OTHER. BY_CAL
        // and BY_FLEXMETRIC always go to calculate, which returns null for a blank expression.
        if (ConvertTypeEnum.BY_CAL.getValue().equals(convertType) || ConvertTypeEnum.BY_FLEXMETRIC.getValue().equals(convertType)
                || ConvertTypeEnum.BY_OTHER.getValue().equals(convertType) && StringUtils.isNotBlank(expression)) {
            return calculate(expression, source);
        }
        // Any other mapping type, including none, falls back to the source field. Example: a match
        // row with no converttype and sourcefieldflag "material" yields source.get("material").
        String sourceField = row.getString(prefix + "sourcefieldflag");
        return StringUtils.isBlank(sourceField) ? null : source.get(sourceField);
    }

    private static Object conditionalValue(String json, DynamicObject source, String srcEntity) {
        // A blank json, or json without items, makes the value null.
        CRValByConditions conditions = StringUtils.isBlank(json) ? null : SerializationUtils.fromJsonString(json, CRValByConditions.class);
        if (conditions == null || conditions.getItems() == null) {
            return null;
        }
        for (CRValByCondition item : conditions.getItems()) {
            // An item without a condition is a catch-all: it wins as soon as it is reached, and
            // later items never run. The condition is turned back into json because holds takes
            // json.
            if (item.getCondition() == null || holds(SerializationUtils.toJsonString(item.getCondition()), source, srcEntity)) {
                // An item without a formula yields null, and it still ends the search.
                return item.getFormula() == null ? null : calculate(item.getFormula().getExpression(), source);
            }
        }
        return null;
    }

    /**
     * 条件json（CRCondition）对一张已保存的单据成立：没有条件行时成立，否则按条件行查询该单据。
     */
    private static boolean holds(String conditionJson, DynamicObject record, String entity) {
        QFilter condition = DataCardHelper.getDataCardFilter(conditionJson, entity);
        // The condition is queried together with the record's id, so it checks the stored values,
        // not unsaved changes on the object.
        return condition == null
                || QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", record.getPkValue()), condition});
    }

    /**
     * 在单据上计算公式；空公式为 null。
     */
    private static Object calculate(String expression, DynamicObject record) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        // The expression is parsed again on every call. Variables are read through RecordContext,
        // so a name that is not a property of the record evaluates to null.
        return JEXL.createExpression(expression).evaluate(new RecordContext(record));
    }

    /**
     * 更新规则（CRBizRuleElement，FormulaAction）：参数为「目标字段标识 → 公式」的json，依次在目标单上计算公式并赋给该字段。
     */
    private static void applyBizRule(String json, DynamicObject target) {
        CRBizRuleElement rule = StringUtils.isBlank(json) ? null : SerializationUtils.fromJsonString(json, CRBizRuleElement.class);
        if (rule == null || StringUtils.isBlank(rule.getParameters())) {
            return;
        }
        // Each result is set on the target before the next formula is calculated, so later
        // formulas read values assigned earlier in this loop.
        for (Map.Entry<String, Object> assignment : JSON.parseObject(rule.getParameters()).entrySet()) {
            target.set(assignment.getKey(), calculate(String.valueOf(assignment.getValue()), target));
        }
    }

    /**
     * 按订单状态配置确定订单状态：配置行按状态顺序号（statusseq）排列，状态标识字段（statusmark）在目标单上有值（非空、非否、非零）
     * 的最后一行为已达到的状态。该状态与目标单的订单状态不同时，订单状态改为该状态，并把当前时间记入该行的状态日期字段（datemark）。
     * 没有配置或未达到任何状态时订单状态不变。
     */
    private void applyOrderStatus(DynamicObject target) {
        if (orderStatusCfg == null) {
            return;
        }
        // The rows are copied into a new list, so sorting does not change the entry order stored
        // in the configuration.
        List<DynamicObject> rows = new ArrayList<>(orderStatusCfg.getDynamicObjectCollection("entryentity"));
        // List.sort is stable, so rows with equal statusseq keep their entry order.
        rows.sort(Comparator.comparingInt(row -> row.getInt("statusseq")));
        DynamicObject reached = null;
        for (DynamicObject row : rows) {
            String markField = row.getString("statusmark");
            // Every set mark overwrites reached, so the highest-sequence set row wins. Example:
            // sequences 10, 20 and 30 with marks set on 10 and 30 give row 30, even though 20 is
            // unset.
            if (StringUtils.isNotBlank(markField) && isSet(target.get(markField))) {
                reached = row;
            }
        }
        // A reached row without an orderstatus changes nothing. Reaching the status the target
        // already has does not stamp its date field again.
        if (reached == null || reached.get("orderstatus") == null
                || reached.getLong("orderstatus") == target.getLong(FIELD_ORDER_STATUS)) {
            return;
        }
        target.set(FIELD_ORDER_STATUS, reached.get("orderstatus"));
        String dateField = reached.getString("datemark");
        if (StringUtils.isNotBlank(dateField)) {
            // The date is written only when the status actually changes, so it records when the
            // order moved into that status.
            target.set(dateField, new Date());
        }
    }

    /**
     * A Boolean counts when true and a number when it is non-zero, whether 0 or 0.0. Anything else
     * counts when its text is not blank.
     */
    private static boolean isSet(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return StringUtils.isNotBlank(value);
    }

    /** 公式的变量：单据的字段值。 */
    private static final class RecordContext implements JexlContext {
        private final DynamicObject record;

        RecordContext(DynamicObject record) {
            this.record = record;
        }

        @Override
        public Object get(String name) {
            // get and has both rely on containsProperty, so any name outside the entity type reads
            // as null.
            return has(name) ? record.get(name) : null;
        }

        /**
         * Does nothing, so a formula that assigns a variable never changes the record. Values
         * reach a document only through the callers' target.set.
         */
        @Override
        public void set(String name, Object value) {
        }

        @Override
        public boolean has(String name) {
            return record.containsProperty(name);
        }
    }
}
