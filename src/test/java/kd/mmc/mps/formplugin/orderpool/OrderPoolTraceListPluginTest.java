/*
 * Drives the order-pool trace list through a scenario harness and checks three things: how it
 * embeds a data card form, how it passes the list's filters to that card, and how it pushes the
 * selected order's view to a front control as setData messages. Each test opens the list with
 * trace() and finds the card by the page id the list caches. Scenario.sent keeps the messages in
 * order, so most checks read the last message or the one before it.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.cardRefreshes;
import static testkit.Scenario.last;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Store;
import testkit.Scenario;

class OrderPoolTraceListPluginTest {
    /**
     * The payload the front receives when there is no order to show: no data, an empty order and
     * no nodes.
     */
    private static final String EMPTY = "setData front {\"hasData\":false,\"order\":{},\"nodes\":[]}";

    @BeforeEach
    void records() {
        Scenario.reset(1, 100);
        Scenario.load("scene-records.json");
        Scenario.put("bos_user", "{id:1,mainorg:100}");
        // Order 206 is added on top of the loaded records. It belongs to org 100 and material 11,
        // so it joins the material-11 search in the second test.
        Scenario.put("mps_orderpoolmodel", "{id:206,org:100,material:11,orderstatus:2}");
    }

    private static ListView trace() {
        return (ListView) Scenario.open("{list:'mps_orderpoolmodel',form:'mps_orderpooltrace'}");
    }

    private static FormView card(ListView trace) {
        // The card is found in the current session by the page id the list stored under
        // orderpooltrace_cardpageid. An empty id means no card was opened.
        return (FormView) SessionManager.getCurrent().getView(trace.getPageCache().get("orderpooltrace_cardpageid"));
    }

    @Test
    void theCardIsEmbeddedWithTheListFiltersAndTheFirstOrdersViewIsShown() {
        ListView trace = trace();
        FormView card = card(trace);
        assertEquals("mps_orderfulfillview", card.getFormId());
        // The card must hold the same filter payload as the list, so that both work on the same
        // rows.
        assertEquals(trace.getPageCache().getBigObject("list_datacardfilter"), card.getPageCache().getBigObject("list_datacardfilter"));
        List<String> sent = Scenario.sent(trace);
        assertEquals("setData front {\"hasData\":true,\"order\":{\"billno\":\"OP-201\",\"orderno\":\"SO-1001\",\"orderseq\":\"\","
                + "\"org\":\"总部工厂\",\"material\":\"电机\",\"orderqty\":0,\"orderstatus\":\"已创建\",\"bizdate\":\"2026-12-10\"},"
                + "\"nodes\":[{\"seq\":1,\"status\":\"已创建\",\"desc\":\"待确认\",\"state\":\"current\"},"
                + "{\"seq\":2,\"status\":\"已确认\",\"desc\":\"已确认\",\"state\":\"todo\"}]}", sent.get(sent.size() - 2));
        // The order view is sent just before the list selects its first row, which is why the view
        // is read at size minus two.
        assertEquals("selectRows [0]", last(trace));
    }

    @Test
    void changedListFiltersReachTheCardWhichRefreshesAndTheFrontIsBlankedAfterwards() {
        ListView trace = trace();
        FormView card = card(trace);
        long refreshes = cardRefreshes(card);
        trace.search(Map.of("material.id", List.of("11")));
        assertEquals(List.of(201L, 203L, 205L, 206L), trace.getRowIds());
        // A changed search refreshes the card exactly once. The blanking is only scheduled as a
        // client callback, and EMPTY arrives only after runClientCallBacks.
        assertEquals(refreshes + 1, cardRefreshes(card));
        assertTrue(card.getPageCache().getBigObject("list_datacardfilter").contains("material.id"));
        assertEquals("clientCallBack clear_front_control in 0ms", Scenario.sent(trace).get(Scenario.sent(trace).size() - 2));
        trace.runClientCallBacks();
        assertEquals(EMPTY, last(trace));
        // unchanged list filters and a data card click reload the rows only; the card limits them to its status
        trace.invokeOperation("refresh");
        card.clickEntryRow("datacard", 1);
        // After the card row click, only 203 and 206 of the four material-11 rows remain, and the
        // refresh count is still one above the start.
        assertEquals(List.of(203L, 206L), trace.getRowIds());
        assertEquals(refreshes + 1, cardRefreshes(card));
    }

    @Test
    void aRowClickShowsThatOrdersViewOrTheEmptyViewForAnOrderNoLongerStored() {
        ListView trace = trace();
        trace.clickListRow(2);
        assertTrue(last(trace).contains("\"orderno\":\"SO-2001\",\"orderseq\":\"\",\"org\":\"总部工厂\",\"material\":\"电机\",\"orderqty\":0,\"orderstatus\":\"已确认\""), last(trace));
        // With 206 deleted, clicking row 5 must fall back to EMPTY instead of failing on the
        // missing record.
        Store.delete("mps_orderpoolmodel", 206L);
        trace.clickListRow(5);
        assertEquals(EMPTY, last(trace));
    }

    @Test
    void aCardThatCannotOpenIsForgottenAndTheListStillShowsTheFirstOrder() {
        // Removing status configuration 1 keeps the card from opening. The list then caches an
        // empty page id, but it still sends a non-empty order view and keeps searching normally.
        Store.delete("mps_orderstatuscfg", 1L);
        ListView trace = trace();
        assertEquals("", trace.getPageCache().get("orderpooltrace_cardpageid"));
        assertNotEquals(EMPTY, Scenario.sent(trace).get(Scenario.sent(trace).size() - 2));
        trace.search(Map.of("material.id", List.of("12")));
        assertEquals("rows mps_orderpoolmodel [202, 204]", last(trace));
    }
}
