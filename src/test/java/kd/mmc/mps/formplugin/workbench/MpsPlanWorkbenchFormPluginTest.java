/*
 * Tests the MPS plan workbench. A fresh workbench is opened before each test with five plan
 * schemes configured to different degrees and four calculation logs. Choosing a scheme picks its
 * newest finished log, and the log lookup follows the chosen scheme. The supply-assessment and
 * rough-capacity (RCCP) restart items check the scheme, log and organization in a fixed order
 * before starting. They then write the new run's log onto the chosen calculation log. Key
 * indicators count rows for the chosen scheme and log, and generating plan orders copies the
 * matching result row. `click` sets both filters, clicks one toolbar item and returns the message
 * that matters.
 */
package kd.mmc.mps.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testkit.Scenario.value;

import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Store;
import testkit.Scenario;

class MpsPlanWorkbenchFormPluginTest {
    private FormView workbench;

    @BeforeEach
    void open() {
        // The current organization is 900, which has no `bos_org` record.
        Scenario.reset(1, 900);
        Scenario.put("bos_org", "{id:100,number:'O100'}", "{id:101,number:'O101'}");
        Scenario.put("mrp_assplan", "{id:11,number:'ASP'}");
        Scenario.put("mrp_assbizplan", "{id:12,number:'ABZ'}");
        Scenario.put("rccp_evaplan", "{id:21,number:'RP'}");
        Scenario.put("rccp_reqpriority", "{id:31,number:'PRI'}");
        // Scheme 1 is fully set up and scheme 2 has nothing. Scheme 3 lacks the assessment plan
        // and the RCCP plan. Scheme 4 points at RCCP plan 99, which is not seeded. Scheme 5 has an
        // RCCP plan but no organization.
        Scenario.put("mps_planscheme",
                "{id:1,number:'MPS-01',createorg:100,issupply_assessment:true,supply_assplan:11,supply_assbiz:12,"
                        + "isrccp_analysis:true,rccp_planid:21,planoutlook:12,rccp_reqassstrategy:'A',"
                        + "rccp_reqpriority:31,isrccp_alter:true,isrccp_reqoffsetday:true}",
                "{id:2,number:'MPS-02'}",
                "{id:3,number:'MPS-03',issupply_assessment:true,supply_assbiz:12,isrccp_analysis:true}",
                "{id:4,number:'MPS-04',issupply_assessment:true,supply_assplan:11,supply_assbiz:12,"
                        + "isrccp_analysis:true,rccp_planid:99}",
                "{id:5,number:'MPS-05',isrccp_analysis:true,rccp_planid:21}");
        // Scheme 1 has finished logs 501 and 502 and log 503 with status B. Scheme 2 has 601.
        Scenario.put("mps_plancaculate_log",
                "{id:501,number:'CL-001',plangram:1,calculatestatus:'A',startdate:'2026-12-01 08:00:00'}",
                "{id:502,number:'CL-002',plangram:1,calculatestatus:'A',startdate:'2026-12-10 08:00:00'}",
                "{id:503,number:'CL-003',plangram:1,calculatestatus:'B',startdate:'2026-12-15 08:00:00'}",
                "{id:601,number:'CL-101',plangram:2,calculatestatus:'A',startdate:'2026-12-12 08:00:00'}");
        workbench = Scenario.open("{form:'mps_planworkbench'}");
    }

    /** Clicks a toolbar item with a scheme and a log chosen; gives the last message the workbench sent. */
    private String click(String item, Long scheme, Long log) {
        workbench.setFieldValue("mpsschemefilter", scheme, -1);
        workbench.setFieldValue("mpscalclogfilter", log, -1);
        workbench.clickItem("advcontoolbarap", item);
        List<String> sent = Scenario.sent(workbench);
        // A trailing "hideLoading" is skipped, so the result or tip before it is returned.
        return sent.get(sent.get(sent.size() - 1).equals("hideLoading") ? sent.size() - 2 : sent.size() - 1);
    }

    @Test
    void aSchemeSelectsItsNewestFinishedLogAndClearingItClearsTheLog() {
        workbench.setFieldValue("mpsschemefilter", 1L, -1);
        // 502 is started later than 501, and 503 is later still but has status B, so 502 is the
        // newest finished log.
        assertEquals(502L, value(workbench, "mpscalclogfilter"));
        workbench.setFieldValue("mpsschemefilter", 2L, -1);
        assertEquals(601L, value(workbench, "mpscalclogfilter"));
        workbench.setFieldValue("mpsschemefilter", null, -1);
        assertNull(value(workbench, "mpscalclogfilter"));
    }

    @Test
    void aSchemeWithoutAFinishedLogClearsTheOtherSchemesLogSoNoRunIsWrittenOntoIt() {
        workbench.setFieldValue("orgfilter", 100L, -1);
        workbench.setFieldValue("mpsschemefilter", 1L, -1);
        // Scheme 4 has no logs, so the log filter is cleared instead of keeping 502 from scheme 1.
        workbench.setFieldValue("mpsschemefilter", 4L, -1);
        assertNull(value(workbench, "mpscalclogfilter"));
        workbench.clickItem("advcontoolbarap", "barrecalcass");
        assertEquals("tip: 请先选择MPS计划运算号。", Scenario.last(workbench));
        // With no log chosen, the run stops at the log tip, and 502 gets no run log.
        assertNull(Scenario.record("mps_plancaculate_log", 502L).get("supply_asslog"));
    }

    @Test
    void theLogLookupOffersOnlyTheChosenSchemesLogs() {
        // With no scheme, all four logs are offered. Scheme 1 narrows them to its three, including
        // 503, which has status B.
        assertEquals(List.of(501L, 502L, 503L, 601L), workbench.openLookup("mpscalclogfilter", -1).getRowIds());
        workbench.setFieldValue("mpsschemefilter", 1L, -1);
        assertEquals(List.of(501L, 502L, 503L), workbench.openLookup("mpscalclogfilter", -1).getRowIds());
    }

    @Test
    void restartingTheSupplyAssessmentChecksTheSchemeThenWritesTheNewRunLogOntoTheCalcLog() {
        // The tips follow the check order: no scheme, assessment off (scheme 2), no log, and
        // assessment plans missing (scheme 3). Only then does the run start.
        assertEquals("tip: 请先选择MPS计划方案。", click("barrecalcass", null, null));
        assertEquals("tip: MPS计划方案未设置物料供应评估，请先进行设置。", click("barrecalcass", 2L, 601L));
        assertEquals("tip: 请先选择MPS计划运算号。", click("barrecalcass", 1L, null));
        assertEquals("tip: MPS计划方案的物料供应评估方案或评估业务方案未设置，请先进行设置。", click("barrecalcass", 3L, 501L));
        assertEquals("success: 物料供应评估运算已启动，请稍后查看。", click("barrecalcass", 1L, 501L));
        // The new run takes its plan 11 and business plan 12 from scheme 1, and the calculation
        // log points back at it.
        DynamicObject run = Store.query("mrp_assmaterial_log").get(0);
        assertEquals(run.getPkValue(), Scenario.record("mps_plancaculate_log", 501L).getDynamicObject("supply_asslog").getPkValue());
        assertEquals(11L, run.getLong("plangram"));
        assertEquals(12L, run.getLong("bizplan"));
        assertEquals(100L, run.getLong("org.id"));
        // The organization filter, 101, takes precedence over the scheme's organization, 100.
        workbench.setFieldValue("orgfilter", 101L, -1);
        click("barrecalcass", 1L, 501L);
        assertEquals(101L, Store.query("mrp_assmaterial_log").get(1).getLong("org.id"));
    }

    @Test
    void aSupplyAssessmentForAnUnknownOrganizationFailsWithTheRunnersReason() {
        // Scheme 4 has no organization, so the current organization 900 is used. Its failure
        // reason reaches the error, and nothing is written.
        assertEquals("error: 物料供应评估计算启动失败：组织不存在：900", click("barrecalcass", 4L, 501L));
        assertNull(Scenario.record("mps_plancaculate_log", 501L).get("supply_asslog"));
    }

    @Test
    void restartingTheRccpAnalysisSendsTheSchemesParametersAndWritesTheNewLogOntoTheCalcLog() {
        assertEquals("tip: 请先选择MPS计划方案。", click("barrccp_recalc", null, null));
        assertEquals("tip: MPS计划方案未启用粗能力分析，请先进行设置。", click("barrccp_recalc", 2L, 601L));
        assertEquals("tip: 请先选择MPS计划运算号。", click("barrccp_recalc", 1L, null));
        assertEquals("tip: MPS计划方案未设置粗能力方案，请先进行设置。", click("barrccp_recalc", 3L, 501L));
        assertEquals("success: 粗能力分析运算已启动，请稍后查看。", click("barrccp_recalc", 1L, 502L));
        DynamicObject run = Store.query("rccp_evalog").get(0);
        // The RCCP run is stored on the calculation log as a plain id in `rccp_analysislogid`, not
        // as a reference.
        assertEquals(run.getPkValue(), Scenario.record("mps_plancaculate_log", 502L).getLong("rccp_analysislogid"));
        assertEquals(21L, run.getLong("evaplan.id"));
        assertEquals(100L, run.getLong("org.id"));
        JSONObject param = Scenario.json(run.getString("evalparam"));
        // `startEvalDate` is removed because it varies, and the `TreeMap` sorts the keys. The
        // cycle of 12, strategy A, priority 31, the two flags set to true and org 100 all come
        // from scheme 1.
        assertEquals("{adjustHistoryLoadToStartDate=false, considerAlternativeResource=true, considerDemandOffsetDay=true, "
                + "cycle=12, cycleType=A, demandAllocateStrategy=A, demandPriorityStrategy=31, orgId=100, productionCalendar=}",
                new TreeMap<>(param.fluentRemove("startEvalDate")).toString());
    }

    @Test
    void anRccpRunNeedsAnExistingPlanAndOrganization() {
        // Scheme 4 fails on its missing plan 99. Scheme 5 has a plan but no organization, which
        // gives the organization error. Neither creates an RCCP log.
        assertEquals("error: 未找到粗能力方案，请检查方案是否存在。", click("barrccp_recalc", 4L, 501L));
        assertEquals("error: 未找到组织信息。", click("barrccp_recalc", 5L, 501L));
        assertEquals(0, Store.query("rccp_evalog").size());
    }

    @Test
    void keyIndicatorsCountTheChosenSchemesRowsAndGeneratedPlanOrdersCarryItsValues() {
        Scenario.put("msplan_planscheme", "{id:9,workbench:'mps_planworkbench',keyindicatorentry:["
                + "{indicatorname:'计划订单',dsconfigentry:[{srcbill:'mrp_planorder'}]},"
                + "{indicatorname:'结果明细',dsconfigentry:[{srcbill:'mps_calcdetail'}]}]}");
        Scenario.put("bd_material", "{id:71,number:'M-01'}");
        // Log 502 (CL-002) is picked for scheme 1, so only 801 matches. Plan order 901 belongs to
        // CL-001, so the plan-order indicator counts 0.
        Scenario.put("mps_calcdetail", "{id:801,mrpplan:1,caculatelog:'CL-002',material:71,qty:100}",
                "{id:802,mrpplan:1,caculatelog:'CL-001',qty:90}", "{id:803,mrpplan:2,caculatelog:'CL-002',qty:5}");
        Scenario.put("mrp_planorder", "{id:901,planprogram:1,planoperatenum:'CL-001'}");
        workbench.setFieldValue("mpsschemefilter", 1L, -1);
        workbench.clickItem("advcontoolbarap", "barrefresh");
        assertEquals(0, workbench.getModel().getValue("rowcount", 0));
        assertEquals(1, workbench.getModel().getValue("rowcount", 1));
        workbench.clickItem("advcontoolbarap", "barautogenplanorder");
        // The success message is the last but one message sent.
        assertEquals("success: 已生成1张计划订单。", Scenario.sent(workbench).get(Scenario.sent(workbench).size() - 2));
        assertEquals(1, workbench.getModel().getValue("rowcount", 0));
        DynamicObject order = Store.query("mrp_planorder").get(1);
        // The generated order copies material 71, quantity 100 and CL-002 from row 801, and takes
        // MPS-01 from scheme 1.
        assertEquals("{billtype=2402367574601082880, material=71, mpsplanprogram=MPS-01, planoperatenum=CL-002, planprogram=1, qty=100}",
                String.valueOf(new TreeMap<>(Store.toJson(order).fluentRemove("id"))));
    }
}
