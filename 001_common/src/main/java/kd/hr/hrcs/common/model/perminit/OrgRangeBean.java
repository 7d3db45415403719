/*
 * Pairs an org id with a bucaFuncId and an include-sub flag, as a plain serializable value with no
 * logic of its own.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

public class OrgRangeBean implements Serializable {
	private static final long serialVersionUID = 1795166628385431552L;
	private Long bucaFuncId;
	private Long orgId;
	private boolean includeSub;

	public OrgRangeBean() {

	}

	/**
	 * includeSub is a Boolean unboxed into the primitive field, so passing null throws
	 * NullPointerException here.
	 */
	public OrgRangeBean(Long bucaFuncId, Long orgId, Boolean includeSub) {
		this.bucaFuncId = bucaFuncId;
		this.orgId = orgId;
		this.includeSub = includeSub;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public boolean getIncludeSub() {
		return includeSub;
	}

	public void setIncludeSub(boolean includeSub) {
		this.includeSub = includeSub;
	}

	public Long getBucaFuncId() {
		return bucaFuncId;
	}

	public void setBucaFuncId(Long bucaFuncId) {
		this.bucaFuncId = bucaFuncId;
	}
}
