/*
 * Stand-in for the Cosmic platform class kd.bos.entity.MainEntityType: the type of an entity.
 * Holds only the members this project calls.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** this entity and all its entries (at every level), by name */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    /** the fields of this entity and of its entries, by name */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    private static void collectEntries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntityType entryType = (EntityType) ((EntryProp) property).getItemType();
                all.put(entryType.getName(), entryType);
                collectEntries(entryType, all);
            }
        }
    }
}
