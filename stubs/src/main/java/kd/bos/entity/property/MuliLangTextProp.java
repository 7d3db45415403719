/*
 * Stand-in for the Cosmic platform class kd.bos.entity.property.MuliLangTextProp.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
    }
}
