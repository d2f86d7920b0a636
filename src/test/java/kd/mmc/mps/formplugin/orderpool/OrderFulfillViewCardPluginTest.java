/*
 * Checks that clicking a data card writes that card's filter into the parent list's page cache
 * under scene_dataCardFilter and refreshes the parent. Clicking the same card again resets the
 * cached filter to the bare 1 = 1 condition.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import testkit.Scenario;

class OrderFulfillViewCardPluginTest {
    @BeforeEach
    void records() {
        Scenario.reset(1, 100);
        Scenario.load("scene-records.json");
    }

    @Test
    void aCardClickWritesTheCardFilterToTheParentAndRefreshesIt() {
        FormView page = Scenario.open("{form:'mps_orderfulfillview',appId:'mps',parent:{list:'mps_orderpoolmodel'}}");
        FormView parent = (FormView) page.getParentView();
        page.clickEntryRow("datacard", 1);
        assertEquals("{\"p\":\"1\",\"c\":\"=\",\"v\":1,\"n\":[{\"o\":\"and\",\"f\":{\"p\":\"orderstatus.number\",\"c\":\"=\","
                + "\"v\":\"CONFIRMED\",\"n\":[]}}]}", parent.getPageCache().get("scene_dataCardFilter"));
        assertTrue(Scenario.sent(parent).contains("operation refresh: success"));
        // The second click on row 1 deselects the card, so the nested status condition disappears
        // and only the base condition remains.
        page.clickEntryRow("datacard", 1);
        assertEquals("{\"p\":\"1\",\"c\":\"=\",\"v\":1,\"n\":[]}", parent.getPageCache().get("scene_dataCardFilter"));
    }
}
