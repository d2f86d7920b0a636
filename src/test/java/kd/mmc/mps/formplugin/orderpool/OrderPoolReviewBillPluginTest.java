/*
 * Tests the status-card form that the order pool board opens, which is located as the newest
 * mps_orderpoolreview view. After binding, the form sends status-card counts twice, once as
 * setData and once through pushStatusCards. On controlReady it sends them again, counted within
 * the filter held in the board's page cache. A card click switches the board to its process tab
 * and passes the card label to the process list through the board cache. Without an org, an
 * audited status configuration or a board, the form sends nothing or does nothing.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import standin.Store;
import testkit.Scenario;

class OrderPoolReviewBillPluginTest {
    /**
     * The expected cards: two labels with their order counts for org 100.
     */
    private static final String CARDS = "[{\"label\":\"待处理\",\"value\":2},{\"label\":\"已确认\",\"value\":0}]";

    private FormView board;

    @BeforeEach
    void open() {
        // Seeds the shared workbench data and opens the board, which creates the form under test.
        OrderPoolWorkbenchData.put();
        board = Scenario.open("{form:'mps_orderpoolboard'}");
    }

    private static FormView review() {
        return Scenario.newest("mps_orderpoolreview");
    }

    @Test
    void cardsCountTheOrgsOrdersByConfiguredStatusLeavingOutTheClosedOne() {
        assertEquals(Arrays.asList("setData customcontrolap {\"statusCards\":" + CARDS + "}",
                "invokeControlMethod customcontrolap pushStatusCards [" + CARDS + "]"), Scenario.sent(review()));
    }

    @Test
    void controlReadyPushesTheCardsAgainWithTheWorkbenchFilter() {
        // The "-1" entry is dropped from the cached filter when the cards are counted, leaving
        // material 11 and a count of 1.
        board.getPageCache().put("orderpool_filterQFilters", "[{\"fieldName\":\"material.id\",\"value\":[\"11\",\"-1\"]}]");
        review().fireCustomEvent("customcontrolap", "controlReady", null);
        List<String> sent = Scenario.sent(review());
        assertEquals("invokeControlMethod customcontrolap pushStatusCards [[{\"label\":\"待处理\",\"value\":1},"
                + "{\"label\":\"已确认\",\"value\":0}]]", sent.get(sent.size() - 1));
        assertEquals("[{\"fieldName\":\"material.id\",\"value\":[\"11\"]}]", board.getPageCache().get("orderpool_filterQFilters"));
    }

    @Test
    void noCardsWithoutAnOrgOrAnAuditedConfiguration() {
        // Org 0 yields no new push, so only the two messages sent when the form opened remain.
        RequestContext.set(1, 0);
        review().fireCustomEvent("customcontrolap", "controlReady", null);
        assertEquals(2, Scenario.sent(review()).size());
        RequestContext.set(1, 100);
        Store.delete("mps_orderstatuscfg", 51L);
        // A configuration in status B replaces the deleted one, and a freshly opened form then
        // sends nothing at all.
        Scenario.put("mps_orderstatuscfg", "{createorg:100,status:'B',desentity:'mps_orderpoolmodel',entryentity:[{orderstatus:1}]}");
        assertTrue(Scenario.sent(Scenario.open("{form:'mps_orderpoolreview'}")).isEmpty());
    }

    @Test
    void aCardClickOpensTheProcessTabOfTheWorkbenchWithTheStatusLabel() {
        // The clicked label reaches the process list, which consumes it from the cache and, for
        // this label, shows no rows.
        board.getPageCache().put("taborderprocess", "1");
        review().fireCustomEvent("customcontrolap", "itemClick", "{\"label\":\"已确认\"}");
        assertEquals("taborderprocess", board.<Tab>getControl("tabap").getCurrentTab());
        List<String> sent = Scenario.sent(board);
        assertTrue(String.join("\n", sent).endsWith("selectTab tabap taborderprocess\nactiveTab tabap taborderprocess\n"
                + "showForm list mps_orderpoolmodel form bos_list InContainer target=taborderprocess page=page5"));
        // the process list applies the stored label once and takes it out of the workbench cache
        assertNull(board.getPageCache().get("orderpool_cardStatusFilter"));
        assertTrue(Scenario.sent(Scenario.newest("mps_orderpoolmodel")).contains("rows mps_orderpoolmodel []"));
    }

    @Test
    void aClickWithoutLabelOrWorkbenchDoesNothing() {
        // An empty click payload and a form opened without a board both leave the cache and the
        // current tab untouched.
        review().fireCustomEvent("customcontrolap", "itemClick", "{}");
        FormView alone = Scenario.open("{form:'mps_orderpoolreview'}");
        alone.fireCustomEvent("customcontrolap", "itemClick", "{\"label\":\"待处理\"}");
        assertNull(board.getPageCache().get("orderpool_cardStatusFilter"));
        assertEquals("taborderfulfill", board.<Tab>getControl("tabap").getCurrentTab());
    }
}
