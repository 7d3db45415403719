/*
 * Stand-in for the Cosmic workflow class kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask:
 * an audit node (an HR activity node is one, type "HRActivity").
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFAuditTask extends WFFlowNode {
    private static final long serialVersionUID = 1L;
}
