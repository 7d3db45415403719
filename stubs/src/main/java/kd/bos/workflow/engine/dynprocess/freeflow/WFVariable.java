/*
 * Stand-in for a variable of a Cosmic workflow process model (the hr_scheme variable names the
 * activity scheme as number$$version).
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFVariable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String type;
    private final Object defaultValue;

    public WFVariable(String name, String description, String type, Object defaultValue) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
