/*
 * Stand-in for the Cosmic workflow class kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement:
 * an element of a process model. Holds only the members this project calls.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class WFFlowElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private LocaleString name;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
