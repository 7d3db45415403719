/*
 * Aggregates one role-initialization run under an id. It holds five lists of parsed models (roles,
 * function items, dimensions, data ranges and field permissions), an include-sub flag and a String
 * set. The Long constructor creates the five lists so callers can append through the getters,
 * while the no-argument constructor leaves them null.
 */
package kd.hr.hrcs.common.model.perminit;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class PermRoleInitRecord implements Serializable {
    private static final long serialVersionUID = -8970874628066053382L;

    private Long id;
    private boolean includeSub;

    private List<RoleInitModel> roleInitModelList;

    private List<FunctionItemInitModel> functionItemInitModelList;

    private List<DimInitModel> dimInitModelList;
    private List<DataRangeInitModel> dataRangeInitModelList;

    private List<FieldPermInitModel> fieldPermInitModelList;

    /**
     * Neither constructor creates this set, so it stays null until setErrorRoleSet supplies one.
     * Adding to it before then throws NullPointerException.
     */
    private Set<String> errorRoleSet;

    /**
     * Leaves all five lists and errorRoleSet null.
     */
    public PermRoleInitRecord() {

    }

    /**
     * Each list starts empty with a Guava capacity hint of 16. The getters return these lists by
     * reference, so rows added through a getter land in this record.
     */
    public PermRoleInitRecord(Long id) {
        this.id = id;
        this.roleInitModelList = Lists.newArrayListWithExpectedSize(16);
        this.functionItemInitModelList = Lists.newArrayListWithExpectedSize(16);
        this.dimInitModelList = Lists.newArrayListWithExpectedSize(16);
        this.dataRangeInitModelList = Lists.newArrayListWithExpectedSize(16);
        this.fieldPermInitModelList = Lists.newArrayListWithExpectedSize(16);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<RoleInitModel> getRoleInitModelList() {
        return roleInitModelList;
    }

    public void setRoleInitModelList(List<RoleInitModel> roleInitModelList) {
        this.roleInitModelList = roleInitModelList;
    }

    public List<FunctionItemInitModel> getFunctionItemInitModelList() {
        return functionItemInitModelList;
    }

    public void setFunctionItemInitModelList(List<FunctionItemInitModel> functionItemInitModelList) {
        this.functionItemInitModelList = functionItemInitModelList;
    }

    public List<DimInitModel> getDimInitModelList() {
        return dimInitModelList;
    }

    public void setDimInitModelList(List<DimInitModel> dimInitModelList) {
        this.dimInitModelList = dimInitModelList;
    }

    public List<DataRangeInitModel> getDataRangeInitModelList() {
        return dataRangeInitModelList;
    }

    public void setDataRangeInitModelList(List<DataRangeInitModel> dataRangeInitModelList) {
        this.dataRangeInitModelList = dataRangeInitModelList;
    }

    public List<FieldPermInitModel> getFieldPermInitModelList() {
        return fieldPermInitModelList;
    }

    public void setFieldPermInitModelList(List<FieldPermInitModel> fieldPermInitModelList) {
        this.fieldPermInitModelList = fieldPermInitModelList;
    }

    /**
     * Exposed as isIncludeSub here, whereas PermInitRecord names its getter getIncludeSub.
     */
    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Set<String> getErrorRoleSet() {
        return errorRoleSet;
    }

    public void setErrorRoleSet(Set<String> errorRoleSet) {
        this.errorRoleSet = errorRoleSet;
    }
}
