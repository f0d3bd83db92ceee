/*
 * Starts an engineering-change effect-range calculation for an organisation and returns the
 * runtime log id, or 0 when nothing was started. The bill-based start overload reads the change
 * bill entries, collects their linked ECO BOM or ECO route ids, expands those into entry ids
 * according to the change type, and then calls the id-set overload. That overload finds a matching
 * plan program and gets a log id from the runtime service. It fills and saves the log record,
 * caches the id sets in a distributed cache under keys built from the log id, and only then
 * invokes startCalc with that same log id.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EstimateUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EffectRangeStartBusiness {

    private static final Log logger = LogFactory.getLog(EffectRangeStartBusiness.class);

    /**
     * Change type "A" expands ECO BOM entries, and "B" expands ECO route process entries. Any
     * other value still starts a run, but with empty entry sets and only the bill entry ids.
     */
    public Long start(Long orgId, String changeType, Set<Long> ecoBillIdSet) {
        String algoKey = EffectRangeStartBusiness.class.getName();

        // 收集变更单分录标识，以及分录关联的ECO BOM、ECO工艺路线标识
        Set<Long> pentryIdSet = new HashSet<>(16);
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        Set<Long> ecoRouteIdSet = new HashSet<>(16);
        // Each row pairs the bill id with one pentry row, so a bill with three entries yields
        // three rows. The try-with-resources closes the DataSet even if reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_bom_eco",
                "pentry.id as pentryid,pentry.ecobomid as ecobomid,pentry.ecorouteid as ecorouteid",
                new QFilter[]{new QFilter("id", "in", ecoBillIdSet)}, "id")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                pentryIdSet.add(row.getLong("pentryid"));

                Long ecoBomId = row.getLong("ecobomid");
                Long ecoRouteId = row.getLong("ecorouteid");
                // A link of 0 is treated like null, so entries without a BOM or route never add id
                // 0 to the sets.
                if (ecoBomId != null && ecoBomId != 0) {
                    ecoBomIdSet.add(ecoBomId);
                }
                if (ecoRouteId != null && ecoRouteId != 0) {
                    ecoRouteIdSet.add(ecoRouteId);
                }
            }
        }

        Set<Long> entryIdSet = new HashSet<>(64);
        Set<Long> copEntryIdSet = new HashSet<>(64);
        // For example, with type "A" and ECO BOM ids {10, 11}, every entry id of both BOMs goes to
        // entryIdSet and every copentry id to copEntryIdSet. Route ids are ignored, and an empty
        // BOM set skips both queries.
        if ("A".equals(changeType) && !ecoBomIdSet.isEmpty()) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecobom",
                    "entry.id as entryid",
                    new QFilter[]{new QFilter("id", "in", ecoBomIdSet)}, "id")) {
                while (ds.hasNext()) {
                    entryIdSet.add(ds.next().getLong("entryid"));
                }
            }

            // copentry is read in its own query, so each set is filled only from its own entry
            // collection.
            try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecobom",
                    "copentry.id as copentryid",
                    new QFilter[]{new QFilter("id", "in", ecoBomIdSet)}, "id")) {
                while (ds.hasNext()) {
                    copEntryIdSet.add(ds.next().getLong("copentryid"));
                }
            }
        } else if ("B".equals(changeType) && !ecoRouteIdSet.isEmpty()) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecoroute",
                    "processentry.id as entryid",
                    new QFilter[]{new QFilter("id", "in", ecoRouteIdSet)}, "id")) {
                while (ds.hasNext()) {
                    entryIdSet.add(ds.next().getLong("entryid"));
                }
            }
        }

        return this.start(orgId, changeType, entryIdSet, copEntryIdSet, pentryIdSet);
    }

    /**
     * For type "B", ecoBomEntryIdSet holds route process entry ids rather than BOM entry ids.
     * Callers may also pass these sets directly without going through the bill-based overload.
     */
    public Long start(Long orgId, String changeType, Set<Long> ecoBomEntryIdSet, Set<Long> ecoBomCopEntryIdSet, Set<Long> ecnPEntryIdSet) {
        Long planProgramId = this.getPlanprogramId(orgId);
        // A return of 0 means no run was started; no log or cache entry exists in that case.
        if (PlatformUtils.isNullLong(planProgramId)) {
            return 0L;
        }

        // 初始化并获取执行日志记录
        Long logId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                "initRuntime", new Object[]{"mrp_caculate_log"});
        // Without a log id there is nothing to key the cache or the run on, so the method stops
        // after logging.
        if (logId == null) {
            logger.error("影响范围运算日志初始化失败，invokeBizService(initRuntime)返回null，orgId={}，planProgramId={}", orgId, planProgramId);
            return 0L;
        }

        // 记录
        DynamicObject log = this.writeLog(logId, planProgramId);
        // The org used to start the run comes from the saved log, which writeLog set to the plan
        // program's createorg.
        DynamicObject org = log.getDynamicObject("createorg");
        String title = ResManager.loadKDString("工程变更影响范围", "EffectRangeStartBusiness_1", "mmc-pdm-business");

        // 缓存计算数据
        this.cacheRedisBomEntryIdSet(ecoBomEntryIdSet, ecoBomCopEntryIdSet, ecnPEntryIdSet, logId, changeType);

        // 开始执行
        Long startCalcLogId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                "startCalc", new Object[]{logId, null, org.getLong("id"), org.getString("name"),
                        "pdm_ecoeffectrange_exec", title, "mrp_caculate_log"});
        return startCalcLogId;
    }

    /**
     * All four conditions must hold for a program to match. When several programs match, the first
     * row returned is used, and the query sets no order. When none match, the result is 0, which
     * makes start return 0.
     */
    public Long getPlanprogramId(Long orgId) {
        // 查找所有指定组织为需求组织的方案
        QFilter qFilter = new QFilter("orgentryentity.entrydemandorg", "=", orgId);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("estimatetype", "=", "B"));
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_planprogram_eco", "id", new QFilter[]{qFilter});
        if (coll == null || coll.isEmpty()) {
            return 0L;
        }
        return coll.get(0).getLong("id");
    }

    /**
     * 写入mrp_caculate_log记录
     */
    private DynamicObject writeLog(Long logId, Long planProgramId) {
        String title = ResManager.loadKDString("工程变更影响范围", "EffectRangeStartBusiness_1", "mmc-pdm-business");
        // Both records are loaded through the cache helper; the log record must already exist from
        // initRuntime.
        DynamicObject schedulingScheme = BusinessDataServiceHelper.loadSingleFromCache(planProgramId, "pdm_planprogram_eco");
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingleFromCache(logId, "mrp_caculate_log");
        DynamicObject org = schedulingScheme.getDynamicObject("createorg");
        Date currentDate = new Date();
        // createorg and useorg are both set to the plan program's creating organisation.
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", title);
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", "pdm_planprogram_eco");
        caculateLog.set("plandate", currentDate);
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", currentDate);
        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", "pdm_ecoeffectrange_exec");
        // runtype "ER" and operatmodekey mark this log as an effect-range run rather than another
        // run type.
        caculateLog.set("runtype", "ER");
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }

    /**
     * Each set is stored as its toString text, for example {1, 2} becomes "[1, 2]" and an empty
     * set becomes "[]". The is-parent-query flag holds "true" only for type "B".
     */
    private void cacheRedisBomEntryIdSet(Set<Long> ecoBomEntryIdSet, Set<Long> ecoBomCopEntryIdSet, Set<Long> ecnPEntryIdSet, Long logId, String changeType) {
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-ecoestimate");
        String ecoBomEntryIdKey = EstimateUtils.genRedisEcoBomEntryIdKey(logId);
        String ecnPEntryIdKey = EstimateUtils.genRedisEcnPEntryIdKey(logId);
        String isParentQueryKey = EstimateUtils.genRedisIsParentQueryKey(logId);
        String ecoBomCopEntryIdKey = EstimateUtils.genRedisEcoBomCopEntryIdKey(logId);

        String ecoBomEntryIds = ecoBomEntryIdSet.toString();
        String ecnPEntryIds = ecnPEntryIdSet.toString();
        String isParentQuery = "B".equals(changeType) ? "true" : "false";
        String ecoBomCopEntryIds = ecoBomCopEntryIdSet.toString();
        // 缓存数据
        int redisTimeLong = EstimateUtils.getRedisTimeLong();
        // In byte mode every value is passed through PlatformUtils.encode before storing;
        // otherwise the plain strings are stored. All four keys always share the same
        // time-to-live.
        if (EstimateUtils.getRedisByteMode()) {
            redisCache.put(ecoBomEntryIdKey, PlatformUtils.encode(ecoBomEntryIds), redisTimeLong);
            redisCache.put(ecnPEntryIdKey, PlatformUtils.encode(ecnPEntryIds), redisTimeLong);
            redisCache.put(isParentQueryKey, PlatformUtils.encode(isParentQuery), redisTimeLong);
            redisCache.put(ecoBomCopEntryIdKey, PlatformUtils.encode(ecoBomCopEntryIds), redisTimeLong);
        } else {
            redisCache.put(ecoBomEntryIdKey, ecoBomEntryIds, redisTimeLong);
            redisCache.put(ecnPEntryIdKey, ecnPEntryIds, redisTimeLong);
            redisCache.put(isParentQueryKey, isParentQuery, redisTimeLong);
            redisCache.put(ecoBomCopEntryIdKey, ecoBomCopEntryIds, redisTimeLong);
        }
    }
}
