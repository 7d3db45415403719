/*
 * Stand-in for the Cosmic workflow class kd.bos.workflow.bpmn.model.CustomParam: a custom parameter
 * of a process node; the built-in one of an HR activity node carries the activity id.
 * Holds only the members this project calls.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

public class CustomParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String value;
    private final boolean builtIn;

    public CustomParam(String id, String name, String value, boolean builtIn) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.builtIn = builtIn;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }
}
