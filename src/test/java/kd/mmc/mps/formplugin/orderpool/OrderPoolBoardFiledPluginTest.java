/*
 * Tests the order pool bill form: the enabled and visible state of fields and confirm buttons,
 * product fields filled from the material, how each lookup is narrowed by the bill's values or
 * cancelled with a tip, and the hyperlinks to related records. offered opens a lookup and returns
 * its row ids, or null when the lookup was cancelled.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.last;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import testkit.Scenario;

class OrderPoolBoardFiledPluginTest {
    private FormView bill;

    @BeforeEach
    void records() {
        Scenario.reset(1, 100);
        // Org 103 sits under 100 and org 104 under 103; the salesman and planner lookups include
        // departments below the chosen org.
        Scenario.put("bos_org", "{id:100}", "{id:101}", "{id:103,parent:100}", "{id:104,parent:103}");
        Scenario.put("bd_productline", "{id:21}");
        Scenario.put("bd_productmodel", "{id:51}");
        Scenario.put("bd_material", "{id:11,createorg:100,productline:21,productmodel:51}", "{id:12,createorg:100}");
        Scenario.put("mps_checkdetail", "{id:341}");
        Scenario.put("msmod_reserve_record", "{id:9001}", "{id:9002}");
        // The reserve tag maps keys to flags; only key 9002 names an existing record, and "bad" is
        // not a record id.
        Scenario.put("mps_orderpoolmodel", "{id:1001,billno:'OP-1',org:100,billstatus:'C',ordercheckdetailid:341,"
                + "reserveinfo_tag:'{\"9002\":1,\"bad\":1}'}");
        Scenario.put("bos_billtype", "{id:291}", "{id:292}", "{id:293}");
        // Only the bill types of the orders in status C, 291 and 293, count for the order type
        // lookup.
        Scenario.put("sm_salorder", "{billstatus:'C',billtype:291}", "{billstatus:'A',billtype:292}", "{billstatus:'C',billtype:293}");
        // Group 321 is org 100's and 322 is org 101's, and both hold material 11; requirement
        // types 331 and 333 reference 321.
        Scenario.put("bd_manustrgroup", "{id:321,createorg:100,materials:[11]}", "{id:322,createorg:101,materials:[11]}");
        Scenario.put("bd_requiretype", "{id:331,manustrgroups:[321]}", "{id:332,manustrgroups:[322]}", "{id:333,manustrgroups:[321,322]}");
        Scenario.put("bd_operator", "{id:221,entryentity:[{dpt:103}]}", "{id:222,entryentity:[{dpt:104}]}", "{id:223,entryentity:[{dpt:101}]}",
                "{id:224,entryentity:[{dpt:104}]}");
        // Operator 224 is marked invalid within this XSZ group.
        Scenario.put("bd_operatorgroup", "{operatorgrouptype:'XSZ',entryentity:[{operator:221},{operator:222},{operator:223},{operator:224,invalid:true}]}");
        bill = Scenario.open("{form:'mps_orderpoolmodel'}");
    }

    private List<Object> offered(String field) {
        ListView lookup = bill.openLookup(field, -1);
        return lookup == null ? null : lookup.getRowIds();
    }

    @Test
    void aNewBillDisablesTheVariantAndHidesBothConfirmButtons() {
        assertFalse(bill.isEnabled("materialversion"));
        assertFalse(bill.isVisible("bar_confirm"));
        assertFalse(bill.isVisible("bar_unconfirm"));
    }

    @Test
    void theConfirmButtonsFollowTheStatusAfterEachOperation() {
        // Bill 1001 starts in status C; confirm moves it to D and unconfirm back to C, and the
        // enabled buttons swap each time.
        bill = Scenario.open("{form:'mps_orderpoolmodel',pk:1001}");
        assertTrue(bill.isEnabled("bar_confirm") && !bill.isEnabled("bar_unconfirm"));
        bill.clickItem("toolbarap", "bar_confirm");
        assertEquals("D", Scenario.record("mps_orderpoolmodel", 1001).getString("billstatus"));
        assertTrue(!bill.isEnabled("bar_confirm") && bill.isEnabled("bar_unconfirm") && bill.isVisible("bar_confirm"));
        bill.clickItem("toolbarap", "bar_unconfirm");
        assertEquals("C", Scenario.record("mps_orderpoolmodel", 1001).getString("billstatus"));
        bill.invokeOperation("submit");
        assertFalse(bill.isVisible("bar_confirm") || bill.isVisible("bar_unconfirm"));
    }

    @Test
    void theMaterialFillsTheProductFieldsAndClearingItClearsThem() {
        bill.setFieldValue("material", 11L, -1);
        assertEquals(21L, Scenario.value(bill, "productline"));
        assertEquals(51L, Scenario.value(bill, "productmodel"));
        // Clearing the material clears the product fields it filled.
        bill.setFieldValue("material", null, -1);
        assertNull(bill.getModel().getValue("productline"));
    }

    @Test
    void theOrderTypeLookupOffersTheBillTypesOfAuditedSalesOrders() {
        assertEquals(Arrays.asList(291L, 293L), offered("ordertype"));
    }

    @Test
    void theRequirementTypeLookupNeedsOrgAndMaterialThenFollowsTheirStrategyGroup() {
        assertNull(offered("reqtype"));
        // The tip is second to last because the cancelled lookup sends one more message after it.
        assertEquals("tip: 请选择计划组织。", Scenario.sent(bill).get(Scenario.sent(bill).size() - 2));
        bill.setFieldValue("org", 100L, -1);
        assertNull(offered("reqtype"));
        assertEquals("tip: 请选择物料编码。", Scenario.sent(bill).get(Scenario.sent(bill).size() - 2));
        bill.setFieldValue("material", 11L, -1);
        // With org 100 and material 11, group 321 applies, so 331 and 333 are offered; 332 only
        // references org 101's group, and material 12 is in no group.
        assertEquals(Arrays.asList(331L, 333L), offered("reqtype"));
        bill.setFieldValue("material", 12L, -1);
        assertTrue(offered("reqtype").isEmpty());
    }

    @Test
    void theSalesmanLookupNeedsTheDemandOrgAndOffersValidSalesmenOfItsDepartments() {
        assertNull(offered("salesman"));
        bill.setFieldValue("reqorg", 103L, -1);
        // Org 103 covers departments 103 and 104, giving 221 and 222; 223 is in department 101 and
        // 224 is invalid in the group.
        assertEquals(Arrays.asList(221L, 222L), offered("salesman"));
    }

    @Test
    void theBomLookupNeedsTheSupplyOrgAndKeepsToTheChosenVariantsBoms() {
        Scenario.put("pdm_mftbom", "{id:241,materialid:11}", "{id:242,materialid:11}", "{id:243,materialid:12}");
        Scenario.put("bd_materialversion", "{id:251,material:11,entryentity:[{bom:242}]}");
        bill.setFieldValue("material", 11L, -1);
        assertNull(offered("bomcode"));
        bill.setFieldValue("supplyorg", 100L, -1);
        // Every BOM of material 11 is offered until a variant is chosen, and variant 251 lists
        // only BOM 242.
        assertEquals(Arrays.asList(241L, 242L), offered("bomcode"));
        bill.setFieldValue("materialversion", 251L, -1);
        assertEquals(Arrays.asList(242L), offered("bomcode"));
    }

    @Test
    void theOtherLookupsAreNarrowedByTheBillsValuesOrNeedThemFirst() {
        Scenario.put("bd_material", "{id:13,suite:true,createorg:103}", "{id:14,createorg:101}");
        Scenario.put("bd_customer", "{id:271}", "{id:272}");
        Scenario.put("bd_address", "{id:261,customer:271}", "{id:262,customer:272}", "{id:263,customer:271,invalid:true}");
        Scenario.put("bd_materialversion", "{id:251,material:11}", "{id:252,material:12}");
        Scenario.put("bd_project", "{id:281}", "{id:282}");
        Scenario.put("bd_wbs", "{id:291,project:281}", "{id:292,project:282}");
        Scenario.put("bd_configuredcode", "{id:301,material:11}", "{id:302,material:12}");
        Scenario.put("mps_orderstatus", "{id:311}", "{id:312}", "{id:313}");
        Scenario.put("mps_orderstatuscfg", "{org:100,entryentity:[{orderstatus:311},{orderstatus:313},{orderstatus:311}]}");
        // With no customer all valid addresses are offered, and customer 271 narrows them to 261.
        assertEquals(Arrays.asList(261L, 262L), offered("rcvaddr"));
        bill.setFieldValue("customer", 271L, -1);
        assertEquals(Arrays.asList(261L), offered("rcvaddr"));
        bill.setFieldValue("org", 100L, -1);
        bill.setFieldValue("producttype", "A", -1);
        // Type A offers org 100's materials 11 and 12; type B with demand org 103 offers suite
        // material 13 created in org 103.
        assertEquals(Arrays.asList(11L, 12L), offered("material"));
        bill.setFieldValue("reqorg", 103L, -1);
        bill.setFieldValue("producttype", "B", -1);
        assertEquals(Arrays.asList(13L), offered("material"));
        // Each of these lookups still lacks its prerequisite field, so each is cancelled with its
        // own tip.
        for (String[] needs : new String[][] {{"wbscode", "请先输入项目号。"}, {"configuredcode", "请选物料。"}, {"planner", "请选择供应组织。"}}) {
            assertNull(offered(needs[0]));
            assertTrue(Scenario.sent(bill).contains("tip: " + needs[1]), needs[1]);
        }
        bill.setFieldValue("projectcode", 282L, -1);
        assertEquals(Arrays.asList(292L), offered("wbscode"));
        bill.setFieldValue("material", 11L, -1);
        assertEquals(Arrays.asList(251L), offered("materialversion"));
        assertEquals(Arrays.asList(301L), offered("configuredcode"));
        bill.setFieldValue("supplyorg", 104L, -1);
        // Supply org 104 gives planners 222 and 224 from department 104; 224 is still offered
        // because its invalid flag belongs to the salesman group.
        assertEquals(Arrays.asList(222L, 224L), offered("planner"));
        // Org 100 lists 311 twice and 313 once; each is offered once and 312 not at all.
        assertEquals(Arrays.asList(311L, 313L), offered("orderstatus"));
    }

    @Test
    void aLookupWithoutItsOrgOrMaterialIsCancelledAndAnOrgWithoutStatusConfigOffersNoStatus() {
        Scenario.put("pdm_mftbom", "{id:241,materialid:11}");
        Scenario.put("mps_orderstatus", "{id:311}");
        String[][] needs = {{"material", "请选择计划组织。"}, {"orderstatus", "请选择计划组织。"}, {"material", "请选择需求组织。"}, {"bomcode", "请选物料。"}};
        for (int i = 0; i < needs.length; i++) {
            // Rounds 0 and 1 leave the type and the org empty, round 2 sets type B without a
            // demand org, and round 3 adds supply org 100 with no material.
            bill.setFieldValue("producttype", i < 2 ? null : "B", -1);
            bill.setFieldValue("supplyorg", i < 3 ? null : 100L, -1);
            assertNull(offered(needs[i][0]), needs[i][0]);
            assertEquals("tip: " + needs[i][1], Scenario.sent(bill).get(Scenario.sent(bill).size() - 2));
        }
        // Org 101 has no status configuration, so the lookup opens but offers nothing.
        bill.setFieldValue("org", 101L, -1);
        assertTrue(offered("orderstatus").isEmpty());
        bill.setFieldValue("org", 100L, -1);
        bill.setFieldValue("producttype", null, -1);
        assertEquals(Arrays.asList(11L, 12L), offered("material"));
    }

    @Test
    void theCheckDetailLinkOpensTheReferencedBillOrTipsWhenThereIsNone() {
        bill = Scenario.open("{form:'mps_orderpoolmodel',pk:1001}");
        bill.clickHyperlink("ordercheckdetail", -1);
        // Bill 1001 references check detail 341, which opens modally for viewing;
        // productcheckdetail has no reference and only tips.
        assertEquals("showForm mps_checkdetail pk=341 Modal status=VIEW page=page3", last(bill));
        bill.clickHyperlink("productcheckdetail", -1);
        assertEquals("tip: 未找到检查详情数据，请重新检查后刷新处理。", last(bill));
    }

    @Test
    void theReserveLinkOpensTheRecordsOfTheTagsKeysOrTipsOnABadTag() {
        bill = Scenario.open("{form:'mps_orderpoolmodel',pk:1001}");
        bill.clickHyperlink("reservedetail", -1);
        assertEquals(Arrays.asList(9002L), ((ListView) SessionManager.getCurrent().getView("page3")).getRowIds());
        // "[1" cannot be parsed, so the next click only tips.
        bill.setFieldValue("reserveinfo_tag", "[1", -1);
        bill.clickHyperlink("reservedetail", -1);
        assertEquals("tip: 未找到预留记录数据。", last(bill));
    }
}
