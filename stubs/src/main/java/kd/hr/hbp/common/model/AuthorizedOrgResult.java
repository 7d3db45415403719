/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.AuthorizedOrgResult: all admin orgs, or
 * the ids of those a user may see. Holds only the members this project calls.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    @Override
    public String toString() {
        return hasAllOrgPerm ? "all" : hasPermOrgs.toString();
    }
}
