/*
 * Stand-in for the Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityType.
 * Holds only the members this project calls.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();
}
