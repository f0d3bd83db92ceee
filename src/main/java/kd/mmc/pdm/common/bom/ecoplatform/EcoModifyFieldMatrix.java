/*
 * Which entry field of a change BOM may be modified, by bill status (A saved, B submitted,
 * C audited) and row flag (entrymode A added, B before-change, C after-change, E invalidated).
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工程变更BOM 组件分录字段可修改矩阵。
 *
 * <p>暂存(A)、已审核(C)单据按下表校验行标识；已提交(B)及其它状态的单据不允许修改任何字段。
 */
public class EcoModifyFieldMatrix {

    private static final String ACTTIME = "acttime";
    private static final String ESTIMATE_STATUS = "estimateStatus";
    private static final String TRANQTY = "tranqty";

    /** 字段 -> 允许修改的行标识；变更后行(C)的评估状态随其变更前行(B)同步，故不可直接修改。 */
    private static final Map<String, List<String>> MATRIX = new HashMap<>(4);

    static {
        MATRIX.put(ACTTIME, Arrays.asList("A", "B", "C", "E"));
        MATRIX.put(ESTIMATE_STATUS, Arrays.asList("B", "E"));
        MATRIX.put(TRANQTY, Arrays.asList("B", "E"));
    }

    public static boolean isActtimeModifiable(String billStatus, String entryMode) {
        return isModifiable(ACTTIME, billStatus, entryMode);
    }

    public static boolean isEstimateStatusModifiable(String billStatus, String entryMode) {
        return isModifiable(ESTIMATE_STATUS, billStatus, entryMode);
    }

    public static boolean isTranqtyModifiable(String billStatus, String entryMode) {
        return isModifiable(TRANQTY, billStatus, entryMode);
    }

    /** 评估状态取值：A/B/C。 */
    public static boolean isValidEstimateStatus(String estimateStatus) {
        return "A".equals(estimateStatus) || "B".equals(estimateStatus) || "C".equals(estimateStatus);
    }

    /** 变更前(B)或失效(E)行。 */
    public static boolean isBeforeOrDisable(String entryMode) {
        return "B".equals(entryMode) || "E".equals(entryMode);
    }

    private static boolean isModifiable(String field, String billStatus, String entryMode) {
        return ("A".equals(billStatus) || "C".equals(billStatus)) && MATRIX.get(field).contains(entryMode);
    }
}
