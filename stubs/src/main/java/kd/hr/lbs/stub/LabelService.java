/*
 * Stand-in for IHRCSLabelService, the label service of another part of the larger program (not in this
 * project), registered under that name. It answers from the label results the host keeps as rows of
 * "lbs_labelresult" (policyid, policytaskno, sceneid, labelvalue): the result info of a policy's
 * latest task and its result rows, a page at a time.
 */
package kd.hr.lbs.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LabelService {
    public static final String LABEL_RESULT = "lbs_labelresult";

    /** sceneId, total and policyTaskNo of the policy's latest task; null when it has no result */
    public Map<String, Object> getLabelResultInfo(Long policyId, Long sceneId, Long policyTaskNo) {
        DynamicObject[] rows = new HRBaseServiceHelper(LABEL_RESULT).query(null,
            new QFilter[] {new QFilter("policyid", "=", policyId)}, "policytaskno desc");
        if (rows.length == 0) {
            return null;
        }
        long latestTask = rows[0].getLong("policytaskno");
        Map<String, Object> info = new HashMap<>(4);
        info.put("sceneId", rows[0].getLong("sceneid"));
        info.put("policyTaskNo", latestTask);
        info.put("total", (long) results(policyId, latestTask).length);
        return info;
    }

    /** one page of the task's results, each with its label value */
    public List<Map<String, Object>> getData(Long policyId, Long policyTaskNo, Integer start, Integer pageSize) {
        DynamicObject[] rows = results(policyId, policyTaskNo);
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = start; i < Math.min(rows.length, start + pageSize); i++) {
            Map<String, Object> row = new HashMap<>(2);
            row.put("id", rows[i].getPkValue());
            row.put("lavelValueString", rows[i].getString("labelvalue"));
            page.add(row);
        }
        return page;
    }

    private static DynamicObject[] results(Long policyId, Long policyTaskNo) {
        return new HRBaseServiceHelper(LABEL_RESULT).query(null, new QFilter[] {new QFilter("policyid", "=", policyId),
            new QFilter("policytaskno", "=", policyTaskNo)}, "id");
    }
}
