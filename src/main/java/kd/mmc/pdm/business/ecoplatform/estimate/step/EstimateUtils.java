/*
 * Cache keys and cache settings of the effect-range estimate: each id set of a run is cached under
 * a fixed prefix per kind followed by the run's log id.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

/**
 * 影响范围评估工具：缓存键与缓存设置。
 */
public class EstimateUtils {

    private static final String KEY_ECOBOM_ENTRYID = "mmc_pdm_ecoestimate_ecobomentryid_";
    private static final String KEY_ECN_PENTRYID = "mmc_pdm_ecoestimate_ecnpentryid_";
    private static final String KEY_IS_PARENT_QUERY = "mmc_pdm_ecoestimate_isparentquery_";
    private static final String KEY_ECOBOM_COPENTRYID = "mmc_pdm_ecoestimate_ecobomcopentryid_";

    public static String genRedisEcoBomEntryIdKey(Long logId) {
        return KEY_ECOBOM_ENTRYID + logId;
    }

    public static String genRedisEcnPEntryIdKey(Long logId) {
        return KEY_ECN_PENTRYID + logId;
    }

    public static String genRedisIsParentQueryKey(Long logId) {
        return KEY_IS_PARENT_QUERY + logId;
    }

    public static String genRedisEcoBomCopEntryIdKey(Long logId) {
        return KEY_ECOBOM_COPENTRYID + logId;
    }

    /** 缓存时长（秒），系统参数 mmc.pdm.ecoestimate.redis.timeout，默认 86400。 */
    public static int getRedisTimeLong() {
        return Integer.getInteger("mmc.pdm.ecoestimate.redis.timeout", 86400);
    }

    /** 是否以字节存储缓存，系统参数 mmc.pdm.ecoestimate.redis.bytemode，默认 false。 */
    public static boolean getRedisByteMode() {
        return Boolean.getBoolean("mmc.pdm.ecoestimate.redis.bytemode");
    }
}
