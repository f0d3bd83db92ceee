/*
 * Changes the implementation time (acttime), estimate status or pending-consumption quantity
 * (tranqty) of component entry rows on an engineering change bill's change BOMs, given a bill
 * number and a list of entry ids. The JSON entry point parses the input and hands off to the typed
 * entry point. That method reads the bill header and its change BOM/type pairs, loads only the
 * change BOMs that really contain the requested ids, and indexes their entry rows by id. Each
 * requested row is checked against the field matrix and its change type and written in memory,
 * with failures collected per row. All touched BOMs are then saved once, followed by
 * reference-data sync and key recomputation.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.EcoModifyFieldMatrix;

/**
 * 对外开放接口：通过工程变更单的组件分录内码修改其实施时间
 * (acttime) / 评估状态 (estimateStatus) / 待消耗数量 (tranqty)。
 *
 * <p>修改动作：对工程变更BOM的组件分录行写值，校验通过后由 SaveServiceHelper.update 直接保存。
 *
 * <p>各字段是否可改按 {@link EcoModifyFieldMatrix} 依单据状态与行标识校验。
 *
 * <p>校验与保存错误以可读中文提示返回。
 */
public class ModifyECNChangeBillBusiness extends EcoCommonBusiness {

    private static final Log log = LogFactory.getLog(ModifyECNChangeBillBusiness.class);

    /**
     * Resource bundle for every localized message in this class; each key is paired with its
     * default Chinese text.
     */
    private static final String BUNDLE = "mmc-pdm-business";

    /** 同步更新时的 updatesource 标记 */
    private static final String UPDATE_SOURCE = "updatebom";
    /**
     * Entry field holding the quantity already consumed; a new tranqty may not go below it.
     */
    private static final String ENTRY_USEDQTY = "usedqty";

    /** 入参字段 */
    private static final String P_BILLNO = "billNo";
    private static final String P_ENTRIES = "entries";
    /**
     * Also the key echoed in each failList item, so callers can match failures to their input
     * rows.
     */
    private static final String P_ENTRYID = "entryId";
    private static final String P_ACTTIME = "acttime";
    private static final String P_ESTIMATESTATUS = "estimateStatus";
    private static final String P_TRANQTY = "tranqty";

    /** 当前工程变更单号（传给实施时间校验） */
    private String currentBillNo;
    /** 当前工程变更单内码（传给实施时间校验） */
    private long currentBillId;

    /**
     * 分录行引用：分录行及其所属工程变更BOM。
     */
    private static final class EntryRef {
        /**
         * The loaded BOM object that owns the row; modified BOMs are collected by reference and
         * saved as whole objects.
         */
        final DynamicObject ecoBom;
        final DynamicObject entryRow;

        EntryRef(DynamicObject ecoBom, DynamicObject entryRow) {
            this.ecoBom = ecoBom;
            this.entryRow = entryRow;
        }
    }

    // ============================== 入口 ==============================

    /**
     * 传入参数的入口（供其它 Java 调用）；解析 json 后委托给 {@link #modifyBill(String, JSONArray)}。
     */
    public JSONObject modifyBill(String params) {
        // Null or empty input is rejected before parsing; every failure path returns genReturnData
        // with an empty data string.
        if (StringUtils.isEmpty(params)) {
            return genReturnData(ResManager.loadKDString("传入参数为空。",
                    "ModifyECNChangeBillBusiness_01", BUNDLE), false, "");
        }
        JSONObject paramsJson;
        try {
            // A parse exception for malformed JSON becomes a failure result carrying the parser
            // message instead of propagating.
            paramsJson = JSONObject.parseObject(params);
        } catch (Exception e) {
            log.warn(e);
            String msg = String.format(ResManager.loadKDString("解析参数为JsonObject对象时发生错误：%1$s。",
                    "ModifyECNChangeBillBusiness_02", BUNDLE), e.getMessage());
            return genReturnData(msg, false, "");
        }
        // Missing billNo or entries keys arrive as null and are rejected by the typed overload.
        return modifyBill(paramsJson.getString(P_BILLNO), paramsJson.getJSONArray(P_ENTRIES));
    }

    /**
     * 对外开放接口。
     *
     * @param billNo  工程变更单号
     * @param entries 待修改分录集合，每项 {@code entryId} 必填，其余字段至少提供一个
     * @return 处理结果；失败条目中已给出明确原因。
     */
    public JSONObject modifyBill(String billNo, JSONArray entries) {
        if (isNullString(billNo)) {
            return genReturnData(ResManager.loadKDString("工程变更单号(billNo)不能为空。",
                    "ModifyECNChangeBillBusiness_03", BUNDLE), false, "");
        }
        // Read later by ActTimeValidataBusiness inside applyEntry; it is set before the entries
        // check, so that early return still leaves it updated.
        this.currentBillNo = billNo;
        if (entries == null || entries.isEmpty()) {
            return genReturnData(ResManager.loadKDString("待修改分录(entries)不能为空。",
                    "ModifyECNChangeBillBusiness_04", BUNDLE), false, "");
        }

        // 1. 读取工程变更单状态 + 涉及的工程变更BOM & 变更类型
        Map<Long, Long> ecoBomTypeMap = new HashMap<>(16); // ecoBomId -> ECNTypeId
        // Fills ecoBomTypeMap and sets currentBillId as side effects; a null status means no
        // header row matched the bill number.
        String billStatus = loadBillInfo(billNo, ecoBomTypeMap);
        if (billStatus == null) {
            return genReturnData(String.format(ResManager.loadKDString("未找到工程变更单：%1$s。",
                    "ModifyECNChangeBillBusiness_05", BUNDLE), billNo), false, "");
        }
        // A bill whose entry rows all lack a change BOM id yields an empty map and is reported
        // apart from a missing bill.
        if (ecoBomTypeMap.isEmpty()) {
            return genReturnData(String.format(ResManager.loadKDString(
                    "工程变更单“%1$s”不存在可修改的工程变更BOM数据。", "ModifyECNChangeBillBusiness_06", BUNDLE), billNo), false,
                    "");
        }
        // Status C is the audited state (see billStatusName); audited bills convert estimate
        // status by change type and trigger reference sync after saving.
        boolean isAudit = "C".equals(billStatus);
        // 2. 批量加载工程变更类型
        Map<Long, DynamicObject> ecoTypeMap = loadEcoTypes(ecoBomTypeMap);

        // 3. 只加载本单涉及的工程变更BOM：限定 pdm_ecobom 里确实包含本单录入 entryId 的行
        Set<Long> inputEntryIds = collectInputEntryIds(entries);
        // Narrows the bill's change BOMs to those holding at least one requested entry id. For
        // example, with BOMs 10 and 11 on the bill and all requested rows in 11, only 11 is
        // loaded.
        Set<Long> neededEcoBomIds = resolveNeededEcoBomIds(ecoBomTypeMap.keySet(), inputEntryIds);
        MainEntityType ecoBomType = MetadataServiceHelper.getDataEntityType("pdm_ecobom");
        // With no candidate BOM the entry map stays empty, so every requested row fails as not
        // found below.
        DynamicObject[] ecoBoms = neededEcoBomIds.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(neededEcoBomIds.toArray(), ecoBomType);
        // Ids missing from this map either do not exist or sit in a BOM outside this bill, which
        // is why one message covers both cases.
        Map<Long, EntryRef> entryMap = buildEntryMap(ecoBoms);

        // 4. 逐条校验 + 修改
        JSONArray failList = new JSONArray();
        // Compares by reference, so a BOM with several changed rows is added once, as the same
        // loaded object.
        Set<DynamicObject> modifiedBoms = Collections.newSetFromMap(new IdentityHashMap<DynamicObject, Boolean>());
        // 审核态下实施时间变更涉及的组件分录
        Set<Long> acttimeChangedEntryIds = new HashSet<>(16);
        // 待消耗数量变化、需重算关键字的工程变更BOM
        Set<Long> keyRecomputeEcoBomIds = new LinkedHashSet<>(16);
        int successCount = 0;

        // Rows run in input order, and a failing row is recorded while the loop goes on, so one
        // call can partly succeed. A repeated entryId is applied to the same row again and counted
        // twice.
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entryParam = entries.getJSONObject(i);
            String entryIdStr = entryParam.getString(P_ENTRYID);
            Long entryId = parseLong(entryIdStr);
            // Zero counts as a missing id, matching collectInputEntryIds and buildEntryMap, which
            // both skip zero.
            if (entryId == null || entryId == 0L) {
                addFail(failList, entryIdStr, ResManager.loadKDString("组件分录内码(entryId)为空或非法。",
                        "ModifyECNChangeBillBusiness_07", BUNDLE));
                continue;
            }
            EntryRef ref = entryMap.get(entryId);
            if (ref == null) {
                addFail(failList, entryIdStr, ResManager.loadKDString("组件分录不存在或不属于该工程变更单。",
                        "ModifyECNChangeBillBusiness_08", BUNDLE));
                continue;
            }
            // The pk is turned into a Long through its string form so it can key ecoBomTypeMap.
            Long ecoBomId = parseLong(String.valueOf(ref.ecoBom.getPkValue()));
            // A missing type id or unloaded type leaves ecoType null; isAdjustTypeActtime and
            // isPendingQtyManual return false for null, so acttime and tranqty changes fail for
            // such rows.
            DynamicObject ecoType = ecoBomId == null ? null : ecoTypeMap.get(ecoBomTypeMap.get(ecoBomId));
            // Row flag as named in entryModeName: A added, B before-change, C after-change, E
            // invalidated.
            String entryMode = ref.entryRow.getString("entrymode");

            // All checks in applyEntry run before any write, so a non-null result means nothing
            // from this request row was set.
            String rowError = applyEntry(entryParam, ref, billStatus, entryMode, ecoType, isAudit,
                    acttimeChangedEntryIds, keyRecomputeEcoBomIds);
            if (rowError != null) {
                addFail(failList, entryIdStr, rowError);
            } else {
                // The row counts as a success here, before the save has run.
                modifiedBoms.add(ref.ecoBom);
                successCount++;
            }
        }

        // 5. 统一保存
        if (!modifiedBoms.isEmpty()) {
            // A save or sync failure replaces the whole per-row result with one error message; the
            // counts and failList are not returned then.
            String saveError = saveAndSync(modifiedBoms, isAudit, acttimeChangedEntryIds, keyRecomputeEcoBomIds);
            if (saveError != null) {
                return genReturnData(saveError, false, "");
            }
        }

        // 6. 返回结果
        int failCount = failList.size();
        JSONObject data = new JSONObject();
        data.put(P_BILLNO, billNo);
        data.put("billStatus", billStatus);
        data.put("successCount", successCount);
        data.put("failCount", failCount);
        data.put("failList", failList);

        // Any success makes the call successful, even with some failures; only zero successes
        // reports failure, with failList explaining each row.
        boolean successful = successCount > 0;
        String msg;
        if (successful) {
            msg = String.format(ResManager.loadKDString("处理完成：成功%1$s条，失败%2$s条。",
                    "ModifyECNChangeBillBusiness_11", BUNDLE), successCount, failCount);
        } else {
            msg = String.format(ResManager.loadKDString("处理失败：全部%1$s条均未修改成功。",
                    "ModifyECNChangeBillBusiness_12", BUNDLE), failCount);
        }
        // The detail object travels as a JSON string inside the common return envelope.
        return genReturnData(msg, successful, data.toJSONString());
    }

    // ============================== 数据准备 ==============================

    /**
     * 读取工程变更单头（状态、id 写入 currentBillId）与其分录（工程变更BOM 及 变更类型）。
     *
     * @return 单据状态；单据不存在返回 null
     */
    private String loadBillInfo(String billNo, Map<Long, Long> ecoBomTypeMap) {
        // 若单据不存在：DataSet 遍历 0 行，billStatus 保持 null，调用方返回"未找到工程变更单"。
        String billStatus = null;
        // Selects header fields together with each pentry row's change BOM and type, so the
        // DataSet yields one row per bill entry with the header columns repeated.
        final String select = "id id,billstatus billstatus,pentry.ecobomid ecobomid,pentry.ecotype ecotypeid";
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_loadBill",
                "pdm_bom_eco", select, new QFilter[]{ new QFilter("billno", "=", billNo) }, null)) {
            for (Row row : ds) {
                // Header values are taken from the first row only, since every row repeats them.
                if (billStatus == null) {
                    billStatus = row.getString("billstatus");
                    Long id = row.getLong("id");
                    this.currentBillId = id == null ? 0L : id;
                }
                Long ecoBomId = row.getLong("ecobomid");
                // Entries without a change BOM are skipped; a bill with only such rows still
                // returns its status but leaves the map empty.
                if (ecoBomId == null || ecoBomId == 0L) {
                    continue;
                }
                // A later row for the same BOM overwrites its type id, and the stored type id may
                // be null.
                ecoBomTypeMap.put(ecoBomId, row.getLong("ecotypeid"));
            }
        }
        return billStatus;
    }

    /** 批量加载工程变更类型。 */
    private Map<Long, DynamicObject> loadEcoTypes(Map<Long, Long> ecoBomTypeMap) {
        Set<Long> typeIds = new HashSet<>(16);
        // Null and zero type ids are dropped, so a BOM without a type gets no type object and its
        // later lookup yields null.
        for (Long typeId : ecoBomTypeMap.values()) {
            if (typeId != null && typeId != 0L) {
                typeIds.add(typeId);
            }
        }
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (typeIds.isEmpty()) {
            return map;
        }
        // Loads only the fields the linkage checks and the EcoUtils helpers read from the type.
        DynamicObject[] types = BusinessDataServiceHelper.load("pdm_ecotype",
                "id,number,statustype,adjustacttime,adjusttype,pendingqtytype",
                new QFilter[]{ new QFilter("id", "in", typeIds) });
        if (types != null) {
            for (DynamicObject t : types) {
                // Keyed by type id, matching the values of ecoBomTypeMap.
                map.put(t.getLong("id"), t);
            }
        }
        return map;
    }

    /** 收集本单录入的所有 组件分录 id。 */
    private Set<Long> collectInputEntryIds(JSONArray entries) {
        // Drops duplicate ids and keeps input order; unparsable or zero ids are skipped here and
        // reported in the main loop.
        Set<Long> ids = new LinkedHashSet<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Long id = parseLong(entries.getJSONObject(i).getString(P_ENTRYID));
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 限定 pdm_ecobom 里包含本单录入 {@code entry.id} 的行，返回这些工程变更BOM 的内码集合。
     */
    private Set<Long> resolveNeededEcoBomIds(Set<Long> billEcoBomIds, Set<Long> inputEntryIds) {
        Set<Long> needed = new LinkedHashSet<>(16);
        // If either set is empty no BOM can qualify, so the query is skipped.
        if (inputEntryIds.isEmpty() || billEcoBomIds.isEmpty()) {
            return needed;
        }
        // Both filters must hold: the BOM belongs to this bill and owns one of the requested rows.
        // A BOM matching on several rows appears in several result rows, and the set keeps it
        // once.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", billEcoBomIds),
                new QFilter("entry.id", "in", inputEntryIds)
        };
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_resolveEcoBom",
                "pdm_ecobom", "id", filters, null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                if (id != null && id != 0L) {
                    needed.add(id);
                }
            }
        }
        return needed;
    }

    /** 将所有  组件分录 按 id 索引，值携带其工程变更BOM 上下文。 */
    private Map<Long, EntryRef> buildEntryMap(DynamicObject[] ecoBoms) {
        Map<Long, EntryRef> map = new HashMap<>(256);
        if (ecoBoms == null) {
            return map;
        }
        for (DynamicObject ecoBom : ecoBoms) {
            // Every row of each loaded BOM is indexed, requested or not; each EntryRef holds the
            // same row object that lives in the BOM's collection, so edits made through it are
            // saved with the BOM.
            DynamicObjectCollection entryColl = ecoBom.getDynamicObjectCollection("entry");
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entryRow = entryColl.get(i);
                // Rows whose pk is zero or not numeric are left out and can never be modified.
                Long pk = parseLong(String.valueOf(entryRow.getPkValue()));
                if (pk != null && pk != 0L) {
                    map.put(pk, new EntryRef(ecoBom, entryRow));
                }
            }
        }
        return map;
    }

    // ============================== 单条校验 ==============================

    /**
     * 校验并应用单条分录修改；通过返回 null，否则返回失败原因。
     */
    private String applyEntry(JSONObject entryParam, EntryRef ref, String billStatus, String entryMode,
                              DynamicObject ecoType, boolean isAudit,
                              Set<Long> acttimeChangedEntryIds, Set<Long> keyRecomputeEcoBomIds) {
        // Key presence, not a non-null value, selects a field: a key with a null value fails the
        // emptiness checks below instead of being ignored.
        boolean hasActtime = entryParam.containsKey(P_ACTTIME);
        boolean hasEstimate = entryParam.containsKey(P_ESTIMATESTATUS);
        boolean hasTranqty = entryParam.containsKey(P_TRANQTY);
        if (!hasActtime && !hasEstimate && !hasTranqty) {
            return ResManager.loadKDString("未提供任何可修改字段(acttime/estimateStatus/tranqty)。",
                    "ModifyECNChangeBillBusiness_13", BUNDLE);
        }

        Date acttime = null;
        if (hasActtime) {
            // Acttime checks run in this order: field matrix, change type switch, adjust type,
            // value present, value parsed, then business validation; the first failing check's
            // message is returned.
            if (!EcoModifyFieldMatrix.isActtimeModifiable(billStatus, entryMode)) {
                return matrixError("acttime", billStatus, entryMode);
            }
            // 联动：工程变更类型开启「调整实施时间」才允许改实施时间
            if (!EcoUtils.isAdjustActTime(ecoType)) {
                return ResManager.loadKDString("对应变更类型未开启“调整实施时间”，不允许修改实施时间。",
                        "ModifyECNChangeBillBusiness_28", BUNDLE);
            }
            // 联动：变更类型「实施时间调整类型」须为【实施时间】
            if (!isAdjustTypeActtime(ecoType)) {
                return ResManager.loadKDString("对应变更类型的“实施时间调整类型”不是“实施时间”，不允许修改实施时间。",
                        "ModifyECNChangeBillBusiness_30", BUNDLE);
            }
            Object v = entryParam.get(P_ACTTIME);
            if (v == null || isNullString(v)) {
                return ResManager.loadKDString("实施时间(acttime)不能为空。",
                        "ModifyECNChangeBillBusiness_14", BUNDLE);
            }
            // A null result from getDate is reported as a format error that shows the expected
            // pattern.
            acttime = getDate(v);
            if (acttime == null) {
                return String.format(ResManager.loadKDString("实施时间(acttime)格式非法，应为 yyyy-MM-dd HH:mm:ss：%1$s。",
                        "ModifyECNChangeBillBusiness_15", BUNDLE), v);
            }
            // 复用 ActTimeValidataBusiness 做实施时间的业务校验
            String dateChk = ActTimeValidataBusiness.getInstance().checkValidData(acttime,
                    ref.entryRow, this.currentBillNo, this.currentBillId, billStatus);
            // The validator gets the bill number and id captured earlier; any non-blank text it
            // returns becomes this row's failure message.
            if (!isNullString(dateChk)) {
                return dateChk;
            }
        }

        String estimateStatus = null;
        if (hasEstimate) {
            if (!EcoModifyFieldMatrix.isEstimateStatusModifiable(billStatus, entryMode)) {
                return matrixError("estimateStatus", billStatus, entryMode);
            }
            String rawStatus = entryParam.getString(P_ESTIMATESTATUS);
            // Only A, B or C pass, as the message states.
            if (!EcoModifyFieldMatrix.isValidEstimateStatus(rawStatus)) {
                return String.format(ResManager.loadKDString("评估状态(estimateStatus)取值非法，应为 A/B/C：%1$s。",
                        "ModifyECNChangeBillBusiness_16", BUNDLE), rawStatus);
            }
            // 审核态按变更类型换算评估状态；非审核态直接使用传入值
            estimateStatus = isAudit
                    ? EcoUtils.getEstimateStatusByEcoType(ecoType, rawStatus) : rawStatus;
        }

        BigDecimal tranqty = null;
        if (hasTranqty) {
            // Tranqty checks follow the same pattern: field matrix, change type handling mode,
            // invalidated-row state, value present, numeric, non-negative, then not below usedqty.
            if (!EcoModifyFieldMatrix.isTranqtyModifiable(billStatus, entryMode)) {
                return matrixError("tranqty", billStatus, entryMode);
            }
            // 联动：变更类型「待消耗数量处理方式」为【手工维护】才允许改待消耗数量
            if (!isPendingQtyManual(ecoType)) {
                return ResManager.loadKDString("对应变更类型的“待消耗数量处理方式”不是“手工维护”，不允许修改待消耗数量。",
                        "ModifyECNChangeBillBusiness_31", BUNDLE);
            }
            // 失效行已评估完成：即使变更类型为手工维护也不允许改待消耗数量
            if ("E".equals(entryMode)
                    && "C".equals(ref.entryRow.getString("estimatestatus"))) {
                // Reached only for an invalidated row (E) whose stored estimate status is already
                // C. The stored value is read, so an estimate change in the same request does not
                // affect this check.
                return ResManager.loadKDString("失效行已评估完成，不允许修改待消耗数量。",
                        "ModifyECNChangeBillBusiness_32", BUNDLE);
            }
            Object v = entryParam.get(P_TRANQTY);
            if (v == null || isNullString(v)) {
                return ResManager.loadKDString("待消耗数量(tranqty)不能为空。",
                        "ModifyECNChangeBillBusiness_17", BUNDLE);
            }
            try {
                // The value's text form is parsed, so 12.5 and "12.50" both work; anything else
                // becomes a per-row error.
                tranqty = new BigDecimal(v.toString());
            } catch (Exception e) {
                return String.format(ResManager.loadKDString("待消耗数量(tranqty)非法数字：%1$s。",
                        "ModifyECNChangeBillBusiness_18", BUNDLE), v);
            }
            // Zero is allowed; only negative values are refused.
            if (tranqty.signum() < 0) {
                return ResManager.loadKDString("待消耗数量(tranqty)不能为负数。",
                        "ModifyECNChangeBillBusiness_19", BUNDLE);
            }
            // 联动：待消耗数量 ≥ 已消耗数量(usedqty)
            BigDecimal usedQty = ref.entryRow.getBigDecimal(ENTRY_USEDQTY);
            // A null usedqty skips this check. For example, with usedqty 3, tranqty 2 fails and
            // tranqty 3 passes, since equal is allowed.
            if (usedQty != null && tranqty.compareTo(usedQty) < 0) {
                return String.format(ResManager.loadKDString(
                        "待消耗数量(%1$s)应大于等于已消耗数量(%2$s)。",
                        "ModifyECNChangeBillBusiness_29", BUNDLE), tranqty, usedQty);
            }
        }

        // ---- 校验通过，写入分录行（内存中，统一由 SaveServiceHelper 保存）----
        DynamicObject entryRow = ref.entryRow;
        if (hasActtime) {
            entryRow.set("acttime", acttime);
            // 同步生效日期
            if (!EcoModifyFieldMatrix.isBeforeOrDisable(entryMode)) {
                // Rows that isBeforeOrDisable flags keep their entryvaliddate; all other rows take
                // the new acttime as their valid date.
                entryRow.set("entryvaliddate", acttime);
            }
            // 审核态：设置最小实施时间，并记录分录以便保存后同步引用数据
            if (isAudit) {
                // Applied to the row before the save; the row id is recorded so
                // updateRefDataActtime can process it after the save.
                EcoUtils.setMinActtime(entryRow);
                Long pk = parseLong(String.valueOf(entryRow.getPkValue()));
                if (pk != null) {
                    acttimeChangedEntryIds.add(pk);
                }
            }
        }
        if (hasEstimate) {
            // In the audited state this is the status converted by change type; otherwise it is
            // the raw A/B/C value.
            entryRow.set("estimatestatus", estimateStatus);
            // 变更前行的评估状态同步到对应的变更后行
            if ("B".equals(entryMode)) {
                // A before-change row (B) copies the same status to its paired after-change row.
                // If no pair is found only this row changes, and the paired row is never counted
                // on its own.
                DynamicObject afterEntry = findAfterEntry(ref.ecoBom, entryRow);
                if (afterEntry != null) {
                    afterEntry.set("estimatestatus", estimateStatus);
                }
            }
        }
        if (hasTranqty) {
            // 仅在值真正变化时才重算关键字
            BigDecimal oldTranqty = entryRow.getBigDecimal("tranqty");
            entryRow.set("tranqty", tranqty);
            // Keys are recomputed only on a numeric change: 5 to 5.00 compares equal, so nothing
            // is queued, while 5 to 6, or a previous null, queues the BOM.
            if (oldTranqty == null || tranqty.compareTo(oldTranqty) != 0) {
                Long ecoBomId = parseLong(String.valueOf(ref.ecoBom.getPkValue()));
                if (ecoBomId != null) {
                    keyRecomputeEcoBomIds.add(ecoBomId);
                }
            }
        }
        return null;
    }

    // ============================== 保存 + 同步 ==============================

    /**
     * 统一保存已改工程变更BOM，再同步实施时间引用数据并重算关键字。
     * 保存失败返回错误原因，否则返回 null。
     */
    private String saveAndSync(Set<DynamicObject> modifiedBoms, boolean isAudit,
                               Set<Long> acttimeChangedEntryIds, Set<Long> keyRecomputeEcoBomIds) {
        // All touched BOMs go to one update call; the reference sync and key recomputation run
        // only after it returns, in the same transaction.
        DynamicObject[] toSave = modifiedBoms.toArray(new DynamicObject[0]);
        TXHandle tx = TX.required();
        try {
            SaveServiceHelper.update(toSave);

            // A. 审核态实施时间变更：同步引用数据的实施时间及制造BOM
            if (isAudit && !acttimeChangedEntryIds.isEmpty()) {
                // Reference data is synced only for audited bills; the objects it returns feed the
                // manufacturing BOM update, so these two calls must keep this order.
                List<DynamicObject> others = EcoUtils.updateRefDataActtime(acttimeChangedEntryIds, UPDATE_SOURCE);
                EcoUtils.updateMftBomData(others, UPDATE_SOURCE);
            }
            // B. 重算关键字
            if (!keyRecomputeEcoBomIds.isEmpty()) {
                // Runs once for all BOM ids queued in applyEntry, passing a new empty map on each
                // call.
                EcoUtils.updateEcoBomKeyByEcoBomId(
                        keyRecomputeEcoBomIds, new HashMap<>(), UPDATE_SOURCE);
            }
            return null;
        } catch (Exception e) {
            // Exceptions from the update or from either sync step all end here and roll back the
            // whole transaction, so a sync exception also undoes the update.
            tx.markRollback();
            log.warn("ModifyECNChangeBillBusiness.saveAndSync error", e);
            // Falls back to the exception class name when the exception has no message.
            return String.format(ResManager.loadKDString(
                    "保存工程变更BOM时发生错误：%1$s。", "ModifyECNChangeBillBusiness_09", BUNDLE),
                    e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        } finally {
            tx.close();
        }
    }

    /** 在同一工程变更BOM 中按 entrybomentryid 找到对应的「变更后」 行。 */
    private DynamicObject findAfterEntry(DynamicObject ecoBom, DynamicObject beforeEntry) {
        // entrybomentryid pairs a before-change row with its after-change row; without a pair key
        // there is nothing to search for.
        Object pairKey = beforeEntry.get("entrybomentryid");
        if (pairKey == null) {
            return null;
        }
        DynamicObjectCollection entryColl = ecoBom.getDynamicObjectCollection("entry");
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject e = entryColl.get(i);
            // Only rows flagged C (after-change) can match, and the first match in collection
            // order is returned.
            if ("C".equals(e.getString("entrymode"))
                    && pairKey.equals(e.get("entrybomentryid"))) {
                return e;
            }
        }
        return null;
    }

    // ============================== 联动判定 ==============================

    /** 工程变更类型是否允许修改实施时间：实施时间调整类型为{@code adjusttype}的【实施时间】(A)。 */
    private boolean isAdjustTypeActtime(DynamicObject ecoType) {
        // A null type, meaning the change type was missing or not loaded, always denies.
        return ecoType != null
                && "A".equals(ecoType.getString("adjusttype"));
    }

    /**
     * 工程变更类型是否允许修改待消耗数量：
     * 待消耗数量处理方式为{@code pendingqtytype}的【手工维护】(A)。
     */
    private boolean isPendingQtyManual(DynamicObject ecoType) {
        // Code A is the manual mode; a null type always denies.
        return ecoType != null
                && "A".equals(ecoType.getString("pendingqtytype"));
    }

    // ============================== 工具 ==============================

    private String matrixError(String field, String billStatus, String entryMode) {
        // Bill statuses A/B/C and row flags A/B/C/E are shown by localized name; other codes
        // appear as they are.
        return String.format(ResManager.loadKDString(
                "当前单据状态[%1$s]、行标识[%2$s]下不允许修改字段[%3$s]。",
                "ModifyECNChangeBillBusiness_20", BUNDLE),
                billStatusName(billStatus), entryModeName(entryMode), field);
    }

    private String billStatusName(String v) {
        if ("A".equals(v)) {
            return ResManager.loadKDString("暂存", "ModifyECNChangeBillBusiness_21", BUNDLE);
        } else if ("B".equals(v)) {
            return ResManager.loadKDString("已提交", "ModifyECNChangeBillBusiness_22", BUNDLE);
        } else if ("C".equals(v)) {
            return ResManager.loadKDString("已审核", "ModifyECNChangeBillBusiness_23", BUNDLE);
        }
        // Unknown codes, including null, pass through unchanged.
        return v;
    }

    private String entryModeName(String v) {
        if ("A".equals(v)) {
            return ResManager.loadKDString("新增", "ModifyECNChangeBillBusiness_24", BUNDLE);
        } else if ("B".equals(v)) {
            return ResManager.loadKDString("变更前", "ModifyECNChangeBillBusiness_25", BUNDLE);
        } else if ("C".equals(v)) {
            return ResManager.loadKDString("变更后", "ModifyECNChangeBillBusiness_26", BUNDLE);
        } else if ("E".equals(v)) {
            return ResManager.loadKDString("失效", "ModifyECNChangeBillBusiness_27", BUNDLE);
        }
        return v;
    }

    /**
     * entryId is echoed as the received text, which may be null or non-numeric for rows rejected
     * during parsing.
     */
    private void addFail(JSONArray failList, String entryId, String reason) {
        JSONObject fail = new JSONObject();
        fail.put(P_ENTRYID, entryId);
        fail.put("reason", reason);
        failList.add(fail);
    }

    /**
     * Trims before parsing, so " 123 " gives 123; empty input or any non-integer text, such as
     * "1.0", yields null instead of throwing.
     */
    private Long parseLong(String s) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
