/*
 * Part of the platform stand-in (no platform class): raw SQL on an in-memory H2 database. Before each
 * statement every table that a descriptor on the class path (metadata/*.json) names is created with
 * the descriptor's columns, and the stored rows of its entity are copied into it: the main table (fid
 * and the field columns), entry tables (fentryid, fid of the owner, fseq and the field columns) and
 * multi-basedata tables (fpkid, fid of the owner, fbasedataid). A table with no stored rows is empty.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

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
        // Each call builds a new in-memory H2 database, copies the stored rows into it, and loses
        // it when the connection closes. Each query therefore sees the store as it is at that
        // moment, whereas the platform runs the SQL against its configured database.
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

    private static void copyStore(Connection connection) throws SQLException, IOException {
        Map<String, Map<String, List<Object>>> tables = new LinkedHashMap<>();
        for (String entity : descriptors()) {
            declare(tables, EntityMetadataCache.getDataEntityType(entity), false);
        }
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

    /** the entity names of the descriptors metadata/<name>.json on the class path, in folders and jars */
    private static Set<String> descriptors() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> folders = Thread.currentThread().getContextClassLoader().getResources("metadata");
        for (URL folder : Collections.list(folders)) {
            if ("jar".equals(folder.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) folder.openConnection()).getJarFile().entries())) {
                    names.add(entry.getName());
                }
            } else {
                String[] files = new File(folder.getPath()).list();
                Arrays.stream(files == null ? new String[0] : files).forEach(file -> names.add("metadata/" + file));
            }
        }
        Set<String> entities = new LinkedHashSet<>();
        for (String name : names) {
            if (name.matches("metadata/[^/]+\\.json")) {
                entities.add(name.substring("metadata/".length(), name.length() - ".json".length()));
            }
        }
        return entities;
    }

    /** the tables of the type, its entries and multi-basedata fields, with their columns and no rows */
    private static void declare(Map<String, Map<String, List<Object>>> tables, DynamicObjectType type, boolean entry) {
        List<String> columns = new ArrayList<>(entry ? Collections.singletonList("fid") : Collections.emptyList());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                declare(tables, ((EntryProp) property).getDynamicCollectionItemPropertyType(), true);
            } else if (property instanceof MulBasedataProp && ((MulBasedataProp) property).getTableName() != null) {
                columns(tables, ((MulBasedataProp) property).getTableName(), Arrays.asList("fpkid", "fid", "fbasedataid"));
            } else if (property instanceof FieldProp && property.getAlias() != null) {
                columns.add(property.getAlias().toLowerCase());
            }
        }
        if (type.getAlias() != null) {
            columns(tables, type.getAlias(), columns);
        }
    }

    private static void columns(Map<String, Map<String, List<Object>>> tables, String table, List<String> names) {
        Map<String, List<Object>> columns = tables.computeIfAbsent(table.toLowerCase(), k -> new LinkedHashMap<>());
        names.forEach(name -> columns.computeIfAbsent(name, k -> new ArrayList<>()));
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
            columns.computeIfAbsent(column, k -> new ArrayList<>(Collections.nCopies(size, null)));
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

    /** BIGINT where every value is a whole number, TIMESTAMP for dates, else (and with no value) text */
    private static String sqlType(List<Object> values) {
        // Column types are guessed from the stored values, not taken from the entity's field
        // types. A column of digit-only strings such as "00123" becomes BIGINT and loses its
        // leading zeros, and a column with no values becomes VARCHAR.
        boolean numbers = true;
        boolean dates = true;
        for (Object value : values) {
            if (value != null) {
                numbers &= value instanceof Long || value instanceof Integer || String.valueOf(value).matches("-?\\d{1,18}");
                dates &= value instanceof Date;
            }
        }
        boolean none = values.stream().allMatch(v -> v == null);
        return none ? "VARCHAR" : dates ? "TIMESTAMP" : numbers ? "BIGINT" : "VARCHAR";
    }

    private SqlStore() {
    }
}
