/*
 * Stand-in for the Cosmic platform interface kd.bos.orm.ORM: queries of the in-memory store into a
 * DataSet. Holds only the members this project calls.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.stub.Rows;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface ORM {

    static ORM create() {
        return new ORM() {
        };
    }

    /** flat rows of the entity, ordered, distinct when asked, from row start, at most limit of them */
    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int start, int limit, WithDistinctable distinct) {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(
            new HRBaseServiceHelper(entityName).queryOriginalArray(selectFields, filters, orderBys)));
        if (distinct != null) {
            LinkedHashSet<Map<String, Object>> seen = new LinkedHashSet<>();
            rows.removeIf(row -> !seen.add(row.valueMap()));
        }
        List<DynamicObject> page = rows.subList(Math.min(start, rows.size()), Math.min(rows.size(), start + limit));
        return Rows.dataSet(page.toArray(new DynamicObject[0]));
    }
}
