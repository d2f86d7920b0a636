/*
 * Tests the today-focus warning form that the board opens, found as the newest
 * mps_orderpooltodaywarn view. The form counts the enabled early-warning schemes of app 1 together
 * with each scheme's labels. It sends the counts after binding and again on controlReady, using
 * the filter in the board's page cache. An order card switches the board to its process tab on the
 * matched orders. The batch-change card opens the warned batch bills in a new tab, and clicks that
 * match no card, or come without a board, change nothing.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testkit.Scenario.last;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import testkit.Scenario;

class OrderPoolTodayWarnPluginTest {
    private FormView board;

    /**
     * Builds a one-row filter and JSON-encodes the whole string again, so each seeded condition is
     * a quoted JSON string.
     */
    private static String condition(String field, Object value) {
        return JSON.toJSONString("{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"" + field
                + "\",\"compareType\":\"67\",\"value\":[{\"value\":" + JSON.toJSONString(value) + "}]}]}}");
    }

    @BeforeEach
    void open() {
        OrderPoolWorkbenchData.put();
        // Scheme 83 is disabled and scheme 84 belongs to app 2, so only schemes 81 and 82 become
        // cards.
        Scenario.put("bos_devportal_bizapp", "{id:2,number:'mrp'}");
        // Only 601 has validstatus A, so the batch card counts 1 in every case.
        Scenario.put("mps_batchxorderpoolmodel", "{id:601,validstatus:'A'}", "{id:602,validstatus:'C'}");
        Scenario.put("mps_earlywarnscheme",
                "{id:81,name:'待处理订单',bizapp:1,groupname:'订单',datasource:'mps_orderpoolmodel',enable:'1',condition:"
                        + condition("orderstatus.number", "S01") + ",labelentry:[{label:'电机',labelcondition:"
                        + condition("material.id", 11) + "}]}",
                "{id:82,name:'批量变更待生效',bizapp:1,groupname:'变更',datasource:'mps_batchxorderpoolmodel',enable:'1',"
                        + "condition:" + condition("validstatus", "A") + "}",
                "{id:83,name:'停用方案',bizapp:1,datasource:'mps_orderpoolmodel',enable:'0'}",
                "{id:84,name:'其他应用',bizapp:2,datasource:'mps_orderpoolmodel',enable:'1'}");
        board = Scenario.open("{form:'mps_orderpoolboard'}");
    }

    private static FormView warn() {
        return Scenario.newest("mps_orderpooltodaywarn");
    }

    /**
     * Expected payload: the order card with its count and its single label count, then the batch
     * card, whose count is fixed.
     */
    private static String cards(int orders, int motors) {
        return "{\"cards\":[{\"title\":\"待处理订单\",\"groupTitle\":\"订单\",\"dataSourceId\":\"mps_orderpoolmodel\","
                + "\"count\":" + orders + ",\"labels\":[{\"label\":\"电机\",\"count\":" + motors + "}]},"
                + "{\"title\":\"批量变更待生效\",\"groupTitle\":\"变更\",\"dataSourceId\":\"mps_batchxorderpoolmodel\","
                + "\"count\":1,\"labels\":[]}]}";
    }

    @Test
    void theSchemesOfTheAppAreCountedAfterBindingAndAgainOnControlReadyWithinTheWorkbenchFilter() {
        assertEquals(List.of("setData customcontrolap {\"todayFocus\":" + cards(3, 2) + "}",
                "invokeControlMethod customcontrolap pushTodayFocus [" + cards(3, 2) + "]"), Scenario.sent(warn()));
        // orders 1001, 1003 and 1004 hold material 11; the batch-change scheme is not pre-filtered by order ids
        board.getPageCache().put("orderpool_filterQFilters", "[{\"fieldName\":\"material.id\",\"value\":[\"11\"]}]");
        warn().fireCustomEvent("customcontrolap", "controlReady", null);
        // The batch count stays 1 because its scheme is not limited by the order filter.
        assertEquals("invokeControlMethod customcontrolap pushTodayFocus [" + cards(2, 2) + "]", last(warn()));
        // a filter that matches no order leaves nothing to count
        board.getPageCache().put("orderpool_filterQFilters", "[{\"fieldName\":\"material.id\",\"value\":[\"99\"]}]");
        warn().fireCustomEvent("customcontrolap", "controlReady", null);
        assertEquals("invokeControlMethod customcontrolap pushTodayFocus [" + cards(0, 0) + "]", last(warn()));
    }

    @Test
    void anOrderCardOpensTheProcessTabOnTheMatchedOrders() {
        // Clicking the label and title with a matching group shows the label's matching orders in
        // the process list.
        warn().fireCustomEvent("customcontrolap", "itemClick", "{\"title\":\"待处理订单\",\"groupTitle\":\"订单\",\"label\":\"电机\"}");
        assertEquals("taborderprocess", board.<Tab>getControl("tabap").getCurrentTab());
        assertTrue(Scenario.sent(board).contains("selectTab tabap taborderprocess"));
        assertEquals(List.of("rows mps_orderpoolmodel [1001, 1004]"),
                Scenario.sent(Scenario.newest("mps_orderpoolmodel")));
    }

    @Test
    void aBatchChangeCardOpensTheBatchListOfTheWarnedBillsInANewTab() {
        // The warned bill ids travel to the new list as the warnFilterIds parameter, which limits
        // its rows to 601.
        warn().fireCustomEvent("customcontrolap", "itemClick", "{\"title\":\"批量变更待生效\"}");
        assertTrue(last(warn()).startsWith("showForm list mps_batchxorderpoolmodel form bos_list MainNewTabPage "
                + "params={\"warnFilterIds\":\"[601]\"}"), last(warn()));
        assertEquals(List.of("rows mps_batchxorderpoolmodel [601]"), Scenario.sent(Scenario.newest("mps_batchxorderpoolmodel")));
    }

    @Test
    void clicksWithoutTitleMatchOrWorkbenchChangeNothing() {
        int before = Scenario.sent(board).size() + Scenario.sent(warn()).size();
        // Each payload fails to match: no title, an unknown label, a disabled scheme, or the wrong
        // group; none sends anything.
        for (String args : List.of("{}", "{\"title\":\"待处理订单\",\"label\":\"轴承\"}", "{\"title\":\"停用方案\"}",
                "{\"title\":\"待处理订单\",\"groupTitle\":\"变更\"}")) {
            warn().fireCustomEvent("customcontrolap", "itemClick", args);
        }
        assertEquals(before, Scenario.sent(board).size() + Scenario.sent(warn()).size());
        // A form opened without a board keeps only its two initial messages, and the board stays
        // on its first tab.
        FormView alone = Scenario.open("{form:'mps_orderpooltodaywarn'}");
        alone.fireCustomEvent("customcontrolap", "itemClick", "{\"title\":\"待处理订单\"}");
        assertEquals(2, Scenario.sent(alone).size());
        assertEquals("taborderfulfill", board.<Tab>getControl("tabap").getCurrentTab());
    }
}
