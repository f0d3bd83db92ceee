/*
 * Static helpers of the change-bill modification: the change type switches, the minimum
 * implementation time, and the syncs that follow a save: the manufacturing BOM entries that
 * before-change and invalidated rows point at, and the key of each change BOM.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.EcoModifyFieldMatrix;

/**
 * 工程变更平台工具：变更类型联动、最小实施时间、引用数据与关键字同步。
 */
public class EcoUtils {

    /** 工程变更类型是否开启「调整实施时间」。 */
    public static boolean isAdjustActTime(DynamicObject ecoType) {
        // A null change type counts as off, so callers need not check for null before asking.
        return ecoType != null && ecoType.getBoolean("adjustacttime");
    }

    /**
     * 按变更类型换算评估状态：状态类型为 B（无需影响范围评估即生效）时评估状态为已完成(C)，否则沿用传入值。
     */
    public static String getEstimateStatusByEcoType(DynamicObject ecoType, String estimateStatus) {
        // Status type B overrides whatever is passed in: for example "A" becomes "C". Any other
        // status type, or a null change type, returns the passed value unchanged, null included.
        if (ecoType != null && "B".equals(ecoType.getString("statustype"))) {
            return "C";
        }
        return estimateStatus;
    }

    /** 最小实施时间保留分录曾有的最早实施时间。 */
    public static void setMinActtime(DynamicObject entryRow) {
        // Call this after acttime has been changed on the row, so minacttime only ever moves
        // earlier. Example: acttime 2030-01-01 with minacttime 2031-01-01 sets minacttime to
        // 2030-01-01, while acttime 2032-01-01 leaves it alone. A null acttime never touches it,
        // and a row with no minacttime takes acttime as it stands.
        Date acttime = entryRow.getDate("acttime");
        Date minActtime = entryRow.getDate("minacttime");
        if (acttime != null && (minActtime == null || minActtime.after(acttime))) {
            entryRow.set("minacttime", acttime);
        }
    }

    /**
     * 同步引用数据的实施时间：已保存的变更前(B)/失效(E)组件分录，其引用的制造BOM分录（entrybomentryid）
     * 失效日期取该行实施时间。新增(A)、变更后(C)行没有引用数据，其生效日期已随实施时间修改。
     *
     * @return 已修改、尚未保存的制造BOM
     */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoEntryIds, String updateSource) {
        // 制造BOM分录内码 -> 实施时间
        Map<Long, Date> invalidDateMap = new HashMap<>(16);
        // Reads the rows as saved, not as edited in memory, so the change bill must be saved
        // before this runs.
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_ecobom",
                "entry.entrymode entrymode,entry.acttime acttime,entry.entrybomentryid entrybomentryid",
                new QFilter[]{ new QFilter("entry.id", "in", ecoEntryIds) });
        for (DynamicObject row : rows) {
            long bomEntryId = row.getLong("entrybomentryid");
            // An entrybomentryid of 0 means the row points at no manufacturing BOM entry. If two
            // rows point at the same entry, the one read last wins.
            if (bomEntryId != 0L && EcoModifyFieldMatrix.isBeforeOrDisable(row.getString("entrymode"))) {
                invalidDateMap.put(bomEntryId, row.getDate("acttime"));
            }
        }
        List<DynamicObject> mftBoms = new ArrayList<>(16);
        // With nothing to update, no BOM is loaded and the empty list makes updateMftBomData
        // return at once.
        if (invalidDateMap.isEmpty()) {
            return mftBoms;
        }
        // Only id and the entry fields id and entryinvaliddate are loaded, and those are the only
        // fields set here.
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,entry.id,entry.entryinvaliddate",
                new QFilter[]{ new QFilter("entry.id", "in", invalidDateMap.keySet()) });
        for (DynamicObject bom : boms) {
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                long entryId = entry.getLong("id");
                // The loaded BOM also holds entries that no change row points at, and their
                // invalid dates stay as they are.
                if (invalidDateMap.containsKey(entryId)) {
                    entry.set("entryinvaliddate", invalidDateMap.get(entryId));
                }
            }
            // Each loaded BOM is returned unsaved, so the caller must pass the list to
            // updateMftBomData to write the new dates.
            mftBoms.add(bom);
        }
        return mftBoms;
    }

    /** 标记 updatesource 并保存制造BOM。 */
    public static void updateMftBomData(List<DynamicObject> mftBoms, String updateSource) {
        // A null or empty list saves nothing and leaves updatesource unset.
        if (mftBoms == null || mftBoms.isEmpty()) {
            return;
        }
        for (DynamicObject bom : mftBoms) {
            bom.set("updatesource", updateSource);
        }
        // All BOMs are written in one update call.
        SaveServiceHelper.update(mftBoms.toArray(new DynamicObject[0]));
    }

    /**
     * 按组件分录重算工程变更BOM 的关键字（key）并保存。
     *
     * @param ecoBomMap 已加载的工程变更BOM（按内码）；其余按内码加载
     */
    public static void updateEcoBomKeyByEcoBomId(Set<Long> ecoBomIds, Map<Long, DynamicObject> ecoBomMap,
                                                 String updateSource) {
        // Only ids the caller has not already loaded are fetched. Those bills are put into the
        // caller's map, so the map grows as a side effect.
        Set<Long> toLoad = new HashSet<>(ecoBomIds);
        toLoad.removeAll(ecoBomMap.keySet());
        if (!toLoad.isEmpty()) {
            for (DynamicObject bom : BusinessDataServiceHelper.load(toLoad.toArray(),
                    MetadataServiceHelper.getDataEntityType("pdm_ecobom"))) {
                ecoBomMap.put(bom.getLong("id"), bom);
            }
        }
        List<DynamicObject> toSave = new ArrayList<>(ecoBomIds.size());
        for (Long ecoBomId : ecoBomIds) {
            DynamicObject bom = ecoBomMap.get(ecoBomId);
            // An id that is neither in the map nor found by the load is skipped without an error.
            if (bom == null) {
                continue;
            }
            // Row by row: entrymode, entrybomentryid and tranqty; trailing zeros are stripped, so
            // 5 and 5.00 give the same key.
            StringJoiner key = new StringJoiner(";");
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                BigDecimal tranqty = entry.getBigDecimal("tranqty");
                // Each part is mode_bomEntryId_qty, in row order. For example, mode B, entry 5101
                // and tranqty 8.00 give "B_5101_8". A null quantity leaves the part ending in "_",
                // and a missing reference gives 0.
                key.add(entry.getString("entrymode") + "_" + entry.getLong("entrybomentryid") + "_"
                        + (tranqty == null ? "" : tranqty.stripTrailingZeros().toPlainString()));
            }
            bom.set("key", key.toString());
            bom.set("updatesource", updateSource);
            toSave.add(bom);
        }
        // Every bill found is saved in one call, each with the new key and updatesource.
        SaveServiceHelper.update(toSave.toArray(new DynamicObject[0]));
    }
}
