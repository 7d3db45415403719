/*
 * Stand-in for the Cosmic platform class kd.bos.entity.property.TextProp.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
    }
}
