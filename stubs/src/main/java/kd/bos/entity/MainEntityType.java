/*
 * Stand-in for the Cosmic platform class kd.bos.entity.MainEntityType: the type of an entity, with the
 * types of its operations as its descriptor declares them. Holds only the members this project calls.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> operationTypes = new LinkedHashMap<>();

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

    /** the type of the operation (save, delete, enable, disable, ...): as declared, else its own key */
    public String getOperationType(String operateKey) {
        return operationTypes.getOrDefault(operateKey, operateKey);
    }

    public void setOperationType(String operateKey, String operationType) {
        operationTypes.put(operateKey, operationType);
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
