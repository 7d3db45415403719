/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.AuthorizedOrgTeamResult: all org
 * teams, or the ids of those a user may see. Holds only the members this project calls.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

public class AuthorizedOrgTeamResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgTeamPerm;
    private final List<Long> hasPermOrgTeams;

    public AuthorizedOrgTeamResult(boolean hasAllOrgTeamPerm, List<Long> hasPermOrgTeams) {
        this.hasAllOrgTeamPerm = hasAllOrgTeamPerm;
        this.hasPermOrgTeams = hasPermOrgTeams;
    }

    public List<Long> getHasPermOrgTeams() {
        return hasPermOrgTeams;
    }

    @Override
    public String toString() {
        return hasAllOrgTeamPerm ? "all" : String.valueOf(hasPermOrgTeams);
    }
}
