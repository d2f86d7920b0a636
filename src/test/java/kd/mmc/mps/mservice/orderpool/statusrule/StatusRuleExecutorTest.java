/*
 * Runs StatusRuleExecutor over three source records loaded from status-rule-records.json, then
 * checks the stored mps_orderpoolmodel records to see which target fields it wrote. Each test
 * first resets the host with user 10 and organization 100 and reloads the same records, so no test
 * sees another's writes. Rule 401 is run once without a status configuration and once with
 * mps_orderstatuscfg record 21. Rule 402 is run with that same configuration, and target 301 keeps
 * an empty lot and status 0.
 */
package kd.mmc.mps.mservice.orderpool.statusrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import testkit.Scenario;

class StatusRuleExecutorTest {
    /**
     * Every test uses this filter on the ids of all three sources, so only the rule id and the
     * configuration differ between runs.
     */
    private static final QFilter ALL_SOURCES = new QFilter("id", "in", new Object[]{2433411674192075776L, 900002L, 900003L});

    @BeforeEach
    void data() {
        Scenario.reset(10, 100);
        Scenario.load("status-rule-records.json");
    }

    private static DynamicObject target(long id) {
        return Scenario.record("mps_orderpoolmodel", id);
    }

    @Test
    void eachWriteRowTakesItsValueByConvertTypeOnTheTargetsTheMatchRowsAndTargetFilterFind() {
        new StatusRuleExecutor(401L, null).execute(ALL_SOURCES);
        DynamicObject first = target(301);
        // The check uses compareTo rather than equals, so a stored 20 at another scale, such as
        // 20.00, still passes.
        assertEquals(0, new BigDecimal("20").compareTo(first.getBigDecimal("orderqty")));
        assertEquals(601L, first.getLong("unit"));
        assertEquals(501L, first.getLong("material"));
        assertEquals("Y", first.getString("invallocate"));
        // without a status configuration the update rule still writes, the status stays
        assertEquals("M1-1", first.getString("lot"));
        assertEquals(0L, first.getLong("orderstatus"));
        assertEquals("N", target(304).getString("invallocate"));
        // SO-002 fails the source filter, target 305 the target filter
        assertEquals("", target(303).getString("invallocate"));
        assertEquals("", target(305).getString("invallocate"));
    }

    @Test
    void theUpdateRuleFollowsThePreconditionAndTheStatusTheLastReachedConfigRow() {
        DynamicObject cfg = Scenario.record("mps_orderstatuscfg", 21);
        new StatusRuleExecutor(401L, cfg).execute(ALL_SOURCES);
        assertNotNull(target(301).getDate("actsbmtdate"));
        DynamicObject saved = target(302);
        assertEquals("", saved.getString("lot"));
        assertEquals(11L, saved.getLong("orderstatus"));
        assertNull(saved.getDate("actsbmtdate"));
    }

    @Test
    void withoutMatchRowsNothingIsFound() {
        new StatusRuleExecutor(402L, Scenario.record("mps_orderstatuscfg", 21)).execute(ALL_SOURCES);
        assertEquals("", target(301).getString("lot"));
        assertEquals(0L, target(301).getLong("orderstatus"));
    }
}
