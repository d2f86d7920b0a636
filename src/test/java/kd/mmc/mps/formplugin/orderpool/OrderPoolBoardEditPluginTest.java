/*
 * Tests the order pool board: which tab it activates and which tabs it shows on opening, what each
 * tab selection loads, and the static helpers that turn the filter cached on the board into
 * QFilter arrays. The cache holds serialized filter values under orderpool_filterValues and a JSON
 * list under orderpool_filterQFilters. buildQFilterFromWorkbenchCache reads the serialized values
 * first and falls back to the JSON list only when they give no filter. cleanQFilterJson rewrites
 * the JSON list in place.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import standin.Store;
import testkit.Scenario;

class OrderPoolBoardEditPluginTest {
    private FormView board;

    @BeforeEach
    void open() {
        OrderPoolWorkbenchData.put();
        board = Scenario.open("{form:'mps_orderpoolboard'}");
    }

    /**
     * Keeps only showForm messages, so activation and visibility messages do not shift the indexes
     * the tests check.
     */
    private List<String> shown() {
        return Scenario.sent(board).stream().filter(s -> s.startsWith("showForm")).collect(Collectors.toList());
    }

    private void select(String tabKey) {
        board.<Tab>getControl("tabap").select(tabKey);
    }

    @Test
    void aNewWorkbenchOpensTheFulfilmentTabAndShowsTheTabsOfConfiguredStatuses() {
        List<String> sent = Scenario.sent(board);
        // The fulfilment tab is activated first and its form is shown second, with the board page
        // id passed as workbenchPageId.
        assertEquals("activeTab tabap taborderfulfill", sent.get(0));
        assertTrue(sent.get(1).matches("showForm mps_orderfulfill InContainer target=taborderfulfill"
                + " params=\\{\"workbenchPageId\":\"page1\"} page=mps_orderfulfill_page1_\\d+"));
        assertTrue(sent.contains("visible true [taborderprocess]"));
        assertTrue(sent.contains("visible false [taborderpromise]"));
    }

    @Test
    void withoutAnEnabledConfigurationOfTheOrgBothListTabsAreHidden() {
        // With record 51 gone, the only enabled configuration belongs to org 200 and the org 100
        // one is disabled, so org 100 has no enabled configuration and both list tabs are hidden.
        Store.delete("mps_orderstatuscfg", 51L);
        Scenario.put("mps_orderstatuscfg", "{createorg:200,enable:'1',entryentity:[{orderstatus:1,viewentry:[{viewform:'mps_orderpoolmodel'}]}]}",
                "{createorg:100,enable:'0',entryentity:[{orderstatus:1,viewentry:[{viewform:'mps_orderpoolpromise'}]}]}");
        FormView other = Scenario.open("{form:'mps_orderpoolboard'}");
        assertTrue(Scenario.sent(other).contains("visible false [taborderprocess]"));
        assertTrue(Scenario.sent(other).contains("visible false [taborderpromise]"));
    }

    @Test
    void theFulfilmentTabIsRebuiltOnEverySelection() {
        select("taborderfulfill");
        select("taborderfulfill");
        // Three shows are expected: one from opening the board plus one per selection, because
        // this tab is never marked as loaded.
        assertEquals(3, shown().stream().filter(s -> s.startsWith("showForm mps_orderfulfill ")).count());
    }

    @Test
    void theMaterialSupplyReportIsFilteredWithTheNewestFinishedLogOfTheDefaultRunPlan() {
        select("tabmaterialsupplyeval");
        FormView report = Scenario.newest("mrp_matsupanalysisrpt");
        assertTrue(report.getPageId().startsWith("mrp_matsupanalysisrpt_page1_"));
        assertEquals(report.getPageId(), board.getPageCache().get("materialSupplyPageId"));
        // The model takes its period and display values from the default run plan's scheme, run
        // log 702 and requiring org 100; the run log and auxiliary property fields are then
        // hidden.
        assertEquals("{\"id\":0,\"f_showdata\":\"A\",\"f_periodtype\":\"W\",\"f_periodstart\":\"W1\",\"f_periodend\":\"W52\","
                + "\"f_auxproperty\":\"\",\"f_runlog\":702,\"f_requireorg\":100}", report.modelJson().toJSONString());
        assertEquals(Arrays.asList("visible false [f_runlog]", "visible false [f_auxproperty]"), Scenario.sent(report));
    }

    @Test
    void withoutASchemeOnTheDefaultRunPlanTheReportOpensUnfiltered() {
        Store.delete("mps_orderpoolrunplan", 30L);
        // A default run plan with an empty promisepentry gives no scheme, so every filter field of
        // the report stays empty and no run log or org is set.
        Scenario.put("mps_orderpoolrunplan", "{createorg:100,status:'C',enable:'1',isdefaultscheme:true,promisepentry:[]}");
        select("tabmaterialsupplyeval");
        assertEquals("{\"id\":0,\"f_showdata\":\"\",\"f_periodtype\":\"\",\"f_periodstart\":\"\",\"f_periodend\":\"\",\"f_auxproperty\":\"\"}", Scenario.newest("mrp_matsupanalysisrpt").modelJson().toJSONString());
    }

    @Test
    void theRccpReportHidesItsAdjustTabAndDisablesTheStrategy() {
        select("tabrccprpt");
        FormView report = Scenario.newest("rccp_detarpt");
        assertTrue(shown().get(1).startsWith("showForm rccp_detarpt InContainer target=tabrccprpt page=rccp_detarpt_page1_"));
        assertEquals(Arrays.asList("visible false [adjusttabpageap]", "enable false [reqassstrategy]"), Scenario.sent(report));
    }

    @Test
    void theListTabsLoadOnceAndOtherTabsOnlyGetTheMarker() {
        select("taborderprocess");
        select("taborderprocess");
        select("taborderpromise");
        select("tabcapacityeval");
        // The first show is the fulfilment form from opening. The repeated process selection and
        // the capacity tab add no show, so two list loads remain, and the capacity tab only gets
        // marker "1".
        List<String> lists = shown().subList(1, shown().size());
        assertEquals(2, lists.size());
        assertTrue(lists.get(0).startsWith("showForm list mps_orderpoolmodel form bos_list InContainer target=taborderprocess "));
        assertTrue(lists.get(1).startsWith("showForm list mps_orderpoolpromise form bos_list InContainer target=taborderpromise "));
        assertEquals("1", board.getPageCache().get("tabcapacityeval"));
    }

    @Test
    void filtersComeFromTheSerializedValuesInBothLayouts() {
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        // The blank and "-1" values are dropped, leaving material.id = 11.
        values.addFastFilter("material.id", Arrays.asList("11", " ", "-1"));
        // In this layout FieldName names the field and Id supplies the values, so "x" under Value
        // is not used and the result is org.id in [100, 200]. In the plain layout each key is a
        // field, and orderno, holding only -1, yields no filter.
        FilterKeyValueCollection idLayout = new FilterKeyValueCollection();
        idLayout.add("FieldName", Arrays.asList("org.id"));
        idLayout.add("Id", Arrays.asList("100", "200"));
        idLayout.add("Value", Arrays.asList("x"));
        FilterKeyValueCollection plain = new FilterKeyValueCollection();
        plain.add("billno", Arrays.asList("OP-1"));
        plain.add("orderno", Arrays.asList("-1"));
        values.getOtherFilterValues().getFilterValueCollection().addAll(Arrays.asList(idLayout, plain));
        board.getPageCache().put("orderpool_filterValues", values.serialize());
        // This JSON list is not used, because the serialized values already yield filters;
        // otherwise qty would appear.
        board.getPageCache().put("orderpool_filterQFilters", "[{\"fieldName\":\"qty\",\"value\":[\"5\"]}]");
        assertEquals("[material.id = 11, org.id in [100, 200], billno = OP-1]",
                Arrays.toString(OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(board)));
    }

    @Test
    void theJsonListIsUsedWhenTheSerializedValuesGiveNoFilter() {
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        values.addFastFilter("material.id", Arrays.asList("-1"));
        board.getPageCache().put("orderpool_filterValues", values.serialize());
        // After -1 is dropped the serialized values give nothing, so the JSON list is used. The
        // string "[\"7\",\"8\"]" is parsed into two values, the blank billno value is dropped, and
        // qty with the bare number 3 yields no filter.
        board.getPageCache().put("orderpool_filterQFilters", "[{\"fieldName\":\"material.id\",\"value\":\"[\\\"7\\\",\\\"8\\\"]\"},"
                + "{\"fieldName\":\"billno\",\"value\":[\"OP-1\",\"\"]},{\"fieldName\":\"qty\",\"value\":3}]");
        assertEquals("[material.id in [7, 8], billno = OP-1]",
                Arrays.toString(OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(board)));
        // Unparseable JSON and a null view both give an empty array rather than an exception.
        board.getPageCache().put("orderpool_filterQFilters", "not json");
        assertEquals(0, OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(board).length);
        assertEquals(0, OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(null).length);
    }

    @Test
    void digitsOfATextFieldKeepTheirLeadingZeros() {
        // "007" stays text on both paths; one value gives =, and two values give in.
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        values.addFastFilter("orderno", Arrays.asList("007"));
        board.getPageCache().put("orderpool_filterValues", values.serialize());
        assertEquals("[orderno = 007]", Arrays.toString(OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(board)));
        board.getPageCache().remove("orderpool_filterValues");
        board.getPageCache().put("orderpool_filterQFilters", "[{\"fieldName\":\"orderno\",\"value\":[\"007\",\"0070\"]}]");
        assertEquals("[orderno in [007, 0070]]", Arrays.toString(OrderPoolBoardEditPlugin.buildQFilterFromWorkbenchCache(board)));
    }

    @Test
    void cleaningTheJsonListDropsInvalidItemsAndValues() {
        // The FieldName item, the item without a value and the item left with only "-1" are
        // removed. Blank, "-1" and null entries are dropped from material.id, and the qty value
        // held as a string is kept as is.
        board.getPageCache().put("orderpool_filterQFilters", "[{\"fieldName\":\"FieldName\",\"value\":[\"a\"]},"
                + "{\"fieldName\":\"material.id\",\"value\":[\"11\",\" \",\"-1\",null]},{\"fieldName\":\"billno\"},"
                + "{\"fieldName\":\"qty\",\"value\":\"[\\\"5\\\"]\"},{\"fieldName\":\"orderno\",\"value\":[\"-1\"]}]");
        OrderPoolBoardEditPlugin.cleanQFilterJson(board);
        assertEquals("[{\"fieldName\":\"material.id\",\"value\":[\"11\"]},{\"fieldName\":\"qty\",\"value\":\"[\\\"5\\\"]\"}]",
                board.getPageCache().get("orderpool_filterQFilters"));
    }
}
