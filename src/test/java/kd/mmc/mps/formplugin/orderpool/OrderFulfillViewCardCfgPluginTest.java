/*
 * Opens the fulfilment view with records loaded from scene-records.json and checks the scene
 * configuration it stores. The first open of an organisation seeds one configuration with one data
 * card per configured order status, and a later open reuses it. An organisation without a status
 * configuration gets a cancelled opening and nothing is saved.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import standin.Store;
import testkit.Scenario;

class OrderFulfillViewCardCfgPluginTest {
    @BeforeEach
    void records() {
        // The second argument matches the createorg that the seeded configuration is checked
        // against below.
        Scenario.reset(1, 100);
        Scenario.load("scene-records.json");
    }

    @Test
    void theFirstOpenSeedsOneCardPerStatusSequenceWithThemesInTurn() {
        Scenario.open("{form:'mps_orderfulfillview',appId:'mps'}");
        List<DynamicObject> cfgs = Store.query("mps_scenecustomcfg");
        assertEquals(1, cfgs.size());
        DynamicObject cfg = cfgs.get(0);
        assertEquals(100L, cfg.getRaw("createorg"));
        assertEquals("mps_orderfulfillview", cfg.getDynamicObjectCollection("naventry").get(0).getString("navtargetform.number"));
        DynamicObjectCollection cards = cfg.getDynamicObjectCollection("datacardentry");
        // There are three cards, one per status in sequence; the third card gets background "2"
        // and icon "13".
        assertEquals(3, cards.size());
        assertEquals("待确认", cards.get(0).getString("datacardname"));
        assertEquals("订单状态.编码 等于 DELIVERED", cards.get(2).getString("datacardfilterdesc"));
        assertTrue(cards.get(2).getString("datacardfilter_tag").contains("\"fieldName\":\"orderstatus.number\""));
        assertEquals("2", cards.get(2).getString("datacardbgcolor"));
        assertEquals("13", cards.get(2).getString("datacardicon"));
        // Opening a second time must find the saved configuration and not seed another one.
        Scenario.open("{form:'mps_orderfulfillview',appId:'mps'}");
        assertEquals(1, Store.query("mps_scenecustomcfg").size());
    }

    @Test
    void withoutAStatusConfigurationTheOpeningIsCancelledAndNothingIsSaved() {
        // Org 101 has no status configuration in these records.
        Scenario.reset(1, 101);
        Scenario.load("scene-records.json");
        // The open throws, a single cancellation message with the tip is sent, and the page is
        // then gone from the session.
        assertThrows(IllegalStateException.class, () -> Scenario.open("{form:'mps_orderfulfillview',appId:'mps'}"));
        assertEquals(List.of("open cancelled: 当前组织下没有可用的订单状态配置"), Scenario.sent("page1"));
        assertTrue(Store.query("mps_scenecustomcfg").isEmpty());
        assertNull(SessionManager.getCurrent().getView("page1"));
    }
}
