/*
 * Tests the order list embedded in the order-fulfilment view, using records loaded from
 * `scene-records.json` before each test. The list opens in the same session under page id "page2".
 * Filter fields on the parent page narrow the list, and the merged filter is cached on the parent
 * under `list_datacardfilter`. A card click sets `scene_isDataCardFilterChanged` to "0" on the
 * list so the card refresh is skipped once. Opening the page clears a stale `customfilter`.
 * Clicking the configured menu column narrows the selection and invokes the parent's scene menu,
 * while other hyperlinks open the bill.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.cardRefreshes;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import testkit.Scenario;

class SceneBillListPluginTest {
    @BeforeEach
    void records() {
        Scenario.reset(1, 100);
        Scenario.load("scene-records.json");
    }

    @Test
    void theSceneFiltersApplyAndTheMergedFiltersReachTheParent() {
        FormView page = Scenario.open("{form:'mps_orderfulfillview',appId:'mps'}");
        // The list is looked up by its page id in the current session, not through the page's own
        // model.
        ListView list = (ListView) SessionManager.getCurrent().getView("page2");
        page.setFieldValue("fltorderno", "SO-1", -1);
        assertEquals(List.of(201L, 202L), list.getRowIds());
        // The cached value lists every merged condition in order. The third condition nests the
        // order-number `ftlike` match for SO-1, and the last one restricts `org` to 100, the
        // organization given to `reset`.
        assertEquals("[{\"p\":\"1\",\"c\":\"=\",\"v\":1,\"n\":[]},{\"p\":\"1\",\"c\":\"=\",\"v\":1,\"n\":[]},{\"p\":\"1\",\"c\":\"=\",\"v\":1,"
                + "\"n\":[{\"f\":{\"p\":\"orderno\",\"c\":\"ftlike\",\"v\":[\"SO-1\"],\"n\":[]},\"o\":\"and\"}]},{\"p\":\"org\",\"c\":\"in\",\"v\":[{\"L\":\"100\"}],\"n\":[]}]",
                page.getPageCache().getBigObject("list_datacardfilter"));
        // After the filter changes, the list selects its first row, index 0.
        assertTrue(Scenario.sent(list).contains("selectRows [0]"));
    }

    @Test
    void aCardClickSkipsTheCardRefreshOnceAndLaterFilterChangesRefreshTheCardsAgain() {
        FormView page = Scenario.open("{form:'mps_orderfulfillview',appId:'mps'}");
        ListView list = (ListView) SessionManager.getCurrent().getView("page2");
        // Refreshes are counted before the click, so the assertion below can show the card click
        // caused none.
        long before = cardRefreshes(page);
        page.clickEntryRow("datacard", 1);
        assertEquals(List.of(203L), list.getRowIds());
        assertEquals(before, cardRefreshes(page));
        // The flag left as "0" on the list cache is what lets the next filter change refresh the
        // cards again.
        assertEquals("0", list.getPageCache().get("scene_isDataCardFilterChanged"));
        page.setFieldValue("fltorderno", "SO-2", -1);
        // One later filter change raises the count by exactly one.
        assertEquals(before + 1, cardRefreshes(page));
    }

    @Test
    void theFilterPanelSetupClearsTheCachedCustomFilter() {
        // The stale value is put into page2's cache before the page opens. Opening the page must
        // remove it.
        SessionManager.getCurrent().getPageCache("page2").put("customfilter", "stale");
        Scenario.open("{form:'mps_orderfulfillview',appId:'mps'}");
        assertNull(SessionManager.getCurrent().getPageCache("page2").get("customfilter"));
    }

    @Test
    void theConfiguredMenuColumnNarrowsTheSelectionAndInvokesTheParentsSceneMenu() {
        FormView page = Scenario.open("{form:'mps_orderfulfillview',appId:'mps'}");
        ListView list = (ListView) SessionManager.getCurrent().getView("page2");
        list.select(201L, 202L, 203L);
        // `billno` is the configured menu column. Clicking it on row 1 narrows the three selected
        // rows to 202 and opens no form from the list.
        list.clickListHyperlink("billno", 1);
        assertEquals(List.of(202L), List.of(list.getSelectedRows().getPrimaryKeyValues()));
        assertTrue(Scenario.sent(page).contains("operation showscenemenupopup: success"));
        assertTrue(Scenario.sent(list).stream().noneMatch(s -> s.startsWith("showForm")));
        // `orderno` is not the menu column, so its hyperlink opens the bill of row 0, pk 201.
        list.clickListHyperlink("orderno", 0);
        assertTrue(Scenario.sent(list).stream().anyMatch(s -> s.startsWith("showForm mps_orderpoolmodel pk=201")));
    }
}
