/*
 * Tests the batch change bill form on seeded data: the order pick list it opens, how picked orders
 * fill the entry rows, the requested-date checks, and the change resume and change log views it
 * opens. records seeds two orgs, a material, seven order-pool bills, four batch bills with their
 * change bills, and two change resume rows. It then opens batch bill 501. Each test drives the
 * form through Scenario and checks rows, model values and sent messages.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.column;
import static testkit.Scenario.last;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import testkit.Scenario;

class BatchXOrderPoolEditPluginTest {
    private FormView bill;

    @BeforeEach
    void records() {
        Scenario.reset(1, 100);
        Scenario.put("bos_org", "{id:100}", "{id:101}");
        Scenario.put("bd_material", "{id:11}");
        // Only 1003 and 1007 can be picked. 1001 is on this bill, 1002 is in the unaudited batch
        // 502, and 1004's batch has the unaudited change bill 804. 1005 is not audited, and 1006
        // belongs to org 101.
        Scenario.put("mps_orderpoolmodel", "{id:1001,billno:'OP-1',org:100,billstatus:'C'}",
                "{id:1002,billno:'OP-2',org:100,billstatus:'C'}", "{id:1003,billno:'OP-3',org:100,billstatus:'C'}",
                "{id:1004,billno:'OP-4',org:100,billstatus:'C'}", "{id:1005,billno:'OP-5',org:100,billstatus:'A'}",
                "{id:1006,billno:'OP-6',org:101,billstatus:'C'}",
                "{id:1007,billno:'OP-7',org:100,billstatus:'C',material:11,orderqty:7}");
        Scenario.put("mps_batchxorderpoolmodel",
                "{id:501,org:100,changesource:'internal',entryentity:[{xsbillno:'OP-1',xsbillid:1001,changestatus:'A',reqshipdate:'2026-12-28'}]}",
                "{id:502,validstatus:'A',entryentity:[{xsbillid:1002,changestatus:'A'}]}",
                "{id:503,validstatus:'C',entryentity:[{xsbillid:1003,changestatus:'A'}]}",
                "{id:504,validstatus:'C',entryentity:[{xsbillid:1004,changestatus:'A'}]}");
        Scenario.put("mps_xorderpoolmodel", "{id:801,batchxbillid:503,validstatus:'C'}", "{id:803,batchxbillid:504,validstatus:'C'}",
                "{id:804,batchxbillid:504,validstatus:'A'}", "{id:805,batchxbillid:501}", "{id:806,batchxbillid:501}");
        // Row 805 has change number 0 and row 806 has 1. The resume is expected to open from 806,
        // with its source bill 1001 / OP-1.
        Scenario.put("msbd_changeresume", "{xbillid:805,currentchangenumber:0}", "{xbillid:806,currentchangenumber:1,srcbillid:1001,srcbillno:'OP-1'}");
        bill = Scenario.open("{form:'mps_batchxorderpoolmodel',pk:501}");
    }

    /**
     * Clicking the xsbillno button opens the pick list, which becomes the newest view Scenario
     * tracks.
     */
    private ListView pickList() {
        bill.clickButton("xsbillno");
        return (ListView) Scenario.newest();
    }

    @Test
    void thePickListOffersAuditedOrdersOfTheOrgNotHeldByAnUnfinishedBatch() {
        assertEquals(Arrays.asList(1003L, 1007L), pickList().getRowIds());
        // A new bill without a pk has no org, so the button gives a tip instead of a list.
        bill = Scenario.open("{form:'mps_batchxorderpoolmodel'}");
        bill.clickButton("xsbillno");
        assertEquals("tip: 请选择计划组织。", last(bill));
    }

    @Test
    void anOrderOfThisBillStaysOutOfThePickListWhenAFinishedBatchAlsoHoldsIt() {
        // Batch 505 and its change bill 807 are both audited, yet 1001 still stays out because
        // this bill holds it.
        Scenario.put("mps_batchxorderpoolmodel", "{id:505,validstatus:'C',entryentity:[{xsbillid:1001,changestatus:'A'}]}");
        Scenario.put("mps_xorderpoolmodel", "{id:807,batchxbillid:505,validstatus:'C'}");
        assertEquals(Arrays.asList(1003L, 1007L), pickList().getRowIds());
    }

    @Test
    void pickedOrdersAreCopiedIntoNewRowsReplacingTheFocusedRow() {
        // With no row focused, the pick is added after 1001.
        pickList().pick(1003L);
        assertEquals(Arrays.asList(1001L, 1003L), column(bill, "entryentity", "xsbillid"));
        // Once row 0 is focused, picking 1007 drops that row and adds 1007 after 1003.
        bill.clickEntryRow("entryentity", 0);
        pickList().pick(1007L);
        assertEquals(Arrays.asList(1003L, 1007L), column(bill, "entryentity", "xsbillid"));
        // The new row copies the order's bill number, material and quantity.
        assertEquals("OP-7", bill.getModel().getValue("xsbillno", 1));
        assertEquals(11L, ((DynamicObject) bill.getModel().getValue("material", 1)).getPkValue());
        assertEquals(7, ((java.math.BigDecimal) bill.getModel().getValue("orderqty", 1)).intValue());
    }

    @Test
    void aCancelledPickLeavesNoFocusRowForALaterPickWithoutSelection() {
        bill.clickEntryRow("entryentity", 0);
        // Closing the list without picking, then clicking row -1, leaves no focused row. The later
        // pick is therefore added and 1001 survives.
        pickList().close();
        bill.clickEntryRow("entryentity", -1);
        pickList().pick(1007L);
        assertEquals(Arrays.asList(1001L, 1007L), column(bill, "entryentity", "xsbillid"));
    }

    @Test
    void aPastRequestedDateIsRevertedOnlyForAnInternalChange() {
        LocalDate today = LocalDate.now();
        // For an internal change a past reqshipdate is refused, and the row keeps its seeded
        // value.
        bill.setFieldValue("reqshipdate", today.minusDays(1).toString(), 0);
        assertEquals("tip: 要求发货日期不能修改为过去日期。", last(bill));
        assertEquals("2026-12-28", day(bill.getModel().getValue("reqshipdate", 0)));
        bill.setFieldValue("reqsbmtdate", today.toString(), 0);
        // Row -1 sets the header changesource to external. A past reqsbmtdate then stands, and the
        // last message is still the earlier tip, so no new tip was sent.
        bill.setFieldValue("changesource", "external", -1);
        bill.setFieldValue("reqsbmtdate", today.minusDays(1).toString(), 0);
        assertEquals(today.minusDays(1).toString(), day(bill.getModel().getValue("reqsbmtdate", 0)));
        assertEquals("tip: 要求发货日期不能修改为过去日期。", last(bill));
    }

    private static String day(Object date) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void theChangeResumeOpensWithTheFirstRecordedChange() {
        bill.invokeOperation("bizchangeresume");
        // The resume form opens in a new tab with the source bill and change bill 806 as params,
        // and the operation itself ends cancelled.
        assertTrue(Scenario.sent(bill).contains("showForm mps_orderpchresumeform MainNewTabPage status=VIEW"
                + " params={\"srcbillid\":1001,\"srcbillno\":\"OP-1\",\"xbillid\":806} page=page2"));
        assertEquals("operation bizchangeresume: cancelled", last(bill));
        bill = Scenario.open("{form:'mps_batchxorderpoolmodel',pk:503}");
        // Batch 503's change bill 801 has no resume row, so the tip arrives second to last.
        bill.invokeOperation("bizchangeresume");
        assertEquals("tip: 暂无变更履历记录。", Scenario.sent(bill).get(Scenario.sent(bill).size() - 2));
        bill = Scenario.open("{form:'mps_batchxorderpoolmodel',pk:502}");
        // Batch 502 has no change bills at all, so the change log gives a tip instead of a list.
        bill.invokeOperation("bizchangelog");
        assertEquals("tip: 暂无关联的变更模型单，无法查看变更信息。", Scenario.sent(bill).get(Scenario.sent(bill).size() - 2));
    }

    @Test
    void theChangeLogListShowsTheLogsOfTheChangeBills() {
        // Log 42 belongs to change bill 804 of another batch, so the list opened with xbillid
        // "805,806" shows only 41 and 43.
        Scenario.put("mps_xorderpoolclog", "{id:41,xbillid:805}", "{id:42,xbillid:804}", "{id:43,xbillid:806}");
        bill.invokeOperation("bizchangelog");
        assertTrue(Scenario.sent(bill).contains("showForm list mps_xorderpoolclog MainNewTabPage params={\"xbillid\":\"805,806\"} page=page2"));
        assertEquals(Arrays.asList("rows mps_xorderpoolclog [41, 43]"), Scenario.sent("page2"));
    }
}
