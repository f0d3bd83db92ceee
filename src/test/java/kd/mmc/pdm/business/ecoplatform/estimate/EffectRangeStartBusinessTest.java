/*
 * Calls EffectRangeStartBusiness.start for bill 1001 with an organisation and a change type. It
 * then checks the log record in mrp_caculate_log and the values cached under the EstimateUtils
 * keys, each of which ends with the returned log id. The store is refilled before each test, but
 * the cache object is shared and never cleared, so reads go only through keys built from that
 * test's log id.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EstimateUtils;

/** Runs the bill-based start on the stand-in store, filled from the demo data, and cache. */
class EffectRangeStartBusinessTest {

    /**
     * The region name must match the one that start writes into, or every get returns null.
     */
    private final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-ecoestimate");

    @BeforeEach
    void fillStore() throws Exception {
        InMemoryStore.clear();
        InMemoryStore.load("stubs/data/demo.json");
    }

    private static Long start(long orgId, String changeType) {
        return new EffectRangeStartBusiness().start(orgId, changeType, Collections.singleton(1001L));
    }

    /** A cached "[..]" id set, in order. */
    private static String ids(Object cached) {
        // The brackets are stripped and the text is split on ", ". The parts are then sorted as
        // strings, so cached order does not matter: "[3002, 3001]" gives "[3001, 3002]".
        String text = cached.toString();
        return new TreeSet<>(Arrays.asList(text.substring(1, text.length() - 1).split(", "))).toString();
    }

    @Test
    void startByBillsWritesLogAndCachesIdSets() {
        Long logId = start(100L, "A");
        DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(logId, "mrp_caculate_log");
        assertEquals(100L, log.getDynamicObject("createorg").getLong("id"));
        assertEquals(100L, log.getDynamicObject("useorg").getLong("id"));
        assertEquals("ER", log.getString("runtype"));
        assertEquals("pdm_ecoeffectrange_exec", log.getString("operatmodekey"));
        assertEquals("PP-001", log.getString("programnumber"));
        assertEquals("[3001, 3002, 3003, 3004, 3011]", ids(cache.get(EstimateUtils.genRedisEcoBomEntryIdKey(logId))));
        assertEquals("[3501, 3502]", ids(cache.get(EstimateUtils.genRedisEcoBomCopEntryIdKey(logId))));
        assertEquals("[1101, 1102, 1103]", ids(cache.get(EstimateUtils.genRedisEcnPEntryIdKey(logId))));
        assertEquals("false", cache.get(EstimateUtils.genRedisIsParentQueryKey(logId)));
    }

    @Test
    void routeTypeNoProgramAndByteMode() {
        Long logId = start(100L, "B");
        assertEquals("[4101, 4102]", ids(cache.get(EstimateUtils.genRedisEcoBomEntryIdKey(logId))));
        // Compared raw because ids would turn "[]" into "[]" anyway, so the empty copy set is
        // shown as is.
        assertEquals("[]", cache.get(EstimateUtils.genRedisEcoBomCopEntryIdKey(logId)));
        assertEquals("true", cache.get(EstimateUtils.genRedisIsParentQueryKey(logId)));

        // Organisation 102's only program has estimate type A: no run, and no log record beside the first.
        assertEquals(0L, start(102L, "A"));
        // The empty filter counts every log record, proving that the refused start wrote none.
        assertEquals(1, QueryServiceHelper.query("mrp_caculate_log", "id", new QFilter[0]).size());

        // getRedisByteMode reads this property on each call, so setting it here takes effect. It
        // is cleared in finally so later tests store text again.
        System.setProperty("mmc.pdm.ecoestimate.redis.bytemode", "true");
        try {
            logId = start(101L, "B");
        } finally {
            System.clearProperty("mmc.pdm.ecoestimate.redis.bytemode");
        }
        // In byte mode the flag is stored as its UTF-8 bytes instead of the text "true".
        assertArrayEquals("true".getBytes(StandardCharsets.UTF_8),
                (byte[]) cache.get(EstimateUtils.genRedisIsParentQueryKey(logId)));
    }
}
