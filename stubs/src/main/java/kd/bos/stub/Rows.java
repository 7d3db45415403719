/*
 * Part of the platform stand-in (no platform class): flat query rows and ordering.
 * A flat row is keyed by the selected names; a selected entry field gives one row per entry row;
 * a selected basedata gives its id, a multi-language text its text.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Rows {

    /**
     * flat rows of the objects; where an entry is selected, one row per entry row that the filters
     * let through on its own (as a database join would)
     */
    public static List<DynamicObject> flat(String entity, List<DynamicObject> objects, String select, QFilter[] filters) {
        List<String> fields = fields(select);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            String entry = null;
            for (String field : fields) {
                String head = field.indexOf('.') > 0 ? field.substring(0, field.indexOf('.')) : field;
                if (object.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                    break;
                }
            }
            if (entry == null) {
                rows.add(row(entity, object, null, null, fields));
                continue;
            }
            DynamicObjectCollection entryRows = object.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                rows.add(row(entity, object, entry, null, fields));
            }
            for (DynamicObject entryRow : entryRows) {
                if (QFilter.testAll(view(object, entry, entryRow), filters)) {
                    rows.add(row(entity, object, entry, entryRow, fields));
                }
            }
        }
        return rows;
    }

    /** the object as if its entry held only the one entry row */
    public static DynamicObject view(DynamicObject object, String entry, DynamicObject entryRow) {
        DynamicObjectCollection entryRows = object.getDynamicObjectCollection(entry);
        DynamicObject view = new DynamicObject(object.getDynamicObjectType());
        view.valueMap().putAll(object.valueMap());
        view.valueMap().put(entry.toLowerCase(),
            new DynamicObjectCollection(entryRows.getDynamicObjectType(), view, Collections.singletonList(entryRow)));
        return view;
    }

    /** the rows as a DataSet, keyed by their (lower-case) field names */
    public static DataSet dataSet(DynamicObject[] rows) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(new LinkedHashMap<>(row.valueMap()));
        }
        return new DataSet(values);
    }

    private static DynamicObject row(String entity, DynamicObject object, String entry, DynamicObject entryRow,
        List<String> fields) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.openType(entity));
        for (String field : fields) {
            Object value;
            if (entry != null && field.toLowerCase().startsWith(entry.toLowerCase() + ".")) {
                String rest = field.substring(entry.length() + 1);
                value = entryRow == null ? null : first(entryRow, rest);
            } else if (entry != null && field.equalsIgnoreCase(entry)) {
                value = entryRow == null ? null : entryRow.getPkValue();
            } else {
                value = first(object, field);
            }
            row.valueMap().put(field.toLowerCase(), Values.plain(value));
        }
        return row;
    }

    private static Object first(DynamicObject object, String path) {
        List<Object> found = new ArrayList<>();
        QFilter.collect(object, path, found);
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<String> fields(String select) {
        List<String> fields = new ArrayList<>();
        if (select != null) {
            for (String field : select.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /** sorts by "field [asc|desc], ..." */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> next = (a, b) -> Values.compare(first(a, field), first(b, field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    private Rows() {
    }
}
