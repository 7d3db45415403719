/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.DimValueResultWithSub: all values of a
 * dimension, or those a user has, each with whether its subordinates are included.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Map;

public class DimValueResultWithSub implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasAllPerm;
    private final Map<String, Boolean> valuesWithSub;

    public DimValueResultWithSub(boolean hasAllPerm, Map<String, Boolean> valuesWithSub) {
        this.hasAllPerm = hasAllPerm;
        this.valuesWithSub = valuesWithSub;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    /** value -> whether its subordinates are included */
    public Map<String, Boolean> getValuesWithSub() {
        return valuesWithSub;
    }
}
