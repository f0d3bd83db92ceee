/*
 * Drives modifyBill with JSON request text against the in-memory store, which is reloaded from the
 * demo data before each test. Each test then reads the stored change BOM rows and manufacturing
 * BOMs back from the cache to check what was written. Requests may mix good and bad rows: each row
 * is checked on its own, and a refused row's reason goes into failList in the returned data, in
 * request order, while the good rows are saved.
 */
package kd.mmc.pdm.business.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;

/** Runs modifyBill on the stand-in store filled from the demo data. */
class ModifyECNChangeBillBusinessTest {

    /**
     * Far enough ahead to pass the audited-bill check that acttime may not be earlier than now.
     */
    private static final String FUTURE = "2099-01-01 00:00:00";

    @BeforeEach
    void fillStore() throws Exception {
        // Clearing first keeps the edits of one test out of the next.
        InMemoryStore.clear();
        InMemoryStore.load("stubs/data/demo.json");
    }

    /**
     * The entries text is put into the request unchanged, so callers pass a whole JSON array.
     */
    private JSONObject modify(String billNo, String entries) {
        return new ModifyECNChangeBillBusiness().modifyBill("{\"billNo\":\"" + billNo + "\",\"entries\":" + entries + "}");
    }

    /**
     * Rows are picked by their position in the entry collection, so index 1 of bill 2001 is its
     * second row.
     */
    private static DynamicObject row(long ecoBomId, int index) {
        return BusinessDataServiceHelper.loadSingleFromCache(ecoBomId, "pdm_ecobom")
                .getDynamicObjectCollection("entry").get(index);
    }

    private static String date(DynamicObject o, String field) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(o.getDate(field));
    }

    @Test
    void acttimeOnAuditedBillReachesManufacturingBom() {
        JSONObject result = modify("ECN-001", "[{\"entryId\":\"3001\",\"acttime\":\"" + FUTURE + "\"},"
                + "{\"entryId\":\"3002\",\"acttime\":\"" + FUTURE + "\"}]");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The added row's valid date follows acttime; the before-change row keeps its own.
        assertEquals(FUTURE, date(row(2001, 0), "entryvaliddate"));
        assertEquals("2026-01-01 00:00:00", date(row(2001, 1), "entryvaliddate"));
        assertEquals(FUTURE, date(row(2001, 1), "acttime"));
        assertEquals(FUTURE, date(row(2001, 1), "minacttime"));
        // Entry 0 is the one that row 3002 points at and takes its acttime as its invalid date.
        // Entry 1 is not referenced and keeps its date.
        DynamicObject mftBom = BusinessDataServiceHelper.loadSingleFromCache(5001L, "pdm_mftbom");
        assertEquals(FUTURE, date(mftBom.getDynamicObjectCollection("entry").get(0), "entryinvaliddate"));
        assertEquals("2099-12-31 00:00:00", date(mftBom.getDynamicObjectCollection("entry").get(1), "entryinvaliddate"));
        assertEquals("updatebom", mftBom.getString("updatesource"));
    }

    @Test
    void estimateStatusReachesAfterChangeRowAndFollowsChangeType() {
        JSONObject result = modify("ECN-001", "[{\"entryId\":\"3002\",\"estimateStatus\":\"B\"},"
                + "{\"entryId\":\"3011\",\"estimateStatus\":\"B\"}]");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("B", row(2001, 1).getString("estimatestatus"));
        // Index 2 is the after-change row, which takes the status of its before-change row 3002.
        assertEquals("B", row(2001, 2).getString("estimatestatus"));
        // Change type 302 takes effect without an estimate: on an audited bill the status becomes C.
        assertEquals("C", row(2002, 0).getString("estimatestatus"));
    }

    @Test
    void tranqtyRebuildsKey() {
        JSONObject result = modify("ECN-001", "[{\"entryId\":\"3002\",\"tranqty\":\"8.00\"}]");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // compareTo is used because the request sent "8.00", and equals would also compare scale.
        assertEquals(0, new BigDecimal("8").compareTo(row(2001, 1).getBigDecimal("tranqty")));
        // The tranqty of 8.00 appears as "8" in the key because trailing zeros are stripped.
        assertEquals("A_0_0;B_5101_8;C_5101_5;E_5102_2",
                BusinessDataServiceHelper.loadSingleFromCache(2001L, "pdm_ecobom").getString("key"));
    }

    @Test
    void refusedRequests() {
        ModifyECNChangeBillBusiness business = new ModifyECNChangeBillBusiness();
        // The empty input is refused before any parsing is tried.
        assertEquals("传入参数为空。", business.modifyBill("").getString("message"));
        JSONObject malformed = business.modifyBill("{billNo:");
        assertFalse(malformed.getBooleanValue("success"));
        assertTrue(malformed.getString("message").startsWith("解析参数为JsonObject对象时发生错误"));
        assertEquals("未找到工程变更单：ECN-404。",
                modify("ECN-404", "[{\"entryId\":\"3001\",\"tranqty\":1}]").getString("message"));
    }

    @Test
    void rowsFailOneByOneAndTheRestIsSaved() {
        // The row for 3021 belongs to ECN-002, and only the last row, tranqty 6 on 3004, is valid.
        JSONObject result = modify("ECN-001", "["
                + "{\"entryId\":\"3021\",\"acttime\":\"" + FUTURE + "\"},"
                + "{\"entryId\":\"3001\",\"estimateStatus\":\"B\"},"
                + "{\"entryId\":\"3011\",\"acttime\":\"" + FUTURE + "\"},"
                + "{\"entryId\":\"3002\",\"tranqty\":2},"
                + "{\"entryId\":\"3004\",\"acttime\":\"2020-01-01 00:00:00\"},"
                + "{\"entryId\":\"3004\",\"tranqty\":6}]");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject data = JSONObject.parseObject(result.getString("data"));
        assertEquals(1, data.getIntValue("successCount"));
        JSONArray fails = data.getJSONArray("failList");
        assertEquals("组件分录不存在或不属于该工程变更单。", fails.getJSONObject(0).getString("reason"));
        assertEquals("当前单据状态[已审核]、行标识[新增]下不允许修改字段[estimateStatus]。",
                fails.getJSONObject(1).getString("reason"));
        assertEquals("对应变更类型未开启“调整实施时间”，不允许修改实施时间。", fails.getJSONObject(2).getString("reason"));
        // The row for 3002 is refused because 2 is below the quantity already consumed, 3.
        assertEquals("待消耗数量(2)应大于等于已消耗数量(3)。", fails.getJSONObject(3).getString("reason"));
        // The bill is audited and 2020 is earlier than now, so the row for 3004 is refused.
        assertEquals("工程变更单“ECN-001”已审核，实施时间不能早于当前时间。", fails.getJSONObject(4).getString("reason"));
        assertEquals(5, fails.size());
        // The row for 3004 sits at index 3 and holds the one change that was saved.
        assertEquals(0, new BigDecimal("6").compareTo(row(2001, 3).getBigDecimal("tranqty")));
        // The refused tranqty of 2 left the row for 3002 at 5.
        assertEquals(0, new BigDecimal("5").compareTo(row(2001, 1).getBigDecimal("tranqty")));
    }

    @Test
    void savedBillRowTakesNoActtimeBeforeItsValidDate() {
        JSONObject result = modify("ECN-002", "[{\"entryId\":\"3021\",\"acttime\":\"2029-01-01 00:00:00\"}]");
        // With no row saved, success is false and the reasons are carried in data.
        assertFalse(result.getBooleanValue("success"));
        // On ECN-002 the row for 3021 has valid date 2030-01-01, so an acttime in 2029 is refused.
        assertTrue(result.getString("data").contains("变更前或失效行的实施时间不能早于其生效日期：2030-01-01 00:00:00。"));
    }
}
