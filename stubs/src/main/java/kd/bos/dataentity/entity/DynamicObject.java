/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.entity.DynamicObject:
 * a data object holding its values by property name. Dotted names walk references and entries
 * (the first row of an entry); "x_id" reads the id of basedata "x"; a basedata value may be a
 * DynamicObject or a raw id. Holds only the members this project calls.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.stub.MemoryStore;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? EntityMetadataCache.openType("") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equalsIgnoreCase(rest) ? head : null;
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            return getDynamicObjectCollection(name);
        }
        if (key.endsWith("_id")) {
            Object base = values.get(key.substring(0, key.length() - 3));
            return base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : base;
        }
        return null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        String key = key(name);
        IDataEntityProperty property = type.getProperty(name);
        if (key.endsWith("_id")
            && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            key = key.substring(0, key.length() - 3);
        } else if (property instanceof MuliLangTextProp && value instanceof String) {
            value = new OrmLocaleValue((String) value);
        }
        values.put(key, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return String.valueOf(value);
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : String.valueOf(value));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(String.valueOf(value).trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** a raw id of a declared basedata field is looked up in the store */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        IDataEntityProperty property = type.getProperty(name);
        DynamicObject found = property instanceof BasedataProp
            ? MemoryStore.get().loadOne(((BasedataProp) property).getBaseEntityId(), value) : null;
        if (found == null) {
            found = new DynamicObject(property instanceof BasedataProp
                ? ((BasedataProp) property).getComplexType() : null);
            found.setPkValue(value);
        }
        return found;
    }

    /** an entry (or multi-basedata) collection is made on first use */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = key(name);
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        IDataEntityProperty property = type.getProperty(name);
        DynamicObjectType itemType;
        if (property instanceof EntryProp) {
            itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        } else if (property instanceof MulBasedataProp) {
            itemType = ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
        } else {
            itemType = EntityMetadataCache.openType(name);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(key, rows);
        return rows;
    }

    /** stand-in internal: the values by (lower-case) property name */
    public Map<String, Object> valueMap() {
        return values;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
