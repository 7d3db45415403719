/*
 * Stand-in for the Cosmic platform class kd.bos.entity.EntityMetadataCache. Reads the entity
 * descriptor metadata/<name>.json from the class path:
 *   {"name", "displayName", "table", "fields": [...], "entries": [{"name", "displayName", "table", "fields", "entries"}],
 *    "operations": {operation key: its type, e.g. "save"}}
 * a field: {"name", "kind": text|multilang|long|integer|decimal|date|boolean|basedata|mulbasedata|combo,
 *   "displayName", "alias" (column), "sys", "baseEntity" (basedata kinds), "table" (mulbasedata),
 *   "items": [{"value", "name"}] (combo)}.
 * Every type gets "id" (entries also "seq"); a basedata field "x" also gets "x_id".
 * An entity without a descriptor gets an open type that accepts any property.
 * Holds only the members this project calls.
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return CACHE.computeIfAbsent(name, EntityMetadataCache::load);
    }

    /** an open type of the given name: accepts any property */
    public static MainEntityType openType(String name) {
        MainEntityType type = new MainEntityType(name);
        type.setOpen(true);
        return type;
    }

    private static MainEntityType load(String name) {
        JSONObject json = readDescriptor(name);
        if (json == null) {
            return openType(name);
        }
        MainEntityType type = new MainEntityType(name);
        fill(type, json, false);
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, operationType) -> type.setOperationType(key, (String) operationType));
        }
        return type;
    }

    private static JSONObject readDescriptor(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("metadata/" + name + ".json")) {
            return in == null ? null : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the descriptor of " + name, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void fill(EntityType type, JSONObject json, boolean entry) {
        type.setDisplayName(text(json.getString("displayName")));
        type.setAlias(json.getString("table"));
        FieldProp pk = new LongProp();
        pk.setName("id");
        pk.setAlias(entry ? "fentryid" : "fid");
        pk.setSysField(true);
        type.addProperty(pk);
        if (entry) {
            FieldProp seq = new FieldProp("seq", Integer.class);
            seq.setAlias("fseq");
            seq.setSysField(true);
            type.addProperty(seq);
        }
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            addField(type, fields.getJSONObject(i));
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entryJson = entries.getJSONObject(i);
            EntryType entryType = new EntryType(entryJson.getString("name"));
            fill(entryType, entryJson, true);
            EntryProp entryProp = new EntryProp(entryJson.getString("name"), entryType);
            entryProp.setDisplayName(text(entryJson.getString("displayName")));
            entryProp.setAlias(entryJson.getString("table"));
            type.addProperty(entryProp);
        }
    }

    private static void addField(EntityType type, JSONObject json) {
        String kind = json.getString("kind");
        FieldProp field;
        switch (kind) {
            case "text": field = new TextProp(); break;
            case "multilang": field = new MuliLangTextProp(); break;
            case "long": field = new LongProp(); break;
            case "integer": field = new FieldProp(null, Integer.class); break;
            case "decimal": field = new FieldProp(null, BigDecimal.class); break;
            case "date": field = new FieldProp(null, Date.class); break;
            case "boolean": field = new FieldProp(null, Boolean.class); break;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(json.getString("baseEntity"));
                field = basedata;
                break;
            case "mulbasedata":
                MulBasedataProp mulBasedata = new MulBasedataProp();
                mulBasedata.setBaseEntityId(json.getString("baseEntity"));
                mulBasedata.setTableName(json.getString("table"));
                field = mulBasedata;
                break;
            case "combo":
                ComboProp combo = new ComboProp();
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    combo.getComboItems().add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
                }
                field = combo;
                break;
            default: throw new IllegalArgumentException("unknown field kind " + kind + " in " + type.getName());
        }
        field.setName(json.getString("name"));
        field.setDisplayName(text(json.getString("displayName")));
        field.setAlias(json.getString("alias"));
        field.setSysField(json.getBooleanValue("sys"));
        type.addProperty(field);
        if (field instanceof BasedataProp) {
            LongProp id = new LongProp();
            id.setName(field.getName() + "_id");
            type.addProperty(id);
        }
    }

    private static LocaleString text(String value) {
        return value == null ? null : new LocaleString(value);
    }

    private EntityMetadataCache() {
    }
}
