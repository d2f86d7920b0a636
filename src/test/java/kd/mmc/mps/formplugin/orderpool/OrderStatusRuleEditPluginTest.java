/*
 * Tests the order status rule editor: prefilling from the opener, running a saved rule, and the
 * pickers that fill the match, write and update grids and the header filters. Each test opens the
 * form through open(), which also refreshes the model field. It then clicks a button, answers the
 * opened dialog with choose(), and reads the values the plugin wrote to the row or the header. As
 * the dialog parameters show, the default form's source entity resolves to sm_salorder and its
 * target to mps_orderpoolmodel.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.choose;
import static testkit.Scenario.last;
import static testkit.Scenario.newest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import testkit.Scenario;

class OrderStatusRuleEditPluginTest {
    /**
     * A filter result as the condition dialog returns it: the filter rows, the expression and its
     * readable text.
     */
    private static final String CONDITION = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"67\","
            + "\"value\":[{\"value\":\"C\"}]}]},\"expression\":\"billstatus == 'C'\",\"exprTran\":\"单据状态 等于 已审核\"}";
    /**
     * A formula result with its expression and readable text.
     */
    private static final String FORMULA = "{\"expression\":\"qty * 2\",\"exprTran\":\"数量*2\"}";

    private FormView rule;
    /**
     * The model of the currently open rule form, replaced on each open().
     */
    private IDataModel model;

    @BeforeEach
    void data() {
        Scenario.reset(10, 100);
        Scenario.load("status-rule-records.json");
        // The opener sends the number, the name and the two entity ids, as it would for a new
        // rule.
        open("{form:'mps_orderstatusrule',params:{ruleNumber:'R09',ruleName:'新规则',ruleSrcEntity:1,ruleDesEntity:2}}");
    }

    private void open(String open) {
        rule = Scenario.open(open);
        model = rule.getModel();
    }

    /** A new row of a grid, made current, with its convert type and target field. */
    private int row(String entry, String convertType, String target) {
        int row = model.createNewEntryRow(entry);
        // The field names in each grid start with the grid's initial (m for matchentry, w for
        // writeentry), so the first letter is used to build the field keys.
        String prefix = entry.substring(0, 1);
        model.setValue(prefix + "converttype", convertType, row);
        model.setValue(prefix + "destentityflag", target, row);
        return row;
    }

    @Test
    void aNewRuleIsPrefilledFromTheOpenerOnlyWhenARuleNumberIsSent() {
        assertEquals("R09", model.getValue("number"));
        assertEquals("新规则", model.getValue("name"));
        assertEquals("mps_orderpoolmodel", ((DynamicObject) model.getValue("desentity")).getString("number"));
        open("{form:'mps_orderstatusrule',params:{ruleName:'新规则',ruleSrcEntity:1}}");
        // Without ruleNumber nothing is prefilled, not even the name or the source entity that
        // were sent.
        assertEquals("", model.getValue("name"));
        assertNull(model.getValue("srcentity"));
    }

    @Test
    void theTestItemRunsTheSavedRuleOnTheSourcesItsFilterSelects() {
        open("{form:'mps_orderstatusrule',pk:401}");
        // The test toolbar item runs saved rule 401 on stored records. Afterwards 301 has a new
        // lot and status, 304 holds N, and 303 is left empty.
        rule.clickItem("tbmain", "baritemap1");
        DynamicObject target = Scenario.record("mps_orderpoolmodel", 301);
        assertEquals("M1-1", target.getString("lot"));
        assertEquals(12L, target.getLong("orderstatus"));
        assertEquals("N", Scenario.record("mps_orderpoolmodel", 304).getString("invallocate"));
        assertEquals("", Scenario.record("mps_orderpoolmodel", 303).getString("invallocate"));
    }

    @Test
    void aTargetFieldIsPickedOnTheTargetEntityOnceAGrid() {
        model.batchCreateNewEntryRow("matchentry", 2);
        model.setEntryCurrentRowIndex("matchentry", 0);
        rule.clickButton("mdestfieldflag");
        // The picker lists the fields of the target entity.
        assertTrue(last(rule).startsWith("showForm bos_entityfieldpicker Modal params={\"entitynumber\":\"mps_orderpoolmodel\""));
        choose("orderno");
        assertEquals("orderno", model.getValue("mdestentityflag", 0));
        model.setEntryCurrentRowIndex("matchentry", 1);
        rule.clickButton("mdestfieldflag");
        choose("orderno");
        // A target field already used on another row of the same grid is refused, and the row is
        // left empty. The write grid checks only its own rows.
        assertEquals("error: 匹配规则中已经配置了该目标单字段，不允许重复配置。", last(rule));
        assertEquals("", model.getValue("mdestfieldflag", 1));
        model.batchCreateNewEntryRow("writeentry", 2);
        model.setEntryCurrentRowIndex("writeentry", 0);
        rule.clickButton("wdestfieldflag");
        choose("lot");
        model.setEntryCurrentRowIndex("writeentry", 1);
        rule.clickButton("wdestfieldflag");
        choose("lot");
        assertEquals("error: 反写规则中已经配置了该目标单字段，不允许重复配置。", last(rule));
        model.setValue("desentity", null);
        rule.clickButton("wdestfieldflag");
        // Without a target entity, the picker is not opened.
        assertEquals("tip: 请先选择目标实体字段。", last(rule));
    }

    @Test
    void aSourceFieldIsPickedOfTheTargetFieldsKindOnSourceFieldRowsOnly() {
        row("matchentry", "2", "orderno");
        rule.clickButton("msourcefieldflag");
        // Convert type 2 does not allow a source field; type 1 does.
        assertEquals("error: 只有映射类型为源单字段和其他的行才能选择进行源单字段的选择。", last(rule));
        model.setValue("mconverttype", "1", 0);
        rule.clickButton("msourcefieldflag");
        // Only source fields of the same kind as the target field orderno are offered: billno and
        // billstatus.
        assertTrue(last(rule).contains("\"fields\":{\"billno\":\"单据编号\",\"billstatus\":\"单据状态\"}"), last(rule));
        choose("billno");
        // The chosen field sets both the key and its display name on the row.
        assertEquals("单据编号", model.getValue("msourcefieldname", 0));
        assertEquals("billno", model.getValue("msourcefieldflag", 0));
        model.setValue("srcentity", null);
        model.createNewEntryRow("writeentry");
        rule.clickButton("wsourcefieldflag");
        assertEquals("tip: 请先选择源实体字段。", last(rule));
    }

    @Test
    void aFormulaIsEditedOnTheSourceFieldTreeAndKeptOnTheRow() {
        model.createNewEntryRow("matchentry");
        rule.clickButton("mcalculatetext");
        // A formula needs the row's target field first. The message names the row counting from 1.
        assertEquals("error: 请先选择第1行的目标单字段。", last(rule));
        row("writeentry", "2", "orderqty");
        rule.clickButton("wcalculatetext");
        // The formula dialog receives the saved formula (empty here), the source entity and a
        // field tree of that entity that includes material.number.
        assertTrue(last(rule).startsWith("showForm botp_formula Modal params={\"formula\":\"{}\",\"entitynumber\":\"sm_salorder\""), last(rule));
        assertTrue(last(rule).contains("\\\"id\\\":\\\"material.number\\\""));
        choose(FORMULA);
        assertEquals("qty * 2", model.getValue("wcalculateexc", 0));
        assertEquals("数量*2", model.getValue("wcalculatetext", 0));
        // The whole dialog result is kept in the tag, and the expression and text go into their
        // own fields.
        assertEquals(FORMULA, model.getValue("wcalculateexc_tag", 0));
    }

    @Test
    void aConditionalValueNeedsAnExistingTargetField() {
        row("writeentry", "3", null);
        rule.clickButton("wcalculatetext");
        assertEquals("error: 请先选择第1行的目标单字段。", last(rule));
        model.setValue("wdestentityflag", "entry.nofield", 0);
        rule.clickButton("wcalculatetext");
        // A target field that no longer exists on the entity gets a different message from a
        // missing one.
        assertEquals("error: 第1行目标单字段已经不存在，请重新选择。", last(rule));
        model.setValue("wdestentityflag", "unit", 0);
        rule.clickButton("wcalculatetext");
        assertTrue(last(rule).startsWith("showForm botp_valbycondition Modal params={\"crvalbyconditions\":\"{\\\"items\\\":[]}\""));
        // The conditional-value dialog receives the target field's basedata entity, which is
        // bd_unit for unit.
        assertTrue(last(rule).contains("\"baseentityid\":\"bd_unit\""));
        choose("{\"items\":[{\"formula\":{\"expression\":\"'PCS'\"}}],\"description\":\"个\"}");
        // The first item's expression becomes the row's formula, and the description becomes its
        // text.
        assertEquals("'PCS'", model.getValue("wcalculateexc", 0));
        assertEquals("个", model.getValue("wcalculatetext", 0));
    }

    @Test
    void aConstantIsAPickedBasedataRecordOrComboItemOnly() {
        row("writeentry", "4", null);
        rule.clickButton("wcalculatetext");
        assertEquals("error: 请先选择第1行的目标单字段。", last(rule));
        model.setValue("wdestentityflag", "unit", 0);
        // For a basedata target, the constant is picked from a list of that entity. Selecting 602
        // and closing stores its id as the value and BOX as the text.
        rule.clickButton("wcalculatetext");
        ((ListView) newest()).select(602L);
        newest().close();
        assertEquals("602", model.getValue("wcalculateexc", 0));
        assertEquals("BOX", model.getValue("wcalculatetext", 0));
        row("writeentry", "4", "billstatus");
        rule.clickButton("wcalculatetext");
        // For a combo target, the constant dialog lists the combo's items.
        assertTrue(last(rule).startsWith("showForm msplan_constantview Modal params={\"comboProp\":[{\"Name\":\"暂存\",\"Value\":\"A\"},"), last(rule));
        choose("{\"expression\":\"C\",\"exprTran\":\"已审核\"}");
        assertEquals("已审核", model.getValue("wcalculatetext", 1));
        row("writeentry", "4", "qty");
        rule.clickButton("wcalculatetext");
        // Any other field kind is refused as a constant.
        assertEquals("error: 映射类型为常量时，只支持处理为基础资料和枚举类型的字段。", last(rule));
    }

    @Test
    void aFilterIsKeptWithItsDescriptionAndNeedsItsEntity() {
        rule.clickButton("srcfilter");
        // The filter dialog starts empty, for the source entity, row 1 and status A.
        assertTrue(last(rule).startsWith("showForm mrp_getdatacondition_set Modal params={\"filter\":\"\",\"number\":\"sm_salorder\",\"row\":1,\"status\":\"A\"}"));
        choose(Map.of("number", "sm_salorder", "filter", CONDITION));
        assertEquals("单据状态 等于 已审核", model.getValue("srcfilter"));
        // The header shows the readable text and keeps the full result in the tag.
        assertEquals(CONDITION, model.getValue("srcfiltertxt_tag"));
        rule.clickButton("srcfilter");
        // Reopening passes the saved filter back, and a null answer keeps it.
        assertTrue(last(rule).contains("\"filter\":\"{"));
        choose(null);
        assertEquals(CONDITION, model.getValue("srcfiltertxt_tag"));
        model.setValue("desentity", null);
        // When no target entity is set, the target filter throws a business exception instead of
        // showing a tip.
        KDBizException error = assertThrows(KDBizException.class, () -> rule.clickButton("desfilter"));
        assertEquals("目标实体为空，请先给目标实体赋值。", error.getMessage());
    }

    @Test
    void aPreconditionIsEditedOnTheTargetFieldTree() {
        model.createNewEntryRow("updateentry");
        rule.clickButton("uprecondition");
        assertTrue(last(rule).startsWith("showForm botp_condition Modal params={\"formula\":\"\",\"entitynumber\":\"mps_orderpoolmodel\""), last(rule));
        // The precondition tree is built on the target entity and leaves out its id field.
        assertFalse(last(rule).contains("\\\"id\\\":\\\"id\\\""));
        choose(CONDITION);
        assertEquals("billstatus == 'C'", model.getValue("uprejson", 0));
        assertEquals("单据状态 等于 已审核", model.getValue("uprecondition", 0));
    }

    @Test
    void trueAndFalseRulesAreEditedAsUpdateDataRules() {
        model.createNewEntryRow("updateentry");
        rule.clickButton("ufalserule");
        // A new rule element defaults to a formula action, and the precondition part of the dialog
        // is hidden.
        assertTrue(last(rule).startsWith("showForm mps_updatedataservic Modal params={\"crbizruleelement\":\"{\\\"actionId\\\":\\\"FormulaAction\\\","
                + "\\\"description\\\":{\\\"localeValue\\\":\\\"请填写计算公式\\\"}}\",\"targetentitynumber\":\"mps_orderpoolmodel\",\"hideprecondition\":\"true\"}"), last(rule));
        String json = "{\"actionId\":\"FormulaAction\",\"parameters\":\"{\\\"lot\\\":\\\"''\\\"}\",\"description\":{\"localeValue\":\"清空批号\"}}";
        choose(json);
        // The parameters string becomes the false rule's JSON and the description becomes its
        // text, while the true rule stays empty.
        assertEquals("{\"lot\":\"''\"}", model.getValue("ufalserulejson", 0));
        assertEquals("清空批号", model.getValue("ufalserule", 0));
        assertEquals("", model.getValue("utruerulejson_tag", 0));
        rule.clickButton("ufalserule");
        // Reopening shows the saved description, and a null answer leaves the rule unchanged.
        assertTrue(last(rule).contains("清空批号"));
        choose(null);
        rule.clickButton("utruerule");
        choose(json.replace("''", "orderno").replace("清空批号", "批号取订单号"));
        assertEquals("{\"lot\":\"orderno\"}", model.getValue("utruerulejson", 0));
        assertEquals("批号取订单号", model.getValue("utruerule", 0));
        // Setting the true rule leaves the false rule as it was.
        assertEquals("清空批号", model.getValue("ufalserule", 0));
    }

    @Test
    void operationsOfTheSourceFormAreChosenWithTheirMetadataNames() {
        rule.clickButton("operationview");
        assertTrue(last(rule).contains("\"context\":{\"nodeProperties\":{\"formKey\":\"sm_salorder\"}}"), last(rule));
        choose(List.of(Map.of("name", "审核", "number", "audit"), Map.of("name", "自定义", "number", "custom")));
        // The names and numbers of the chosen operations are each joined by commas, while
        // operation keeps only the first name.
        assertEquals("审核,自定义", model.getValue("operationview"));
        assertEquals("审核", model.getValue("operation"));
        assertEquals("audit,custom", model.getValue("opernumber"));
        model.setValue("srcentity", null);
        rule.clickButton("operationview");
        // Without a source entity, the picker is not opened.
        assertEquals("tip: 请选择源实体。", last(rule));
    }

    @Test
    void anEntityChangeClearsTheGridsAndTheCachedFieldTreesAConvertTypeChangeItsRow() {
        row("writeentry", "2", "orderqty");
        rule.clickButton("wcalculatetext");
        choose(FORMULA);
        model.setValue("wsourcefieldflag", "qty", 0);
        // Convert type 5 on the row clears its formula and source field but keeps its target
        // field.
        model.setValue("wconverttype", "5", 0);
        assertNull(model.getValue("wcalculateexc", 0));
        assertNull(model.getValue("wsourcefieldflag", 0));
        assertEquals("orderqty", model.getValue("wdestentityflag", 0));
        // Changing the source entity empties the write grid and drops the cached source field
        // tree, so the next formula dialog builds a tree of mrp_planorder.
        model.setValue("srcentity", 3);
        assertEquals(0, model.getEntryRowCount("writeentry"));
        assertNull(rule.getPageCache().get("wcalculatetext_cache_srcbilltree_cal"));
        row("writeentry", "2", "orderqty");
        rule.clickButton("wcalculatetext");
        assertTrue(last(rule).contains("\"entitynumber\":\"mrp_planorder\",\"treenodes\":\"{\\\"children\\\":[{\\\"children\\\":[],\\\"id\\\":\\\"id\\\",\\\"parentid\\\":\\\"mrp_planorder\\\""), last(rule));
    }

    @Test
    void matchRowsAreBuiltFromTheDimensionsBothEntitiesShareInTheStrategyConfig() {
        model.createNewEntryRow("matchentry");
        // Header convert type 1 rebuilds the match grid: the blank row is replaced by one row per
        // dimension that both entities share, which here is only material.
        model.setValue("converttype", "1");
        assertEquals(1, model.getEntryRowCount("matchentry"));
        assertEquals("material", model.getValue("mdestfieldflag", 0));
        assertEquals("material", model.getValue("msourcefieldflag", 0));
        assertEquals("物料", model.getValue("msourcefieldname", 0));
        model.setValue("mconverttype", "3", 0);
        rule.clickButton("mcalculatetext");
        // Convert type 3 on a material row opens the condition dialog for bd_material.
        assertTrue(last(rule).contains("\"baseentityid\":\"bd_material\""), last(rule));
        model.setValue("srcentity", 3);
        // A source entity change clears the match grid as well.
        assertEquals(0, model.getEntryRowCount("matchentry"));
    }

    @Test
    void theSavedRuleIsReturnedToTheParentOnClose() {
        rule.close();
        // A new rule returns nothing on close, while saved rule 402 returns its id mapped to its
        // number.
        assertNull(rule.getReturnData());
        open("{form:'mps_orderstatusrule',pk:402}");
        rule.close();
        assertEquals(Map.of(402L, "R02"), rule.getReturnData());
    }
}
