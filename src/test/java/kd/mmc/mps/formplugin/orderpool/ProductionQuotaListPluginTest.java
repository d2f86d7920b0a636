/*
 * Tests the enable and disable toolbar items of the quota list. Each test checks the stored
 * `enable` flag ("1" or "0") and the messages sent. The first test runs a JSON example file
 * through `Runner` and reads the captured console output. The others open the list through
 * `quotas`, which reseeds quota 1 and 2 as enabled and quota 3 as disabled.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.Runner;
import testkit.Scenario;

class ProductionQuotaListPluginTest {
    /** The quota list over two enabled quotas and a disabled one. */
    private static ListView quotas() {
        // Reseeding on every call gives each test the same three records, whatever earlier tests
        // changed.
        Scenario.reset(1, 100);
        Scenario.put("mps_prodquota", "{id:1,billno:'PQ-1',enable:'1'}", "{id:2,billno:'PQ-2',enable:'1'}",
                "{id:3,billno:'PQ-3',enable:'0'}");
        return (ListView) Scenario.open("{list:'mps_prodquota'}");
    }

    @Test
    void theReadmeExampleDisablesTheTwoSelectedQuotas() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The relative path resolves against the working directory, so the test must run from the
        // project root.
        String example = new String(Files.readAllBytes(Paths.get("examples/prodquota-disable.json")), StandardCharsets.UTF_8);
        // Output is captured with UTF-8 on both the stream and `toString`, so the Chinese messages
        // compare correctly. The assertion expects `run` to return 0.
        assertEquals(0, new Runner(new PrintStream(out, true, "UTF-8")).run(example));
        String printed = out.toString("UTF-8");
        assertTrue(printed.contains("operation refresh: success"));
        assertTrue(printed.contains("success: 已成功禁用 2 条数据。"));
        // Records 1 and 2 are expected disabled and record 3 left at "1", so only the selected
        // quotas change.
        assertEquals("0", Scenario.record("mps_prodquota", 1).getString("enable"));
        assertEquals("0", Scenario.record("mps_prodquota", 2).getString("enable"));
        assertEquals("1", Scenario.record("mps_prodquota", 3).getString("enable"));
    }

    @Test
    void enableWritesOne() {
        ListView list = quotas();
        // Record 3 is the only disabled quota. Enabling it writes "1" and reports a count of 1.
        list.select(3L);
        list.clickItem("toolbarap", "enable");
        assertEquals("1", Scenario.record("mps_prodquota", 3).getString("enable"));
        assertTrue(Scenario.sent(list).contains("success: 已成功启用 1 条数据。"));
    }

    @Test
    void noSelectionGivesTheTipAndChangesNothing() {
        ListView list = quotas();
        // No row is selected, so the disable item only sends the selection tip and record 1 stays
        // "1".
        list.clickItem("toolbarap", "disable");
        assertTrue(Scenario.sent(list).contains("tip: 请选择需要操作的数据。"));
        assertEquals("1", Scenario.record("mps_prodquota", 1).getString("enable"));
    }
}
