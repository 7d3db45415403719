/*
 * Stand-in for the Cosmic platform class kd.bos.permission.cache.util.PermCommonUtil. Apps are host
 * data: rows of "bos_devportal_bizapp" (id, number). Holds only the members this project calls.
 */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermCommonUtil {

    /** the id of the app whose number this is; an app id comes back as it is */
    public static String getAppIdFromSuspectedAppNum(String appNumOrId) {
        DynamicObject app = new HRBaseServiceHelper("bos_devportal_bizapp").queryOne(new QFilter[] {
            new QFilter("number", "=", appNumOrId)});
        return app == null ? appNumOrId : app.getString("id");
    }
}
