/*
 * Part of the platform stand-in (no platform class): flat query rows and ordering.
 * A flat row is keyed by the selected names; a selected entry field gives one row per entry row;
 * a selected basedata gives its id, a multi-language text its text.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Rows {

    public static List<DynamicObject> flat(String entity, List<DynamicObject> objects, String select) {
        List<String> fields = fields(select);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            String entry = null;
            for (String field : fields) {
                int dot = field.indexOf('.');
                if (dot > 0 && !object.valueMap().containsKey(field.toLowerCase())
                    && object.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field.substring(0, dot);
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
                rows.add(row(entity, object, entry, entryRow, fields));
            }
        }
        return rows;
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
