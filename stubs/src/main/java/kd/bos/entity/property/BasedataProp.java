/*
 * Stand-in for the Cosmic platform class kd.bos.entity.property.BasedataProp: a reference to a
 * record of another entity. Holds only the members this project calls.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** the type of the referenced entity */
    public MainEntityType getComplexType() {
        return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public boolean isFromSampleMaster(IDataEntityProperty property) {
        return property instanceof BasedataProp && baseEntityId != null
            && baseEntityId.equals(((BasedataProp) property).getBaseEntityId());
    }
}
