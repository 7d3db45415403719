/*
 * Stand-in for the Cosmic platform class kd.bos.algo.DataSet: an in-memory set of rows, read once,
 * with the calls this project makes (join on a field, select, count).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int position;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        Map<String, Object> values = rows.get(position++);
        return new Row() {
            public Object get(String field) {
                return values.get(field.toLowerCase());
            }

            public Long getLong(String field) {
                Object value = get(field);
                return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            }

            public String getString(String field) {
                Object value = get(field);
                return value == null ? null : value.toString();
            }
        };
    }

    /** an inner join with another set; on(), select() and finish() complete it */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** how many rows have a value of the field (distinct values when distinct) */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Map<String, Object> row : rows) {
            Object value = row.get(field.toLowerCase());
            if (value != null && (!distinct || seen.add(value))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing in this stub, unlike the platform DataSet, which releases its underlying
     * resources on close.
     */
    @Override
    public void close() {
    }

    /** a join in progress */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] fields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField.toLowerCase();
            this.rightField = rightField.toLowerCase();
            return this;
        }

        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                for (Map<String, Object> r : right.rows) {
                    Object value = l.get(leftField);
                    if (value != null && String.valueOf(value).equals(String.valueOf(r.get(rightField)))) {
                        Map<String, Object> row = new LinkedHashMap<>(r);
                        row.putAll(l);
                        if (fields != null) {
                            row.keySet().retainAll(lower(fields));
                        }
                        joined.add(row);
                    }
                }
            }
            return new DataSet(joined);
        }

        private static Set<String> lower(String[] fields) {
            Set<String> names = new HashSet<>();
            for (String field : fields) {
                names.add(field.toLowerCase());
            }
            return names;
        }
    }
}
