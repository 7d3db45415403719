/*
 * Stand-in for the Cosmic platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper. App
 * parameters are host data: rows of "bos_appparameter" (appid, orgid, key, value).
 * Holds only the members this project calls.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> parameters = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("bos_appparameter").query(new QFilter[] {
            new QFilter("appid", "=", appParam.getAppId()), new QFilter("orgid", "=", appParam.getOrgId())})) {
            parameters.put(row.getString("key"), row.get("value"));
        }
        return parameters;
    }
}
