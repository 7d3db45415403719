/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.AuthorizedOrgResultWithSub: all admin
 * orgs, or the orgs a user may see, each with whether its sub-orgs are included.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizedOrgResultWithSub implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;
    private final Map<Long, Boolean> hasPermOrgsWithSub;

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, Map<Long, Boolean> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub == null ? new LinkedHashMap<>() : hasPermOrgsWithSub;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    /** org id -> whether its sub-orgs are included */
    public Map<Long, Boolean> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }

    @Override
    public String toString() {
        return hasAllOrgPerm ? "all" : hasPermOrgsWithSub.toString();
    }
}
