/*
 * Exercises the order-pool list's operations: filter syncing with a fulfillment-log parent,
 * confirm and unconfirm, opening the fulfillment log, the run-plan operations that start a
 * calculation, and the split dialog. Each test builds data from the shared setup plus plan(), then
 * opens the list for one org with open(), which also stores the list in the field. It then reads
 * the messages Scenario.sent collected or the records in the store. The run-plan tests share
 * startedLog(), which checks that a run was started, and read the step flags the run log stores as
 * JSON.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.last;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Store;
import testkit.Scenario;

class OrderProcessPluginTest {
    /**
     * The package and class prefix shared by the three step classes. Each step's full class name
     * is this prefix plus a suffix, and the run-log JSON uses those full names as keys.
     */
    private static final String STEP = "kd.mmc.mps.calcnode.orderpool.OrderPool";
    private static final String LIST = "{list:'mps_orderpoolmodel',form:'bos_list'}";
    /**
     * Set by open() and parentWith(). sends() and startedLog() read it, so one of those two must
     * be called first.
     */
    private ListView list;

    @BeforeEach
    void data() {
        Scenario.reset(1, 100);
        Scenario.put("bos_org", "{id:100,name:'总部'}", "{id:101,name:'一分厂'}", "{id:102,name:'二分厂'}");
        Scenario.put("bd_material", "{id:11}", "{id:12}");
        Scenario.put("mps_orderstatus", "{id:1,number:'CREATED',name:'已创建'}", "{id:2,number:'CONFIRMED',name:'已确认'}");
        // Business plan 1 lists the step chain: the data fetch and priority steps are set to run,
        // inventory allocation is not.
        Scenario.put("mps_orderpoolbussplan", "{id:1,stepentry:[{stepclass:'" + STEP + "GetDataStep',isrun:true},"
                + "{stepclass:'" + STEP + "PriorityStep',isrun:true},{stepclass:'" + STEP + "InventoryAllocateStep',isrun:false}]}");
        // Run-log numbers come from this rule, so the first log created gets RL- followed by
        // sequence 7 padded to four digits, which the priority test checks as RL-0007.
        Scenario.put("bos_coderule", "{entity:'mps_orderpool_runlog',prefix:'RL-',nextseq:7}");
        Scenario.put("mrp_assplan", "{id:401}");
        Scenario.put("msplan_invallocplan", "{id:301}");
        // Only 1001 is audited (C) and has a committed submit date. 1003 is still in state A, 1004
        // is in status 2 with a ship date, and 1005 is the only order of org 101.
        Scenario.put("mps_orderpoolmodel",
                "{id:1001,org:100,material:11,orderstatus:1,billstatus:'C',invallocate:'N',expectsbmtdate:'2026-12-20'}",
                "{id:1002,org:100,material:12,orderstatus:1,billstatus:'C'}",
                "{id:1003,org:100,material:11,orderstatus:1,billstatus:'A'}",
                "{id:1004,org:100,material:12,orderstatus:2,billstatus:'D',actshipdate:'2026-12-01'}",
                "{id:1005,org:101,material:11,orderstatus:1,billstatus:'D'}");
    }

    /**
     * The more argument is pasted inside the JSON braces, so it must be empty or begin with a
     * comma. Each call puts a default, audited, enabled plan with business plan 1. The material
     * supply test relies on a second call with the same id taking effect.
     */
    private void plan(long id, long org, String more) {
        Scenario.put("mps_orderpoolrunplan", "{id:" + id + ",number:'RP-" + id + "',name:'方案',createorg:" + org
                + ",status:'C',enable:'1',isdefaultscheme:true,bussplan:1" + more + "}");
    }

    private ListView open(long org) {
        list = (ListView) Scenario.open(LIST);
        // The tests pair each org with its own plan, and an operation's outcome follows the plan
        // of the org searched here.
        list.search(Collections.singletonMap("org.id", Collections.singletonList(org)));
        return list;
    }

    private void sends(String operation, String text) {
        list.invokeOperation(operation);
        // The text may match any message sent so far, not only the last one.
        assertTrue(Scenario.sent(list).contains(text), text);
    }

    private String tag(Object logId) {
        return Scenario.record("mps_orderpool_runlog", logId).getString("needrunsteps_tag");
    }

    private JSONObject steps(Object logId) {
        // Parses the stored tag: a JSON object keyed by step class name with a Boolean for each
        // step, plus _bizIds when the run is limited to selected orders.
        return Scenario.json(tag(logId));
    }

    /** The run the list started: its plan is marked running with the log that the opened log form shows. */
    private Object startedLog(long planId) {
        assertEquals("1", Scenario.record("mps_orderpoolrunplan", planId).getString("runstatus"));
        Object logId = Scenario.record("mps_orderpoolrunplan", planId).get("runlog");
        // The run-log form must have been shown for exactly this log id.
        assertTrue(Scenario.sent(list).stream().anyMatch(s -> s.startsWith("showForm mps_orderpool_runlog pk=" + logId)));
        // The started log must be in state B.
        assertEquals("B", Scenario.record("mps_orderpool_runlog", logId).getString("runstate"));
        return logId;
    }

    private FormView parentWith(String cache) {
        // The parent's page cache is given as JSON, so the list opens as if launched from the
        // fulfillment log with those values already cached.
        list = (ListView) Scenario.open("{list:'mps_orderpoolmodel',parent:{form:'mps_fulfillmentlog',pageCache:" + cache + "}}");
        return (FormView) list.getParentView();
    }

    @Test
    void aSchemeFromTheWorkbenchWinsOverItsValuesAndTheCardFiltersApplyOnce() {
        Scenario.put("bos_filterscheme", "{id:601,scheme:'{fastfilter:[{FieldName:[\"material.id\"],Value:[11]}]}'}");
        FormView parent = parentWith("{orderpool_filterSchemeId:'601',orderpool_filterValues:'{fastfilter:[{FieldName:[\"material.id\"],Value:[12]}]}',"
                + "orderpool_cardStatusFilter:'已创建',orderpool_warnCardIds:'[1001,1002,1005]'}");
        // Worked example: scheme 601 filters material 11, which overrides the cached material 12.
        // The card status name selects status 1, and the warn ids keep 1001, 1002 and 1005. 1002
        // is material 12, so only 1001 and 1005 remain.
        assertEquals(Arrays.asList(1001L, 1005L), list.getRowIds());
        assertEquals("601", ((FilterContainer) list.getControl("filtercontainerap")).getSchemeId());
        // The card keys are removed once applied while the scheme id stays. A later refresh
        // therefore drops the card limits, and 1003 comes back.
        assertNull(parent.getPageCache().get("orderpool_cardStatusFilter"));
        assertNull(parent.getPageCache().get("orderpool_warnCardIds"));
        assertEquals("601", parent.getPageCache().get("orderpool_filterSchemeId"));
        list.invokeOperation("refresh");
        assertEquals(Arrays.asList(1001L, 1003L, 1005L), list.getRowIds());
    }

    @Test
    void syncedValuesBecomeColumnDefaultsExceptOrganizationsAndTheFiltersGoBackWithoutPlaceholders() {
        FormView parent = parentWith("{orderpool_filterValues:'{fastfilter:[{FieldName:[\"org.id\"],Value:[100]},"
                + "{FieldName:[\"material.id\"],Value:[\"-1\",12]}]}'}");
        // The org column gets no default even though org 100 was synced. The material column keeps
        // the -1 placeholder among its defaults.
        List<FilterColumn> common = ((FilterContainer) list.getControl("filtercontainerap")).columns("common", null);
        assertTrue(common.get(0).getDefaultValues().isEmpty());
        assertEquals("[-1, 12]", common.get(1).getDefaultValues().toString());
        assertEquals(Arrays.asList(1002L, 1004L), list.getRowIds());
        // The filters written back to the parent drop the -1 placeholder, leaving [12] for
        // material.
        JSONArray written = JSON.parseArray(parent.getPageCache().get("orderpool_filterQFilters"));
        assertEquals(2, written.size());
        assertEquals("material.id", written.getJSONObject(1).getString("fieldName"));
        assertEquals("[12]", written.getJSONObject(1).getJSONArray("value").toJSONString());
    }

    @Test
    void theConfiguredCodeLookupOffersOnlyCodesOfTheFilteredMaterials() {
        Scenario.put("bd_configuredcode", "{id:701,material:11}", "{id:702,material:12}");
        open(100);
        // Both codes are offered while org 100's orders cover materials 11 and 12. Narrowing the
        // list to material 12 leaves only 702.
        assertEquals(Arrays.asList(701L, 702L), list.openFilterLookup("configuredcode", "bd_configuredcode").getRowIds());
        list.search(Collections.singletonMap("material.id", Collections.singletonList("12")));
        assertEquals(Arrays.asList(702L), list.openFilterLookup("configuredcode", "bd_configuredcode").getRowIds());
    }

    @Test
    void confirmChecksTheSelectionAndAsksBeforeLeavingInvalidOrdersOut() {
        open(100);
        sends("confirm", "tip: 请选择行数据。");
        list.select(1002L, 1003L);
        // 1002 has no committed submit date and 1003 is not audited, so a selection of only these
        // two is refused outright.
        sends("confirm", "tip: 所选数据不符合单据状态为已审核且承诺交单日期不为空的条件，不允许订单确认。");
        list.select(1001L, 1002L, 1003L);
        String box = "confirm YesNo confirm_partial_callback: 存在2条不符合单据状态为已审核且承诺交单日期不为空的数据，不允许订单确认，是否继续订单确认其他数据?";
        sends("confirm", box);
        // With one valid order in the selection, the box asks whether to go on. The valid ids wait
        // in the page cache under the callback key until the answer arrives.
        assertEquals("1001", list.getPageCache().get("confirm_partial_callback"));
        list.answerConfirm(MessageBoxResult.No);
        // Answering No clears the cached ids without confirming anything.
        assertNull(list.getPageCache().get("confirm_partial_callback"));
        list.invokeOperation("confirm");
        list.answerConfirm(MessageBoxResult.Yes);
        // Yes runs the operation again, on the valid orders alone
        assertEquals("operation confirm: success [1001]", last(list));
        assertEquals("D", Scenario.record("mps_orderpoolmodel", 1001).getString("billstatus"));
        assertEquals("C", Scenario.record("mps_orderpoolmodel", 1002).getString("billstatus"));
        // Only 1001 moves from C to D; 1002 and 1003 are unchanged.
        assertEquals("A", Scenario.record("mps_orderpoolmodel", 1003).getString("billstatus"));
    }

    @Test
    void unconfirmRefusesOrdersAlreadyShippedAndReturnsOthersToAudited() {
        open(100);
        list.select(1004L);
        // 1004 has an actual ship date, so unconfirm is refused and the order stays D.
        sends("unconfirm", "tip: 所选数据不符合单据状态=已确认且实际交单日期和实际发货日期为空的条件，不允许取消确认。");
        assertEquals("D", Scenario.record("mps_orderpoolmodel", 1004).getString("billstatus"));
        open(101).select(1005L);
        list.invokeOperation("unconfirm");
        // 1005 is confirmed and has no ship dates, so it returns to audited C.
        assertEquals("C", Scenario.record("mps_orderpoolmodel", 1005).getString("billstatus"));
    }

    @Test
    void theFulfillmentLogOpensForTheSelectedOrders() {
        open(100);
        sends("fulfillmentlog", "tip: 请先选择订单履约单。");
        list.select(1001L, 1003L);
        list.invokeOperation("fulfillmentlog");
        // The selected ids are passed to the modal as selectedOrderIds.
        assertTrue(Scenario.sent(list).stream().anyMatch(s -> s.startsWith("showForm mps_fulfillmentlog Modal params={\"selectedOrderIds\":[1001,1003]}")));
    }

    @Test
    void priorityCalculationRunsOnlyItsStepForTheSelectionWhenTheModeAllowsIt() {
        // Mode 1 on org 100 allows the calculation. Mode 3 on org 101 is reported as not applied,
        // and mode 2 on org 102 lacks a priority model.
        plan(201, 100, ",prioritymode:'1',datefieldmark:'reqshipdate'");
        plan(202, 101, ",prioritymode:'3'");
        plan(203, 102, ",prioritymode:'2'");
        open(101).invokeOperation("orderprioritycalc");
        assertEquals("tip: 优先级应用模式为不应用，无需计算。", Scenario.sent(list).get(Scenario.sent(list).size() - 2));
        open(102).invokeOperation("orderprioritycalc");
        assertTrue(Scenario.sent(list).contains("message: 优先级模型未设置，请检查订单履约运行方案。"));
        // Neither refusal creates a run log.
        assertTrue(Store.query("mps_orderpool_runlog").isEmpty());
        open(100).select(1001L, 1002L);
        list.invokeOperation("orderprioritycalc");
        Object logId = startedLog(201);
        // Only PriorityStep is switched on, whatever the chain says, and the selection is stored
        // as _bizIds.
        assertEquals("{\"" + STEP + "GetDataStep\":false,\"" + STEP + "PriorityStep\":true,\"" + STEP
                + "InventoryAllocateStep\":false,\"_bizIds\":[1001,1002]}", tag(logId));
        assertEquals("RL-0007", Scenario.record("mps_orderpool_runlog", logId).getString("number"));
        assertEquals(201L, Scenario.record("mps_orderpool_runlog", logId).getLong("plangram"));
    }

    @Test
    void materialSupplyNeedsBothSchemesOfThePromiseEntry() {
        plan(201, 100, ",promisepentry:[{materialassplan:401}]");
        open(100).invokeOperation("materialsp");
        // A promise entry that holds only the assessment plan is refused, and the operation is
        // cancelled.
        assertTrue(Scenario.sent(list).contains("message: RP-201订单履约运行方案，未设置供应评估业务方案，执行失败"));
        assertEquals("operation materialsp: cancelled", last(list));
        Scenario.put("mrp_assbizplan", "{id:402}");
        plan(201, 100, ",promisepentry:[{materialassplan:401,supbizplan:402}]");
        list.invokeOperation("materialsp");
        JSONObject steps = steps(startedLog(201));
        // Once both schemes are set, the tag holds three entries and none of them is true.
        assertEquals(3, steps.size());
        assertFalse(steps.containsValue(Boolean.TRUE));
    }

    @Test
    void orderSyncRecoversAFinishedRunButIsRefusedByALiveRunOrALock() {
        // Log 9001 has finished (C) and log 9002 is still live (B).
        Scenario.put("mps_orderpool_runlog", "{id:9001,runstate:'C'}", "{id:9002,runstate:'B'}");
        plan(201, 100, ",runstatus:'1',runlog:9001");
        plan(202, 101, ",runstatus:'1',runlog:9002");
        plan(203, 102, "");
        // A strict mutex lock on plan 203 blocks it even though the plan is not marked running.
        Scenario.put("bos_mutexlock", "{dataobjid:'203',groupid:'mmc.mps',entity:'mps_orderpoolrunplan',strict:true}");
        open(101).clickItem("toolbarap", "ordersync");
        assertEquals("tip: 该运行方案存在正在运行的计划，请等待运行结束或终止运行后再执行。", last(list));
        open(102).clickItem("toolbarap", "ordersync");
        assertEquals("error: 该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", last(list));
        open(100).clickItem("toolbarap", "ordersync");
        Object logId = startedLog(201);
        assertEquals(Boolean.TRUE, steps(logId).get(STEP + "GetDataStep"));
        // The refused plan keeps pointing at its live log.
        assertEquals(9002L, Scenario.record("mps_orderpoolrunplan", 202).getLong("runlog"));
    }

    @Test
    void inventoryAllocationChecksThePlanAndTheOrders() {
        plan(201, 100, ",invallocplan:301");
        plan(202, 101, ",invallocplan:301");
        open(101).invokeOperation("inventoryallocate");
        // Org 101's only order, 1005, is in state D, so no order qualifies.
        assertTrue(Scenario.sent(list).contains("tip: 计划组织下不存在订单状态=已创建、单据状态=已审核且库存分配=否的订单履约单，不允许进行库存分配运算。"));
        open(100).select(1001L, 1003L);
        list.invokeOperation("inventoryallocate");
        // 1003 is not audited, so including it cancels the operation. An empty selection then
        // starts the run with the inventory step switched on.
        assertEquals("operation inventoryallocate: cancelled", last(list));
        list.select();
        list.invokeOperation("inventoryallocate");
        assertEquals(Boolean.TRUE, steps(startedLog(201)).get(STEP + "InventoryAllocateStep"));
    }

    @Test
    void productionAllocationNeedsAnAllocationSchemeAndCreatedAuditedOrders() {
        plan(201, 100, "");
        open(100).invokeOperation("produceallocate");
        // Without lgallocscope_tag the plan is refused.
        assertTrue(Scenario.sent(list).contains("message: 订单履约运行方案：RP-201 , 未维护分配应用方案，请先维护分配应用方案后重新执行。"));
        plan(201, 100, ",lgallocscope_tag:'{}'");
        list.select(1004L);
        // 1004 is in status 2, so it does not qualify.
        sends("produceallocate", "tip: 请选择订单状态=已创建且单据状态=已审核的订单履约单。");
        list.select(1002L);
        list.invokeOperation("produceallocate");
        // The run is limited to the valid selection.
        assertEquals("[1002]", steps(startedLog(201)).getJSONArray("_bizIds").toJSONString());
    }

    @Test
    void theFullRunWritesTheStepChainAsItIsAndIgnoresTheSelection() {
        open(101).clickItem("toolbarap", "runplan");
        // Org 101 has no default plan at this point.
        assertTrue(Scenario.sent(list).contains("tip: 未找到创建组织下已审核可用的默认订单履约运行方案，请检查数据。"));
        plan(201, 100, "");
        open(100).select(1001L);
        list.clickItem("toolbarap", "runplan");
        // The full run copies the chain unchanged and stores no _bizIds even with 1001 selected,
        // while the operation itself ends cancelled.
        assertEquals("{\"" + STEP + "GetDataStep\":true,\"" + STEP + "PriorityStep\":true,\"" + STEP
                + "InventoryAllocateStep\":false}", tag(startedLog(201)));
        assertEquals("operation runplan: cancelled", last(list));
    }

    @Test
    void splitOpensTheDialogUnderALockThatItsCloseReleases() {
        Scenario.put("perm_permitem", "{id:9001,number:'ORDER_SPLIT'}");
        // The split permission is first granted in org 101 only, while the selected order is in
        // org 100.
        Scenario.put("perm_userpermission", "{user:1,org:101,entity:'mps_orderpoolmodel',permitem:'9001'}");
        open(100).select(1003L);
        list.invokeOperation("ordersplit");
        assertEquals("operation ordersplit: success", last(list));
        Scenario.put("perm_userpermission", "{user:1,org:100,entity:'mps_orderpoolmodel',permitem:'9001'}");
        list.select(1001L, 1003L);
        list.invokeOperation("ordersplit");
        // A selection of two orders is refused before any state check.
        assertEquals("tip: 仅支持单条数据拆分。", last(list));
        list.select(1001L);
        list.invokeOperation("ordersplit");
        // 1001 is in state C, but only state A may be split; 1003 is in state A and opens the
        // dialog.
        assertEquals("tip: 单据状态为暂存才允许拆分，请重新选择。", last(list));
        list.select(1003L);
        list.invokeOperation("ordersplit");
        FormView split = (FormView) SessionManager.getCurrent().getViews().get(1);
        assertEquals("mps_ordersplit", split.getFormId());
        // Opening the dialog takes one mutex lock. A second split while the dialog is open opens
        // no further view.
        assertEquals(1, Store.query("bos_mutexlock").size());
        list.invokeOperation("ordersplit");
        assertEquals(2, SessionManager.getCurrent().getViews().size());
        split.close();
        // Closing the dialog releases the lock and refreshes the list.
        assertTrue(Store.query("bos_mutexlock").isEmpty());
        assertEquals("operation refresh: success", last(list));
        // a split form that returns no order releases the lock too
        list.select(1003L);
        list.invokeOperation("ordersplit");
        // Clearing srcid before closing makes the dialog return no order, and the lock must still
        // be released.
        Scenario.newest("mps_ordersplit").getModel().setValue("srcid", null);
        Scenario.newest("mps_ordersplit").close();
        assertTrue(Store.query("bos_mutexlock").isEmpty());
    }
}
