/*
 * Carries one imported row that gives a user, a file org and a role a validity window, a
 * bucaFuncId, a list of org range ids and a list of DimValueBean values. It also holds a row
 * number and an error message. Only the custom-enable flag has a derived form: getCustomEnableStr
 * renders it as "1" or "0". Every other accessor returns the stored value unchanged.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ImportUserDimModel implements Serializable {
	private static final long serialVersionUID = -8715764449087671082L;

	private Long userId;

	private Long fileOrgId;

	private String roleId;

	/**
	 * Date is mutable, and the setters keep the caller's instance. If that Date is changed later,
	 * this window changes too. The class does not compare validStart with validEnd.
	 */
	private Date validStart;

	private Date validEnd;

	private String errorMsg;

	/**
	 * Defaults to false.
	 */
	private boolean isCustomEnable;

	private Long bucaFuncId;

	private List<Long> orgRangeList;

	private List<DimValueBean> dimValues;

	private int rowNum;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getFileOrgId() {
		return fileOrgId;
	}

	public void setFileOrgId(Long fileOrgId) {
		this.fileOrgId = fileOrgId;
	}


	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public Date getValidStart() {
		return validStart;
	}

	public void setValidStart(Date validStart) {
		this.validStart = validStart;
	}

	public Date getValidEnd() {
		return validEnd;
	}

	public void setValidEnd(Date validEnd) {
		this.validEnd = validEnd;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean getCustomEnable() {
		return isCustomEnable;
	}

	/**
	 * Example: after setCustomEnable(true) this returns "1". With the default false, it returns
	 * "0".
	 */
	public String getCustomEnableStr() {
		return isCustomEnable ? "1" : "0";
	}

	public void setCustomEnable(boolean customEnable) {
		isCustomEnable = customEnable;
	}

	public Long getBucaFuncId() {
		return bucaFuncId;
	}

	public void setBucaFuncId(Long bucaFuncId) {
		this.bucaFuncId = bucaFuncId;
	}

	public List<Long> getOrgRangeList() {
		return orgRangeList;
	}

	public void setOrgRangeList(List<Long> orgRangeList) {
		this.orgRangeList = orgRangeList;
	}

	public List<DimValueBean> getDimValues() {
		return dimValues;
	}

	public void setDimValues(List<DimValueBean> dimValues) {
		this.dimValues = dimValues;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
}
