/*
 * Plays the platform's part for running here (it is no part of the platform or of the project):
 * fills the stand-in store from a JSON data file and starts one of the two jobs, as code inside the
 * platform would, then prints what they stored.
 *   modify DATA REQUEST
 *   effectrange DATA ORGID CHANGETYPE BILLID[,BILLID...]
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.mmc.pdm.business.ecoplatform.ModifyECNChangeBillBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.EffectRangeStartBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EstimateUtils;

public class PlatformExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && "modify".equals(args[0])) {
            InMemoryStore.load(args[1]);
            String request = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
            System.out.println(new ModifyECNChangeBillBusiness().modifyBill(request));
            // The store hands out copies and holds what was saved, so these loads show the bills
            // as the modify job saved them back.
            print(BusinessDataServiceHelper.load("pdm_ecobom", "id", new QFilter[0]));
            print(BusinessDataServiceHelper.load("pdm_mftbom", "id", new QFilter[0]));
        } else if (args.length == 5 && "effectrange".equals(args[0])) {
            InMemoryStore.load(args[1]);
            Set<Long> billIds = new LinkedHashSet<>();
            for (String id : args[4].split(",")) {
                billIds.add(Long.valueOf(id.trim()));
            }
            Long logId = new EffectRangeStartBusiness().start(Long.valueOf(args[2]), args[3], billIds);
            System.out.println("logId: " + logId);
            print(BusinessDataServiceHelper.loadSingleFromCache(logId, "mrp_caculate_log"));
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("mmc-pdm-ecoestimate");
            for (String key : new String[]{EstimateUtils.genRedisEcoBomEntryIdKey(logId),
                    EstimateUtils.genRedisEcoBomCopEntryIdKey(logId), EstimateUtils.genRedisEcnPEntryIdKey(logId),
                    EstimateUtils.genRedisIsParentQueryKey(logId)}) {
                // A value stored in byte mode comes back as a byte[]; it is decoded as UTF-8 so
                // that both modes print as text.
                Object value = cache.get(key);
                System.out.println(key + " = "
                        + (value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value));
            }
        } else {
            System.err.println("usage: modify DATA REQUEST | effectrange DATA ORGID CHANGETYPE BILLID[,BILLID...]");
            System.exit(2);
        }
    }

    private static void print(Object value) {
        System.out.println(JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat));
    }
}
