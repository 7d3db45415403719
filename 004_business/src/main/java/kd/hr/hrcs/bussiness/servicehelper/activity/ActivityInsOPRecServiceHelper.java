/*
 * Writes and reads the operation records of activity tasks, one row per action, holding the before
 * and after status, operator, message and time. ActivityInsServiceHelper calls save after each
 * state change. The readers query either by task id or by a caller-supplied filter and ordering.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动实例操作记录
 */
public class ActivityInsOPRecServiceHelper {

    // 活动实例操作记录实体
    public static final String ENTITY = "hrcs_activityinsoprec";

    private static final String FIELDS = "id,activityins,operator,optype,auditmessage,beforestatus,afterstatus,optime";

    /**
     * 记录一次操作
     */
    public static void save(Long activityInsId, Long operatorId, String opType, String auditMessage,
        String beforeStatus, String afterStatus) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject rec = helper.generateEmptyDynamicObject();
        rec.set("activityins", activityInsId);
        rec.set("operator", operatorId);
        rec.set("optype", opType);
        rec.set("auditmessage", auditMessage);
        rec.set("beforestatus", beforeStatus);
        rec.set("afterstatus", afterStatus);
        // The time comes from the server clock when the record is built.
        rec.set("optime", new Date());
        helper.saveOne(rec);
    }

    public static DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId) {
        // Ordered by ascending id, with no row limit.
        return getActivityInsOPRecColl(FIELDS, new QFilter("activityins", "=", actInsId), "id asc", 0);
    }

    public static DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters,
        String orderBy, int top) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, selectProperties, new QFilter[] {filters}, orderBy);
        // Top limits the rows after the query by dropping from the end; for example, 5 rows with
        // top 3 lose the last 2, and top 0 or less keeps all.
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters, String orderBy,
        int top) {
        DynamicObject[] recs = new HRBaseServiceHelper(ENTITY).query(selectProperties, new QFilter[] {filters}, orderBy);
        // Same limit as above, applied by copying the first top entries into a shorter array.
        return top > 0 && recs.length > top ? Arrays.copyOf(recs, top) : recs;
    }

    public static List<Long> getActivityInsOPRecIdsByInsId(Long actInsId) {
        return getActivityInsOPRecByInsId(actInsId).stream().map(rec -> rec.getLong("id")).collect(Collectors.toList());
    }
}
