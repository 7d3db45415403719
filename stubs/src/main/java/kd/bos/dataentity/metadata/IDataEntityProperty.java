/*
 * Stand-in for the Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityProperty.
 * Holds only the members this project calls.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    /** the column name */
    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
