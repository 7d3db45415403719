/*
 * Turns permission query inputs into QFilter form: a list of filters becomes an array, and a
 * stored JSON condition array becomes one filter with every condition joined by AND.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 权限公共方法
 */
public class HRPermCommonUtil {

    public static QFilter[] listToQFilters(List<QFilter> qFilters) {
        // Passing a zero-length array lets toArray size the result itself; an empty list gives an
        // empty array, and a null list throws NullPointerException.
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * 把保存的过滤条件转为实体上的 QFilter。
     * 过滤条件（数据规则、关键字过滤条件）的格式：须同时满足的条件数组，
     * [{"field": "status", "op": "=", "value": "1"}, ...]，field 为实体上的字段（可带点），op 为 QFilter 的比较符。
     *
     * @param entityNumber 实体编码
     * @param filterCondition 过滤条件
     * @return 没有条件时为 null
     */
    public static QFilter getQFilterFromFilterCondition(String entityNumber, String filterCondition) {
        if (HRStringUtils.isEmpty(filterCondition)) {
            return null;
        }
        JSONArray conditions = JSON.parseArray(filterCondition);
        // Example: [{field:status,op:=,value:1},{field:enable,op:=,value:1}] yields status = 1 AND
        // enable = 1; an empty array or a null parse result leaves qFilter null, so the method
        // returns null.
        QFilter qFilter = null;
        for (int i = 0; conditions != null && i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            QFilter one = new QFilter(condition.getString("field"), condition.getString("op"), condition.get("value"));
            qFilter = qFilter == null ? one : qFilter.and(one);
        }
        return qFilter;
    }
}
