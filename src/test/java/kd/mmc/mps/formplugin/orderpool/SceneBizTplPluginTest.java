/*
 * Tests the order-fulfilment view page with records loaded from `scene-records.json` before each
 * test. On open, the page shows the configured list in the `flexbilllist` container and caches an
 * organization filter on it. It also builds data cards from the order-status configuration and
 * counts each card against the list filter. The tests cover opening without cards or without a
 * common configuration, seeding from passed parameters, card clicks and deselection, and the
 * organization lookup and default. They also cover quick date ranges, custom filter fields,
 * toolbar operations and card refresh. `list` finds the list through the page's `billlistpageid`,
 * and `cardNumbers` reads the first two card counts.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Store;
import testkit.Scenario;

class SceneBizTplPluginTest {
    /**
     * These are the open parameters shared by most tests. One test passes its own parameters to
     * seed the page.
     */
    private static final String OPEN = "{form:'mps_orderfulfillview',appId:'mps'}";

    @BeforeEach
    void records() {
        Scenario.reset(1, 100);
        Scenario.load("scene-records.json");
    }

    private static ListView list(FormView page) {
        // The list page id is read from the page's `billlistpageid` field instead of being
        // hard-coded.
        return (ListView) SessionManager.getCurrent().getView((String) page.getModel().getValue("billlistpageid"));
    }

    private static List<Object> cardNumbers(FormView page) {
        // The page's pending client callbacks run before the counts are read, and only cards 0 and
        // 1 are returned.
        page.runClientCallBacks();
        return Arrays.asList(page.getModel().getValue("datacardnum", 0), page.getModel().getValue("datacardnum", 1));
    }

    @Test
    void opensTheConfiguredListAndCountsTheVisibleCards() {
        FormView page = Scenario.open(OPEN);
        // The page id shown here, page2, is the value `list` later reads back through
        // `billlistpageid`.
        assertTrue(Scenario.sent(page).contains("showForm list mps_orderpoolmodel InContainer target=flexbilllist"
                + " params={\"cfgbizorgkey\":\"org\",\"cfginvokemenukey\":\"billno\"} page=page2"));
        assertEquals(List.of(201L, 202L, 203L), list(page).getRowIds());
        // The list keeps the organization filter for org 100, the current organization from
        // `reset`.
        assertEquals("{\"p\":\"org\",\"c\":\"in\",\"v\":[{\"L\":\"100\"}],\"n\":[]}",
                list(page).getPageCache().get("scene_bizOrgFilter"));
        // The value comes from the second toolbar row and its second operation row.
        assertEquals("audit", page.getModel().getEntryEntity("toolbarentry").get(1)
                .getDynamicObjectCollection("toolbaropentry").get(1).getString("cfgbaritemopkey"));
        // 已交付的卡片未配置在本视图显示
        assertEquals(2, page.getModel().getEntryRowCount("datacard"));
        assertEquals("已确认", page.getModel().getValue("datacardname", 1));
        // The style sent for card 1 marks it as not selected.
        assertTrue(Scenario.sent(page).contains("card datacard[1] {\"isSelected\":false,\"numColor\":\"1\",\"bgColor\":\"4\",\"icon\":\"2\",\"tips\":\"\"}"));
        // The counts 2 and 1 add up to the three list rows, 201 to 203.
        assertEquals(List.of(2, 1), cardNumbers(page));
    }

    @Test
    void withoutCardsTheCardsAreHiddenAndCardsOfNoVisibleStatusGiveTheTip() {
        // A custom configuration for org 100 with no cards hides the card panel and sends no tip.
        Scenario.put("mps_scenecustomcfg", "{createorg:100,enable:'1',belongapp:1}");
        FormView page = Scenario.open(OPEN);
        assertTrue(Scenario.sent(page).contains("visible false [flexdatacard]"));
        assertTrue(Scenario.sent(page).stream().noneMatch(s -> s.startsWith("tip:")));

        // The page reopens for org 101 with one status whose view entry is another form. No card
        // is built for this view, so the page gives the tip.
        Scenario.reset(1, 101);
        Scenario.load("scene-records.json");
        Scenario.put("mps_orderstatuscfg", "{createorg:101,enable:'1',entryentity:[{statusseq:1,orderstatus:1,fulfillviewdesc:'待确认',"
                + "viewentry:[{viewform:'mps_orderpoolpromise'}]}]}");
        page = Scenario.open(OPEN);
        assertEquals(0, page.getModel().getEntryRowCount("datacard"));
        assertTrue(Scenario.sent(page).contains("tip: 当前没有可显示的数据卡片，请在订单状态配置中勾选需要在该视图显示的订单状态。"));
    }

    @Test
    void withoutACommonConfigurationThePageOpensWithNoList() {
        // Without common configuration 1, no list is opened, but the organization still defaults
        // to 100.
        Store.delete("mps_scenecommoncfg", 1L);
        FormView page = Scenario.open(OPEN);
        assertTrue(Scenario.sent(page).stream().noneMatch(s -> s.startsWith("showForm list")));
        // `bizorg` holds a collection of entries, and the organization id sits in `fbasedataid`.
        assertEquals(100L, ((DynamicObjectCollection) page.getModel().getValue("bizorg")).get(0).getLong("fbasedataid"));
    }

    @Test
    void passedCardOrganizationAndDateSeedThePage() {
        // The page is seeded with card 1, organizations 100 and 101, and the quick range
        // "thisyear".
        FormView page = Scenario.open("{form:'mps_orderfulfillview',appId:'mps',params:{dataCardIndex:1,bizOrg:'[100,101]',bizDate:'thisyear'}}");
        assertEquals(1, page.getModel().getValue("curdatacardindex"));
        assertEquals(List.of(203L), list(page).getRowIds());
        // "thisyear" starts on 1 January of the current year.
        assertEquals(day(LocalDate.now().withDayOfYear(1)), page.getModel().getValue("bizstartdate"));
        // 列表的合并条件含所选卡片条件，其他卡片按它计数
        assertEquals(List.of(0, 1), cardNumbers(page));
    }

    @Test
    void aCardClickFiltersTheListAndClearsTheOtherFiltersAndASecondClickDeselects() {
        FormView page = Scenario.open(OPEN);
        // SO-2 alone narrows the list to row 203.
        page.setFieldValue("fltorderno", "SO-2", -1);
        assertEquals(List.of(203L), list(page).getRowIds());
        // Clicking card 0 selects it and clears the other filters, including the organizations.
        // The list then shows card 0's rows 201, 202 and 204, where 204 belongs to org 101.
        page.clickEntryRow("datacard", 0);
        assertEquals(0, page.getModel().getValue("curdatacardindex"));
        assertNull(page.getModel().getValue("fltorderno"));
        assertTrue(((DynamicObjectCollection) page.getModel().getValue("bizorg")).isEmpty());
        assertEquals(List.of(201L, 202L, 204L), list(page).getRowIds());
        // Clicking the selected card again resets the index to -1 and shows all four rows
        // unfiltered.
        page.clickEntryRow("datacard", 0);
        assertEquals(-1, page.getModel().getValue("curdatacardindex"));
        assertEquals(List.of(201L, 202L, 203L, 204L), list(page).getRowIds());
    }

    @Test
    void theOrganizationLookupOffersPermittedOrgsAndTheChoiceFiltersTheList() {
        FormView page = Scenario.open(OPEN);
        // The lookup offers the permitted organizations 100 and 101. Choosing 101 leaves only row
        // 204.
        assertEquals(List.of(100L, 101L), page.openLookup("bizorg", -1).getRowIds());
        page.chooseInLookup("bizorg", -1, 101L);
        assertEquals(List.of(204L), list(page).getRowIds());
    }

    @Test
    void theDefaultOrganizationIsTheFirstPermittedWhenTheCurrentOneIsNot() {
        // The current organization is 102, and the list shows the rows 201 to 203.
        Scenario.reset(1, 102);
        Scenario.load("scene-records.json");
        Scenario.put("mps_scenecustomcfg", "{createorg:102,enable:'1'}");
        FormView page = Scenario.open(OPEN);
        assertEquals(List.of(201L, 202L, 203L), list(page).getRowIds());
        // After this permission record is added, the list on reopening shows only row 205.
        Scenario.put("perm_userpermission", "{user:1,org:0}");
        page = Scenario.open(OPEN);
        assertEquals(List.of(205L), list(page).getRowIds());
    }

    @Test
    void quickDateRangesSetTheDatesAndFilterTheList() {
        FormView page = Scenario.open(OPEN);
        // "thismonth" sets the range from the first to the last day of the current month.
        page.setFieldValue("bizdate", "thismonth", -1);
        LocalDate today = LocalDate.now();
        assertEquals(day(today.withDayOfMonth(1)), page.getModel().getValue("bizstartdate"));
        assertEquals(day(today.withDayOfMonth(today.lengthOfMonth())), page.getModel().getValue("bizenddate"));
        page.setFieldValue("bizdate", "thisweek", -1);
        // "thisweek" runs from Monday to Sunday of the current week.
        assertEquals(day(today.with(DayOfWeek.MONDAY)), page.getModel().getValue("bizstartdate"));
        assertEquals(day(today.with(DayOfWeek.SUNDAY)), page.getModel().getValue("bizenddate"));
        page.setFieldValue("bizdate", "nearly3month", -1);
        // "nearly3month" starts three months before today.
        assertEquals(day(today.minusMonths(3)), page.getModel().getValue("bizstartdate"));
        // With explicit dates from 2026-11-20 to 2026-12-10, the list keeps rows 201 and 202.
        page.setFieldValue("bizstartdate", "2026-11-20", -1);
        page.setFieldValue("bizenddate", "2026-12-10", -1);
        assertEquals(List.of(201L, 202L), list(page).getRowIds());
        // Messages are counted on both views, so the assertion shows "custom" sends nothing to
        // either.
        int sent = Scenario.sent(page).size() + Scenario.sent(list(page)).size();
        page.setFieldValue("bizdate", "custom", -1);
        assertEquals(sent, Scenario.sent(page).size() + Scenario.sent(list(page)).size());
        // An empty quick range clears the dates and drops the date filter, so rows 201 to 203
        // return.
        page.setFieldValue("bizdate", "", -1);
        assertNull(page.getModel().getValue("bizstartdate"));
        assertEquals(List.of(201L, 202L, 203L), list(page).getRowIds());
    }

    @Test
    void customFilterControlsFilterTheList() {
        FormView page = Scenario.open(OPEN);
        // A comma-wrapped status value of C keeps only row 203.
        page.setFieldValue("fltbillstatus", ",C,", -1);
        assertEquals(List.of(203L), list(page).getRowIds());
        page.setFieldValue("fltbillstatus", null, -1);
        // Material 12 alone leaves row 202. Adding SO-2 leaves nothing, so the filters combine.
        page.setFieldValue("fltmaterial", new Object[]{12L}, -1);
        assertEquals(List.of(202L), list(page).getRowIds());
        page.setFieldValue("fltorderno", "SO-2", -1);
        assertEquals(List.of(), list(page).getRowIds());
    }

    @Test
    void toolbarItemsRunTheirOperationsOnTheList() {
        FormView page = Scenario.open(OPEN);
        page.clickItem("toolbarap", "tblrefresh");
        assertTrue(Scenario.sent(list(page)).contains("operation refresh: success"));
        // Without a selection, submit-audit only gives the tip. With 202 selected, it succeeds and
        // sets 202 to C while 201 stays A.
        page.clickItem("toolbarap", "tblsubmitaudit");
        assertTrue(Scenario.sent(page).contains("tip: 请选择要执行的数据。"));
        list(page).select(202L);
        page.clickItem("toolbarap", "tblsubmitaudit");
        assertTrue(Scenario.sent(page).contains("success: 操作成功。"));
        assertEquals("C", Scenario.record("mps_orderpoolmodel", 202).getString("billstatus"));
        assertEquals("A", Scenario.record("mps_orderpoolmodel", 201).getString("billstatus"));
    }

    @Test
    void refreshRecountsTheCardsAgainstTheListFilter() {
        FormView page = Scenario.open(OPEN);
        page.setFieldValue("fltmaterial", new Object[]{11L}, -1);
        page.runClientCallBacks();
        // Card 0 is overwritten with 0, so the refresh below must recompute it. With material 11
        // filtered, the refresh gives 1 and 1.
        page.getModel().setValue("datacardnum", 0, 0);
        page.clickButton("icondatacardrefresh");
        assertEquals(List.of(1, 1), cardNumbers(page));
        // The cached merged filter is replaced with an empty one, and `cardrefresh` then counts 3
        // and 1. The counts follow the cached filter, not the filter fields.
        page.getPageCache().putBigObject("list_datacardfilter", "[]");
        page.invokeOperation("cardrefresh");
        assertEquals(List.of(3, 1), cardNumbers(page));
    }

    private static Date day(LocalDate date) {
        // A `LocalDate` is turned into a `Date` at midnight in the system zone, so it can be
        // compared with the page's date values.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
