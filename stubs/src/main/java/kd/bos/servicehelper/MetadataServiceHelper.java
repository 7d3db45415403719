/*
 * Stand-in for the Cosmic platform class kd.bos.servicehelper.MetadataServiceHelper.
 * Holds only the members this project calls.
 */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
