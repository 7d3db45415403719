/*
 * Exercises the message publisher operations save, pubmsg, stoppub and delete, and the save of API
 * sources, against an in-memory store that setUp clears and reseeds before each test. Helpers
 * build a publisher with two API rows and references to seeded rows. They run an operation through
 * OperationServiceHelper, failing with the joined error messages when it does not succeed, then
 * read back the stored publisher and its hrcs_pubmsglog rows filtered by operation type. The tests
 * check what each operation leaves behind: log rows with their API and field-change entries,
 * publisher status and dates, and the subscriber rows that saves keep in step with the publisher
 * and its API sources.
 */
package kd.hr.hrcs.opplugin;

import static kd.hr.hrcs.opplugin.TestData.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgCenterOpTest {

    private static final String PUBLISHER = "hrcs_msgpublisher";

    /**
     * Seeds a row whose name and number are both the given name, with a fixed id so that ref and
     * the tests can load it back by that id.
     */
    private static DynamicObject saved(String entity, long id, String name) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        row.set("name", name);
        row.set("number", name);
        new HRBaseServiceHelper(entity).saveOne(row);
        return row;
    }

    /**
     * Loads a stored row by id for use as a base data reference, so the id must be one seeded in
     * setUp or by saved.
     */
    private static DynamicObject ref(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Runs the operation on a single object and fails the test with every error and validation
     * message joined by | when the result is not a success; a test that expects failure calls
     * executeOperate directly instead.
     */
    private static OperationResult run(String operation, String entity, DynamicObject object, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, new DynamicObject[] {object}, option);
        assertTrue(messages(result), result.isSuccess());
        return result;
    }

    /**
     * Appends one API entry row pointing at the seeded hrcs_apideploy row with id source; apitype
     * is always 1 and the name is 动作 followed by the number, e.g. 动作A1.
     */
    private static void api(DynamicObject publisher, long source, String number, String enable, String pubStatus) {
        DynamicObject api = publisher.getDynamicObjectCollection("apientryentity").addNew();
        api.set("apisource", ref("hrcs_apideploy", source));
        api.set("apinumber", number);
        api.set("apiname", "动作" + number);
        api.set("apienable", enable);
        api.set("apipubstatus", pubStatus);
        api.set("apitype", "1");
    }

    /**
     * Builds an unsaved publisher with pubstatus N whose references point at the first seeded row
     * of each entity (cloud 11, app 21), with one subscribable business type and two API rows: A1
     * with enable A and A2 with enable C, both with publish status N.
     */
    private static DynamicObject newPublisher() {
        DynamicObject publisher = BusinessDataServiceHelper.newDynamicObject(PUBLISHER);
        publisher.set("name", "入职消息");
        publisher.set("msgtag", "t1");
        publisher.set("publishbd", ref("hbss_bussinessfield", 1));
        publisher.getDynamicObjectCollection("subbusfield").addNew().set("fbasedataid", ref("hbss_bussinessfield", 1));
        publisher.set("actioncloud", ref("bos_devportal_bizcloud", 11));
        publisher.set("actionapp", ref("bos_devportal_bizapp", 21));
        publisher.set("actiontype", ref("hrcs_msgactiontype", 1));
        publisher.set("action", ref("hrcs_msgaction", 1));
        publisher.set("description", "d1");
        publisher.set("issubscribe", "1");
        publisher.set("msgprobo", ref("hrcs_msgcreatebo", 1));
        publisher.set("pubstatus", "N");
        api(publisher, 501, "A1", "A", "N");
        api(publisher, 502, "A2", "C", "N");
        return publisher;
    }

    /**
     * Reads the stored publisher by primary key; the delete test relies on this returning null
     * once the row is gone.
     */
    private static DynamicObject load(Object pk) {
        return new HRBaseServiceHelper(PUBLISHER).queryOne(pk);
    }

    /**
     * Log rows of one publisher for one operation type; the tests read D after a first save, B
     * after an edit save, A after pubmsg and C after stoppub.
     */
    private static List<DynamicObject> logs(Object pubId, String operType) {
        return Arrays.asList(new HRBaseServiceHelper("hrcs_pubmsglog").query(new QFilter[] {
            new QFilter("pubmsg", "=", pubId), new QFilter("opertype", "=", operType)}));
    }

    /**
     * Flattens a log's API entry into type:number strings in entry order, e.g. D:A1, so a whole
     * sequence compares with one assertEquals.
     */
    private static List<String> apiLog(DynamicObject log) {
        return log.getDynamicObjectCollection("apilogentryentity").stream()
            .map(r -> r.getString("apiopertype") + ":" + r.getString("apinumber")).collect(Collectors.toList());
    }

    @Before
    public void setUp() {
        // Clearing first keeps rows and logs from an earlier test out of the counts asserted
        // below.
        MemoryStore.get().clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        // User 100 becomes the current user, which the tests expect as the log sender and as the
        // puber stored by a pubmsg run without isEdit.
        RequestContext.set(context);
        saved("bos_user", 100, "张三");
        saved("bos_user", 101, "李四");
        saved("hbss_bussinessfield", 1, "薪酬");
        saved("hbss_bussinessfield", 2, "考勤");
        saved("bos_devportal_bizcloud", 11, "HR云");
        saved("bos_devportal_bizcloud", 12, "财务云");
        saved("bos_devportal_bizapp", 21, "hrcs");
        saved("bos_devportal_bizapp", 22, "hsas");
        saved("hrcs_msgactiontype", 1, "人事");
        saved("hrcs_msgaction", 1, "入职");
        saved("hrcs_msgaction", 2, "离职");
        saved("hrcs_msgcreatebo", 1, "入职单");
        saved("hrcs_msgcreatebo", 2, "离职单");
        // API sources 501 to 503 back the rows A1, A2 and A3; 503 is only used by rows added
        // during edits.
        for (long source = 501; source <= 503; source++) {
            saved("hrcs_apideploy", source, "api" + source);
        }
    }

    @Test
    public void saveOfANewPublisherLogsItsCreation() {
        DynamicObject publisher = newPublisher();
        run("save", PUBLISHER, publisher, null);
        // A first save of a new publisher is expected to write exactly one log of type D.
        List<DynamicObject> created = logs(publisher.getPkValue(), "D");
        assertEquals(1, created.size());
        // A1, whose enable value is A, gets a D row and a second row of type A, while A2 with
        // enable C gets only D.
        assertEquals(Arrays.asList("D:A1", "A:A1", "D:A2"), apiLog(created.get(0)));
        assertEquals(100L, created.get(0).getLong("msgsender"));
    }

    @Test
    public void saveOfAnExistingPublisherLogsApiRowsAndFieldDifferences() {
        DynamicObject publisher = newPublisher();
        run("save", PUBLISHER, publisher, null);
        // The subscriber is saved through the service helper rather than an operation, and the
        // later publisher save is expected to rename it.
        DynamicObject subscriber = BusinessDataServiceHelper.newDynamicObject("hrcs_msgsubscriber");
        subscriber.set("msgpublisher", publisher);
        subscriber.set("name", "入职消息");
        new HRBaseServiceHelper("hrcs_msgsubscriber").saveOne(subscriber);

        // Editing a freshly loaded copy keeps the stored state as the before side of every field
        // change.
        DynamicObject edit = load(publisher.getPkValue());
        edit.set("name", "入职消息2");
        edit.set("msgtag", "t2");
        edit.set("publishbd", ref("hbss_bussinessfield", 2));
        edit.getDynamicObjectCollection("subbusfield").addNew().set("fbasedataid", ref("hbss_bussinessfield", 2));
        edit.set("actioncloud", ref("bos_devportal_bizcloud", 12));
        edit.set("actionapp", ref("bos_devportal_bizapp", 22));
        edit.set("action", ref("hrcs_msgaction", 2));
        edit.set("description", "d2");
        edit.set("issubscribe", "2");
        edit.set("puber", ref("bos_user", 101));
        edit.set("msgprobo", ref("hrcs_msgcreatebo", 2));
        DynamicObjectCollection apis = edit.getDynamicObjectCollection("apientryentity");
        // A1 changes enable from A to B, A2 is removed and A3 is added with enable A.
        apis.get(0).set("apienable", "B");
        apis.remove(1);
        api(edit, 503, "A3", "A", "N");
        run("save", PUBLISHER, edit, null);

        DynamicObject log = logs(publisher.getPkValue(), "B").get(0);
        // Expected order: E for the removed A2, C for the changed A1, then D and A for the added
        // A3, as on creation.
        assertEquals(Arrays.asList("E:A2", "C:A1", "D:A3", "A:A3"), apiLog(log));
        // Maps each field display name to before→after; toMap throws on a duplicate key, so each
        // field must be logged only once.
        Map<String, String> changes = log.getDynamicObjectCollection("publogentryentity").stream().collect(Collectors.toMap(
            r -> r.getString("modifyfield"), r -> r.getString("beforemodify") + "→" + r.getString("aftermodify")));
        assertEquals("入职消息→入职消息2", changes.get("消息名称"));
        assertEquals("t1→t2", changes.get("消息标签"));
        assertEquals("薪酬→考勤", changes.get("所属业务类型"));
        // The two subscribable types may be joined in either order, so both 薪酬,考勤 and 考勤,薪酬 are
        // accepted.
        assertTrue(changes.get("可订阅业务类型"), changes.get("可订阅业务类型").matches("薪酬→(薪酬,考勤|考勤,薪酬)"));
        assertEquals("HR云→财务云", changes.get("所属业务云"));
        assertEquals("hrcs→hsas", changes.get("所属应用"));
        assertEquals("入职→离职", changes.get("活动"));
        assertEquals("d1→d2", changes.get("描述"));
        assertEquals("不可取消→可取消，取消无提示", changes.get("是否可取消订阅"));
        // puber was never set on creation, so its before side reads as null.
        assertEquals("null→李四", changes.get("发布人"));
        assertEquals("入职单→离职单", changes.get("消息生产业务对象"));
        // Eleven entries match exactly the header fields edited above; actiontype and pubstatus
        // were left as they were, and API changes are logged in the API entry.
        assertEquals(11, changes.size());
        assertEquals("入职消息2", new HRBaseServiceHelper("hrcs_msgsubscriber").queryOne(subscriber.getPkValue()).getString("name"));
    }

    @Test
    public void batchSaveLogsAndSyncsEachPublisher() {
        DynamicObject first = newPublisher();
        DynamicObject second = newPublisher();
        run("save", PUBLISHER, first, null);
        run("save", PUBLISHER, second, null);
        DynamicObject subscriber = BusinessDataServiceHelper.newDynamicObject("hrcs_msgsubscriber");
        // Only the second publisher has a subscriber, so the API sync is checked on it alone.
        subscriber.set("msgpublisher", second);
        new HRBaseServiceHelper("hrcs_msgsubscriber").saveOne(subscriber);
        DynamicObject fresh = newPublisher();
        DynamicObject firstEdit = load(first.getPkValue());
        firstEdit.set("msgtag", "t2");
        DynamicObject secondEdit = load(second.getPkValue());
        secondEdit.set("msgtag", "t3");
        secondEdit.getDynamicObjectCollection("apientryentity").get(0).set("apipubstatus", "P");
        // One save carrying a new publisher and two edits checks that each object gets its own log
        // within a single batch.
        OperationResult result = OperationServiceHelper.executeOperate("save", PUBLISHER,
            new DynamicObject[] {fresh, firstEdit, secondEdit}, null);
        assertTrue(messages(result), result.isSuccess());

        assertEquals(1, logs(fresh.getPkValue(), "D").size());
        for (Object[] edit : new Object[][] {{first, "t1→t2"}, {second, "t1→t3"}}) {
            List<DynamicObject> modified = logs(((DynamicObject) edit[0]).getPkValue(), "B");
            assertEquals(1, modified.size());
            // Only msgtag changed on each edit, so the first field-change row must be the tag,
            // t1→t2 for the first and t1→t3 for the second.
            assertEquals(edit[1], modified.get(0).getDynamicObjectCollection("publogentryentity").get(0).getString("beforemodify")
                + "→" + modified.get(0).getDynamicObjectCollection("publogentryentity").get(0).getString("aftermodify"));
        }
        // The subscriber is expected to hold one API row, matching the single row whose publish
        // status was set to P before the batch save.
        assertEquals(1, new HRBaseServiceHelper("hrcs_msgsubscriber").queryOne(subscriber.getPkValue())
            .getDynamicObjectCollection("apientryentity").size());
    }

    @Test
    public void editSaveOfAPublisherWithNoSubscribableFields() {
        DynamicObject publisher = newPublisher();
        // With the subscribable types cleared, the edit save must still write its B log.
        publisher.getDynamicObjectCollection("subbusfield").clear();
        run("save", PUBLISHER, publisher, null);
        DynamicObject edit = load(publisher.getPkValue());
        edit.set("msgtag", "t2");
        run("save", PUBLISHER, edit, null);
        assertEquals(1, logs(publisher.getPkValue(), "B").size());
    }

    @Test
    public void publishAndStopPublishing() {
        DynamicObject publisher = newPublisher();
        run("save", PUBLISHER, publisher, null);
        DynamicObject stored = load(publisher.getPkValue());
        stored.set("puber", ref("bos_user", 101));
        // With isEdit true the puber set on the object is stored; the later pubmsg without this
        // option stores the current user 100 instead.
        OperateOption edit = OperateOption.create();
        edit.setVariableValue("isEdit", "true");
        run("pubmsg", PUBLISHER, stored, edit);
        // The publish log's API entry is expected to hold only D:A2.
        assertEquals(Arrays.asList("D:A2"), apiLog(logs(publisher.getPkValue(), "A").get(0)));
        DynamicObject published = load(publisher.getPkValue());
        assertEquals("P", published.getString("pubstatus"));
        assertNotNull(published.get("publishdate"));
        assertEquals(101L, published.getLong("puber"));
        // Runs pubmsg again on the same object without options; the stored puber falls back to the
        // current user.
        run("pubmsg", PUBLISHER, stored, null);
        assertEquals(100L, load(publisher.getPkValue()).getLong("puber"));

        // stoppub is expected to set status S, clear publishdate, set offlinedate and mark every
        // API row S.
        run("stoppub", PUBLISHER, stored, null);
        assertEquals(1, logs(publisher.getPkValue(), "C").size());
        DynamicObject stopped = load(publisher.getPkValue());
        assertEquals("S", stopped.getString("pubstatus"));
        assertNull(stopped.get("publishdate"));
        assertNotNull(stopped.get("offlinedate"));
        assertTrue(stopped.getDynamicObjectCollection("apientryentity").stream().allMatch(a -> "S".equals(a.getString("apipubstatus"))));

        // pubmsg on a publisher that was never saved must fail, which is why run, asserting
        // success, is not used here.
        OperationResult unsaved = OperationServiceHelper.executeOperate("pubmsg", PUBLISHER, new DynamicObject[] {newPublisher()}, null);
        assertFalse(unsaved.isSuccess());
    }

    @Test
    public void apiRowsAreSyncedIntoSubscribers() {
        DynamicObject publisher = newPublisher();
        // A1 is marked P before the first save so it is one of the rows synced to subscribers.
        publisher.getDynamicObjectCollection("apientryentity").get(0).set("apipubstatus", "P");
        run("save", PUBLISHER, publisher, null);
        DynamicObjectCollection pubApis = publisher.getDynamicObjectCollection("apientryentity");
        DynamicObject subscriber = BusinessDataServiceHelper.newDynamicObject("hrcs_msgsubscriber");
        subscriber.set("msgpublisher", publisher);
        DynamicObject kept = subscriber.getDynamicObjectCollection("apientryentity").addNew();
        // kept points at A1 by its entry primary key while stale points at 999, which no publisher
        // row has; the save is expected to drop stale.
        kept.set("pubapi", pubApis.get(0).getPkValue());
        kept.set("apisource", ref("hrcs_apideploy", 501));
        kept.set("apisubstatus", "1");
        DynamicObject stale = subscriber.getDynamicObjectCollection("apientryentity").addNew();
        stale.set("pubapi", 999L);
        stale.set("apisource", ref("hrcs_apideploy", 502));
        stale.set("apisubstatus", "1");
        new HRBaseServiceHelper("hrcs_msgsubscriber").saveOne(subscriber);

        DynamicObject edit = load(publisher.getPkValue());
        edit.getDynamicObjectCollection("apientryentity").get(0).set("apiname", "新名称");
        // A3 is added already marked P, so the save should add it to the subscriber.
        api(edit, 503, "A3", "A", "P");
        run("save", PUBLISHER, edit, null);

        DynamicObjectCollection subApis = new HRBaseServiceHelper("hrcs_msgsubscriber").queryOne(subscriber.getPkValue())
            .getDynamicObjectCollection("apientryentity");
        // Only A1 and A3, the two rows marked P, remain, in that order.
        assertEquals(Arrays.asList("A1", "A3"), subApis.stream().map(a -> a.getString("apinumber")).collect(Collectors.toList()));
        assertEquals("新名称", subApis.get(0).getString("apiname"));
        // Name and enable of the kept row now come from the publisher, while its subscription
        // status 1 is kept and the new A3 row starts at 0.
        assertEquals("A", subApis.get(0).getString("apienable"));
        assertEquals("1", subApis.get(0).getString("apisubstatus"));
        assertEquals("0", subApis.get(1).getString("apisubstatus"));
    }

    @Test
    public void deleteRemovesThePublishersLogs() {
        DynamicObject publisher = newPublisher();
        run("save", PUBLISHER, publisher, null);
        run("delete", PUBLISHER, load(publisher.getPkValue()), null);
        // query(null) reads every log row, so none of the deleted publisher's logs may remain.
        assertEquals(0, new HRBaseServiceHelper("hrcs_pubmsglog").query(null).length);
        assertNull(load(publisher.getPkValue()));
    }

    /**
     * Builds an enabled API source numbered API1 in cloud 11 and app 21; type and isnonoriginal
     * vary between the sources of the test below.
     */
    private static DynamicObject apiSource(String type, String isNonOriginal) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("hrcs_apideploy");
        api.set("type", type);
        api.set("number", "API1");
        api.set("name", "人员查询");
        api.set("description", "查询人员");
        api.set("enable", "1");
        api.set("service", "IPersonService");
        api.set("method", "query");
        api.set("bizcloud", ref("bos_devportal_bizcloud", 11));
        api.set("bizapp", ref("bos_devportal_bizapp", 21));
        api.set("isnonoriginal", isNonOriginal);
        return api;
    }

    @Test
    public void apiSourceSaveWritesTheMetadataXmlAndCopiesItselfIntoPublishersAndSubscribers() {
        DynamicObject fixed = apiSource("1", "0");
        // The name carries <, > and &, which the XML must hold escaped as &lt;, &gt; and &amp;.
        fixed.set("name", "人员<查询>&统计");
        fixed.getDynamicObjectCollection("entryentity1").addNew().set("entitykey1", "hrpi_person");
        fixed.getDynamicObjectCollection("entryentity1").get(0).set("entity1", "人员");
        DynamicObject field = fixed.getDynamicObjectCollection("entryfield1").addNew();
        field.set("queryfieldentity1", "hrpi_person");
        field.set("queryfield1", "name");
        field.set("apifieldkey1", "pname");
        field.set("apifieldtype1", "String");
        run("save", "hrcs_apideploy", fixed, null);
        // Saving the same object a second time must also succeed and leave a usable apixml.
        run("save", "hrcs_apideploy", fixed, null);
        String xml = fixed.getString("apixml");
        // The type 1 source is expected to use isv kingdee and carry no APIInputDataXml element.
        assertTrue(xml, xml.contains("<BizCloudId>11</BizCloudId>") && xml.contains("<IsvId>kingdee</IsvId>")
            && xml.contains("<Entity>hrpi_person</Entity>") && xml.contains("<Description>人员</Description>")
            && xml.contains("<Key>pname</Key>") && xml.contains("<Name>人员&lt;查询&gt;&amp;统计</Name>") && xml.contains("<QueryField>name</QueryField>") && !xml.contains("<APIInputDataXml>"));

        // An isv row is seeded only now, and the type 2 source with isnonoriginal 1 is expected to
        // take its number isv01 as IsvId.
        saved("bos_isv", 1, "isv01");
        DynamicObject custom = apiSource("2", "1");
        custom.set("inputparam", "in");
        custom.getDynamicObjectCollection("inputentryentity").addNew().set("inputfieldkey", "empno");
        custom.getDynamicObjectCollection("outputentryentity").addNew().set("outputfieldkey", "result");
        run("save", "hrcs_apideploy", custom, null);
        String customXml = custom.getString("apixml");
        assertTrue(customXml, customXml.contains("<IsvId>isv01</IsvId>") && customXml.contains("<InputParam>in</InputParam>")
            && customXml.contains("<APIInputDataXml>") && customXml.contains("<Key>empno</Key>") && customXml.contains("<Key>result</Key>"));

        DynamicObject publisher = newPublisher();
        run("save", PUBLISHER, publisher, null);
        DynamicObject subscriber = BusinessDataServiceHelper.newDynamicObject("hrcs_msgsubscriber");
        subscriber.set("msgpublisher", publisher);
        // The subscriber row carries only apinumber A1, yet the source save is still expected to
        // update it.
        subscriber.getDynamicObjectCollection("apientryentity").addNew().set("apinumber", "A1");
        new HRBaseServiceHelper("hrcs_msgsubscriber").saveOne(subscriber);
        DynamicObject source = new HRBaseServiceHelper("hrcs_apideploy").queryOne(501L);
        // Source 501 backs the publisher's A1 row, so its new name must reach that row and its new
        // service the subscriber row.
        source.set("number", "A1");
        source.set("name", "新动作名");
        source.set("service", "INewService");
        source.set("type", "1");
        run("save", "hrcs_apideploy", source, null);
        assertEquals("新动作名", load(publisher.getPkValue()).getDynamicObjectCollection("apientryentity").get(0).getString("apiname"));
        DynamicObject subApi = new HRBaseServiceHelper("hrcs_msgsubscriber").queryOne(subscriber.getPkValue())
            .getDynamicObjectCollection("apientryentity").get(0);
        assertEquals("新动作名", subApi.getString("apiname"));
        assertEquals("INewService", subApi.getString("apiservice"));
    }
}
