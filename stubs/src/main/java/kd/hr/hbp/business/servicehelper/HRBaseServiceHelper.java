/*
 * Stand-in for the HR base platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper:
 * data calls on one entity over the in-memory store. query, queryOne and load calls give whole objects,
 * queryOriginal calls give flat rows keyed by the selected names.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.Rows;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * selectFields is ignored here, so each object comes back with all its fields, whereas the
     * platform helper loads only the named fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> objects = MemoryStore.get().query(entityName, filters);
        Rows.sort(objects, orderBys);
        return objects.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return MemoryStore.get().loadOne(entityName, pk);
    }

    /**
     * selectFields is ignored and the whole object is loaded, unlike the platform helper, which
     * loads only the named fields for the given pk.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] objects = query(selectFields, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = Rows.flat(entityName, MemoryStore.get().query(entityName, filters), selectFields, filters);
        Rows.sort(rows, orderBys);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection(EntityMetadataCache.openType(entityName), null,
            Arrays.asList(queryOriginalArray(selectFields, filters)));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return Rows.dataSet(queryOriginalArray(selectFields, filters));
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !MemoryStore.get().query(entityName, filters).isEmpty();
    }

    public Object saveOne(DynamicObject object) {
        MemoryStore.get().save(new DynamicObject[] {object});
        return object;
    }

    public Object[] save(DynamicObject[] objects) {
        return MemoryStore.get().save(objects);
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject object) {
        saveOne(object);
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateDatas(DynamicObject[] objects) {
        save(objects);
    }

    public int delete(Object[] pks) {
        return deleteByFilter(new QFilter[] {new QFilter("id", "in", pks)});
    }

    public int deleteByFilter(QFilter[] filters) {
        return MemoryStore.get().delete(entityName, filters);
    }
}
