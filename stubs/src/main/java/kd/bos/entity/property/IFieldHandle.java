/*
 * Stand-in for the Cosmic platform interface kd.bos.entity.property.IFieldHandle: a property that is
 * a field. Holds only the members this project calls.
 */
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isSysField();
}
