/*
 * Tests the filter popup opened from the fulfilment form. Confirm writes the search into the board
 * cache under orderpool_filterValues, orderpool_filterQFilters and orderpool_filterSchemeId, and
 * cancel writes nothing. Reopening restores the saved values or the saved scheme into the popup's
 * filter panel. values builds a one-field search map.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import testkit.Scenario;

class OrderPoolFilterListPluginTest {
    private IPageCache boardCache;
    private FormView fulfil;

    @BeforeEach
    void open() {
        OrderPoolWorkbenchData.put();
        // Scheme 90 holds only an other filter in the FieldName and Id layout, setting
        // orderstatus.id to 2.
        Scenario.put("bos_filterscheme", "{id:90,scheme:'{\"fastfilter\":[],\"otherfilter\":[{\"FieldName\":[\"orderstatus.id\"],\"Id\":[\"2\"]}]}'}");
        boardCache = Scenario.open("{form:'mps_orderpoolboard'}").getPageCache();
        fulfil = Scenario.newest("mps_orderfulfill");
    }

    private ListView popup() {
        fulfil.clickItem("floatmenu", "filter");
        return (ListView) Scenario.newest("mps_orderpool_filter");
    }

    private static Map<String, List<Object>> values(String field, Object... values) {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        map.put(field, Arrays.asList(values));
        return map;
    }

    @Test
    void confirmHandsTheSearchedFilterToTheWorkbenchAndCloses() {
        ListView popup = popup();
        // The serialized values keep the empty string, but the JSON list drops it and keeps only
        // 11.
        popup.search(values("material.id", "11", ""));
        popup.clickButton("confirm");
        assertTrue(popup.isClosed());
        assertEquals("{\"fastfilter\":[{\"FieldName\":[\"material.id\"],\"Value\":[\"11\",\"\"]}],\"otherfilter\":[]}",
                boardCache.get("orderpool_filterValues"));
        assertEquals(JSON.parse("[{\"fieldName\":\"material.id\",\"value\":[\"11\"]}]"), JSON.parse(boardCache.get("orderpool_filterQFilters")));
        // No scheme was chosen, so no scheme id is stored.
        assertNull(boardCache.get("orderpool_filterSchemeId"));
    }

    @Test
    void confirmWithAChosenSchemeKeepsItsId() {
        ListView popup = popup();
        popup.chooseScheme("90");
        popup.clickButton("confirm");
        assertEquals("90", boardCache.get("orderpool_filterSchemeId"));
        assertEquals(JSON.parse("[{\"fieldName\":\"orderstatus.id\",\"value\":[\"2\"]}]"), JSON.parse(boardCache.get("orderpool_filterQFilters")));
    }

    @Test
    void confirmWithoutValuesClearsTheWorkbenchFilterAndCancelWritesNothing() {
        ListView cancelled = popup();
        cancelled.search(values("material.id", "12"));
        cancelled.clickButton("cancel");
        assertTrue(cancelled.isClosed());
        assertNull(boardCache.get("orderpool_filterValues"));
        ListView popup = popup();
        // The stale entries are put after the popup opened; confirming with no search removes all
        // three keys.
        boardCache.put("orderpool_filterValues", "{}");
        boardCache.put("orderpool_filterQFilters", "[]");
        boardCache.put("orderpool_filterSchemeId", "90");
        popup.clickButton("confirm");
        assertNull(boardCache.get("orderpool_filterValues"));
        assertNull(boardCache.get("orderpool_filterQFilters"));
        assertNull(boardCache.get("orderpool_filterSchemeId"));
    }

    @Test
    void confirmingOnlyEmptyValuesDropsTheEarlierCardFilter() {
        ListView first = popup();
        first.search(values("material.id", "11"));
        first.clickButton("confirm");
        ListView popup = popup();
        // "-1" and "" leave no usable value, so the JSON list from the first confirm is removed
        // rather than kept.
        popup.search(values("material.id", "-1", ""));
        popup.clickButton("confirm");
        assertNull(boardCache.get("orderpool_filterQFilters"));
    }

    @Test
    void searchingAgainWithAClearedPanelClearsTheWorkbenchFilter() {
        ListView popup = popup();
        popup.search(values("material.id", "11"));
        // The later, empty search replaces the earlier one, so confirm clears the stored filter.
        popup.search(Collections.emptyMap());
        popup.clickButton("confirm");
        assertNull(boardCache.get("orderpool_filterValues"));
        assertNull(boardCache.get("orderpool_filterQFilters"));
    }

    @Test
    void reopeningRestoresTheSavedValuesOncePerPageExceptOrganizationFields() {
        ListView first = popup();
        Map<String, List<Object>> searched = values("material.id", "11");
        searched.put("org.id", Arrays.asList("100"));
        first.search(searched);
        first.clickButton("confirm");
        ListView popup = popup();
        FilterContainer panel = popup.getControl("filtercontainerap");
        // The saved values go back into the panel, but only the fast material column gets its
        // default; the first common column stays empty.
        assertEquals(boardCache.get("orderpool_filterValues"), panel.getCachedFilterValues().serialize());
        List<FilterColumn> common = panel.columns("common", null);
        List<FilterColumn> fast = panel.columns("fast", null);
        assertEquals(Arrays.asList("11"), fast.get(0).getDefaultValues());
        assertTrue(common.get(0).getDefaultValues().isEmpty());
        // Running filterContainerInit again on the same page does not switch to the scheme,
        // because the restore happens once per page.
        boardCache.put("orderpool_filterSchemeId", "90");
        popup.fire(p -> ((AbstractListPlugin) p).filterContainerInit(new FilterContainerInitArgs(common, fast, fast)));
        assertNull(panel.getSchemeId());
    }

    @Test
    void reopeningSwitchesToTheSavedScheme() {
        boardCache.put("orderpool_filterValues", "{\"fastfilter\":[{\"FieldName\":[\"material.id\"],\"Value\":[\"11\"]}]}");
        boardCache.put("orderpool_filterSchemeId", "90");
        FilterContainer panel = popup().getControl("filtercontainerap");
        // With a saved scheme, the panel switches to scheme 90 instead of restoring the cached
        // values, and its control filters carry status 2.
        assertEquals("90", panel.getSchemeId());
        assertTrue(panel.getCachedFilterValues().isEmpty());
        assertEquals(Arrays.asList("2"), panel.getControlFilters().getFiltersListMap().get("orderstatus.id").get(0).getValue());
    }

    @Test
    void withoutAWorkbenchConfirmOnlyCloses() {
        // A fulfilment form opened alone has no workbench, so confirm closes the popup without
        // writing to the board cache.
        fulfil = Scenario.open("{form:'mps_orderfulfill'}");
        ListView popup = popup();
        popup.search(values("material.id", "11"));
        popup.clickButton("confirm");
        assertTrue(popup.isClosed());
        assertNull(boardCache.get("orderpool_filterValues"));
    }
}
