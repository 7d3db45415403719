/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.AuthorizedStructResult: all structure
 * projects, or the ids of those a user may see. Holds only the members this project calls.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

public class AuthorizedStructResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasAllPerm;
    private final List<Long> structProjectIds;

    public AuthorizedStructResult(boolean hasAllPerm, List<Long> structProjectIds) {
        this.hasAllPerm = hasAllPerm;
        this.structProjectIds = structProjectIds;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public List<Long> getStructProjectIds() {
        return structProjectIds;
    }

    @Override
    public String toString() {
        return hasAllPerm ? "all" : String.valueOf(structProjectIds);
    }
}
