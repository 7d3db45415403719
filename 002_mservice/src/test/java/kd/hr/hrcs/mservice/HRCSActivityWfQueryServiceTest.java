/*
 * Exercises the activity workflow query service through the dispatcher against an in-memory store.
 * setUp clears the store and seeds scheme S1 version 1 with activities 501 to 503. bill() saves a
 * bill with a submit process model whose hr_scheme variable names that scheme, plus an activity
 * group holding run-time activities. record() adds approval records keyed by node id. Answers are
 * reduced to short strings by rows/state and grid, so each assertion compares a whole expected
 * shape. Every test depends on setUp having cleared the shared store first.
 */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFVariable;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSActivityWfQueryServiceTest {

    /**
     * Every query goes through the dispatcher by cloud, app and service name, so the tests see the
     * same argument and result types a remote caller gets. Arguments are passed positionally in
     * the service method's order.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSActivityWfQueryService", method, args);
    }

    /**
     * A node given an activity id becomes an audit task whose added custom param holds that id as
     * a string. A node without one is a plain flow node. The id also serves as the display name.
     */
    private static WFFlowNode node(String id, String type, Long activityId) {
        WFFlowNode node = activityId == null ? new WFFlowNode() : new WFAuditTask();
        node.setId(id);
        node.setName(new LocaleString(id));
        node.setType(type);
        if (activityId != null) {
            node.getCustomParams().add(new WFCustomParam(String.valueOf(activityId)));
        }
        return node;
    }

    /**
     * Appends the targets to from's successors and returns from, so flows can be built nested
     * inline. Passing one node object from two parents builds a merge, as the merge and gateway
     * cases do.
     */
    private static WFFlowNode link(WFFlowNode from, WFFlowNode... to) {
        from.getNextNodes().addAll(Arrays.asList(to));
        return from;
    }


    /**
     * Builds an unsaved activity reference with only id and name, which is all the scheme and
     * group entries carry here.
     */
    private static DynamicObject activity(long id, String name) {
        DynamicObject activity = BusinessDataServiceHelper.newDynamicObject("hrcs_activity");
        activity.set("id", id);
        activity.set("name", name);
        return activity;
    }

    /** a bill whose submit workflow is start -> node1 (501) -> node2 (502) -> end, run-time activities 501, 502 */
    private static DynamicObject bill(String entity, String... keptStatus) {
        // The bill is saved first so its primary key exists before the group's bizbillid and the
        // approval records' businesskey refer to it.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        new HRBaseServiceHelper(entity).saveOne(bill);
        WFProcess process = new WFProcess();
        process.setName(new LocaleString("入职流程"));
        // The value S1$$1 matches the scheme number S1 and version 1 seeded in setUp.
        process.getVariables().add(new WFVariable("hr_scheme", "", "String", "S1$$1"));
        WFFlowNode end = node("end", "EndNoneEvent", null);
        WFFlowNode node2 = link(node("node2", "HRActivity", 502L), end);
        WFFlowNode node1 = link(node("node1", "HRActivity", 501L), node2);
        WFFlowNode start = link(node("start", "StartSignalEvent", null), node1);
        List<WFFlowElement> elements = new ArrayList<>(Arrays.asList(start, node1, node2, end));
        save(WorkflowServiceHelper.PROCESS_MODEL, "entitynumber", entity, "operation", "submit", "process", process,
            "elements", elements);
        HRBaseServiceHelper groups = new HRBaseServiceHelper("hrcs_activitygroupins");
        DynamicObject group = groups.generateEmptyDynamicObject();
        group.set("bizbillid", bill.getPkValue());
        // keptStatus[i] becomes the status of activity 501+i. For example, bill(e, "1", "0") keeps
        // 501 with status 1 and 502 with status 0, and with no statuses the group has no entries.
        for (int i = 0; i < keptStatus.length; i++) {
            DynamicObject entry = group.getDynamicObjectCollection("entryentity").addNew();
            entry.set("activity", activity(501L + i, "活动" + (501 + i)));
            entry.set("status", keptStatus[i]);
            entry.set("activitytype", "1");
        }
        groups.saveOne(group);
        return bill;
    }

    /**
     * result and message are derived from type, so "approve" stores "approve-result", which the
     * flow-node test reads back. businesskey is the bill pk as a string.
     */
    private static void record(DynamicObject bill, String nodeId, String type, long time) {
        save(WorkflowServiceHelper.APPROVAL_RECORD, "businesskey", String.valueOf(bill.getPkValue()), "activityid", nodeId,
            "groupdecisiontype", type, "result", type + "-result", "message", type + "-message", "formattime", time);
    }

    @Before
    public void setUp() {
        // Clearing the shared memory store stops rows from one test leaking into the next, and a
        // fresh RequestContext is set for each test.
        MemoryStore.get().clear();
        RequestContext.set(new RequestContext());
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = schemes.generateEmptyDynamicObject();
        scheme.set("number", "S1");
        scheme.set("version", "1");
        // The scheme holds 501, 502 and 503, one more than any bill's process uses, so 503 shows
        // how a scheme activity outside the flow is reported.
        for (long id = 501; id <= 503; id++) {
            scheme.getDynamicObjectCollection("actschemeentry").addNew().set("activity", activity(id, "活动" + id));
        }
        schemes.saveOne(scheme);
    }

    /**
     * Indexes the data rows by activityId. A repeated id would make toMap throw
     * IllegalStateException, so every test using this also requires unique ids.
     */
    private static Map<Long, Map<?, ?>> rows(Map<?, ?> answer) {
        return ((List<?>) answer.get("data")).stream().map(m -> (Map<?, ?>) m)
            .collect(Collectors.toMap(m -> (Long) m.get("activityId"), m -> m));
    }

    /**
     * Joins four fields in a fixed order. For example, isProcessNode 1, isInNodeAfter 0,
     * activityStatus 3 and isExampleExist 1 give "1/0/3/1"; an absent value prints as "null".
     */
    private static String state(Map<?, ?> row) {
        return row.get("isProcessNode") + "/" + row.get("isInNodeAfter") + "/" + row.get("activityStatus") + "/" + row.get("isExampleExist");
    }

    @Test
    public void runtimeActivityNodesMergeSchemeRunTimeAndWorkflowState() {
        DynamicObject bill = bill("test_wfbill", "1", "1");
        record(bill, "node1", "approve", 1000L);
        record(bill, "node2", "wait", 2000L);
        Map<?, ?> answer = (Map<?, ?>) call("queryRuntimeActivityNode", bill);
        assertEquals(Boolean.TRUE, answer.get("success"));
        Map<Long, Map<?, ?>> rows = rows(answer);
        // node1 approved and node2 waiting give 501 and 502 the same flags except activityStatus,
        // 1 versus 3.
        assertEquals("1/0/1/1", state(rows.get(501L)));
        assertEquals("1/0/3/1", state(rows.get(502L)));
        // 503 is only in the scheme, not the process, so it reads 0/null/null/0 and its name comes
        // from the scheme entry.
        assertEquals("0/null/null/0", state(rows.get(503L)));
        assertEquals("活动503", rows.get(503L).get("activityName"));

        // a rejected first node: nothing after it is marked
        DynamicObject rejected = bill("test_wfbill2", "1", "1");
        record(rejected, "node1", "reject", 1000L);
        Map<Long, Map<?, ?>> rejectedRows = rows((Map<?, ?>) call("queryRuntimeActivityNode", rejected));
        assertEquals("1/0/4/1", state(rejectedRows.get(501L)));
        // After node1 is rejected, 502 is still a process node with an instance, but its
        // activityStatus stays null.
        assertEquals("1/0/null/1", state(rejectedRows.get(502L)));
    }

    @Test
    public void runtimeActivityNodesOfABillWaitingForSubmission() {
        // With no approval records at all, both activities report isInNodeAfter 1 and
        // activityStatus 2.
        Map<Long, Map<?, ?>> rows = rows((Map<?, ?>) call("queryRuntimeActivityNode", bill("test_wfbill", "1", "1")));
        assertEquals("1/1/2/1", state(rows.get(501L)));
        assertEquals("1/1/2/1", state(rows.get(502L)));
    }

    @Test
    public void runtimeActivityNodesPassOnTheSchemeFailure() {
        // test_noflow has no saved process model. The service answers with success false and this
        // error code instead of throwing.
        DynamicObject noFlow = BusinessDataServiceHelper.newDynamicObject("test_noflow");
        new HRBaseServiceHelper("test_noflow").saveOne(noFlow);
        Map<?, ?> answer = (Map<?, ?>) call("queryRuntimeActivityNode", noFlow);
        assertEquals(false, answer.get("success"));
        assertEquals("HRCSActivityTargetService_1", answer.get("errorCode"));
    }

    @Test
    public void flowNodesDropRemovedActivitiesAndCarryTheirStatus() {
        // An empty bill list yields null rather than an empty result.
        assertNull(call("queryWFFlowNodes", new ArrayList<DynamicObject>()));
        // Activity 502 is kept with status "0", and the expected graph leaves node2 out, so node1
        // links straight to end.
        DynamicObject bill = bill("test_wfbill", "1", "0");
        record(bill, "node1", "approve", 1000L);
        List<?> graphs = (List<?>) call("queryWFFlowNodes", Arrays.asList(bill));
        WFFlowNode start = (WFFlowNode) graphs.get(0);
        WFFlowNode node1 = start.getNextNodes().get(0);
        assertEquals("node1", node1.getId());
        assertEquals("end", node1.getNextNodes().get(0).getId());
        // Each node's extProps holds a statusInfo list. Its first entry carries the status, the
        // approval record's result and the bill pk as a string.
        Map<?, ?> status = (Map<?, ?>) ((List<?>) node1.getExtProps().get("statusInfo")).get(0);
        assertEquals("1", status.get("status"));
        assertEquals("approve-result", status.get("result"));
        assertEquals(String.valueOf(bill.getPkValue()), status.get("billId"));
        Map<?, ?> endStatus = (Map<?, ?>) ((List<?>) node1.getNextNodes().get(0).getExtProps().get("statusInfo")).get(0);
        assertEquals("2", endStatus.get("status"));
    }

    /** each cell: name/nodeType, or the nodeType of an empty or virtual cell */
    private static List<List<String>> grid(Object json) {
        List<List<String>> grid = new ArrayList<>();
        for (Object row : JSON.parseArray((String) json)) {
            List<String> cells = new ArrayList<>();
            for (Object cell : (JSONArray) row) {
                JSONObject info = (JSONObject) cell;
                // A named cell such as {"name":"a1","nodeType":1} gives "a1/1"; a cell without a
                // name gives only its type, e.g. "0".
                cells.add(info.containsKey("name") ? info.getString("name") + "/" + info.get("nodeType") : info.getString("nodeType"));
            }
            grid.add(cells);
        }
        return grid;
    }

    @Test
    public void paintableGridOfStraightSplitAndMergingFlows() {
        WFFlowNode straight = link(node("start", "StartSignalEvent", null),
            link(node("a1", "HRActivity", 1L), link(node("a2", "HRActivity", 2L), node("end", "EndNoneEvent", null))));
        // start -> a1 -> a2 -> end paints one row. end gets no cell, and the last activity carries
        // 17 where a middle one carries 1.
        assertEquals(Arrays.asList(Arrays.asList("start/16", "a1/1", "a2/17")), grid(call("turnToPaintableData", straight)));
        // a flow that stops at an activity
        WFFlowNode open = link(node("start", "StartSignalEvent", null), node("a1", "HRActivity", 1L));
        // A flow that stops at an activity gives that activity type 0.
        assertEquals(Arrays.asList(Arrays.asList("start/16", "a1/0")), grid(call("turnToPaintableData", open)));

        WFFlowNode split = link(node("start", "StartSignalEvent", null),
            link(node("a1", "HRActivity", 1L), node("e1", "EndNoneEvent", null)),
            link(node("a2", "HRActivity", 2L), node("e2", "EndNoneEvent", null)));
        // A split puts start in the middle row and each branch in its own row above and below. The
        // unnamed cells around them hold bare node types.
        assertEquals(Arrays.asList(Arrays.asList("0", "a1/25"), Arrays.asList("start/18", "14"), Arrays.asList("0", "a2/26")),
            grid(call("turnToPaintableData", split)));

        WFFlowNode a3 = link(node("a3", "HRActivity", 3L), node("end", "EndNoneEvent", null));
        WFFlowNode merge = link(node("start", "StartSignalEvent", null), link(node("a1", "HRActivity", 1L), a3),
            link(node("a2", "HRActivity", 2L), a3));
        // The shared successor a3 is repeated in every row, with a different nodeType in each.
        assertEquals(Arrays.asList(Arrays.asList("0", "a1/10", "a3/24"), Arrays.asList("start/18", "14", "a3/19"),
            Arrays.asList("0", "a2/9", "a3/15")), grid(call("turnToPaintableData", merge)));

        // user tasks in a row, and gateways that share their successor, leave the grid
        WFFlowNode tasks = link(node("start", "StartSignalEvent", null), link(node("u1", "UserTask", null),
            link(node("u2", "UserTask", null), link(node("a1", "HRActivity", 1L), node("end", "EndNoneEvent", null)))));
        List<List<String>> alone = Arrays.asList(Arrays.asList("start/16", "a1/17"));
        // The user tasks produce no cells, so start sits directly beside a1.
        assertEquals(alone, grid(call("turnToPaintableData", tasks)));
        WFFlowNode shared = link(node("a1", "HRActivity", 1L), node("end", "EndNoneEvent", null));
        WFFlowNode gateways = link(node("start", "StartSignalEvent", null), link(node("g1", "InclusiveGateway", null), shared),
            link(node("g2", "InclusiveGateway", null), shared));
        assertEquals(alone, grid(call("turnToPaintableData", gateways)));

        // A lone activity node with no start event yields null.
        assertNull(call("turnToPaintableData", node("x", "HRActivity", 1L)));
    }
}
