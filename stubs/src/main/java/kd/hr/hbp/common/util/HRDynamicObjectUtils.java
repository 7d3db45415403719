/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.util.HRDynamicObjectUtils.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;

public class HRDynamicObjectUtils {

    /** copies every value but the pk (entries and references deeply) from source to target */
    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObject copy = MemoryStore.copy(source);
        copy.valueMap().remove("id");
        target.valueMap().putAll(copy.valueMap());
    }
}
