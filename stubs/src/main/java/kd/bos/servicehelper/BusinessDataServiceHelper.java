/*
 * Stand-in for the Cosmic platform class kd.bos.servicehelper.BusinessDataServiceHelper: whole data
 * objects of the in-memory store (every stored value, whatever the select list names).
 * Holds only the members this project calls.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get().loadOne(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = MemoryStore.get().query(entityName, filters);
        return objects.toArray(new DynamicObject[0]);
    }
}
