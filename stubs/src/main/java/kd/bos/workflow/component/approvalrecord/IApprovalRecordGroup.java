/*
 * Stand-in for the Cosmic workflow interface kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup:
 * a group of approval records with its decision type. Holds only the members this project calls.
 */
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
