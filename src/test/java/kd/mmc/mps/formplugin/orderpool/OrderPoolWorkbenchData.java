/*
 * Fills a scenario with the workbench's data: orgs, materials, three order statuses, a status
 * configuration for org 100, four orders, a default run plan and three calculation logs for the
 * plan's assessment plan.
 */
package kd.mmc.mps.formplugin.orderpool;

import testkit.Scenario;

/** The order-pool workbench's data: org 100 configures statuses 1 and 2 for the process list, 3 is closed. */
final class OrderPoolWorkbenchData {
    /**
     * The class holds only the static put(), so it is never instantiated.
     */
    private OrderPoolWorkbenchData() {
    }

    static void put() {
        Scenario.reset(1, 100);
        Scenario.put("bos_org", "{id:100,number:'O100'}", "{id:200,number:'O200'}");
        Scenario.put("bd_material", "{id:11}", "{id:12}");
        Scenario.put("mps_orderstatus", "{id:1,number:'S01',name:'待处理'}", "{id:2,number:'S02',name:'已确认'}",
                "{id:3,number:'S03',name:'已关闭'}");
        // Status 1 is listed twice, the second time without view forms, and status 3 has no view
        // forms at all.
        Scenario.put("mps_orderstatuscfg", "{id:51,createorg:100,status:'C',enable:'1',desentity:'mps_orderpoolmodel',"
                + "entryentity:[{orderstatus:1,viewentry:[{viewform:'mps_orderpoolmodel'}]},"
                + "{orderstatus:2,viewentry:[{viewform:'mps_orderpoolmodel'}]},{orderstatus:3,viewentry:[]},"
                + "{orderstatus:1,viewentry:[]}]}");
        // Order 1004 belongs to org 200 and is the only order outside org 100.
        Scenario.put("mps_orderpoolmodel", "{id:1001,org:100,material:11,orderstatus:1}",
                "{id:1002,org:100,material:12,orderstatus:1}", "{id:1003,org:100,material:11,orderstatus:3}",
                "{id:1004,org:200,material:11,orderstatus:1}");
        Scenario.put("mrp_assplan", "{id:40}");
        Scenario.put("mps_orderpoolrunplan", "{id:30,createorg:100,status:'C',enable:'1',isdefaultscheme:true,"
                + "promisepentry:[{materialassplan:40}]}");
        // All three logs point at plan 40, which the default run plan names in its promise entry.
        // Two logs are in state A and one is in state B, each with its own creation time.
        Scenario.put("mrp_assmaterial_log", "{id:701,plangram:40,calculatestatus:'A',createtime:'2026-12-01 08:00:00'}",
                "{id:702,plangram:40,calculatestatus:'A',createtime:'2026-12-10 08:00:00'}",
                "{id:703,plangram:40,calculatestatus:'B',createtime:'2026-12-12 08:00:00'}");
    }
}
