/*
 * Stand-in for the Cosmic workflow engine's kd.bos.servicehelper.workflow.WorkflowServiceHelper.
 * The engine is not rebuilt: its state is kept as ordinary data that a caller seeds and reads.
 * - Process models: entity "wf_processmodel" rows (entitynumber, operation, process = a WFProcess,
 *   elements = the List<WFFlowElement> of the model, the first one the start node); each call
 *   hands out a copy.
 * - Approval records: entity "wf_approvalrecord" rows (businesskey = the bill id, processinsid,
 *   activityid = the node id, groupdecisiontype, result, message, userid, formattime), written by
 *   the decisions a caller reports and by whoever seeds them.
 * Holds only the members this project calls.
 */
package kd.bos.servicehelper.workflow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.Rows;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkflowServiceHelper {
    public static final String PROCESS_MODEL = "wf_processmodel";
    public static final String APPROVAL_RECORD = "wf_approvalrecord";

    public static WFProcess getProcessInfo(DynamicObject bill, String operation) {
        DynamicObject model = model(bill, operation);
        if (model == null) {
            return null;
        }
        WFProcess process = copy((WFProcess) model.get("process"));
        LocaleString billName = bill.getDataEntityType().getDisplayName();
        process.setEntraBill(bill.getDataEntityType().getName(), billName == null ? null : billName.getLocaleValue(),
            String.valueOf(bill.getPkValue()));
        return process;
    }

    @SuppressWarnings("unchecked")
    public static List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
        DynamicObject model = model(bill, operation);
        return model == null ? null : copy((List<WFFlowElement>) model.get("elements"));
    }

    /**
     * the decision taken on an HR activity node of a running process (approve, reject, terminate,
     * transfer): kept as an approval record of the bill; refused without a process instance
     */
    public static void completeHRActivityTask(String businessKey, Long processInsId, String nodeId, Long userId,
        String decisionType, String result, String message) {
        if (processInsId == null || processInsId == 0L) {
            throw new KDBizException("流程实例不存在，节点 " + nodeId);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(APPROVAL_RECORD);
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("businesskey", businessKey);
        record.set("processinsid", processInsId);
        record.set("activityid", nodeId);
        record.set("groupdecisiontype", decisionType);
        record.set("result", result);
        record.set("message", message);
        record.set("userid", userId);
        record.set("formattime", System.currentTimeMillis());
        helper.saveOne(record);
    }

    /** the approval records of a bill, in time order, one group a record */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<DynamicObject> rows = MemoryStore.get().query(APPROVAL_RECORD,
            new QFilter[] {new QFilter("businesskey", "=", businessKey)});
        Rows.sort(rows, "formattime");
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        for (DynamicObject row : rows) {
            IApprovalRecordItem item = new IApprovalRecordItem() {
                public String getActivityId() {
                    return row.getString("activityid");
                }

                public String getMessage() {
                    return row.getString("message");
                }

                public String getResult() {
                    return row.getString("result");
                }

                public Long getFormatTime() {
                    return row.getLong("formattime");
                }
            };
            groups.add(new IApprovalRecordGroup() {
                public String getGroupDecisionType() {
                    return row.getString("groupdecisiontype");
                }

                public List<IApprovalRecordItem> getChildren() {
                    return Collections.singletonList(item);
                }
            });
        }
        return groups;
    }

    private static DynamicObject model(DynamicObject bill, String operation) {
        List<DynamicObject> models = MemoryStore.get().query(PROCESS_MODEL, new QFilter[] {
            new QFilter("entitynumber", "=", bill.getDataEntityType().getName()), new QFilter("operation", "=", operation)});
        return models.isEmpty() ? null : models.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject((Serializable) value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
