/*
 * Looks up the activity group instance record of a business bill through one shared instance.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 单据运行时的活动组实例：hrcs_activitygroupins（bizbillid，分录 entryentity：activity, status（1 保留）, activitytype）
 */
public class ActivityGroupInsServiceHelper {

    /**
     * The helper holds no state, so one shared instance serves every caller.
     */
    private static final ActivityGroupInsServiceHelper INSTANCE = new ActivityGroupInsServiceHelper();

    public static ActivityGroupInsServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param billId 业务单据主键
     */
    public DynamicObject queryActivityGroupInsById(long billId) {
        // Matches the bill key against bizbillid and returns a single record.
        return new HRBaseServiceHelper("hrcs_activitygroupins").queryOne(new QFilter[] {new QFilter("bizbillid", "=", billId)});
    }
}
