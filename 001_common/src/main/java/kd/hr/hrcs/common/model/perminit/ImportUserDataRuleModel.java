/*
 * Carries one imported row that ties a user, a file org and a role to a data rule on an app
 * entity, together with the list of permItem ids it covers. It also holds a row number and an
 * error message. Every member is a stored property, and nothing is checked or computed.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;

public class ImportUserDataRuleModel implements Serializable {
	/**
	 * Fixed serial id, needed to keep earlier serialized instances readable.
	 */
	private static final long serialVersionUID = 1897148476377642207L;

	private Long userId;

	private Long fileOrgId;

	private String roleId;

	private String errorMsg;

	private String appId;

	private String entityNumber;

	/**
	 * Null until set. The setter keeps the caller's list reference rather than a copy, so
	 * additions made through getPermItemList change this model's list.
	 */
	private List<String> permItemList;

	private Long dataRuleId;

	/**
	 * Primitive int, so it defaults to 0 when no row number is set.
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

	public List<String> getPermItemList() {
		return permItemList;
	}

	public void setPermItemList(List<String> permItemList) {
		this.permItemList = permItemList;
	}

	public Long getDataRuleId() {
		return dataRuleId;
	}

	public void setDataRuleId(Long dataRuleId) {
		this.dataRuleId = dataRuleId;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
}
