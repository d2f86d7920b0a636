/*
 * Drives the order pool board and its embedded fulfilment form through the filter popup. It checks
 * what the fulfilment form sends when the popup opens and what the board sends again when the
 * popup closes. Each test starts from the workbench data put in open.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import testkit.Scenario;

class OrderFulfillFormPluginTest {
    private FormView board;
    private FormView fulfil;

    /**
     * fulfil has to be fetched after the board opens, because the board is what shows the
     * fulfilment form in its taborderfulfill container.
     */
    @BeforeEach
    void open() {
        OrderPoolWorkbenchData.put();
        board = Scenario.open("{form:'mps_orderpoolboard'}");
        fulfil = Scenario.newest("mps_orderfulfill");
    }

    /**
     * Clicks the filter entry of the float menu and returns the newest filter popup, which the
     * tests use as a list view.
     */
    private ListView openFilter(FormView from) {
        from.clickItem("floatmenu", "filter");
        return (ListView) Scenario.newest("mps_orderpool_filter");
    }

    @Test
    void theFilterItemOpensTheFilterPopupAsAModalListWithTheWorkbenchPageId() {
        ListView popup = openFilter(fulfil);
        assertEquals("showForm list mps_orderpoolmodel form mps_orderpool_filter Modal params={\"workbenchPageId\":\"page1\"} page="
                + popup.getPageId(), Scenario.last(fulfil));
        assertEquals(OrderPoolFilterListPlugin.class, popup.getPlugins().get(0).getClass());
        assertTrue(popup.getRows().isEmpty());
    }

    @Test
    void closingThePopupResetsTheListTabsRebuildsTheFulfilmentFormAndReshowsTheCurrentList() {
        board.<Tab>getControl("tabap").select("taborderprocess");
        // Messages sent before this count come from opening the board and selecting the tab, so
        // only the later ones belong to the close.
        int before = Scenario.sent(board).size();
        openFilter(fulfil).close();
        // Both list-tab markers are reset to "0", so the next selection of either tab loads its
        // list again.
        assertEquals("0", board.getPageCache().get("taborderprocess"));
        assertEquals("0", board.getPageCache().get("taborderpromise"));
        List<String> sent = Scenario.sent(board).subList(before, Scenario.sent(board).size());
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).matches("showForm mps_orderfulfill InContainer target=taborderfulfill"
                + " params=\\{\"workbenchPageId\":\"page1\"} page=mps_orderfulfill_page1_\\d+"));
        assertTrue(sent.get(1).startsWith("showForm list mps_orderpoolmodel form bos_list InContainer target=taborderprocess "));
        // Closing the popup builds a new fulfilment form, so the instance held in fulfil has been
        // replaced.
        assertNotSame(fulfil, Scenario.newest("mps_orderfulfill"));
    }

    @Test
    void theListReshownOnThePromiseTabIsSentToTheClient() {
        board.<Tab>getControl("tabap").select("taborderpromise");
        openFilter(fulfil).close();
        assertTrue(Scenario.last(board).startsWith("showForm list mps_orderpoolpromise form bos_list InContainer target=taborderpromise "));
        assertEquals(Scenario.sent(board).size(), board.carried());
    }

    @Test
    void onTheFulfilmentTabOnlyTheFulfilmentFormIsRebuilt() {
        // The board starts on the fulfilment tab and no list tab has been loaded, so only the
        // fulfilment form is shown again.
        int before = Scenario.sent(board).size();
        openFilter(fulfil).close();
        List<String> sent = Scenario.sent(board).subList(before, Scenario.sent(board).size());
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("showForm mps_orderfulfill "));
    }

    @Test
    void withoutAWorkbenchNothingIsRebuilt() {
        // Opened alone, the fulfilment form has no workbench, so the popup gets no
        // workbenchPageId, and closing it sends nothing and leaves the board cache unset.
        FormView alone = Scenario.open("{form:'mps_orderfulfill'}");
        ListView popup = openFilter(alone);
        assertFalse(Scenario.last(alone).contains("workbenchPageId"));
        int before = Scenario.sent(alone).size();
        popup.close();
        assertEquals(before, Scenario.sent(alone).size());
        assertEquals(null, board.getPageCache().get("taborderprocess"));
    }
}
