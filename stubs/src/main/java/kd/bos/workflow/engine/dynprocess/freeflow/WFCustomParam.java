/*
 * Stand-in for the Cosmic workflow class kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam: a
 * custom parameter of a node (an HR activity node carries its activity id as one).
 * Holds only the members this project calls.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFCustomParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    public WFCustomParam(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
