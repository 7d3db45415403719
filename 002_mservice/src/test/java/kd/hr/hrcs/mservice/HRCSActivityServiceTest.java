/*
 * Exercises the activity service end to end through DispatchServiceHelper against the in-memory
 * store. Each test starts from an empty MemoryStore, a request context whose user is ME with trace
 * id trace-1, and scheme S1 version 1 for ACTIVITY. Tasks are created through newTask, then
 * handled, queried, revoked or made to fail. The assertions read back task status codes (10
 * without handlers, 20 with handlers, 30 after consent, 40 after rejection, 50 after termination),
 * handler lists, operation records, workflow approval records, and the exception rows that refused
 * or failed calls leave.
 */
package kd.hr.hrcs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFVariable;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSActivityServiceTest {

    /**
     * ME is the request user set in setUp and the applier of each task newTask creates; HANDLER
     * and OTHER act as handlers in the permission checks.
     */
    private static final long ME = 100L;
    private static final long HANDLER = 200L;
    private static final long OTHER = 201L;
    /**
     * Activity id that seedScheme gives its info entry and seedWorkflow puts on its HRActivity
     * node; the scheme's second entry uses 999 instead.
     */
    private static final long ACTIVITY = 501L;

    /**
     * Calls the service by method name through the dispatcher, so each result must be cast and the
     * arguments must match an overload's parameter order.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSActivityService", method, args);
    }

    /**
     * A reference object carrying only its id, enough for the scheme entry's activity field.
     */
    private static DynamicObject activity(long id) {
        DynamicObject activity = BusinessDataServiceHelper.newDynamicObject("hrcs_activity");
        activity.set("id", id);
        return activity;
    }

    /** a scheme whose entry for the activity has its info and one domain parameter */
    static void seedScheme(String number, String version, long activityId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("number", number);
        scheme.set("version", version);
        DynamicObject entry = scheme.getDynamicObjectCollection("actschemeentry").addNew();
        entry.set("activity", activity(activityId));
        DynamicObject info = entry.getDynamicObjectCollection("actinfo").addNew();
        // The layout id embeds the version, so an answer taken from the wrong scheme version shows
        // a different layout.
        info.set("bindinglayoutid", "layout_" + version);
        info.set("tasktheme", "入职办理");
        info.set("sla", 3);
        // flowparam 2 is what getFlowParam returns for a task of S1 version 1 and ACTIVITY.
        info.set("flowparam", 2);
        DynamicObject param = entry.getDynamicObjectCollection("domainparam").addNew();
        param.set("paramkey", "probation");
        // A second entry for activity 999, with no info, so lookups by activity must pick the
        // right entry while full scheme reads show two entries.
        scheme.getDynamicObjectCollection("actschemeentry").addNew().set("activity", activity(999L));
        helper.saveOne(scheme);
    }

    /**
     * Every task shares the scheme, activity, bound entity hom_bind and layout. The bill id feeds
     * the business id, BILL-id, bind-id and BIND-id, so each bill id gives its own business key in
     * workflow records. A wfProInsId of 0 gives a task whose workflow calls fail.
     */
    private static long newTask(String bizBillId, long wfProInsId, Long... handlers) {
        OperationResult result = (OperationResult) call("generateActivityTask", ME, bizBillId, "BILL-" + bizBillId,
            "hom_onbrdbill", "bind" + bizBillId, "BIND-" + bizBillId, "hom_bind", "layout_1", 11L, wfProInsId, 13L,
            "S1", "1", ACTIVITY, handlers);
        assertTrue(result.isSuccess());
        return (Long) result.getSuccessPkIds().get(0);
    }

    private static DynamicObject task(long id) {
        return new HRBaseServiceHelper("hrcs_activityins").queryOne(id);
    }

    private static List<DynamicObject> stored(String entity) {
        return Arrays.asList(new HRBaseServiceHelper(entity).query(new QFilter[0]));
    }

    @Before
    public void setUp() {
        // Clears rows stored by earlier tests, since counts such as stored(...).size() assume only
        // this test's rows.
        MemoryStore.get().clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(ME);
        // The trace id reappears at the start of exception stack messages in
        // failedCallsAreRecordedWithTheirParameters.
        context.setTraceId("trace-1");
        RequestContext.set(context);
        seedScheme("S1", "1", ACTIVITY);
    }

    @Test
    public void generateActivityTaskStoresTheTaskWithItsHandlers() {
        DynamicObject task = task(newTask("1001", 12L, HANDLER, OTHER));
        assertEquals("20", task.getString("taskstatus"));
        // Handlers come back in the order passed to generateActivityTask.
        assertEquals(Arrays.asList(HANDLER, OTHER), task.getDynamicObjectCollection("handlers").stream()
            .map(h -> h.getLong("fbasedataid")).collect(Collectors.toList()));
        assertEquals("1001", task.getString("bizbillid"));
        assertEquals(ACTIVITY, task.getLong("activity"));
        assertEquals(ME, task.getLong("applier"));

        // The DynamicObject overload takes bill, scheme, activity and applier from the object.
        // With no handlers, the task is stored with status 10, and the applier stays OTHER rather
        // than the request user ME.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("hrcs_activityins");
        dy.set("bizbillid", "1002");
        dy.set("schemenumber", "S1");
        dy.set("schemeversion", "1");
        dy.set("activity", ACTIVITY);
        dy.set("applier", OTHER);
        OperationResult result = (OperationResult) call("generateActivityTask", dy, new Long[0]);
        DynamicObject unassigned = task((Long) result.getSuccessPkIds().get(0));
        assertEquals("10", unassigned.getString("taskstatus"));
        assertEquals(OTHER, unassigned.getLong("applier"));
    }

    @Test
    public void tasksAndOperationRecordsReadBack() {
        long first = newTask("1001", 12L, HANDLER);
        // Same bill and activity as first but created later, so getLatestActivityTask must return
        // this one.
        long latest = newTask("1001", 12L, OTHER);
        // HANDLER handles only first; latest belongs to OTHER.
        assertEquals(1, ((DynamicObjectCollection) call("getActivityTasksByUser", HANDLER)).size());
        DynamicObjectCollection rows = (DynamicObjectCollection) call("getActivityTasks", "id,taskstatus,handlers.fbasedataid",
            new QFilter("bizbillid", "=", "1001"));
        assertEquals(2, rows.size());
        assertEquals(1, ((DynamicObjectCollection) call("getActivityTasks", "id", "hom_onbrdbill", HANDLER, false)).size());
        // No task has the bound entity other_bind, so even with true the result is empty.
        assertEquals(0, ((DynamicObjectCollection) call("getActivityTasks", "id", "hom_onbrdbill", "other_bind", HANDLER, true)).size());
        assertEquals(latest, ((DynamicObject) call("getLatestActivityTask", "1001", ACTIVITY)).getPkValue());
        assertEquals(2, ((DynamicObject[]) call("getActivityInsByBizBillId", "id", "1001")).length);
        assertEquals("BILL-1001", ((DynamicObject) call("getActivityInsById", "biznum", first)).getString("biznum"));
        // Comes from the flowparam 2 seeded on the scheme info for ACTIVITY.
        assertEquals(Integer.valueOf(2), call("getFlowParam", first));
        assertEquals("S1", ((DynamicObject) call("getActivitySchemeByBindBizBillId", "bind1001")).getString("number"));

        // Switching to HANDLER lets the two-argument consentTask act as first's handler.
        RequestContext.get().setCurrUserId(HANDLER);
        call("consentTask", first, "ok");
        DynamicObjectCollection recs = (DynamicObjectCollection) call("getActivityInsOPRecByInsId", first);
        assertEquals(1, recs.size());
        assertEquals("consent", recs.get(0).getString("optype"));
        assertEquals("20", recs.get(0).getString("beforestatus"));
        // The record keeps the status change from 20 to 30 made by the consent.
        assertEquals("30", recs.get(0).getString("afterstatus"));
        assertEquals(Collections.singletonList(recs.get(0).getLong("id")), call("getActivityInsOPRecIdsByInsId", first));
        QFilter byTask = new QFilter("activityins", "=", first);
        assertEquals(1, ((DynamicObjectCollection) call("getActivityInsOPRecColl", "id,operator", byTask, "id desc", 1)).size());
        // With top 0 the array still holds the one record, whose operator is HANDLER, the user who
        // consented.
        DynamicObject[] arr = (DynamicObject[]) call("getActivityInsOPRecArr", "id", byTask, "id", 0);
        assertEquals(HANDLER, arr[0].getLong("operator"));
    }

    @Test
    public void taskActionsChangeStatusRecordAndTellTheWorkflow() {
        long consent = newTask("1001", 12L, HANDLER);
        long reject = newTask("1002", 12L, HANDLER);
        long terminate = newTask("1003", 12L, HANDLER);
        long transfer = newTask("1004", 12L, HANDLER);
        // Has no handlers until assignTask adds two, after which its status is 20.
        long assign = newTask("1005", 12L);
        long toNode = newTask("1006", 12L, HANDLER);

        // The request user is still ME, who handles none of these tasks, so the one-argument check
        // is false.
        assertFalse((Boolean) call("isCurrentHandler", consent));
        assertTrue((Boolean) call("isCurrentHandler", consent, HANDLER));
        assertFalse((Boolean) call("isCurrentHandler", consent, OTHER));

        // These three pass HANDLER explicitly and succeed although the request user is ME.
        assertTrue(((OperationResult) call("consentTask", consent, HANDLER, "同意")).isSuccess());
        assertTrue(((OperationResult) call("rejectTask", reject, HANDLER, "不同意", true)).isSuccess());
        assertTrue(((OperationResult) call("terminateTask", terminate, HANDLER, "终止")).isSuccess());
        // From here on, the overloads without a user id act as HANDLER.
        RequestContext.get().setCurrUserId(HANDLER);
        assertTrue((Boolean) call("isCurrentHandler", transfer));
        assertTrue(((OperationResult) call("transferTask", transfer, OTHER, "转交")).isSuccess());
        assertTrue(((OperationResult) call("assignTask", assign, Arrays.asList(HANDLER, OTHER), "分配")).isSuccess());
        // A null user id still succeeds while HANDLER is the request user; node0 reappears in the
        // workflow record's result.
        assertTrue(((OperationResult) call("rejectToNode", toNode, null, "退回", "node0", false)).isSuccess());
        long rejectByMe = newTask("1007", 12L, HANDLER);
        long terminateByMe = newTask("1008", 12L, HANDLER);
        assertTrue(((OperationResult) call("rejectTask", rejectByMe, "驳回")).isSuccess());
        assertTrue(((OperationResult) call("terminateTask", terminateByMe, "终止")).isSuccess());
        assertEquals("40", task(rejectByMe).getString("taskstatus"));
        assertEquals("50", task(terminateByMe).getString("taskstatus"));
        // Changes only the bound bill number; the status 30 from the consent stays, as asserted
        // next.
        call("updateTaskBindBillInfo", consent, "bind9", "BIND-9");

        assertEquals("30", task(consent).getString("taskstatus"));
        assertEquals("BIND-9", task(consent).getString("bindbiznum"));
        assertEquals("40", task(reject).getString("taskstatus"));
        assertEquals("50", task(terminate).getString("taskstatus"));
        assertEquals("40", task(toNode).getString("taskstatus"));
        // After the transfer, the first handler is OTHER.
        assertEquals(OTHER, task(transfer).getDynamicObjectCollection("handlers").get(0).getLong("fbasedataid"));
        assertEquals("20", task(assign).getString("taskstatus"));
        assertEquals(2, task(assign).getDynamicObjectCollection("handlers").size());

        // Keys are bill ids, which must differ per task or toMap throws IllegalStateException;
        // each value reads decision type, a slash, then result.
        Map<String, String> decisions = stored("wf_approvalrecord").stream().collect(Collectors.toMap(
            r -> r.getString("businesskey"), r -> r.getString("groupdecisiontype") + "/" + r.getString("result")));
        assertEquals("approve/consent", decisions.get("1001"));
        assertEquals("reject/rejectBackToNode", decisions.get("1002"));
        assertEquals("terminate/terminate", decisions.get("1003"));
        assertEquals("transfer/" + OTHER, decisions.get("1004"));
        assertEquals("reject/rejectToNode:node0", decisions.get("1006"));
        // Assignment leaves no approval record.
        assertNull(decisions.get("1005"));
    }

    @Test
    public void onlyACurrentHandlerOfALiveTaskCanHandleIt() {
        long task = newTask("1001", 12L, HANDLER);
        // OTHER is not a handler, so the call returns a failed result rather than throwing, and
        // the error carries the task id.
        OperationResult notHandler = (OperationResult) call("consentTask", task, OTHER, "同意");
        assertFalse(notHandler.isSuccess());
        assertEquals(task, notHandler.getAllErrorInfo().get(0).getPkValue());
        assertEquals("20", task(task).getString("taskstatus"));
        call("terminateTask", task, HANDLER, "终止");
        // The terminated task is closed, so a further action is refused with a message containing
        // 已结束, and the status stays 50.
        OperationResult closed = (OperationResult) call("rejectTask", task, HANDLER, "驳回");
        assertFalse(closed.isSuccess());
        assertTrue(closed.getAllErrorInfo().get(0).getMessage().contains("已结束"));
        assertEquals("50", task(task).getString("taskstatus"));
        // the refused calls are recorded as exceptions with the call's parameters
        assertEquals(2, stored("hrcs_activityexception").size());
        assertEquals(2, stored("hrcs_activityerrparam").size());
    }

    @Test
    public void batchActionsReportEachTaskThatCouldNotBeHandled() {
        long ok = newTask("1001", 12L, HANDLER);
        long notMine = newTask("1002", 12L, OTHER);
        // Partial success: the result is not successful overall, yet ok is handled and listed as a
        // success, while notMine, handled by OTHER, is the only error.
        OperationResult result = (OperationResult) call("batchConsentTask", Arrays.asList(ok, notMine), HANDLER, "同意");
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(ok), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(notMine, result.getAllErrorInfo().get(0).getPkValue());

        // With OTHER as request user, the overloads without a user id may act on tasks a to e, all
        // handled by OTHER.
        RequestContext.get().setCurrUserId(OTHER);
        long a = newTask("1003", 12L, OTHER);
        long b = newTask("1004", 12L, OTHER);
        long c = newTask("1005", 12L, OTHER);
        assertTrue(((OperationResult) call("batchRejectTask", Collections.singletonList(a), "驳回")).isSuccess());
        assertTrue(((OperationResult) call("batchTerminateTask", Collections.singletonList(b), OTHER, "终止")).isSuccess());
        assertTrue(((OperationResult) call("batchTransferTask", Collections.singletonList(c), HANDLER, "转交")).isSuccess());
        // notMine is still open with handler OTHER, so assigning it to HANDLER succeeds.
        assertTrue(((OperationResult) call("batchAssignTask", Collections.singletonList(notMine), Collections.singletonList(HANDLER), "分配")).isSuccess());
        long d = newTask("1006", 12L, OTHER);
        long e = newTask("1007", 12L, OTHER);
        assertTrue(((OperationResult) call("batchConsentTask", Collections.singletonList(d), "同意")).isSuccess());
        assertTrue(((OperationResult) call("batchTerminateTask", Collections.singletonList(e), "终止")).isSuccess());
        assertEquals("30", task(d).getString("taskstatus"));
        assertEquals("50", task(e).getString("taskstatus"));
        assertEquals("40", task(a).getString("taskstatus"));
        assertEquals("50", task(b).getString("taskstatus"));
        assertEquals(HANDLER, task(c).getDynamicObjectCollection("handlers").get(0).getLong("fbasedataid"));

        // the applier (ME) may revoke the bill's live tasks, another user may not
        long live = newTask("2001", 12L, HANDLER);
        // HANDLER is not the applier, so the revocation is refused and the error names the live
        // task.
        OperationResult refused = (OperationResult) call("batchRevocation", Collections.singletonList("2001"), HANDLER);
        assertEquals(live, refused.getAllErrorInfo().get(0).getPkValue());
        // ME created the task through newTask and is its applier. Revocation sets isabandon to 1,
        // and the row can still be read.
        OperationResult revoked = (OperationResult) call("batchRevocation", Collections.singletonList("2001"), ME);
        assertTrue(revoked.isSuccess());
        assertEquals("1", task(live).getString("isabandon"));
        // a revoked task is no longer pending
        RequestContext.get().setCurrUserId(HANDLER);
        assertFalse((Boolean) call("isCurrentHandler", live));
        assertTrue(((DynamicObjectCollection) call("getActivityTasksByUser", HANDLER)).stream().noneMatch(t -> t.getLong("id") == live));
        assertTrue(((DynamicObjectCollection) call("getActivityTasks", "id", "hom_onbrdbill", HANDLER, false)).stream()
            .noneMatch(t -> t.getLong("id") == live));
    }

    @Test
    public void failedCallsAreRecordedWithTheirParameters() {
        // A wfProInsId of 0 gives a task with no workflow process instance, so the consent fails
        // in the workflow step.
        long task = newTask("1001", 0L, HANDLER);
        try {
            call("consentTask", task, HANDLER, "同意");
            fail("the workflow has no process instance");
        } catch (KDException e) {
            // The exception escapes with error code 4, and the status stays 20, as checked next.
            assertEquals("4", e.getErrorCode().getCode());
        }
        assertEquals("20", task(task).getString("taskstatus"));
        DynamicObject exception = stored("hrcs_activityexception").get(0);
        assertEquals("4", exception.getString("exceptiontype"));
        assertEquals(task, exception.getLong("activityins"));
        assertTrue(exception.getString("exceptionstackmessage").startsWith("TraceId: trace-1"));
        DynamicObject param = stored("hrcs_activityerrparam").get(0);
        // Each parameter row points to its exception through exceptionid; param holds a JSON array
        // whose first element is the method name.
        assertEquals(exception.getPkValue(), param.get("exceptionid"));
        assertTrue(param.getString("param").startsWith("[\"consentTask\""));

        // a result's errors: the batch calls are stored under their own names
        long notMine = newTask("1002", 12L, OTHER);
        call("batchRejectTask", Collections.singletonList(notMine), HANDLER, "驳回");
        call("batchTerminateTask", Collections.singletonList(notMine), HANDLER, "终止");
        // Cuts the method name out of the JSON text. Index 0 is the bracket and index 1 the
        // opening quote, so the name runs from index 2 to the next quote; for example,
        // ["consentTask",... gives consentTask.
        List<String> names = stored("hrcs_activityerrparam").stream().map(p -> p.getString("param"))
            .map(p -> p.substring(2, p.indexOf('"', 2))).collect(Collectors.toList());
        // The refused batch calls each add a parameter row, in call order, after the earlier
        // consentTask row.
        assertEquals(Arrays.asList("consentTask", "batchRejectTask", "batchTerminateTask"), names);

        try {
            // A null task list raises NullPointerException to the caller. It is still stored as
            // the fourth exception, after the consent failure and the two refused batches.
            call("batchConsentTask", null, HANDLER, "同意");
            fail("no task list");
        } catch (NullPointerException e) {
            assertEquals(4, stored("hrcs_activityexception").size());
        }
    }

    @Test
    public void aBusinessCallerGetsTheResultOrTheOriginalException() {
        OperationContext business = new OperationContext();
        // With an OperationContext whose app id is hrcs_activity, refusals still come back as
        // results, and the workflow failure still surfaces as KDException code 4.
        business.setAppId("hrcs_activity");
        OperationContext.set(business);
        try {
            long task = newTask("1001", 12L, HANDLER);
            OperationResult notHandler = (OperationResult) call("consentTask", task, OTHER, "同意");
            assertFalse(notHandler.isSuccess());
            assertEquals(task, notHandler.getAllErrorInfo().get(0).getPkValue());
            long noFlow = newTask("1002", 0L, HANDLER);
            try {
                call("consentTask", noFlow, HANDLER, "同意");
                fail("the workflow has no process instance");
            } catch (KDException e) {
                assertEquals("4", e.getErrorCode().getCode());
            }
        } finally {
            // Resetting the context keeps the app id from leaking into later tests on the same
            // thread.
            OperationContext.set(null);
        }
    }

    @Test
    public void schemesReadBack() {
        // Adds version 2 of S1, which the latest-by-number lookups must return instead of version
        // 1 from setUp.
        seedScheme("S1", "2", ACTIVITY);
        assertEquals("2", ((DynamicObject) call("getLatestActivitySchemeByNumber", "S1")).getString("version"));
        assertEquals("2", ((DynamicObject) call("getLatestActivitySchemeByNumber", "id,version", "S1")).getString("version"));
        DynamicObject v1 = (DynamicObject) call("getActivitySchemeByNumberAndVersion", "S1", "1");
        // The full scheme keeps both entries: the ACTIVITY one and the 999 one.
        assertEquals(2, v1.getDynamicObjectCollection("actschemeentry").size());
        assertEquals(v1.getPkValue(), ((DynamicObject) call("getActivitySchemeByNumberAndVersion", "id", "S1", "1")).getPkValue());
        assertEquals("S1", ((DynamicObject) call("getActivitySchemeByID", "number", v1.getPkValue())).getString("number"));
        List<?> params = (List<?>) call("getActivitySchemeDomainParams", v1.getPkValue(), ACTIVITY);
        assertEquals("probation", ((DynamicObject) params.get(0)).getString("paramkey"));

        // Only the entry for ACTIVITY comes back, and its actinfo rows are filled even though the
        // selected properties name only actbizobj and bindinglayoutid.
        DynamicObject forActivity = (DynamicObject) call("getByNumberAndVersionAndActivityId",
            "actschemeentry.actbizobj,actschemeentry.bindinglayoutid", "S1", "1", ACTIVITY);
        DynamicObjectCollection entries = forActivity.getDynamicObjectCollection("actschemeentry");
        assertEquals(1, entries.size());
        DynamicObject info = entries.get(0).getDynamicObjectCollection("actinfo").get(0);
        assertEquals("layout_1", info.getString("bindinglayoutid"));
        assertEquals("入职办理", info.getString("tasktheme"));
        assertEquals(3, info.getInt("sla"));
        // An activity with no entry in the scheme gives null rather than a scheme with no entries.
        assertNull(call("getByNumberAndVersionAndActivityId", "id", "S1", "1", 777L));
    }

    /** the bill's submit workflow: start -> HR activity node (ACTIVITY) */
    static DynamicObject seedWorkflow(String billEntity, String schemeVariable) {
        WFProcess process = new WFProcess();
        process.setName(new LocaleString("入职流程"));
        // A null schemeVariable leaves the hr_scheme variable out; its value joins number and
        // version with $$, as in S1$$1.
        if (schemeVariable != null) {
            process.getVariables().add(new WFVariable("hr_scheme", "活动方案", "String", schemeVariable));
        }
        WFFlowNode start = new WFFlowNode();
        start.setId("start");
        start.setType("StartSignalEvent");
        WFAuditTask node = new WFAuditTask();
        node.setId("node1");
        node.setType("HRActivity");
        // The node's custom parameter is the activity id as text; it must match an entry of the
        // named scheme for a lookup to succeed.
        node.getCustomParams().add(new WFCustomParam(String.valueOf(ACTIVITY)));
        start.getNextNodes().add(node);
        List<WFFlowElement> elements = Arrays.asList(start, node);
        HRBaseServiceHelper models = new HRBaseServiceHelper("wf_processmodel");
        DynamicObject model = models.generateEmptyDynamicObject();
        // The model is stored under the bill entity and the submit operation, and a bill of that
        // entity is then saved and returned.
        model.set("entitynumber", billEntity);
        model.set("operation", "submit");
        model.set("process", process);
        model.set("elements", elements);
        models.saveOne(model);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billEntity);
        bill.set("billno", "B-1");
        new HRBaseServiceHelper(billEntity).saveOne(bill);
        return bill;
    }

    @Test
    public void schemeFromWorkflowAnswersEachCase() {
        // test_noflow has no saved workflow model, which gives error code _1 and a null scheme
        // pair.
        DynamicObject noFlow = BusinessDataServiceHelper.newDynamicObject("test_noflow");
        assertEquals("HRCSActivityTargetService_1", ((Map<?, ?>) call("getActivitySchemeFromWorkflow", noFlow, null)).get("errorCode"));
        assertNull(call("getSchemeFromWorkflow", noFlow));

        // Scheme S9 was never seeded, so the scheme the workflow names is missing: code _2.
        DynamicObject noScheme = seedWorkflow("test_noscheme", "S9$$1");
        assertEquals("HRCSActivityTargetService_2", ((Map<?, ?>) call("getActivitySchemeFromWorkflow", noScheme, "id")).get("errorCode"));

        // S2 exists but only for activity 888, while the workflow node carries ACTIVITY: code _3.
        seedScheme("S2", "1", 888L);
        DynamicObject noActivity = seedWorkflow("test_noactivity", "S2$$1");
        assertEquals("HRCSActivityTargetService_3", ((Map<?, ?>) call("getActivitySchemeFromWorkflow", noActivity, "id")).get("errorCode"));

        DynamicObject bill = seedWorkflow("test_bill", "S1$$1");
        Map<?, ?> found = (Map<?, ?>) call("getActivitySchemeFromWorkflow", bill, "id,number");
        assertEquals(true, found.get("success"));
        DynamicObject scheme = (DynamicObject) found.get("data");
        // data holds only the entry that matches the workflow node's activity, not the 999 one.
        assertEquals(1, scheme.getDynamicObjectCollection("actschemeentry").size());
        assertEquals(Pair.of("S1", "1"), call("getSchemeFromWorkflow", bill));
    }
}
