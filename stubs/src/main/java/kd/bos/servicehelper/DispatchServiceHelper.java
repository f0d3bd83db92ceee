/*
 * Stand-in of the kd.bos platform for running here: a plain stand-in of the calc runtime service
 * of another application (mpscmm/msplan IMRPCalcRuntimeService). initRuntime creates an empty
 * record of the named entity and returns its id; startCalc logs its arguments and returns the log
 * id it was given. Any other call throws.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {

    private static final Log log = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        if ("IMRPCalcRuntimeService".equals(serviceName) && "initRuntime".equals(methodName)) {
            return InMemoryStore.newRecord((String) params[0]);
        }
        if ("IMRPCalcRuntimeService".equals(serviceName) && "startCalc".equals(methodName)) {
            log.info("startCalc " + Arrays.toString(params));
            return params[0];
        }
        throw new UnsupportedOperationException("DispatchServiceHelper stand-in: " + serviceName + "." + methodName);
    }
}
