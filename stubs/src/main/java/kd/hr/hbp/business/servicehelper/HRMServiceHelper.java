/*
 * Stand-in for the HR base platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: calls a
 * micro-service by name, as DispatchServiceHelper does. Holds only the members this project calls.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }
}
