/*
 * Part of the platform stand-in (no platform class): the one in-memory store of a JVM that the
 * data calls read and write. Saving assigns ids (to entry rows too) and keeps a copy; loading
 * returns copies marked as coming from the database. A snapshot lets a transaction roll back.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public final class MemoryStore {
    private static final MemoryStore INSTANCE = new MemoryStore();

    private Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    public static MemoryStore get() {
        return INSTANCE;
    }

    /** stores copies of the objects, assigning ids where they have none; returns the objects */
    public synchronized <T extends DynamicObject> T[] save(T[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            table(object.getDataEntityType().getName()).put(key(object.getPkValue()), copy(object));
            object.getDataEntityState().setFromDatabase(true);
        }
        return objects;
    }

    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (QFilter.testAll(stored, filters)) {
                result.add(copy(stored));
            }
        }
        return result;
    }

    public synchronized DynamicObject loadOne(String entity, Object pk) {
        DynamicObject stored = pk == null ? null : table(entity).get(key(pk));
        return stored == null ? null : copy(stored);
    }

    /** removes the objects that match; returns how many */
    public synchronized int delete(String entity, QFilter[] filters) {
        int before = table(entity).size();
        table(entity).values().removeIf(stored -> QFilter.testAll(stored, filters));
        return before - table(entity).size();
    }

    public synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.getValue().forEach((pk, stored) -> rows.put(pk, copy(stored)));
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** the names of the entities that have stored rows */
    public synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    /** empties the store (a host or test starting afresh) */
    public synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk);
        return text.matches("-?\\d{1,18}") ? Long.valueOf(text) : text;
    }

    /** ids for the object and its entry rows where they have none */
    public static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || Values.looseEquals(pk, 0L)) {
            object.setPkValue(DBServiceHelper.genGlobalLongId());
        }
        for (Object value : object.valueMap().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getDynamicObjectType().getProperty("seq") != null && row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    /** a deep copy (entries, references, texts), marked as coming from the database */
    public static DynamicObject copy(DynamicObject object) {
        return copy(object, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject object, Map<Object, Object> seen) {
        if (seen.containsKey(object)) {
            return (DynamicObject) seen.get(object);
        }
        DynamicObject copy = new DynamicObject(object.getDynamicObjectType());
        seen.put(object, copy);
        copy.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> entry : object.valueMap().entrySet()) {
            copy.valueMap().put(entry.getKey(), copyValue(entry.getValue(), copy, seen));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject owner, Map<Object, Object> seen) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, seen);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row, seen));
            }
            return copy;
        }
        if (value instanceof LocaleString) {
            LocaleString text = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            text.toMap().putAll(((LocaleString) value).toMap());
            return text;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private MemoryStore() {
    }
}
