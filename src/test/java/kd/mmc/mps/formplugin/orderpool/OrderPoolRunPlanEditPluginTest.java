/*
 * Tests the run-plan edit form, opened fresh in open() over seeded entity, data-config and
 * check-scheme records. Picker buttons open dialogs, and Scenario.choose returns a value to the
 * newest one. The date-field picker accepts only date fields and stores both caption and key. The
 * filter pickers keep the condition JSON in a tag field plus a readable description. Setting a
 * source config or check scheme fills its grid, a record with no rows keeps the grid, and null
 * clears it.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.column;
import static testkit.Scenario.choose;
import static testkit.Scenario.last;
import static testkit.Scenario.newest;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import testkit.Scenario;

class OrderPoolRunPlanEditPluginTest {
    /**
     * Two rows joined by AND; the description asserted below renders billstatus value C as its
     * audited caption.
     */
    private static final String CONDITION = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"67\","
            + "\"value\":[{\"value\":\"C\"}]},{\"fieldName\":\"orderstatus.number\",\"compareType\":\"67\",\"value\":[{\"value\":\"S01\"}]}]}}";

    private FormView bill;

    @BeforeEach
    void open() {
        Scenario.reset(10, 100);
        // Data configs 91 and 92 are in group 80 and reach source bills 61 and 62 through
        // transfers 71 and 72; group 81 has no configs.
        Scenario.put("bos_entityobject", "{id:61,number:'sm_salorder'}", "{id:62,number:'pom_mftorder'}");
        Scenario.put("mrp_billfieldtransfer", "{id:71,srcbill:61}", "{id:72,srcbill:62}");
        Scenario.put("mrp_dataconfiggroup", "{id:80}", "{id:81}");
        Scenario.put("mrp_resource_dataconfig", "{id:91,cgnumber:80,billfieldtransfer:71}", "{id:92,cgnumber:80,billfieldtransfer:72}",
                "{id:93,cgnumber:82}");
        Scenario.put("mrp_resourcecheckitem", "{id:31}", "{id:32}", "{id:33}");
        // Scheme 41 lists items 31 and 32, scheme 42 lists only 33, and scheme 43 has no entries.
        Scenario.put("mrp_checkscheme", "{id:41,groupcheckentry:[{resourcecheckitem:31},{resourcecheckitem:32}]}",
                "{id:42,groupcheckentry:[{resourcecheckitem:33}]}", "{id:43}");
        bill = Scenario.open("{form:'mps_orderpoolrunplan'}");
    }

    @Test
    void theHistoryDateIsADateFieldOfTheOrderPoolPickedWithItsCaption() {
        bill.clickButton("daterfield");
        assertTrue(last(bill).startsWith("showForm bos_entityfieldpicker Modal params={\"entitynumber\":\"mps_orderpoolmodel\",\"fields\":{"));
        // The picker lists bizdate with its caption but not the numeric qty field.
        assertTrue(last(bill).contains("\"bizdate\":\"业务日期\"") && !last(bill).contains("\"qty\""));
        // Choosing a non-date field only tips and leaves datefieldmark empty.
        choose("qty");
        assertEquals("tip: 请选择日期类型字段。", last(bill));
        assertEquals("", bill.getModel().getValue("datefieldmark"));
        bill.clickButton("daterfield");
        // A date field stores its caption in daterfield and its key in datefieldmark.
        choose("bizdate");
        assertEquals("业务日期", bill.getModel().getValue("daterfield"));
        assertEquals("bizdate", bill.getModel().getValue("datefieldmark"));
    }

    @Test
    void theAllocationScopeIsKeptWithItsDescriptionAndReopenedFromIt() {
        bill.clickButton("allocscope");
        choose(CONDITION);
        assertEquals(CONDITION, bill.getModel().getValue("lgallocscope_tag"));
        assertEquals("billstatus 等于 已审核 且 orderstatus.number 等于 S01", bill.getModel().getValue("allocscope"));
        bill.clickButton("allocscope");
        // Reopening passes the stored tag back as the formula parameter.
        assertEquals(CONDITION, newest().getFormShowParameter().getCustomParam("formula"));
        // Returning an empty string keeps the earlier condition.
        choose("");
        assertEquals(CONDITION, bill.getModel().getValue("lgallocscope_tag"));
    }

    @Test
    void thePriorityRangeIsKeptWithItsDescription() {
        bill.clickButton("priorityrange");
        choose("{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\"67\",\"value\":[{\"value\":100}]}]}}");
        assertEquals("qty 等于 100", bill.getModel().getValue("priorityrange"));
        // Each picker writes only its own description field.
        assertEquals("", bill.getModel().getValue("allocscope"));
    }

    @Test
    void theDataSourceGridFollowsTheOrderSourceConfig() {
        bill.setFieldValue("ordersourceconf", 80L, -1);
        // Each row's sourcebillentity follows config, then transfer, then srcbill.
        assertEquals(List.of(91L, 92L), column(bill, "entryentity_datasrc", "datasourcecode"));
        assertEquals(List.of(61L, 62L), column(bill, "entryentity_datasrc", "sourcebillentity"));
        bill.setFieldValue("ordersourceconf", 81L, -1);
        // Group 81 has no configs, so the earlier two rows stay; only null empties the grid.
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity_datasrc"));
        bill.setFieldValue("ordersourceconf", null, -1);
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity_datasrc"));
    }

    @Test
    void theOrderCheckGridFollowsItsScheme() {
        bill.setFieldValue("ordercheckscheme", 41L, -1);
        assertEquals(List.of(31L, 32L), column(bill, "entryentity_ordercheck", "ordercheckitem"));
        bill.setFieldValue("ordercheckscheme", 43L, -1);
        // Scheme 43 has no entries, so the two rows from scheme 41 stay.
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity_ordercheck"));
        bill.setFieldValue("ordercheckscheme", null, -1);
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity_ordercheck"));
    }

    @Test
    void theProductCheckGridFollowsItsScheme() {
        bill.setFieldValue("productcheckscheme", 42L, -1);
        assertEquals(List.of(33L), column(bill, "entryentity_productcheck", "productcheckitem"));
    }

    @Test
    void theAllocationPlanLookupOffersAuditedPlansOfTypeA() {
        Scenario.put("msplan_invallocplan", "{id:51,status:'C',cpsplantype:'A'}", "{id:52,status:'A',cpsplantype:'A'}",
                "{id:53,status:'C',cpsplantype:'B'}");
        // Plan 52 is not audited (A) and plan 53 has type B, so only 51 is offered.
        assertEquals(List.of(51L), bill.openLookup("invallocplan", -1).getRowIds());
    }
}
