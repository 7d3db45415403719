/*
 * Stand-in for the Cosmic platform class kd.bos.orm.query.QFilter: a condition on a property,
 * joined with others by and/or (evaluated left to right). The stand-in evaluates it on data
 * objects: a dotted name matches if any entry row or reference on its path matches; filters that
 * name an entry's fields let an object through only where one entry row meets all of them.
 * Operators: = != <> > >= < <= in, not in, like, is null, is not null.
 * Holds only the members this project calls.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Rows;
import kd.bos.stub.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** stand-in: whether the object matches this filter and its nests */
    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** stand-in: whether the object matches every filter, on one and the same row of the entry they name */
    public static boolean testAll(DynamicObject object, QFilter[] filters) {
        String entry = null;
        List<String> names = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                filters[i].names(names);
            }
        }
        for (String name : names) {
            String head = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
            if (entry == null && object.get(head) instanceof DynamicObjectCollection && !object.getDynamicObjectCollection(head).isEmpty()) {
                entry = head;
            }
        }
        if (entry != null) {
            for (DynamicObject entryRow : object.getDynamicObjectCollection(entry)) {
                if (testEach(Rows.view(object, entry, entryRow), filters)) {
                    return true;
                }
            }
            return false;
        }
        return testEach(object, filters);
    }

    private static boolean testEach(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void names(List<String> names) {
        names.add(property);
        nests.forEach(nest -> ((QFilter) nest[1]).names(names));
    }

    private boolean testSelf(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object candidate : found) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** the values at a dotted path, one per entry row or reference on the way */
    public static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (current != null && "id".equalsIgnoreCase(path)) {
                out.add(current);
            }
            return;
        }
        DynamicObject object = (DynamicObject) current;
        if (object.valueMap().containsKey(path.toLowerCase())) {
            out.add(object.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
                }
            } else {
                out.add(value);
            }
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = object.get(head);
        if (value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)
            && !"id".equalsIgnoreCase(rest)) {
            value = object.getDynamicObject(head);
        }
        collect(value, rest, out);
    }

    /**
     * The operator is checked here in Java against the values collected from the data object,
     * whereas the platform turns a QFilter into a SQL condition that the database evaluates.
     */
    private boolean matches(Object candidate) {
        switch (cp) {
            case "=":
                return Values.looseEquals(candidate, value);
            case "!=":
            case "<>":
                return !Values.looseEquals(candidate, value);
            case ">":
                return Values.compare(candidate, value) > 0;
            case ">=":
                return Values.compare(candidate, value) >= 0;
            case "<":
                return Values.compare(candidate, value) < 0;
            case "<=":
                return Values.compare(candidate, value) <= 0;
            case "in":
                return inValues(candidate);
            case "not in":
                return !inValues(candidate);
            case "like":
                return candidate != null && like(String.valueOf(Values.plain(candidate)), String.valueOf(value));
            case "is null":
                return Values.plain(candidate) == null || String.valueOf(Values.plain(candidate)).trim().isEmpty();
            case "is not null":
                return Values.plain(candidate) != null && !String.valueOf(Values.plain(candidate)).trim().isEmpty();
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private boolean inValues(Object candidate) {
        for (Object each : asCollection(value)) {
            if (Values.looseEquals(candidate, each)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches("(?s)" + regex);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
