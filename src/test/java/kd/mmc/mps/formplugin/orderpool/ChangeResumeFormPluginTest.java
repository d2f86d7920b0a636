/*
 * Tests the change resume form. Given a source bill, it shows the bill number, disables the bill
 * info panel, fills the change count and embeds the change resume list filtered by source bill and
 * change bill. Given no params, it opens no list and leaves the count at zero.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import testkit.Scenario;

class ChangeResumeFormPluginTest {
    @BeforeEach
    void records() {
        Scenario.reset(1, 100);
        // Source 500 has change numbers 0, 1 and 2 and is expected to show 2. Source 501's row
        // must not affect it.
        Scenario.put("msbd_changeresume", "{srcbillid:500,currentchangenumber:0}", "{srcbillid:500,currentchangenumber:1}",
                "{srcbillid:500,currentchangenumber:2}", "{srcbillid:501,currentchangenumber:1}");
        Scenario.put("mps_changeresume", "{id:11,srcbillid:500,xbillid:7}", "{id:12,srcbillid:500,xbillid:8}", "{id:13,srcbillid:501,xbillid:7}");
    }

    @Test
    void showsTheChangeCountAndTheChangeListOfTheSourceBill() {
        FormView form = Scenario.open("{form:'mps_orderpchresumeform',params:{srcbillid:500,srcbillno:'SO-500',xbillid:7}}");
        assertEquals("SO-500", form.getModel().getValue("srcbillno"));
        assertEquals(2, form.getModel().getValue("currentchangenumber"));
        List<String> sent = Scenario.sent(form);
        assertTrue(sent.contains("enable false [billinfo]"));
        assertTrue(sent.contains("showForm list mps_changeresume InContainer target=changerecord status=VIEW"
                + " params={\"srcbillid\":500,\"xbillid\":7} page=page2"));
        // Only row 11 matches both srcbillid 500 and xbillid 7. Row 13 shares the xbillid but not
        // the source.
        assertEquals(List.of("rows mps_changeresume [11]"), Scenario.sent("page2"));
        form.invokeOperation("refresh");
        assertTrue(Scenario.sent(form).contains("updateView"));
    }

    @Test
    void withoutXbillidOnlyTheSourceIsPassedAndWithoutSourceNoListOpens() {
        FormView form = Scenario.open("{form:'mps_orderpchresumeform',params:{srcbillid:500}}");
        // The space after the closing brace checks that no xbillid key follows in the params.
        assertTrue(Scenario.sent(form).stream().anyMatch(s -> s.contains("params={\"srcbillid\":500} ")));
        // Without xbillid the list filters by source alone, so both rows of source 500 show.
        assertEquals(List.of("rows mps_changeresume [11, 12]"), Scenario.sent("page2"));
        FormView empty = Scenario.open("{form:'mps_orderpchresumeform'}");
        assertFalse(Scenario.sent(empty).stream().anyMatch(s -> s.startsWith("showForm")));
        // With no source bill, the count stays at 0.
        assertEquals(0, empty.getModel().getValue("currentchangenumber"));
    }
}
