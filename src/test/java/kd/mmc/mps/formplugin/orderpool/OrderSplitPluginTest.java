/*
 * Tests the order split form opened for one stored order: loading the header, previewing an even
 * or manual split, and saving it. preview() sets the count and the even flag on the header (row
 * -1) and runs the preview. The saving tests then edit the preview rows and run ok.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.column;
import static testkit.Scenario.last;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Store;
import testkit.Scenario;

class OrderSplitPluginTest {
    private FormView split;

    @BeforeEach
    void open() {
        Scenario.reset(1, 100);
        Scenario.put("bos_org", "{id:100}", "{id:101}");
        // Unit 31 rounds to whole numbers and unit 32 to two decimals. The preview rounds each
        // share by the order's unit.
        Scenario.put("bd_unit", "{id:31,precision:0}", "{id:32,precision:2}");
        Scenario.put("pdm_mftbom", "{id:801,createorg:100}");
        String order = "orderno:'SO-9',orderseq:'1',supplyorg:100,bomcode:801,billstatus:'A',reqshipdate:'2026-12-28',expectsbmtdate:'2026-12-26'";
        // All three orders share the order number and line. 2002 already holds lot FB-1-03, and
        // 2003 has a non-numeric lot suffix.
        Scenario.put("mps_orderpoolmodel", "{id:2001,lot:'FB-1-01',orderqty:10,unit:31," + order + "}",
                "{id:2002,lot:'FB-1-03',orderqty:1,unit:31," + order + "}", "{id:2003,lot:'FB-1-x',orderqty:1,unit:32," + order + "}");
        split = Scenario.open("{form:'mps_ordersplit',params:{id:2001L}}");
    }

    private void preview(int count, boolean average) {
        split.setFieldValue("splitcount", count, -1);
        split.setFieldValue("isaveragesplit", average, -1);
        split.invokeOperation("preview");
    }

    @Test
    void theSourceOrderIsLoadedIntoTheHeader() {
        assertEquals(2001L, split.getModel().getValue("srcid"));
        assertEquals("FB-1-01", split.getModel().getValue("lot"));
        assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) split.getModel().getValue("orderqty")));
        assertEquals(31L, ((DynamicObject) split.getModel().getValue("unit")).getPkValue());
    }

    @Test
    void anEvenPreviewSpreadsTheRemainderInTheUnitPrecisionDropsEmptySharesAndContinuesTheLotSequence() {
        split.invokeOperation("preview");
        assertTrue(Scenario.sent(split).contains("tip: 请输入有效的拆分订单数量。"));
        preview(3, true);
        // Worked example: 10 in whole units over 3 gives 3 each with 1 left over, which is added
        // to the first share, giving 4, 3, 3. Lots start at FB-1-04, after the FB-1-03 held by
        // 2002.
        assertEquals("[4, 3, 3]", column(split, "entryentity", "entry_orderqty").toString());
        assertEquals("[FB-1-04, FB-1-05, FB-1-06]", column(split, "entryentity", "entry_lot").toString());
        assertEquals("[100, 100, 100]", column(split, "entryentity", "entry_supplyorg").toString());
        assertTrue(Scenario.sent(split).contains("success: 拆分预览计算完成。"));
        preview(2, false);
        // A manual split leaves the quantities empty for the user to fill in.
        assertEquals("[null, null]", column(split, "entryentity", "entry_orderqty").toString());
        split = Scenario.open("{form:'mps_ordersplit',params:{id:2003L}}");
        preview(3, true);
        // 1 at two decimals over 3 gives 0.33 each with 0.01 left over, so the first share is
        // 0.34.
        assertEquals("[0.34, 0.33, 0.33]", column(split, "entryentity", "entry_orderqty").toString());
        split = Scenario.open("{form:'mps_ordersplit',params:{id:2002L}}");
        preview(3, true);
        // 1 in whole units over 3 gives 1, 0, 0, and the zero shares are dropped.
        assertEquals("[1]", column(split, "entryentity", "entry_orderqty").toString());
    }

    @Test
    void savingChecksTheRowsAndTheTotalBeforeTouchingAnyOrder() {
        split.invokeOperation("ok");
        assertTrue(Scenario.sent(split).contains("tip: 拆分分录不能为空。"));
        preview(2, false);
        split.invokeOperation("ok");
        assertTrue(Scenario.sent(split).contains("tip: 拆分分录订单数量必须大于0。"));
        split.setFieldValue("entry_orderqty", 6, 0);
        split.setFieldValue("entry_orderqty", 3, 1);
        // Row 1 has a positive quantity but no required ship date, so the save is cancelled.
        split.setFieldValue("entry_reqshipdate", null, 1);
        split.invokeOperation("ok");
        assertEquals("operation ok: cancelled", last(split));
        assertTrue(Scenario.sent(split).contains("tip: 要求发货日期不能为空。"));
        split.setFieldValue("entry_reqshipdate", "2027-01-05", 1);
        split.invokeOperation("ok");
        // 6 plus 3 is 9 against the source's 10, so nothing is saved and the form stays open.
        assertTrue(Scenario.sent(split).contains("tip: 保存失败：拆分后总数量 (9) 与原始数量 (10) 不符。"));
        assertEquals(3, Store.query("mps_orderpoolmodel").size());
        assertFalse(split.isClosed());
    }

    @Test
    void aSavedSplitUpdatesTheSourceCreatesTheOtherOrdersAndReturnsTheSourceId() {
        preview(2, true);
        // An even split of 10 gives 5 and 5, and the second row is moved to supply org 101.
        split.setFieldValue("entry_supplyorg", 101, 1);
        split.invokeOperation("ok");
        assertTrue(Scenario.sent(split).contains("success: 订单拆分成功。"));
        assertTrue(split.isClosed());
        // The form closes and returns the source id. The first row updates the source order and
        // the second row becomes a new order.
        assertEquals(2001L, split.getReturnData());
        DynamicObject source = Scenario.record("mps_orderpoolmodel", 2001);
        assertEquals("FB-1-04", source.getString("lot"));
        assertEquals(0, new BigDecimal(5).compareTo(source.getBigDecimal("orderqty")));
        DynamicObject created = Store.query("mps_orderpoolmodel").get(3);
        assertEquals("FB-1-05", created.getString("lot"));
        assertEquals(101L, created.getLong("supplyorg.id"));
        // The new order, supplied by org 101, carries no BOM, while the source keeps BOM 801,
        // which was created under org 100.
        assertNull(created.get("bomcode"));
        assertEquals(801L, source.getLong("bomcode.id"));
    }
}
