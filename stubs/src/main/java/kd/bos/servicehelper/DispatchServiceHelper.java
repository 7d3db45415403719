/*
 * Stand-in for the Cosmic platform class kd.bos.servicehelper.DispatchServiceHelper: calls a
 * micro-service by name. The class registered under "cloud.app.ServiceName" in the class-path files
 * META-INF/kd-mservices.properties is taken (its static getInstance() where it has one, else a new
 * instance) and the public method of that name whose parameters fit the arguments is invoked.
 * Holds only the members this project calls.
 */
package kd.bos.servicehelper;

import kd.bos.stub.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(cloudId + "." + appId + "." + serviceName, methodName, args);
    }
}
