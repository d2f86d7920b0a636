/*
 * Tests the run-plan list toolbar against four seeded plans, a business plan and two run logs. Run
 * checks the selection, the status, any mutex lock and the linked log, then writes a numbered log
 * and opens it. Stop ends the running log and frees the plan. Set-default flags a plan, asking for
 * confirmation when the org already has a default. Publish turns the settings chosen in the
 * mps_ordercalsetting dialog into a cron schedule on bos_schedule, and unpublish deletes it.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.choose;
import static testkit.Scenario.newest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Store;
import testkit.Scenario;

class OrderPoolRunPlanListPluginTest {
    private static final String PLAN = "mps_orderpoolrunplan";
    private static final String LOG = "mps_orderpool_runlog";

    private ListView list;

    @BeforeEach
    void open() {
        // User 10 in org 100 is current, and new logs take their number from the OPL- code rule.
        Scenario.reset(10, 100);
        Scenario.put("bos_org", "{id:100,number:'O1',name:'华东工厂'}");
        Scenario.put("bos_coderule", "{entity:'mps_orderpool_runlog',prefix:'OPL-',nextseq:1}");
        Scenario.put("mps_orderpoolbussplan", "{id:500,stepentry:[{stepclass:'SyncStep',isrun:true},{stepclass:'SortStep',isrun:false}]}");
        // Log 900 is finished (C) and log 901 is running (B).
        Scenario.put(LOG, "{id:900,runstate:'C'}", "{id:901,runstate:'B'}");
        // Plan 1 claims to be running, but its log is finished; plan 2 really runs; plan 3 is
        // unaudited; plan 4 is a disabled default with no org.
        Scenario.put(PLAN, "{id:1,number:'RP-1',name:'方案一',createorg:100,status:'C',enable:'1',runstatus:'1',runlog:900,bussplan:500}",
                "{id:2,number:'RP-2',name:'方案二',createorg:100,status:'C',enable:'1',runstatus:'1',runlog:901}",
                "{id:3,number:'RP-3',name:'方案三',createorg:100,status:'A',enable:'1',runstatus:''}",
                "{id:4,number:'RP-4',name:'方案四',status:'C',enable:'0',runstatus:'',isdefaultscheme:true}");
        list = (ListView) Scenario.open("{list:'mps_orderpoolrunplan'}");
    }

    /**
     * Returns only the messages this click sent, by slicing the view's message list at its size
     * before the click.
     */
    private List<String> click(String item, Object... pks) {
        int before = Scenario.sent(list).size();
        list.select(pks);
        list.clickItem("toolbarap", item);
        List<String> sent = Scenario.sent(list);
        return sent.subList(before, sent.size());
    }

    private DynamicObject plan(long id) {
        return Scenario.record(PLAN, id);
    }

    @Test
    void runRecoversAStaleStatusWritesTheLogAndStartsTheCalculation() {
        // The run goes ahead because log 900 is finished; the new log copies the business plan's
        // step flags unchanged and takes plan 1 and org 100.
        List<String> sent = click("tblrun", 1L);
        long logId = plan(1).getLong("runlog");
        DynamicObject log = Scenario.record(LOG, logId);
        assertEquals("1", plan(1).getString("runstatus"));
        assertEquals("B", log.getString("runstate"));
        assertEquals("OPL-0001", log.getString("number"));
        assertEquals(1L, log.getLong("plangram"));
        assertEquals(100L, log.getLong("createorg"));
        assertEquals("{\"SyncStep\":true,\"SortStep\":false}", log.getString("needrunsteps_tag"));
        assertTrue(sent.get(sent.size() - 1).startsWith("showForm mps_orderpool_runlog pk=" + logId + " MainNewTabPage status=EDIT"));
    }

    @Test
    void runNeedsOneRowAndRefusesPlansThatAreNotAuditedEnabledAndIdle() {
        // The checks apply in this order: empty selection, more than one row, unaudited, disabled,
        // then running; none of them writes a log.
        assertEquals(List.of("tip: 请选择要执行的数据。"), click("tblrun"));
        assertEquals(List.of("tip: 不支持批量执行，请选择一行数据。"), click("tblrun", 1L, 2L));
        assertEquals(List.of("tip: 数据状态不为已审核。"), click("tblrun", 3L));
        assertEquals(List.of("tip: 使用状态不为可用。"), click("tblrun", 4L));
        assertEquals(List.of("tip: 该运行方案存在正在运行的计划，请等待运行结束或终止运行后再执行。"), click("tblrun", 2L));
        assertEquals(2, Store.query(LOG).size());
    }

    @Test
    void aLockedPlanIsRefusedAndAMissingPlanIsReported() {
        Scenario.put("bos_mutexlock", "{entity:'mps_orderpoolrunplan',dataobjid:'1',groupid:'mmc.mps'}");
        // A lock on plan 1 in group mmc.mps gives an error and leaves the log count at 2.
        assertTrue(click("tblrun", 1L).contains("error: 该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。"));
        assertEquals(2, Store.query(LOG).size());
        Store.delete(PLAN, 1L);
        // The deleted plan 1 is still the selection from the previous click, so the run reports
        // the plan as not existing.
        list.invokeOperation("run");
        assertTrue(Scenario.sent(list).contains("tip: 订单池运行方案不存在，请检查数据。"));
    }

    @Test
    void aFailedStartClearsTheRunStatus() {
        // Plan 5 is audited, enabled and idle, but has no bussplan; the failed start leaves its
        // runstatus empty again.
        Scenario.put(PLAN, "{id:5,number:'RP-5',status:'C',enable:'1',runstatus:''}");
        list.refresh();
        assertTrue(click("tblrun", 5L).contains("error: 启动计算失败，请重试。"));
        assertEquals("", plan(5).getString("runstatus"));
    }

    @Test
    void aPlanMadeInItsEditFormBelongsToTheCurrentOrgEnabledAndRuns() {
        FormView bill = Scenario.open("{form:'mps_orderpoolrunplan'}");
        bill.getModel().setValue("number", "RP-9");
        // The plan saved and audited in the edit form takes org 100, and its first run starts
        // normally.
        List.of("save", "submit", "audit").forEach(bill::invokeOperation);
        Object id = bill.getModel().getDataEntity().getPkValue();
        list.refresh();
        assertTrue(click("tblrun", id).get(3).startsWith("showForm mps_orderpool_runlog"));
        assertEquals(100L, plan((Long) id).getLong("createorg"));
        assertEquals("1", plan((Long) id).getString("runstatus"));
    }

    @Test
    void stopEndsTheRunningLogAndFreesThePlan() {
        // Stop sets log 901 to D, empties runstatus and sets runlog to 0; a plan that is not
        // running is refused.
        assertTrue(click("tblstop", 2L).contains("success: 终止成功。"));
        assertEquals("D", Scenario.record(LOG, 901L).getString("runstate"));
        assertEquals("", plan(2).getString("runstatus"));
        assertEquals(0L, plan(2).getLong("runlog"));
        assertEquals(List.of("tip: 运行状态不为运行中，请重新选择。"), click("tblstop", 3L));
    }

    @Test
    void stopOfAMissingLogFailsAndKeepsThePlanRunning() {
        // Without log 901 the stop fails, and plan 2 stays marked as running.
        Store.delete(LOG, 901L);
        assertTrue(click("tblstop", 2L).contains("tip: 终止失败。"));
        assertEquals("1", plan(2).getString("runstatus"));
    }

    @Test
    void setDefaultFlagsThePlanOrSwapsTheDefaultOnYes() {
        assertEquals(List.of("tip: 请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。"), click("tbldefault", 3L));
        // Removing plan 4, the only existing default, lets plan 1 become default without a
        // question.
        Store.delete(PLAN, 4L);
        assertTrue(click("tbldefault", 1L).contains("success: 设置默认方案成功。"));
        assertTrue(plan(1).getBoolean("isdefaultscheme"));
        List<String> sent = click("tbldefault", 2L);
        // The confirm key carries the current default's id; No leaves both flags, Yes moves the
        // flag from plan 1 to plan 2.
        assertEquals("confirm YesNo setdefault_1: 当前组织已经设置默认方案，（编码：RP-1），是否需要设置新的默认方案？", sent.get(sent.size() - 1));
        list.answerConfirm(MessageBoxResult.No);
        assertFalse(plan(2).getBoolean("isdefaultscheme"));
        click("tbldefault", 2L);
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(plan(2).getBoolean("isdefaultscheme"));
        assertFalse(plan(1).getBoolean("isdefaultscheme"));
    }

    @Test
    void publishWritesTheWeeklyScheduleOntoThePlanAndUnpublishWithdrawsIt() {
        List<String> sent = click("tblpublish", 1L);
        assertEquals("showForm mps_ordercalsetting Modal page=" + newest().getPageId(), sent.get(sent.size() - 1));
        // Weekdays 1, 3 and 5 map to MON,WED,FRI, and predtime 02:30:00 gives seconds 0, minute 30
        // and hour 2 in the cron.
        choose(Map.of("op", 0, "predtime", "2030-01-07 02:30:00", "losedate", "2030-12-31",
                "repeattype", "W", "daysofweek", List.of(1, 3, 5)));
        assertTrue(Scenario.sent(list).contains("success: 发布成功。"));
        assertTrue(plan(1).getBoolean("publishstatus"));
        assertEquals("MON,WED,FRI", plan(1).getString("daysofweek"));
        DynamicObject schedule = Store.query("bos_schedule").get(0);
        assertEquals("0 30 2 ? * MON,WED,FRI", schedule.getString("cron"));
        // The schedule's dataid is the plan id as text, so unpublish can find and delete it.
        assertEquals("1", schedule.getString("dataid"));
        assertTrue(click("tblunpublish", 1L).contains("success: 取消发布成功。"));
        assertFalse(plan(1).getBoolean("publishstatus"));
        assertTrue(Store.query("bos_schedule").isEmpty());
    }

    @Test
    void eachRepeatTypeGivesItsCronAndOneThatNeverRunsFails() {
        // M uses daysofmon as the day-of-month field, C takes cronplan as is, and an empty type
        // builds a one-off cron from every part of predtime, including the year; each publish
        // replaces the single schedule.
        String[][] cases = {{"M", "0 0 6 1,15 * ?"}, {"C", "0 0 6 ? * MON-FRI"}, {"", "0 0 6 1 1 ? 2030"}};
        for (String[] c : cases) {
            click("tblpublish", 1L);
            choose(Map.of("op", 0, "predtime", "2030-01-01 06:00:00", "repeattype", c[0],
                    "daysofmon", "1,15", "cronplan", "0 0 6 ? * MON-FRI"));
            assertEquals(c[1], Store.query("bos_schedule").get(0).getString("cron"));
        }
        click("tblpublish", 1L);
        // Hour 25 fails cron validation, so two tips follow and the schedule left by the earlier
        // publish is gone.
        choose(Map.of("op", 0, "repeattype", "C", "cronplan", "0 0 25 * * ?"));
        List<String> sent = Scenario.sent(list);
        assertEquals("tip: cron表达式无效：0 0 25 * * ?（Hour values must be between 0 and 23）", sent.get(sent.size() - 2));
        assertEquals("tip: 发布失败。", sent.get(sent.size() - 1));
        assertFalse(plan(1).getBoolean("publishstatus"));
        assertTrue(Store.query("bos_schedule").isEmpty());
        click("tblpublish", 1L);
        // A lose date with no run time before it records errorinfo and keeps the plan unpublished.
        choose(Map.of("op", 0, "repeattype", "C", "cronplan", "0 0 6 * * ?", "losedate", "2026-01-01"));
        assertEquals("有效期内没有可执行的时间。", plan(1).getString("errorinfo"));
        assertFalse(plan(1).getBoolean("publishstatus"));
    }
}
