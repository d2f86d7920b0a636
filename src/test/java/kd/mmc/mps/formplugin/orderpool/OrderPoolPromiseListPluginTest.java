/*
 * Tests the order-promise list that opens over the order pool data seeded in records(). The list
 * takes its filter from the parent list's page cache. A scheme id there is cloned into a per-user
 * scheme, and bare filter values go straight into the filter panel. The promise-analysis link
 * takes a mutex lock per order, and closing that order's analysis tab releases it. The reserve
 * link opens the reserve records named in an order's tag. The orderpromise operation checks the
 * org's default run plan, then writes a run log and marks the plan as running.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import standin.Store;
import testkit.Scenario;

class OrderPoolPromiseListPluginTest {
    /**
     * Fast filter on org 100 plus other filter on material 11, so only orders 1001 and 1003 match
     * (1002 has material 12 and 1004 is in org 101); tests build variants with String.replace.
     */
    private static final String SCHEME = "{\"fastfilter\":[{\"FieldName\":[\"org.id\"],\"Value\":[100]}],"
            + "\"otherfilter\":[{\"FieldName\":[\"material.id\"],\"Value\":[11]}]}";

    @BeforeEach
    void records() {
        // User 1 in org 100 is current, which is why the cloned scheme carries userid 1 and the
        // unfiltered list shows only org 100's orders.
        Scenario.reset(1, 100);
        Scenario.put("bos_org", "{id:100}", "{id:101}", "{id:102}");
        Scenario.put("bd_material", "{id:11}", "{id:12}");
        // Order 1001's reserveinfo_tag has the keys "9001", "x" and "0", and only 9001 names a
        // seeded reserve record; order 1003's actshipdate drives the shipped refusal; 1002 is the
        // only one with billstatus A.
        Scenario.put("mps_orderpoolmodel", "{id:1001,billno:'OP-1',org:100,material:11,billstatus:'C',reserveinfo_tag:'{\"9001\":1,\"x\":2,\"0\":3}'}",
                "{id:1002,billno:'OP-2',org:100,material:12,billstatus:'A'}",
                "{id:1003,billno:'OP-3',org:100,material:11,billstatus:'C',actshipdate:'2026-12-01'}",
                "{id:1004,billno:'OP-4',org:101,material:12,billstatus:'C'}");
        // The padded scheme name checks that the clone stores it trimmed.
        Scenario.put("bos_filterscheme", "{id:601,formid:'mps_orderpoolmodel',schemename:' 电机 ',userid:1,scheme:'" + SCHEME + "'}");
        Scenario.put("msmod_reserve_record", "{id:9001}", "{id:9002}");
        Scenario.put("msplan_schedulplandef", "{id:71}");
        // The promise run inverts these isrun flags, so step A is skipped and only the schedule
        // step runs, as the run log's needrunsteps_tag shows below.
        Scenario.put("mps_orderpoolbussplan", "{id:1,stepentry:[{stepclass:'A',isrun:true},"
                + "{stepclass:'kd.mmc.mps.calcnode.orderpool.OrderPoolScheduleStep',isrun:false}]}");
        // Plan 61 is org 100's default with a schedule plan; plan 62 is org 101's default, and its
        // promise entry row has no schedulplandef; org 102 has no plan at all.
        Scenario.put("mps_orderpoolrunplan", "{id:61,number:'RP-100',name:'总部',createorg:100,status:'C',enable:'1',"
                + "isdefaultscheme:true,bussplan:1,promisepentry:[{schedulplandef:71}]}",
                "{id:62,number:'RP-101',createorg:101,status:'C',enable:'1',isdefaultscheme:true,promisepentry:[{}]}");
    }

    /**
     * Opens the promise list as a child of the order pool list, so the cache JSON given here is
     * what the child reads as its parent's page cache.
     */
    private static ListView openFrom(String cache) {
        return (ListView) Scenario.open("{list:'mps_orderpoolpromise',parent:{list:'mps_orderpoolmodel',pageCache:" + cache + "}}");
    }

    /**
     * Returns every stored filter scheme for the form id; the tests use it to count clones.
     */
    private static List<DynamicObject> schemes(String formId) {
        return Store.query("bos_filterscheme", new kd.bos.orm.query.QFilter("formid", "=", formId));
    }

    @Test
    void theParentsSchemeIsClonedForTheUserOnceAndThenUpdated() {
        // The first open clones scheme 601 for the current user and points the filter container at
        // the clone, not the source.
        ListView list = openFrom("{orderpool_filterSchemeId:'601'}");
        DynamicObject clone = schemes("mps_orderpoolpromise").get(0);
        assertEquals("电机", clone.getString("schemename"));
        assertEquals(1L, clone.getLong("userid"));
        assertEquals(String.valueOf(clone.getPkValue()), ((FilterContainer) list.getControl("filtercontainerap")).getSchemeId());
        assertEquals(Arrays.asList(1001L, 1003L), list.getRowIds());

        DynamicObject source = Scenario.record("bos_filterscheme", 601);
        source.set("scheme", SCHEME.replace("[11]", "[12]"));
        Store.save(source);
        // Reopening after the source changed to material 12 must update the existing clone, so the
        // count stays 1 and only order 1002 (org 100, material 12) shows.
        list = openFrom("{orderpool_filterSchemeId:'601'}");
        assertEquals(1, schemes("mps_orderpoolpromise").size());
        assertEquals(Arrays.asList(1002L), list.getRowIds());
    }

    @Test
    void withoutASchemeTheParentsValuesFillThePanelAndTheNonOrgColumnDefaults() {
        // With only filter values cached, billstatus C replaces the material condition, which
        // keeps 1001 and 1003 and drops 1002 (status A).
        ListView list = openFrom("{orderpool_filterValues:'" + SCHEME.replace("material.id", "billstatus").replace("[11]", "[\"C\"]") + "'}");
        assertEquals(Arrays.asList(1001L, 1003L), list.getRowIds());
        FilterContainer panel = list.getControl("filtercontainerap");
        assertEquals(Arrays.asList("C"), panel.columns("common", null).get(2).getDefaultValues());
        // The org default arrives as the string "100", although the cached value was the number
        // 100.
        assertEquals(Arrays.asList("100"), panel.columns("common", null).get(0).getDefaultValues());
        // The value-only path must not save any scheme.
        assertTrue(schemes("mps_orderpoolpromise").isEmpty());
    }

    @Test
    void theAnalysisLocksTheOrderUntilItsTabClosesAndAShippedOrderIsRefused() {
        ListView list = (ListView) Scenario.open("{list:'mps_orderpoolpromise'}");
        // Row 0 is order 1001, row 1 is 1002 and row 2 is 1003, matching the refreshed row order
        // asserted later; the analysis opens as page2.
        list.clickListHyperlink("promiseanalysisstatus", 0);
        assertTrue(Scenario.sent(list).contains("showForm mps_orderpromiseanalysis MainNewTabPage params={\"orderpoolId\":\"1001\"} page=page2"));
        // A second click on 1001 while page2 holds its lock fails to lock, and the shipped order
        // 1003 is refused after that, so one lock remains.
        list.clickListHyperlink("promiseanalysisstatus", 0);
        list.clickListHyperlink("promiseanalysisstatus", 2);
        List<String> sent = Scenario.sent(list);
        assertTrue(sent.contains("tip: 锁定订单失败，请稍后重试。"));
        assertTrue(sent.get(sent.size() - 1).startsWith("tip: 订单已发货"));
        assertEquals(1, Store.query("bos_mutexlock").size());

        ((FormView) SessionManager.getCurrent().getView("page2")).close();
        assertTrue(Store.query("bos_mutexlock").isEmpty());
        assertEquals("rows mps_orderpoolmodel [1001, 1002, 1003]", Scenario.last(list));
        list.clickListHyperlink("promiseanalysisstatus", 0);
        assertTrue(Scenario.last(list).startsWith("showForm mps_orderpromiseanalysis"));
    }

    @Test
    void eachAnalysisTabReleasesTheLockOfItsOwnOrder() {
        ListView list = (ListView) Scenario.open("{list:'mps_orderpoolpromise'}");
        list.clickListHyperlink("promiseanalysisstatus", 0);
        list.clickListHyperlink("promiseanalysisstatus", 1);
        ((FormView) SessionManager.getCurrent().getView("page2")).close();
        // Closing 1001's tab (page2) leaves only 1002's lock, so each tab releases only its own
        // order.
        assertEquals("1002", Store.query("bos_mutexlock").get(0).getString("dataobjid"));
        ((FormView) SessionManager.getCurrent().getView("page3")).close();
        assertTrue(Store.query("bos_mutexlock").isEmpty());
        list.clickListHyperlink("promiseanalysisstatus", 0);
        assertTrue(Scenario.last(list).startsWith("showForm mps_orderpromiseanalysis"));
    }

    @Test
    void theReserveLinkOpensTheRecordsNamedByTheTagsNumericKeys() {
        ListView list = (ListView) Scenario.open("{list:'mps_orderpoolpromise'}");
        // Only 9001 opens: "x" is not numeric, "0" names no record, and 9002 is absent from the
        // tag; order 1002 has no tag, so its click only tips.
        list.clickListHyperlink("reservedetail", 0);
        ListView records = (ListView) SessionManager.getCurrent().getView("page2");
        assertEquals(Arrays.asList(9001L), records.getRowIds());
        list.clickListHyperlink("reservedetail", 1);
        assertEquals("tip: 未找到预留记录数据。", Scenario.last(list));
    }

    @Test
    void orderPromiseIsRefusedWithoutADefaultPlanOrItsSchedulePlan() {
        ListView list = (ListView) Scenario.open("{list:'mps_orderpoolpromise'}");
        // Org 102 has no plan, and org 101's plan has no schedule plan; both runs end cancelled
        // and write no log.
        list.search(java.util.Collections.singletonMap("org.id", Arrays.asList(102)));
        list.invokeOperation("orderpromise");
        list.search(java.util.Collections.singletonMap("org.id", Arrays.asList(101)));
        list.invokeOperation("orderpromise");
        List<String> sent = Scenario.sent(list);
        assertTrue(sent.contains("message: 未找到创建组织下已审核可用的订单履约运行方案。"));
        assertTrue(sent.contains("message: RP-101订单履约运行方案，未设置排产计划方案，执行失败"));
        assertEquals("operation orderpromise: cancelled", sent.get(sent.size() - 1));
        assertTrue(Store.query("mps_orderpool_runlog").isEmpty());
    }

    @Test
    void orderPromiseStartsTheScheduleStepForTheSelectedOrdersOfTheCurrentOrgOnce() {
        ListView list = (ListView) Scenario.open("{list:'mps_orderpoolpromise'}");
        list.select(1001L, 1003L);
        // Orders 1001 and 1003 are selected and belong to org 100, so plan 61 runs with them as
        // _bizIds, its run status becomes "1" and runlog points at the new log.
        list.clickItem("toolbarap", "tblorderpromise");
        DynamicObject log = Store.query("mps_orderpool_runlog").get(0);
        assertEquals("{\"A\":false,\"kd.mmc.mps.calcnode.orderpool.OrderPoolScheduleStep\":true,\"_bizIds\":[1001,1003]}",
                log.getString("needrunsteps_tag"));
        assertEquals("B", log.getString("runstate"));
        assertEquals(61L, log.getLong("plangram"));
        DynamicObject plan = Scenario.record("mps_orderpoolrunplan", 61);
        assertEquals("1", plan.getString("runstatus"));
        assertEquals(log.getPkValue(), plan.get("runlog"));
        assertTrue(Scenario.sent(list).contains("showForm mps_orderpool_runlog pk=" + log.getPkValue()
                + " MainNewTabPage status=EDIT params={\"id\":" + log.getPkValue() + "} page=page2"));

        // A second run while plan 61 is marked running is refused before any new log is written.
        list.invokeOperation("orderpromise");
        assertTrue(Scenario.last(list).startsWith("tip: 该运行方案存在正在运行的计划"));
        assertEquals(1, Store.query("mps_orderpool_runlog").size());
    }

    @Test
    void aLockOnThePlanStopsTheRun() {
        // A strict mutex lock on plan 61 in group mmc.mps makes the run fail with an error before
        // any log exists.
        Scenario.put("bos_mutexlock", "{dataobjid:'61',groupid:'mmc.mps',entity:'mps_orderpoolrunplan',strict:true}");
        ListView list = (ListView) Scenario.open("{list:'mps_orderpoolpromise'}");
        list.invokeOperation("orderpromise");
        assertTrue(Scenario.last(list).startsWith("error: 该排程方案存在正在运行的计划"));
        assertTrue(Store.query("mps_orderpool_runlog").isEmpty());
    }
}
