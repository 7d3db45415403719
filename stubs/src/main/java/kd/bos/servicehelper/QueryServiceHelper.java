/*
 * Stand-in for the Cosmic platform class kd.bos.servicehelper.QueryServiceHelper: flat rows of the
 * in-memory store, keyed by the selected names. Holds only the members this project calls.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.Rows;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> objects = MemoryStore.get().query(entityName, filters);
        List<DynamicObject> rows = Rows.flat(entityName, objects, selectFields, filters);
        Rows.sort(rows, orderBys);
        return new DynamicObjectCollection(EntityMetadataCache.openType(entityName), null, rows);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.get().query(entityName, filters).isEmpty();
    }
}
