/*
 * Resolves which developer an interface belongs to.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息中心
 */
public class MsgCenterServiceHelper {

    // 原厂开发商
    private static final String ORIGINAL_ISV = "kingdee";

    /**
     * 接口的开发商：原厂接口为金蝶，非原厂接口为租户的开发商（bos_isv）
     *
     * @param isNonOriginal 是否非原厂
     */
    public static String getISV(String isNonOriginal) {
        // Only "1" or "true" in any letter case count as non-original; null or anything else
        // returns the original vendor constant.
        if (!"1".equals(isNonOriginal) && !"true".equalsIgnoreCase(isNonOriginal)) {
            return ORIGINAL_ISV;
        }
        DynamicObject isv = new HRBaseServiceHelper("bos_isv").queryOne(new QFilter[0]);
        // The first bos_isv record found is used, with no filter applied; if none exists, the
        // original vendor constant is returned.
        return isv == null ? ORIGINAL_ISV : isv.getString("number");
    }
}
