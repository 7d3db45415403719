package kd.hr.hrcs.opplugin;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Rows the tests seed into the store, and the messages of an operation.
 */
final class TestData {

    /** a stored row of the entity with the given name/value pairs */
    static DynamicObject save(String entity, Object... nameValues) {
        // Arguments are read as name, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(row);
        return row;
    }

    /** the error and validation messages of a result, joined by | */
    static String messages(OperationResult result) {
        // Errors and validation messages come together in the result's order.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    private TestData() {
    }
}
