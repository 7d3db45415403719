/*
 * Acts as the host. It sets the request context, saves an activity scheme and a bill, and saves a
 * workflow model for the bill's submit operation. It then calls the activity service by method
 * name, which finds the scheme, generates a task, consents to it and reads the task back, and
 * finally runs the save operation of a custom function. Each step prints its result.
 */
package kd.hr.hrcs.example;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFVariable;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Does the host's part: sets the request context, seeds an activity scheme and a bill with its
 * workflow model, then calls the services by name as the platform would.
 */
public class HostExample {

    /**
     * Dispatches to IHRCSActivityService by method name. The result comes back as Object, so each
     * caller casts it to the type it expects, and a wrong cast fails with ClassCastException.
     */
    private static Object activityService(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSActivityService", method, args);
    }

    public static void main(String[] args) {
        // The context is put on the current thread before any save or service call, so they all
        // run as user 100.
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        RequestContext.set(context);

        // the activity scheme S1 version 1 with activity 501
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = schemes.generateEmptyDynamicObject();
        scheme.set("number", "S1");
        scheme.set("version", "1");
        DynamicObject entry = scheme.getDynamicObjectCollection("actschemeentry").addNew();
        entry.set("activity", 501L);
        entry.getDynamicObjectCollection("actinfo").addNew().set("tasktheme", "入职办理");
        schemes.saveOne(scheme);

        // the bill and the model of its submit workflow: start -> HR activity node of activity 501
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hom_onbrdbill");
        bill.set("billno", "ONB-0001");
        new HRBaseServiceHelper("hom_onbrdbill").saveOne(bill);
        WFProcess process = new WFProcess();
        process.setName(new LocaleString("入职流程"));
        // The value holds S1 and 1, the number and version of the scheme saved above.
        process.getVariables().add(new WFVariable("hr_scheme", "活动方案", "String", "S1$$1"));
        WFFlowNode start = new WFFlowNode();
        start.setId("start");
        start.setType("StartSignalEvent");
        WFAuditTask node = new WFAuditTask();
        node.setId("node1");
        node.setType("HRActivity");
        // The node's custom parameter is the text form of activity 501, the same id given to the
        // scheme entry.
        node.getCustomParams().add(new WFCustomParam("501"));
        start.getNextNodes().add(node);
        HRBaseServiceHelper models = new HRBaseServiceHelper("wf_processmodel");
        DynamicObject model = models.generateEmptyDynamicObject();
        model.set("entitynumber", "hom_onbrdbill");
        model.set("operation", "submit");
        model.set("process", process);
        // The start node links to node1 through its next nodes, and elements lists both nodes of
        // the model.
        model.set("elements", Arrays.asList(start, node));
        models.saveOne(model);

        Map<?, ?> found = (Map<?, ?>) activityService("getActivitySchemeFromWorkflow", bill, "id,number");
        System.out.println("scheme of the bill's workflow: " + found.get("success"));
        // The arguments S1, 1 and 501 match the saved scheme and entry. The bill's key is passed
        // as text, and 200 also appears as the second argument of consentTask below.
        OperationResult created = (OperationResult) activityService("generateActivityTask", 100L,
            String.valueOf(bill.getPkValue()), "ONB-0001", "hom_onbrdbill", null, null, null, null, 1L, 2L, 3L,
            "S1", "1", 501L, new Long[] {200L});
        // The first saved key is taken; if nothing was saved, get(0) throws
        // IndexOutOfBoundsException.
        Long taskId = (Long) created.getSuccessPkIds().get(0);
        System.out.println("created task " + taskId);
        OperationResult consented = (OperationResult) activityService("consentTask", taskId, 200L, "同意");
        System.out.println("consent: " + consented);
        // Only taskstatus is selected, so that is the only field read afterwards.
        DynamicObject task = (DynamicObject) activityService("getActivityInsById", "taskstatus", taskId);
        System.out.println("task status: " + task.getString("taskstatus"));

        // an operation: save a custom function through its validator
        DynamicObject function = BusinessDataServiceHelper.newDynamicObject("hrcs_function");
        function.set("number", "double");
        function.set("name", "加倍");
        function.set("define", "twice");
        function.set("funcdatatype", "Integer");
        // The method name twice and the return type Integer match define and funcdatatype above;
        // the body returns 42.
        function.set("funcexp", "public Integer twice() {\n    return 2 * 21;\n}");
        OperationResult saved = OperationServiceHelper.executeOperate("save", "hrcs_function",
            new DynamicObject[] {function}, OperateOption.create());
        System.out.println("save function: " + saved);
    }
}
