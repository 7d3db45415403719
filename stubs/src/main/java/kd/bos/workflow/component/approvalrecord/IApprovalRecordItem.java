/*
 * Stand-in for the Cosmic workflow interface kd.bos.workflow.component.approvalrecord.IApprovalRecordItem:
 * one approval record of a process node. Holds only the members this project calls.
 */
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    /** the node id */
    String getActivityId();

    String getMessage();

    String getResult();

    Long getFormatTime();
}
