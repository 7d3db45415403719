/*
 * Stand-in for the Cosmic workflow class kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode: a
 * node of a process graph with its next nodes, custom parameters and ext props. Equality is
 * identity. Holds only the members this project calls.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFFlowNode extends WFFlowElement {
    private static final long serialVersionUID = 1L;

    private final List<WFFlowNode> nextNodes = new ArrayList<>();
    private final List<WFCustomParam> customParams = new ArrayList<>();
    private Map<String, Object> extProps = new HashMap<>();

    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }

    public List<WFCustomParam> getCustomParams() {
        return customParams;
    }

    public Map<String, Object> getExtProps() {
        return extProps;
    }

    public void setExtProps(Map<String, Object> extProps) {
        this.extProps = extProps;
    }
}
