/*
 * Stand-in for the Cosmic platform class kd.bos.entity.property.MulBasedataProp: a multi-select
 * basedata field, whose rows hold the referenced record in "fbasedataid".
 * Holds only the members this project calls.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends FieldProp {
    private String baseEntityId;
    private String tableName;
    private EntryType itemType;

    public MulBasedataProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** the table of the rows */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            itemType = new EntryType(getName());
            LongProp pk = new LongProp();
            pk.setName("pkid");
            itemType.addProperty(pk);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setAlias("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            itemType.addProperty(ref);
        }
        return itemType;
    }
}
