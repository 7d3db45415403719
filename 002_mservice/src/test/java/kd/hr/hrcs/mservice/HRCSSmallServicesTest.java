/*
 * Calls four hrcs services by name against an in-memory store and checks what each returns: the
 * encrypted-API registry and call tool, the function catalogue, the history-model configuration
 * reads, and the label-result consumer. Each test starts from a cleared store and a fresh request
 * context. setUp also seeds business cloud 11 and business app 22, which the registration rows and
 * the function rows point to. Tests add their own rows through TestData.save and reach every
 * service only through call. Results come back as DynamicObjects, maps, lists or tree items and
 * are read by field name.
 */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.encryptapi.HrEncryptApiResponse;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/** the encrypted-API, function, history-model and label-consumer services */
public class HRCSSmallServicesTest {

    /**
     * Every service is reached under cloud "hrmp" and app "hrcs", and the service and method names
     * are plain strings, so a misspelt name fails only at run time. Arguments travel as varargs,
     * which is why a lone null or a lone array is cast to Object by the callers: without the cast
     * Java would take it as the varargs array itself.
     */
    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", service, method, args);
    }


    @Before
    public void setUp() {
        // The store is cleared before anything is seeded, so rows saved by an earlier test cannot
        // change the counts or lookups of this one.
        MemoryStore.get().clear();
        RequestContext.set(new RequestContext());
        // The cloud is stored with number "HRMP", but a later test looks it up with "hrmp" and
        // expects to find this row.
        save("bos_devportal_bizcloud", "id", 11L, "number", "HRMP");
        save("bos_devportal_bizapp", "id", 22L, "number", "hrcs");
    }

    /**
     * Saves a new registration for IHRCSEncryptApiService that links cloud 11 and app 22 with
     * "scheme-A", and "enable" as given ("1" or "0"). A second call with the same method adds
     * another row; it does not replace the first.
     */
    private static void register(String method, String enable) {
        save("hrcs_encapiregister", "bizcloud", 11L, "bizapp", 22L, "servicename", "IHRCSEncryptApiService",
            "methodname", method, "enable", enable, "encryptscheme", "scheme-A");
    }

    @Test
    public void encryptApiRegistryReadsCloudsAppsAndEnabledRegistrations() {
        String service = "IHRCSEncryptApiService";
        // A null number gives null back, not an exception.
        assertNull(call(service, "getBizCloudDyByNumber", (Object) null));
        assertEquals(11L, ((DynamicObject) call(service, "getBizCloudDyByNumber", "hrmp")).getLong("id"));
        assertEquals(22L, ((DynamicObject) call(service, "getBizAppDyByNumber", "hrcs")).getLong("id"));
        register("encryptApiMethodUnitTest", "0");
        // The ids go in as strings "11" and "22". With only the disabled registration stored, the
        // lookup yields null.
        assertNull(call(service, "getEncryptApiRegister", "11", "22", service, "encryptApiMethodUnitTest"));
        // Now a disabled row and an enabled row exist for the same method. The lookup must return
        // the enabled one, whose scheme is "scheme-A".
        register("encryptApiMethodUnitTest", "1");
        assertEquals("scheme-A", ((DynamicObject) call(service, "getEncryptApiRegister", "11", "22", service,
            "encryptApiMethodUnitTest")).getString("encryptscheme"));
    }

    @Test
    public void encryptedCallRoundTrip() {
        register("encryptApiMethodUnitTest", "1");
        Map<String, Object> params = Collections.singletonMap("orgId", 1010);
        // The method has an enabled registration here, so the call goes through the encrypted
        // path.
        HrEncryptApiResponse<?> response = (HrEncryptApiResponse<?>) call("IHRCSEncryptApiService", "encryptApiMethodTool", params);
        Map<?, ?> data = (Map<?, ?>) response.getDecryptData();
        assertEquals("url_test", data.get("url"));
        // The request as sent carries encrypt=true and does not hold the plain "orgId" parameter.
        // The decrypted request still equals the original map, so the parameters survive the round
        // trip.
        assertTrue(String.valueOf(data.get("HrEncryptApiRequest")).contains("encrypt=true"));
        assertFalse(String.valueOf(data.get("HrEncryptApiRequest")).contains("orgId"));
        assertEquals(Collections.singletonMap("orgId", 1010), data.get("HrEncryptApiDecryptRequest"));
        assertEquals("url_test", ((Map<?, ?>) data.get("HrEncryptApiDecryptResponse")).get("url"));
        // The response also carries an "entitykey" map with a "longNumber" value.
        assertEquals("longNumberOneTest", ((Map<?, ?>) data.get("entitykey")).get("longNumber"));
    }

    @Test
    public void unregisteredCallTravelsPlain() {
        HrEncryptApiResponse<?> response = (HrEncryptApiResponse<?>) call("IHRCSEncryptApiService", "encryptApiMethodTool",
            Collections.singletonMap("orgId", 1010));
        // With no registration stored, the response reports encrypt false and carries the plain
        // "message" field, with no encrypted-request entry.
        assertFalse(response.getEncrypt());
        Map<?, ?> data = (Map<?, ?>) response.getDecryptData();
        assertEquals("message_test", data.get("message"));
        assertFalse(data.containsKey("HrEncryptApiRequest"));
    }

    @Test
    public void functionCatalogueByAppFiltersAndTypes() {
        // App 23 ("hsas") gives f4 an owner other than "hrcs". The by-app count therefore sees f1
        // to f3 only, 3 rows, while the filter search below still finds f4.
        DynamicObject app = save("bos_devportal_bizapp", "id", 23L, "number", "hsas");
        DynamicObject math = save("hrcs_functype", "number", "math", "name", "数学函数");
        DynamicObject text = save("hrcs_functype", "number", "text", "name", "文本函数");
        // Loads app 22, seeded in setUp, so the functions can reference it as a DynamicObject.
        DynamicObject hrcs = BusinessDataServiceHelper.loadSingle(22L, "bos_devportal_bizapp");
        save("hrcs_function", "number", "f1", "name", "加", "define", "add", "functype", math, "bizapp", hrcs);
        save("hrcs_function", "number", "f2", "name", "减", "define", "sub", "functype", math, "bizapp", hrcs);
        save("hrcs_function", "number", "f3", "name", "拼接", "define", "concat", "functype", text, "bizapp", hrcs);
        save("hrcs_function", "number", "f4", "name", "其他", "define", "other", "functype", text, "bizapp", app);

        assertEquals(3, ((DynamicObject[]) call("IHRCSFunctionService", "getFunctionArrayByAppNumber", "hrcs")).length);
        QFilter[] byDefine = {new QFilter("define", "=", "other")};
        // The filter on define "other" finds f4 although it belongs to app 23, so filter searches
        // are not limited to one app.
        assertEquals("f4", ((DynamicObject[]) call("IHRCSFunctionService", "getFunctionArrayByFilters", (Object) byDefine))[0].getString("number"));

        List<?> tree = (List<?>) call("IHRCSFunctionService", "getFunctionTreeItemByAppNumber", "hrcs");
        // Groups the top-level type nodes by name into the numbers of their children.
        // Collectors.toMap throws on a repeated key, so each type must appear once at the top
        // level. The child numbers are the define values ("add", "sub"), not f1 and f2.
        Map<String, List<String>> byType = tree.stream().map(t -> (TreeNodeItem) t).collect(Collectors.toMap(TreeNodeItem::getName,
            t -> t.getChildren().stream().map(TreeNodeItem::getNumber).collect(Collectors.toList())));
        // "add" comes before "sub", the order in which f1 and f2 were saved.
        assertEquals(Arrays.asList("add", "sub"), byType.get("数学函数"));
        assertEquals(Arrays.asList("concat"), byType.get("文本函数"));
        List<?> filtered = (List<?>) call("IHRCSFunctionService", "getFunctionTreeItemByFilters", (Object) byDefine);
        // The filtered tree holds only f4, so its first node is f4's type, the text type.
        assertEquals("文本函数", ((TreeNodeItem) filtered.get(0)).getName());
    }

    @Test
    public void historyModelConfiguration() {
        String service = "IHRCSHismodelService";
        // With no row for the entity, an empty map comes back, not null.
        assertTrue(((Map<?, ?>) call(service, "getHisEntityEventBo", "hrpi_person")).isEmpty());
        save("hrcs_entityevent", "entity", "hrpi_person", "customclass", "kd.x.Plugin", "effectdataversion", "1",
            "evententity", "hrpi_event", "setdisabledate", "1", "openrevise", true, "ignorefield", "modifytime");
        Map<?, ?> event = (Map<?, ?>) call(service, "getHisEntityEventBo", "hrpi_person");
        assertEquals("kd.x.Plugin", event.get("customclass"));
        // The stored "1" for setdisabledate comes back as "true", and the stored true for
        // openrevise comes back as "1", so the two flags are converted in opposite directions.
        assertEquals("true", event.get("setdisabledate"));
        assertEquals("1", event.get("openrevise"));

        // This row is built by hand because its columns are rows of the "entryentity" collection,
        // which the name/value helper cannot fill.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hrcs_hisvercpcolcfg");
        cfg.set("entity", "hrpi_person");
        for (String[] column : new String[][] {{"name", "姓名"}, {"gender", "性别"}}) {
            DynamicObject entry = cfg.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fieldkey", column[0]);
            entry.set("fieldname", column[1]);
        }
        new HRBaseServiceHelper("hrcs_hisvercpcolcfg").saveOne(cfg);
        List<?> columns = (List<?>) call(service, "getEntityVerCpColCfg", "hrpi_person");
        assertEquals("姓名", ((Map<?, ?>) columns.get(0)).get("fieldname"));
        Map<?, ?> byField = (Map<?, ?>) call(service, "getEntityVerCpCol", "hrpi_person");
        // The map's keys follow the entry order, name then gender, so the service must return an
        // ordered map.
        assertEquals(Arrays.asList("name", "gender"), Arrays.asList(byField.keySet().toArray()));
        // An entity with no configuration gives an empty list.
        assertTrue(((List<?>) call(service, "getEntityVerCpColCfg", "other")).isEmpty());
    }

    @Test
    public void labelResultsAreConsumedWithOrWithoutAPolicy() {
        // 450 label results, all with policy 7, task 3 and scene 5, for the consumer to process.
        for (int i = 0; i < 450; i++) {
            save("lbs_labelresult", "policyid", 7L, "policytaskno", 3L, "sceneid", 5L, "labelvalue", "L" + i);
        }
        Map<String, Object> content = new HashMap<>();
        content.put("policyId", 7L);
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("hrcs_labelmsg");
        // The message body is the content map serialized to Base64, with "policyId" 7.
        message.set("msgcontent", SerializationUtils.serializeToBase64(content));
        assertTrue(((HRMServiceResult) call("IHRCSLabelConsumerService", "consumerSaveMsg", message)).isSuccess());

        // The second body has no "policyId" key and still has to succeed. It uses a HashMap, the
        // same map type as the first body.
        message.set("msgcontent", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap("other", 1))));
        assertTrue(((HRMServiceResult) call("IHRCSLabelConsumerService", "consumerSaveMsg", message)).isSuccess());
    }
}
