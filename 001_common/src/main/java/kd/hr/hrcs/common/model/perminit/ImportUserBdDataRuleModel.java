/*
 * Carries one imported row that ties a user, a file org and a role to a data rule on an app entity
 * through a property key and its entity number. It also holds a row number and an error message
 * for that row. All members are plain properties, with no checks or derived values.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

public class ImportUserBdDataRuleModel implements Serializable {
	/**
	 * Fixed serial id. Altering it breaks deserialization of instances already serialized.
	 */
	private static final long serialVersionUID = -4498164973126521856L;

	/**
	 * This is a wrapper Long, so it reads as null until set. The same holds for fileOrgId and
	 * dataRuleId.
	 */
	private Long userId;

	private Long fileOrgId;

	private String roleId;

	private String errorMsg;

	private String appId;

	private String entityNumber;

	private String propKey;

	private String propEntNum;

	private Long dataRuleId;

	/**
	 * This is a primitive int, so a row number that was never set reads as 0, not null.
	 */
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

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}


	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getPropKey() {
		return propKey;
	}

	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}

	public Long getDataRuleId() {
		return dataRuleId;
	}

	public void setDataRuleId(Long dataRuleId) {
		this.dataRuleId = dataRuleId;
	}

	public String getPropEntNum() {
		return propEntNum;
	}

	public void setPropEntNum(String propEntNum) {
		this.propEntNum = propEntNum;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
}
