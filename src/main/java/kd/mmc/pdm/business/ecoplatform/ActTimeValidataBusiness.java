/*
 * Business check of a new implementation time (acttime) for one component entry row of a change
 * BOM: an audited bill takes no time earlier than now, and a before-change or invalidated row no
 * time earlier than its own valid date.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pdm.common.bom.ecoplatform.EcoModifyFieldMatrix;

/**
 * 实施时间校验。
 */
public class ActTimeValidataBusiness {

    private static final String BUNDLE = "mmc-pdm-business";

    private static final ActTimeValidataBusiness INSTANCE = new ActTimeValidataBusiness();

    public static ActTimeValidataBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 校验实施时间。
     *
     * @return 校验通过返回 null，否则返回原因
     */
    public String checkValidData(Date acttime, DynamicObject entryRow, String billNo, long billId,
                                 String billStatus) {
        // 已审核单据：实施时间不能早于当前时间
        if ("C".equals(billStatus) && acttime.before(new Date())) {
            return String.format(ResManager.loadKDString("工程变更单“%1$s”已审核，实施时间不能早于当前时间。",
                    "ActTimeValidataBusiness_1", BUNDLE), billNo);
        }
        // 变更前/失效行：实施时间不能早于其生效日期
        Date validDate = entryRow.getDate("entryvaliddate");
        if (EcoModifyFieldMatrix.isBeforeOrDisable(entryRow.getString("entrymode"))
                && validDate != null && acttime.before(validDate)) {
            return String.format(ResManager.loadKDString("变更前或失效行的实施时间不能早于其生效日期：%1$s。",
                    "ActTimeValidataBusiness_2", BUNDLE), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(validDate));
        }
        return null;
    }
}
