/*
 * Drives the activity workflow service through the dispatcher against an in-memory store, checking
 * what each call writes: activity instances, node logs, exception records and queued messages.
 * setUp seeds scheme S1 version 1 with activity 501, binds that activity to business object
 * test_bindbill with two plug-ins and a billno-to-sourcebillno mapping, saves a bill and registers
 * one queue per business object. notifyNode creates or refreshes an instance for a workflow node,
 * and the suspend, activate and terminate calls then move those instances between statuses.
 * Failures are expected as KDException, and each test compares stored rows after its calls.
 */
package kd.hr.hrcs.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSActivityWorkflowServiceTest {

    private static final long ACTIVITY = 501L;
    private static final String BILL_ENTITY = "test_onbrdbill";
    /**
     * The activity param carries the activity id as a string. A list holding only the theme param
     * is rejected, so the activity param is required.
     */
    private static final List<CustomParam> NODE_PARAMS = Arrays.asList(
        new CustomParam("p1", "theme", "x", false), new CustomParam(String.valueOf(ACTIVITY), "activity", null, true));

    /**
     * Primary key of the bill saved in setUp, as a string, passed to every notify and status call.
     */
    private String billId;

    /**
     * Calls reach the service through the dispatcher by cloud, app and service name, with
     * arguments in the method's order.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSActivityWorkflowService", method, args);
    }

    /**
     * Reads the rows of an entity that match the filters. The tests call it without filters to
     * count or read a whole entity.
     */
    private static List<DynamicObject> stored(String entity, QFilter... filters) {
        return Arrays.asList(new HRBaseServiceHelper(entity).query(filters));
    }

    /**
     * Builds an unsaved reference holding only id and number; the number may be null.
     */
    private static DynamicObject ref(String entity, Object id, String number) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        ref.set("number", number);
        return ref;
    }

    @Before
    public void setUp() {
        MemoryStore.get().clear();
        RequestContext.set(new RequestContext());
        // Seeds scheme S1 version 1 with activity 501; the rest of setUp edits the first entry of
        // that scheme.
        HRCSActivityServiceTest.seedScheme("S1", "1", ACTIVITY);
        // the activity is bound to business object test_bindbill, runs both plug-ins and maps the bill number
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = schemes.queryOne(new QFilter[] {new QFilter("number", "=", "S1")});
        DynamicObject entry = scheme.getDynamicObjectCollection("actschemeentry").get(0);
        // The business object row is saved so the entry's actbizobj reference, set by id alone,
        // resolves to it.
        new HRBaseServiceHelper("bos_entityobject").saveOne(ref("bos_entityobject", "test_bindbill", "test_bindbill"));
        entry.getDynamicObjectCollection("actinfo").get(0).set("actbizobj", ref("bos_entityobject", "test_bindbill", null));
        for (String[] plugin : new String[][] {{"0", "beforeInvoke"}, {"1", "afterInvoke"}}) {
            DynamicObject row = entry.getDynamicObjectCollection("pluginentry").addNew();
            row.set("plugintype", plugin[0]);
            row.set("cloud", "hrmp");
            row.set("app", "hrcs");
            row.set("service", "IHRCSActivityService");
            row.set("method", plugin[1]);
        }
        // Copies the bill's billno into sourcebillno of the bound object's data, which is why the
        // published body carries sourcebillno ONB-1.
        DynamicObject mapping = entry.getDynamicObjectCollection("fieldmapping").addNew();
        mapping.set("sourcefield", "billno");
        mapping.set("targetfield", "sourcebillno");
        schemes.saveOne(scheme);

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL_ENTITY);
        bill.set("billno", "ONB-1");
        // Creator 300 is expected back as the instance applier.
        bill.set("creator", ref("bos_user", 300L, "U300"));
        new HRBaseServiceHelper(BILL_ENTITY).saveOne(bill);
        billId = String.valueOf(bill.getPkValue());
        // Published messages name these queues in lower case: q_bind for node notifications and
        // q_bill for the error-suspend event.
        seedQueue("test_bindbill", "Q_BIND");
        seedQueue(BILL_ENTITY, "Q_BILL");
    }

    private static void seedQueue(String entity, String queue) {
        HRBaseServiceHelper confs = new HRBaseServiceHelper("hrcs_activityclientconf");
        DynamicObject conf = confs.generateEmptyDynamicObject();
        conf.set("bizobj", ref("bos_entityobject", entity, entity));
        conf.set("cloud", ref("bos_devportal_bizcloud", 1L, "HRMP"));
        conf.set("queuename", queue);
        confs.saveOne(conf);
    }

    /**
     * Only nodeId, taskId, scheme text and params vary between calls. The bill, handlers 200 and
     * 201, and the other ids stay fixed, so repeating a node targets the same instance.
     */
    private OperationResult notifyNode(String nodeId, long taskId, String scheme, List<CustomParam> params) {
        return (OperationResult) call("notify", nodeId, billId, BILL_ENTITY, 900L, scheme, Arrays.asList(200L, 201L),
            11L, taskId, 12L, params);
    }

    private static DynamicObject task(Object id) {
        return new HRBaseServiceHelper("hrcs_activityins").queryOne(id);
    }

    @Test
    public void notifyCreatesTheInstanceAndPublishesTheMessage() {
        OperationResult result = notifyNode("node1", 13L, "S1$$1", NODE_PARAMS);
        DynamicObject ins = task(result.getSuccessPkIds().get(0));
        // A new instance starts at taskstatus 20. biznum comes from the bill, applier from its
        // creator and bindbizkey from the bound object, and the two handlers match the two ids
        // passed.
        assertEquals("20", ins.getString("taskstatus"));
        assertEquals("ONB-1", ins.getString("biznum"));
        assertEquals(300L, ins.getLong("applier"));
        assertEquals("test_bindbill", ins.getString("bindbizkey"));
        assertEquals(2, ins.getDynamicObjectCollection("handlers").size());

        List<DynamicObject> messages = stored("mq_message");
        assertEquals(1, messages.size());
        assertEquals("hrmp", messages.get(0).getString("region"));
        assertEquals("q_bind", messages.get(0).getString("queue"));
        JSONObject body = JSON.parseObject(messages.get(0).getString("body"));
        // The body repeats the new instance pk in instanceId and influencedInstanceIds, and takes
        // S1 from the scheme text "S1$$1".
        assertEquals(String.valueOf(ins.getPkValue()), body.getString("instanceId"));
        assertEquals("S1", body.getString("activitySchemeNumber"));
        assertEquals(3, body.getIntValue("sla"));
        assertEquals(String.valueOf(ins.getPkValue()), body.getString("influencedInstanceIds"));
        assertEquals("test_bindbill", body.getString("formid"));
        JSONObject data = JSON.parseObject(body.getString("businessDynamicObject"));
        // billno in the data is 111111222222, not the bill's ONB-1. The mapping puts ONB-1 into
        // sourcebillno, and bizbillid holds the bill pk.
        assertEquals("111111222222", data.getString("billno"));
        assertEquals("ONB-1", data.getString("sourcebillno"));
        assertEquals(billId, data.getString("bizbillid"));

        // the same node again only refreshes the current workflow task
        OperationResult again = notifyNode("node1", 14L, "S1$$1", NODE_PARAMS);
        assertEquals(ins.getPkValue(), again.getSuccessPkIds().get(0));
        assertEquals(14L, task(ins.getPkValue()).getLong("wfcurtaskid"));
        // A single stored instance confirms that the second notify updated the existing row
        // instead of adding one.
        assertEquals(1, stored("hrcs_activityins").size());
    }

    @Test
    public void notifyAnswersEachError() {
        // "S1-1" lacks the $$ separator and "S1$$9" names a version never seeded. Each case must
        // throw, with the matching text in its message.
        String[][] cases = {{"S1-1", "格式错误"}, {"S1$$9", "未找到活动方案"}};
        for (String[] c : cases) {
            try {
                notifyNode("node1", 13L, c[0], NODE_PARAMS);
                fail(c[0]);
            } catch (KDException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
        // An empty list and a theme-only list both lack the activity param, and each fails with a
        // message naming the activity.
        List<List<CustomParam>> badParams = Arrays.asList(Collections.emptyList(),
            Collections.singletonList(new CustomParam("p1", "theme", "x", false)));
        for (List<CustomParam> params : badParams) {
            try {
                notifyNode("node1", 13L, "S1$$1", params);
                fail(params.toString());
            } catch (KDException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("活动"));
            }
        }
        // With every queue configuration deleted, publishing finds no queue and the error code is
        // 2.
        MemoryStore.get().delete("hrcs_activityclientconf", null);
        try {
            notifyNode("node1", 13L, "S1$$1", NODE_PARAMS);
            fail("no queue");
        } catch (KDException e) {
            assertEquals("2", e.getErrorCode().getCode());
        }
        // Every notify above failed, so the bill entity is not yet reported as an activity bill;
        // the status-event test expects true once instances exist.
        assertFalse((Boolean) call("isActivityBillEntityNumber", BILL_ENTITY));
    }

    @Test
    public void errorSuspendSuspendsLogsRecordsAndNotifies() {
        // No instance exists before this call. The pk it returns leads to an instance at 60, whose
        // node log records 20 as the before status.
        OperationResult result = (OperationResult) call("notifyForErrorSuspend", 11L, 12L, "node2", 900L, BILL_ENTITY,
            billId, "ONB-1", "S1$$1", ACTIVITY, Collections.singletonList(200L), "boom");
        Object insId = result.getSuccessPkIds().get(0);
        assertEquals("60", task(insId).getString("taskstatus"));
        DynamicObject log = stored("hrcs_activitynodelog").get(0);
        assertEquals("20", log.getString("beforestatus"));
        assertEquals("ERROR_SUSPEND", log.getString("event"));
        DynamicObject exception = stored("hrcs_activityexception").get(0);
        assertEquals(insId, exception.get("activityins"));
        assertEquals("boom", exception.getString("exceptionstackmessage"));
        JSONObject body = JSON.parseObject(stored("mq_message").get(0).getString("body"));
        assertEquals("ERROR_SUSPEND", body.getString("event"));
        // Unlike node notifications, this event goes to the bill entity's queue q_bill rather than
        // the bound object's.
        assertEquals("q_bill", stored("mq_message").get(0).getString("queue"));
    }

    @Test
    public void statusEventsChangeTheInstancesWithLogsAndNotifications() {
        // One instance is driven 20, 60, 20, 60, 20, 50 by the event calls below, and each call
        // writes one node log.
        Object live = notifyNode("node1", 13L, "S1$$1", NODE_PARAMS).getSuccessPkIds().get(0);
        call("notifyForManualSuspend", 12L, billId, BILL_ENTITY, 900L);
        assertEquals("60", task(live).getString("taskstatus"));
        call("notifyForManualActivate", 12L, billId, BILL_ENTITY, 900L);
        assertEquals("20", task(live).getString("taskstatus"));
        call("notifyForManualSuspend", 12L, billId, BILL_ENTITY, 900L);
        // An exception row for the instance is saved here so that error-activate can be seen to
        // delete it.
        DynamicObject exception = new HRBaseServiceHelper("hrcs_activityexception").generateEmptyDynamicObject();
        exception.set("activityins", live);
        new HRBaseServiceHelper("hrcs_activityexception").saveOne(exception);
        call("notifyForErrorActivate", 12L, billId, BILL_ENTITY, 900L);
        assertEquals("20", task(live).getString("taskstatus"));
        assertEquals(0, stored("hrcs_activityexception").size());
        call("notifyForDisagreeAndTerminate", 12L, billId, BILL_ENTITY, 900L);
        assertEquals("50", task(live).getString("taskstatus"));

        Object other = notifyNode("node2", 15L, "S1$$1", NODE_PARAMS).getSuccessPkIds().get(0);
        OperationResult terminated = (OperationResult) call("notifyForTerminate", 12L, billId, BILL_ENTITY, 900L);
        // Terminate reports only the node2 instance, not the first one, which is already at 50.
        assertEquals(Collections.singletonList(other), terminated.getSuccessPkIds());
        assertEquals("50", task(other).getString("taskstatus"));

        List<String> events = stored("hrcs_activitynodelog").stream().map(l -> l.getString("event")).collect(Collectors.toList());
        assertEquals(Arrays.asList("MAN_SUSPEND", "MAN_ACTIVATE", "MAN_SUSPEND", "ERROR_ACTIVATE", "DISAGREE_AND_ABORT", "ABORT"), events);
        // Each of the six status events and both node notifications queued one message.
        assertEquals(6 + 2, stored("mq_message").size());
        assertTrue((Boolean) call("isActivityBillEntityNumber", BILL_ENTITY));
    }

    @Test
    public void aFailedStatusChangeRollsBackWhole() {
        Object live = notifyNode("node1", 13L, "S1$$1", NODE_PARAMS).getSuccessPkIds().get(0);
        MemoryStore.get().delete("hrcs_activityclientconf", null);
        try {
            call("notifyForManualSuspend", 12L, billId, BILL_ENTITY, 900L);
            fail("no queue for the status event");
        } catch (KDException e) {
            assertEquals("2", e.getErrorCode().getCode());
        }
        // The instance keeps status 20 and no node log remains, so a status event whose publish
        // fails leaves neither the new status nor its log behind.
        assertEquals("20", task(live).getString("taskstatus"));
        assertEquals(0, stored("hrcs_activitynodelog").size());
    }
}
