/*
 * Drives the on-time trend view embedded in the order pool board and reads the chart cards it
 * pushes to its custom control. open seeds the workbench data and a shipped status. It adds two
 * default run plans of org 100, one of them simulated. It adds a time standard with one monthly
 * internal entry and two customer entries, and eight orders. It then opens the board filtered to
 * material 11. The tests decode the last pushChartData payload to check titles, axis labels, rates
 * and the target line. They also check that nothing is pushed when the plan, the standard or a
 * usable entry is missing.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import standin.Store;
import testkit.Scenario;

class MonthlyOnTimeTrendPluginTest {
    private static final long SHIPPED = 2356010399603717120L;
    /**
     * The first day of the current month, so every order date and expected label moves with the
     * day the tests run.
     */
    private static final LocalDate MONTH = LocalDate.now().withDayOfMonth(1);

    private FormView board;

    /**
     * late sets actshipdate that many days after reqshipdate. bizdate and reqshipdate are always
     * the same day.
     */
    private static String order(long id, long org, long material, long status, LocalDate bizdate, int late) {
        return "{id:" + id + ",org:" + org + ",material:" + material + ",orderstatus:" + status + ",bizdate:'" + bizdate
                + "',reqshipdate:'" + bizdate + "',actshipdate:'" + bizdate.plusDays(late) + "'}";
    }

    @BeforeEach
    void open() {
        OrderPoolWorkbenchData.put();
        Scenario.put("mps_orderstatus", "{id:" + SHIPPED + ",number:'SHIPPED'}");
        Scenario.put("mps_orderpoolrunplan", "{id:31,org:100,useorg:100,status:'C',isdefaultscheme:true,issimulatedcheme:true}",
                "{id:32,org:100,useorg:100,status:'C',isdefaultscheme:true,issimulatedcheme:false}");
        Scenario.put("mps_orderfulfilltime", "{id:70,createorg:100,status:'C',enable:'1',mps_ontimeset:["
                + "{stattype:'INTERNAL',allowdevdays:1,statperiod:'MONTH',ontimetargetrate:95,actualnodefield:'actshipdate',"
                + "onetimebasefield:'reqshipdate'},"
                + "{stattype:'CUSTOMER',allowdevdays:9,statperiod:'QUARTER',ontimetargetrate:90,actualnodefield:'actshipdate',"
                + "onetimebasefield:'reqshipdate'},"
                + "{stattype:'CUSTOMER',allowdevdays:5,statperiod:'YEAR',actualnodefield:'actshipdate',onetimebasefield:'reqshipdate'}]}");
        // Under the filter, 2001, 2002, 2006, 2007 and 2008 qualify. 2003 has material 12, 2004 is
        // in org 200 and 2005 is not shipped.
        Scenario.put("mps_orderpoolmodel", order(2001, 100, 11, SHIPPED, MONTH, 1), order(2002, 100, 11, SHIPPED, MONTH, 5),
                order(2003, 100, 12, SHIPPED, MONTH, 9), order(2004, 200, 11, SHIPPED, MONTH, 9),
                order(2005, 100, 11, 1, MONTH, 9), order(2006, 100, 11, SHIPPED, MONTH.minusMonths(1), 0),
                order(2007, 100, 11, SHIPPED, MONTH.minusYears(1), 0), order(2008, 100, 11, SHIPPED, MONTH.plusMonths(1), 9));
        board = Scenario.open("{form:'mps_orderpoolboard',pageCache:{orderpool_filterQFilters:"
                + "'[{\"fieldName\":\"material.id\",\"value\":[\"11\"]}]'}}");
    }

    private static JSONArray pushedCards() {
        // What follows the method prefix is a JSON array whose first element holds the cards.
        String last = Scenario.last(Scenario.newest("mps_orderpoolontimetrend"));
        assertTrue(last.startsWith("invokeControlMethod customcontrolap pushChartData "), last);
        return JSON.parseArray(last.substring("invokeControlMethod customcontrolap pushChartData ".length())).getJSONArray(0);
    }

    private static List<Object> series(JSONObject card, int index, String key) {
        return card.getJSONArray("series").getJSONObject(index).getJSONArray(key);
    }

    @Test
    void theShippedOrdersOfThePlanOrgInTheWorkbenchFilterGiveAMonthlyAQuarterlyAndAYearlyCard() {
        JSONArray cards = pushedCards();
        assertEquals(3, cards.size());
        JSONObject monthly = cards.getJSONObject(0);
        assertEquals("内部视角", monthly.getString("title"));
        assertEquals("month", monthly.getString("xAxisType"));
        List<Object> labels = monthly.getJSONArray("xAxisData");
        assertEquals(12, labels.size());
        // The twelfth label is the current month: the two-digit year, then the unpadded month
        // number.
        assertEquals(MONTH.getYear() % 100 + "年" + MONTH.getMonthValue() + "月", labels.get(11));
        // this month: 2001 one day late is on time, 2002 five days late is not; the others are filtered out
        assertEquals(List.of(100.0, 50.0), series(monthly, 0, "data").subList(10, 12).stream()
                .map(v -> ((Number) v).doubleValue()).toList());
        // Index 10 is last month, where 2006 shipped on time for 100. Months with no qualifying
        // orders, such as the first, plot 0, and 2007 falls a year back, before the axis starts.
        assertEquals(0.0, ((Number) series(monthly, 0, "data").get(0)).doubleValue());
        assertEquals("目标线 95%", monthly.getJSONArray("series").getJSONObject(1).getString("name"));
        // The target line repeats the entry's 95 at each point, so index 3 reads 95.
        assertEquals(95, ((Number) series(monthly, 1, "data").get(3)).intValue());
        JSONObject quarterly = cards.getJSONObject(1);
        assertEquals("客户视角", quarterly.getString("title"));
        assertEquals("day", quarterly.getString("xAxisType"));
        // Index 3 is the current quarter, numbered (month - 1) / 3 + 1. For example, month 5 gives
        // Q2.
        assertEquals(MONTH.getYear() + "Q" + ((MONTH.getMonthValue() - 1) / 3 + 1), quarterly.getJSONArray("xAxisData").get(3));
        // No qualifying order is more than 9 days late, which is the quarterly allowance, so the
        // current quarter is 100.
        assertEquals(100.0, ((Number) series(quarterly, 0, "data").get(3)).doubleValue());
        // the year is this calendar year: 2001, 2002 and last month's 2006 are within five days, next month's 2008 is not
        JSONObject yearly = cards.getJSONObject(2);
        assertEquals(List.of(String.valueOf(MONTH.getYear())), yearly.getJSONArray("xAxisData"));
        // With a 5-day allowance, 2001, 2002 and 2006 are on time and 2008 is late. In January,
        // 2006 falls in the prior year, leaving 2 of 3 (66.7). In December, 2008 falls in the next
        // year, leaving 3 of 3. Otherwise the rate is 3 of 4 (75.0).
        double rate = MONTH.getMonthValue() == 1 ? 66.7 : MONTH.getMonthValue() == 12 ? 100.0 : 75.0;
        assertEquals(List.of(rate), series(yearly, 0, "data").stream().map(v -> ((Number) v).doubleValue()).toList());
    }

    @Test
    void controlReadyPushesTheCardsAgain() {
        FormView trend = Scenario.newest("mps_orderpoolontimetrend");
        int before = Scenario.sent(trend).size();
        trend.fireCustomEvent("customcontrolap", "controlReady", null);
        // controlReady adds exactly two sent messages, the last of them a fresh push of all three
        // cards.
        assertEquals(before + 2, Scenario.sent(trend).size());
        assertEquals(3, pushedCards().size());
    }

    @Test
    void nothingIsPushedWithoutADefaultRealPlanATimeStandardOrAUsableEntry() {
        // Without plan 32 only the simulated plan 31 remains, and it does not count, so nothing is
        // sent.
        Store.delete("mps_orderpoolrunplan", 32L);
        assertTrue(Scenario.sent(Scenario.open("{form:'mps_orderpoolontimetrend'}")).isEmpty());
        // Plan 33 serves use org 100 but belongs to org 200, which has no time standard yet.
        Scenario.put("mps_orderpoolrunplan", "{id:33,org:200,useorg:100,status:'C',isdefaultscheme:true}");
        assertTrue(Scenario.sent(Scenario.open("{form:'mps_orderpoolontimetrend'}")).isEmpty());
        // Standard 71 gives org 200 an entry with no stat type, allowance or target, and it still
        // yields no push.
        Scenario.put("mps_orderfulfilltime", "{id:71,createorg:200,status:'C',enable:'1',mps_ontimeset:["
                + "{statperiod:'MONTH',actualnodefield:'actshipdate'}]}");
        assertTrue(Scenario.sent(Scenario.open("{form:'mps_orderpoolontimetrend'}")).isEmpty());
    }
}
