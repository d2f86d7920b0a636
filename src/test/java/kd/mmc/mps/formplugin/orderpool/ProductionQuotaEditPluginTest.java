/*
 * Tests the production-quota edit form end to end through `Scenario`. A fresh bill is opened
 * before each test on data seeded with two organizations, two dimension entities, two scene types,
 * one material and one product model. The tests check four things: the defaults of a new bill and
 * of its rows, how a scene-type change clears the dimension field it does not use, which row and
 * per-priority checks cancel a save and with which tip, and how a stored quota with the same scene
 * type and dimension value blocks a save. Tests use `row` to fill an entry row and `saveFails` to
 * run a save that must cancel.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.value;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Store;
import testkit.Scenario;

class ProductionQuotaEditPluginTest {
    private FormView bill;

    @BeforeEach
    void open() {
        // The second argument, 100, is the organization the first test expects in `createorg`.
        Scenario.reset(1, 100);
        Scenario.put("bos_org", "{id:100,number:'O100'}", "{id:101,number:'O101'}");
        Scenario.put("bos_entityobject", "{id:11,number:'bd_material'}", "{id:12,number:'bd_productmodel'}");
        // Scene type 21 is the default and points at entity object 12, `bd_productmodel`, so a new
        // bill starts on 21. Scene type 22 points at 11, `bd_material`, which is why switching to
        // 22 keeps `productcode` and clears `productmodel`.
        Scenario.put("msplan_scenetype", "{id:21,isdefault:true,enable:'1',datadimension:12}",
                "{id:22,isdefault:false,enable:'1',datadimension:11}");
        Scenario.put("bd_material", "{id:31,number:'M1'}");
        Scenario.put("bd_productmodel", "{id:41,number:'PM1'}");
        bill = Scenario.open("{form:'mps_prodquota'}");
    }

    /**
     * The rate is passed as text so its scale follows what the test writes, for example "40"
     * against "40.00".
     */
    private void row(int row, int priority, String rate, long org) {
        bill.setFieldValue("priority", priority, row);
        bill.setFieldValue("supplyrate", new BigDecimal(rate), row);
        bill.setFieldValue("supplyorg", org, row);
    }

    /**
     * This asserts that the cancel message is the last one sent. It returns the whole list, so the
     * caller can find the tip anywhere before the cancel message.
     */
    private List<String> saveFails() {
        bill.invokeOperation("save");
        List<String> sent = Scenario.sent(bill);
        assertEquals("operation save: cancelled", sent.get(sent.size() - 1));
        return sent;
    }

    @Test
    void aNewBillGetsItsDefaultsAndEveryAddedRowItsRowDefaults() {
        assertEquals(100L, value(bill, "createorg"));
        assertEquals("1", value(bill, "enable"));
        assertEquals(21L, value(bill, "scenetype"));
        // The new bill already holds one row, and this call adds a second one, so the loop checks
        // rows 0 and 1.
        bill.getModel().createNewEntryRow("mps_prodquota_entry");
        for (int row = 0; row < 2; row++) {
            // `compareTo` is used instead of `equals`, so a default of 1 with any scale still
            // passes.
            assertEquals(0, new BigDecimal("1").compareTo((BigDecimal) bill.getModel().getValue("supplyrate", row)));
            assertEquals(1, bill.getModel().getValue("priority", row));
            assertNotNull(bill.getModel().getValue("effectivedate", row));
            assertEquals("2029-12-31 00:00:00", Store.plain(null, bill.getModel().getValue("expireddate", row)));
        }
    }

    @Test
    void aSceneTypeChangeKeepsOnlyItsDimensionField() {
        // A row index of -1 addresses a header field, not an entry row.
        bill.setFieldValue("productcode", 31L, -1);
        bill.setFieldValue("productmodel", 41L, -1);
        bill.setFieldValue("scenetype", 22L, -1);
        assertEquals(31L, value(bill, "productcode"));
        assertNull(value(bill, "productmodel"));
        bill.setFieldValue("productmodel", 41L, -1);
        // Clearing the scene type leaves no dimension, so both dimension fields are emptied.
        bill.setFieldValue("scenetype", null, -1);
        assertNull(value(bill, "productcode"));
        assertNull(value(bill, "productmodel"));
    }

    @Test
    void eachRowCheckCancelsTheSaveWithItsTip() {
        // Each step fixes the previous failure and breaks one new rule. Here the rate is 0, which
        // fails the rate check for row 1.
        row(0, 1, "0", 100);
        assertTrue(saveFails().contains("tip: 第1行供应比例必须大于0"));
        row(0, 0, "100", 100);
        assertTrue(saveFails().contains("tip: 第1行优先级必须为大于0的整数"));
        row(0, 1, "100", 100);
        // 2030-01-01 is later than the default expiry of 2029-12-31, so the date-order check
        // fails.
        bill.setFieldValue("effectivedate", "2030-01-01", 0);
        assertTrue(saveFails().contains("tip: 第1行生效日期不能晚于失效日期"));
    }

    @Test
    void ratesPerPriorityMustSumToOneHundredWithoutARepeatedSupplyOrg() {
        // The one existing row plus two new rows make three, rows 0 to 2, which the saved entry
        // count of 3 confirms.
        bill.getModel().batchCreateNewEntryRow("mps_prodquota_entry", 2);
        row(0, 1, "60", 100);
        row(1, 1, "30", 101);
        row(2, 2, "100", 100);
        // In priority 1, 60 + 30 = 90, so the tip reports 90%. Priority 2 holds 100 alone and
        // passes.
        assertTrue(saveFails().contains("tip: 优先级1的供应比例之和必须为100%，当前为90%"));
        // Priority 1 now sums to 60 + 40 = 100, but rows 0 and 1 both use org 100. The tip names
        // row 2 because rows are counted from 1.
        row(1, 1, "40", 100);
        assertTrue(saveFails().contains("tip: 第2行存在重复的供应组织（同一优先级下供应组织不能重复）"));
        // With org 101 the orgs differ, and 60 + 40.00 still equals 100 by value, so the save
        // succeeds.
        row(1, 1, "40.00", 101);
        bill.invokeOperation("save");
        DynamicObject saved = Scenario.record("mps_prodquota", bill.getModel().getDataEntity().getPkValue());
        assertEquals(3, saved.getDynamicObjectCollection("mps_prodquota_entry").size());
    }

    @Test
    void aStoredQuotaWithTheSameSceneTypeAndDimensionValueBlocksTheSave() {
        // The stored quota matches the bill's default scene type 21 and the product model 41 set
        // below.
        Scenario.put("mps_prodquota", "{id:1,scenetype:21,productmodel:41}");
        row(0, 1, "100", 100);
        bill.setFieldValue("productmodel", 41L, -1);
        assertTrue(saveFails().contains("tip: 已存在相同场景类型和条件维度值的生产配额数据，不允许重复"));
        // Switching to 22 clears `productmodel` and makes material 31 the dimension value. No
        // stored quota has that value, so the save goes through.
        bill.setFieldValue("scenetype", 22L, -1);
        bill.setFieldValue("productcode", 31L, -1);
        bill.invokeOperation("save");
        assertTrue(Scenario.last(bill).startsWith("operation save: success"));
    }
}
