package kd.hr.hrcs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Rows the tests seed into the store.
 */
final class TestData {

    /** a stored row of the entity with the given name/value pairs */
    static DynamicObject save(String entity, Object... nameValues) {
        // The same object that was stored is returned, so callers can use its key or pass it as a
        // reference.
        DynamicObject row = fill(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
        new HRBaseServiceHelper(entity).saveOne(row);
        return row;
    }

    static DynamicObject fill(DynamicObject row, Object... nameValues) {
        // Arguments are name/value pairs. An odd count throws on the last name, and a non-String
        // name throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    private TestData() {
    }
}
