/*
 * Aggregates the data collected for one initialization record under an id. It holds four lists of
 * imported user rows (dimension, data rule, Bd data rule and field), an include-sub flag, a map
 * from String keys to OrgRangeBean lists, and a String-to-String map. Callers fill the lists
 * through the live references the getters return. For that reason, only the Long constructor
 * readies a record for appending rows.
 */
package kd.hr.hrcs.common.model.perminit;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PermInitRecord implements Serializable {
	private static final long serialVersionUID = -8970874628066053381L;

	private Long id;
	/**
	 * False under both constructors until setIncludeSub runs.
	 */
	private boolean includeSub;

	private List<ImportUserDimModel> userDimModelList;

	private List<ImportUserDataRuleModel> userDataRuleModelList;

	private List<ImportUserBdDataRuleModel> userBdDataRuleModelList;

	private List<ImportUserFieldModel> userFieldModelList;

	private Map<String, List<OrgRangeBean>> roleOrgRangeMap;

	private Map<String, String> sysUserRoleIdMap;

	/**
	 * Leaves every list and both maps null, so the getters return null until the setters supply
	 * values.
	 */
	public PermInitRecord() {
	}

	/**
	 * Creates the four row lists empty. Guava's expected size of 16 is only a capacity hint, not a
	 * limit. roleOrgRangeMap and sysUserRoleIdMap stay null until their setters run.
	 */
	public PermInitRecord(Long id) {
		this.id = id;
		this.userDimModelList = Lists.newArrayListWithExpectedSize(16);
		this.userDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
		this.userBdDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
		this.userFieldModelList = Lists.newArrayListWithExpectedSize(16);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<ImportUserDimModel> getUserDimModelList() {
		return userDimModelList;
	}

	public void setUserDimModelList(List<ImportUserDimModel> userDimModelList) {
		this.userDimModelList = userDimModelList;
	}

	public List<ImportUserDataRuleModel> getUserDataRuleModelList() {
		return userDataRuleModelList;
	}

	public void setUserDataRuleModelList(List<ImportUserDataRuleModel> userDataRuleModelList) {
		this.userDataRuleModelList = userDataRuleModelList;
	}

	public List<ImportUserBdDataRuleModel> getUserBdDataRuleModelList() {
		return userBdDataRuleModelList;
	}

	public void setUserBdDataRuleModelList(List<ImportUserBdDataRuleModel> userBdDataRuleModelList) {
		this.userBdDataRuleModelList = userBdDataRuleModelList;
	}

	public List<ImportUserFieldModel> getUserFieldModelList() {
		return userFieldModelList;
	}

	public void setUserFieldModelList(List<ImportUserFieldModel> userFieldModelList) {
		this.userFieldModelList = userFieldModelList;
	}

	public boolean getIncludeSub() {
		return includeSub;
	}

	public void setIncludeSub(boolean includeSub) {
		this.includeSub = includeSub;
	}

	public Map<String, List<OrgRangeBean>> getRoleOrgRangeMap() {
		return roleOrgRangeMap;
	}

	public void setRoleOrgRangeMap(Map<String, List<OrgRangeBean>> roleOrgRangeMap) {
		this.roleOrgRangeMap = roleOrgRangeMap;
	}

	public Map<String, String> getSysUserRoleIdMap() {
		return sysUserRoleIdMap;
	}

	public void setSysUserRoleIdMap(Map<String, String> sysUserRoleIdMap) {
		this.sysUserRoleIdMap = sysUserRoleIdMap;
	}
}
