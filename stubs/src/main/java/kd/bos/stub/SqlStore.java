/*
 * Part of the platform stand-in (no platform class): raw SQL on an in-memory H2 database. Before each
 * statement the stored rows of every entity whose descriptor names a table are copied into it: the
 * main table (fid and the field columns), entry tables (fentryid, fid of the owner, fseq and the field
 * columns) and multi-basedata tables (fpkid, fid of the owner, fbasedataid).
 */
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class SqlStore {

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            copyStore(connection);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void copyStore(Connection connection) throws SQLException {
        Map<String, Map<String, List<Object>>> tables = new LinkedHashMap<>();
        for (String entity : MemoryStore.get().entities()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            if (type.isOpen()) {
                continue;
            }
            for (DynamicObject object : MemoryStore.get().query(entity, null)) {
                copyRow(tables, type, object, null, "fid");
            }
        }
        for (Map.Entry<String, Map<String, List<Object>>> table : tables.entrySet()) {
            createAndFill(connection, table.getKey(), table.getValue());
        }
    }

    /** one row of the type's table, then the rows of its entries and multi-basedata fields */
    private static void copyRow(Map<String, Map<String, List<Object>>> tables, DynamicObjectType type, DynamicObject object,
        Object ownerPk, String pkColumn) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(pkColumn, Values.plain(object.getPkValue()));
        if (ownerPk != null) {
            row.put("fid", ownerPk);
            row.put("fseq", object.get("seq"));
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject entryRow : object.getDynamicObjectCollection(property.getName())) {
                    if (property.getAlias() != null) {
                        copyRow(tables, entryRow.getDynamicObjectType(), entryRow, object.getPkValue(), "fentryid");
                    }
                }
            } else if (property instanceof MulBasedataProp && ((MulBasedataProp) property).getTableName() != null) {
                for (DynamicObject value : object.getDynamicObjectCollection(property.getName())) {
                    Map<String, Object> link = new LinkedHashMap<>();
                    link.put("fpkid", Values.plain(value.getPkValue()));
                    link.put("fid", Values.plain(object.getPkValue()));
                    link.put("fbasedataid", Values.plain(value.get("fbasedataid")));
                    add(tables, ((MulBasedataProp) property).getTableName(), link);
                }
            } else if (property instanceof FieldProp && property.getAlias() != null
                && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                row.put(property.getAlias().toLowerCase(), Values.plain(object.get(property.getName())));
            }
        }
        String table = type.getAlias();
        if (table != null) {
            add(tables, table, row);
        }
    }

    private static void add(Map<String, Map<String, List<Object>>> tables, String table, Map<String, Object> row) {
        Map<String, List<Object>> columns = tables.computeIfAbsent(table.toLowerCase(), k -> new LinkedHashMap<>());
        int size = columns.isEmpty() ? 0 : columns.values().iterator().next().size();
        for (String column : row.keySet()) {
            columns.computeIfAbsent(column, k -> new ArrayList<>(java.util.Collections.nCopies(size, null)));
        }
        for (Map.Entry<String, List<Object>> column : columns.entrySet()) {
            column.getValue().add(row.get(column.getKey()));
        }
    }

    private static void createAndFill(Connection connection, String table, Map<String, List<Object>> columns)
        throws SQLException {
        StringBuilder create = new StringBuilder("create table ").append(table).append(" (");
        StringBuilder insert = new StringBuilder("insert into ").append(table).append(" values (");
        int count = 0;
        for (Map.Entry<String, List<Object>> column : columns.entrySet()) {
            create.append(count == 0 ? "" : ", ").append(column.getKey()).append(' ').append(sqlType(column.getValue()));
            insert.append(count == 0 ? "?" : ", ?");
            count++;
        }
        try (PreparedStatement statement = connection.prepareStatement(create.append(')').toString())) {
            statement.execute();
        }
        int rows = columns.values().iterator().next().size();
        try (PreparedStatement statement = connection.prepareStatement(insert.append(')').toString())) {
            for (int r = 0; r < rows; r++) {
                int c = 1;
                for (List<Object> values : columns.values()) {
                    Object value = values.get(r);
                    statement.setObject(c++, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /** BIGINT where every value is a whole number, TIMESTAMP for dates, else text */
    private static String sqlType(List<Object> values) {
        boolean numbers = true;
        boolean dates = true;
        for (Object value : values) {
            if (value != null) {
                numbers &= value instanceof Long || value instanceof Integer || String.valueOf(value).matches("-?\\d{1,18}");
                dates &= value instanceof Date;
            }
        }
        return dates && !values.stream().allMatch(v -> v == null) ? "TIMESTAMP" : numbers ? "BIGINT" : "VARCHAR";
    }

    private SqlStore() {
    }
}
