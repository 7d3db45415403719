/*
 * Stand-in for the Cosmic platform class kd.bos.entity.property.LongProp.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }
}
