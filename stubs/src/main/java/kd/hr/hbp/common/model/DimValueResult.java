/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.DimValueResult: all values of a
 * dimension, or those a user has. Holds only the members this project calls.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DimValueResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasAllPerm;
    private final Set<String> values;

    public DimValueResult(boolean hasAllPerm) {
        this(hasAllPerm, new HashSet<>());
    }

    public DimValueResult(boolean hasAllPerm, Set<String> values) {
        this.hasAllPerm = hasAllPerm;
        this.values = values;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Set<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return hasAllPerm ? "all" : values.toString();
    }
}
