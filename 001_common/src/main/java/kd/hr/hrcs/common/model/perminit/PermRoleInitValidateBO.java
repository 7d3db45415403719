/*
 * Bundles the validation results of a role initialization: a role error map keyed by Integer, a
 * nested Integer-keyed function item error map, and three validation objects for dimensions, data
 * ranges and field permissions. The constructor also derives errorRoleNumList, five counts in a
 * fixed order that summarize these inputs. There is no no-argument constructor, so every instance
 * gets its counts from that one place.
 */
package kd.hr.hrcs.common.model.perminit;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PermRoleInitValidateBO implements Serializable {
    private static final long serialVersionUID = -8970874628066053394L;

    private Map<Integer, String> roleErrMsgMap;

    private Map<Integer, Map<Integer, String>> functionItemErrMsgMap;

    private DimInitValidateBO dimErrMsgBO;

    private DataRangeInitValidateBO dataRangeInitValidateBO;

    private FieldPermInitValidateBO fieldPermInitValidateBO;

    /**
     * Five entries, fixed at construction and in this order: the roleErrMsgMap size, the function
     * item count, then the sizes of the getAllErrorRoleNumSet results from the dimension, data
     * range and field permission objects.
     */
    private List<Integer> errorRoleNumList;

    public List<Integer> getErrorRoleNumList() {
        return errorRoleNumList;
    }

    public void setErrorRoleNumList(List<Integer> errorRoleNumList) {
        this.errorRoleNumList = errorRoleNumList;
    }

    public FieldPermInitValidateBO getFieldPermInitValidateBO() {
        return fieldPermInitValidateBO;
    }

    public void setFieldPermInitValidateBO(FieldPermInitValidateBO fieldPermInitValidateBO) {
        this.fieldPermInitValidateBO = fieldPermInitValidateBO;
    }

    public DataRangeInitValidateBO getDataRangeInitValidateBO() {
        return dataRangeInitValidateBO;
    }

    public void setDataRangeInitValidateBO(DataRangeInitValidateBO dataRangeInitValidateBO) {
        this.dataRangeInitValidateBO = dataRangeInitValidateBO;
    }

    /**
     * All five arguments must be non-null. Each map and each validation object is dereferenced
     * directly, so a null argument throws NullPointerException.
     */
    public PermRoleInitValidateBO(Map<Integer, String> roleErrMsgMap, Map<Integer, Map<Integer, String>> functionItemErrMsgMap, DimInitValidateBO dimErrMsgBO, DataRangeInitValidateBO dataRangeInitValidateBO, FieldPermInitValidateBO fieldPermInitValidateBO) {
        this.roleErrMsgMap = roleErrMsgMap;
        this.functionItemErrMsgMap = functionItemErrMsgMap;
        this.dimErrMsgBO = dimErrMsgBO;
        this.dataRangeInitValidateBO = dataRangeInitValidateBO;
        this.fieldPermInitValidateBO = fieldPermInitValidateBO;
        this.errorRoleNumList = Lists.newArrayListWithExpectedSize(5);
        this.errorRoleNumList.add(roleErrMsgMap.size());
        int functionItemErrNum = 0;
        // An empty outer map, or one without key 4, leaves the count at 0. Example: for {4: {0:
        // "a", 3: "b", 7: "c"}}, keys 3 and 7 are counted and 0 is not, giving 2. Entries under
        // any other outer key are never counted.
        if (functionItemErrMsgMap.size() > 0) {
            // 统计第4列中行号大于0的错误数
            Map<Integer, String> colMsgMap = functionItemErrMsgMap.get(4);
            if (colMsgMap != null) {
                for (Map.Entry<Integer, String> entry : colMsgMap.entrySet()) {
                    if (entry.getKey() > 0) {
                        functionItemErrNum++;
                    }
                }
            }
        }
        this.errorRoleNumList.add(functionItemErrNum);
        this.errorRoleNumList.add(dimErrMsgBO.getAllErrorRoleNumSet().size());
        this.errorRoleNumList.add(dataRangeInitValidateBO.getAllErrorRoleNumSet().size());
        this.errorRoleNumList.add(fieldPermInitValidateBO.getAllErrorRoleNumSet().size());

    }

    public Map<Integer, String> getRoleErrMsgMap() {
        return roleErrMsgMap;
    }

    /**
     * Replacing a map or validation object through a setter does not recompute errorRoleNumList,
     * which keeps the counts taken by the constructor.
     */
    public void setRoleErrMsgMap(Map<Integer, String> roleErrMsgMap) {
        this.roleErrMsgMap = roleErrMsgMap;
    }

    public Map<Integer, Map<Integer, String>> getFunctionItemErrMsgMap() {
        return functionItemErrMsgMap;
    }

    public void setFunctionItemErrMsgMap(Map<Integer, Map<Integer, String>> functionItemErrMsgMap) {
        this.functionItemErrMsgMap = functionItemErrMsgMap;
    }

    public DimInitValidateBO getDimErrMsgBO() {
        return dimErrMsgBO;
    }

    public void setDimErrMsgBO(DimInitValidateBO dimErrMsgBO) {
        this.dimErrMsgBO = dimErrMsgBO;
    }
}
