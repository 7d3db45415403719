/*
 * Exercises the keyword-mapping service, which stores, per form and contract template, rows
 * mapping a keyword to an entity field, and turns those rows into display strings for given
 * objects. setUp seeds a contract with three job rows and two person files, plus a value-source
 * tree. The tree has the contract at its root, a person-file node joined on the person field, and
 * an entry node over job rows that drops one job name by rule. mapping() writes
 * hrcs_keywordmapping rows from positional arrays, and mapping rows point into the tree through
 * relateentityid. Tests cover saving, updating, copying and deleting mappings, reading field lists
 * and unmapped words, and resolving values either straight from the objects or through the tree.
 */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSKeywordMappingServiceTest {

    /**
     * The node ids are kept so mapping rows can name them as their relateentityid.
     */
    private DynamicObject contract;
    private long rootId;
    private long fileNodeId;
    private long jobNodeId;

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSKeywordMappingService", method, args);
    }


    /**
     * Builds an unsaved entity reference whose id and number are both the entity number, for the
     * tree nodes' entity fields.
     */
    private static DynamicObject entity(String number) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", number);
        entity.set("number", number);
        return entity;
    }

    @Before
    public void setUp() {
        MemoryStore.get().clear();
        RequestContext context = new RequestContext();
        // The context org is set to 1, the same org as the app-parameter row saved below.
        context.setOrgId(1L);
        RequestContext.set(context);
        save("bos_appparameter", "appid", "15NPDX/GJFOO", "orgid", 1L, "key", "replaceconfig", "value", "1");
        DynamicObject person = save("test_person", "name", "王五");
        DynamicObject rd = save("test_dept", "name", "研发部");
        DynamicObject market = save("test_dept", "name", "市场部");
        Calendar signDate = Calendar.getInstance();
        signDate.clear();
        signDate.set(2026, Calendar.JANUARY, 2);
        // The fields cover one value of each kind the formatting test checks: text, date, boolean,
        // BigDecimal with a trailing zero, int, long, a coded choice and a reference.
        contract = save("test_contract", "number", "HT001", "name", "劳动合同", "signdate", signDate.getTime(),
            "isrenew", true, "salary", new BigDecimal("1234.50"), "headcount", 3, "version", 7L, "contracttype", "2",
            "person", person);
        // The first job has no department, and the other two point at different departments; the
        // department keyword therefore yields two names, not three.
        Object[][] jobs = {{"开发", null}, {"兼职顾问", rd}, {"经理", market}};
        for (Object[] job : jobs) {
            DynamicObject row = contract.getDynamicObjectCollection("jobentry").addNew();
            row.set("jobname", job[0]);
            row.set("dept", job[1]);
        }
        new HRBaseServiceHelper("test_contract").saveOne(contract);
        // Two files for the same person differ in status, so a filter on status picks exactly one
        // address.
        save("test_personfile", "person", person, "address", "北京", "status", "active");
        save("test_personfile", "person", person, "address", "上海", "status", "closed");

        // value-source tree: the contract, its person files (by person), its job rows (not part-time)
        rootId = (Long) save("hrcs_tplvariableconfig", "parentid", 0L, "sonentity", entity("test_contract")).getPkValue();
        DynamicObject files = BusinessDataServiceHelper.newDynamicObject("hrcs_tplvariableconfig");
        files.set("parentid", rootId);
        files.set("isentry", "0");
        files.set("sonentity", entity("test_personfile"));
        // The link row joins a person file to the contract by matching the person field on both
        // sides.
        DynamicObject link = files.getDynamicObjectCollection("entryentity").addNew();
        link.set("parentfield", "person");
        link.set("sonfield", "person");
        new HRBaseServiceHelper("hrcs_tplvariableconfig").saveOne(files);
        fileNodeId = (Long) files.getPkValue();
        // The entry node's rule drops the job row whose name equals the rule's value, leaving two
        // of the three job names.
        jobNodeId = (Long) save("hrcs_tplvariableconfig", "parentid", rootId, "isentry", "1",
            "parententity", entity("test_contract"), "entrynumber", "test_contract.jobentry",
            "rule", "[{\"field\":\"jobentry.jobname\",\"op\":\"!=\",\"value\":\"兼职顾问\"}]").getPkValue();
    }

    /**
     * Array positions map to the field names below; null slots and missing trailing slots stay
     * unset, and relateentityid is parsed into a Long, so {"空白"} gives a row with a word only.
     */
    private static DynamicObject mapping(Long contempId, String[]... entries) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("hrcs_keywordmapping");
        mapping.set("formnumber", "test_contract");
        mapping.set("contempid", contempId);
        for (String[] entry : entries) {
            DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
            String[] names = {"wordfield", "entitynumber", "entityfield", "relateentityid", "filtercondition", "iscustomize", "customizekey"};
            for (int i = 0; i < entry.length; i++) {
                if (entry[i] != null) {
                    row.set(names[i], "relateentityid".equals(names[i]) ? (Object) Long.valueOf(entry[i]) : entry[i]);
                }
            }
        }
        new HRBaseServiceHelper("hrcs_keywordmapping").saveOne(mapping);
        return mapping;
    }

    private static List<String> words(DynamicObject mapping) {
        return mapping.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("wordfield")).collect(Collectors.toList());
    }

    @Test
    public void mappingsAreKept() {
        mapping(9L, new String[] {"姓名", "test_person", "name"}, new String[] {"职位", "test_contract", "jobentry.jobname"});
        assertEquals(Arrays.asList("姓名", "职位"), words((DynamicObject) call("selectKeywordMapping", "test_contract", 9L)));
        assertEquals(2, ((DynamicObject) call("selectKeywordMappingWithCondition", "test_contract", 9L))
            .getDynamicObjectCollection("entryentity").size());

        // Update keeps the existing row for a word still listed, together with its field, adds
        // rows for new words, and drops words not listed.
        call("updateKeywordMapping", new LinkedHashSet<>(Arrays.asList("职位", "部门")), "test_contract", 9L);
        DynamicObject updated = (DynamicObject) call("selectKeywordMapping", "test_contract", 9L);
        assertEquals(Arrays.asList("职位", "部门"), words(updated));
        assertEquals("jobentry.jobname", updated.getDynamicObjectCollection("entryentity").get(0).getString("entityfield"));

        // Copying to template 10 writes the given words under the new template and leaves template
        // 9's mapping unchanged.
        call("copyKeywordMappingFromOldToNew", new LinkedHashSet<>(Arrays.asList("职位", "日期")), "test_contract", 9L, 10L);
        DynamicObject copy = (DynamicObject) call("selectKeywordMapping", "test_contract", 10L);
        assertEquals(Arrays.asList("职位", "日期"), words(copy));
        assertEquals(Arrays.asList("职位", "部门"), words((DynamicObject) call("selectKeywordMapping", "test_contract", 9L)));

        // Delete returns the number of mappings removed, and a later select returns null.
        assertEquals(1, call("deleteKeywordMapping", "test_contract", 9L));
        assertNull(call("selectKeywordMapping", "test_contract", 9L));
    }

    @Test
    public void mappingsAreRead() {
        DynamicObject mapping = mapping(9L, new String[] {"姓名", "test_person", "name"},
            new String[] {"职位", "test_contract", "jobentry.jobname"}, new String[] {"编号", "test_contract", "number"},
            new String[] {"空白"}, new String[] {"客户", null, null, null, null, "1", "customer"});
        // Fields are grouped by entity number and joined with commas in row order; rows with no
        // entity, such as the blank and customized ones, contribute nothing.
        Map<?, ?> fields = (Map<?, ?>) call("getEntitySelectFieldMap", mapping);
        assertEquals("jobentry.jobname,number", fields.get("test_contract"));
        assertEquals("name", fields.get("test_person"));
        // Only the word with neither an entity nor a customized flag is reported; a template with
        // no mapping gives null.
        assertEquals(Collections.singletonList("空白"), call("checkKeywordMapping", "test_contract", 9L));
        assertNull(call("checkKeywordMapping", "test_contract", 99L));
        assertNull(call("getMapFromKeywordMappingConfig"));
    }

    @Test
    public void valuesFromTheGivenObjectsAreFormatted() {
        DynamicObject mapping = mapping(9L, new String[] {"名称", "test_contract", "name"}, new String[] {"日期", "test_contract", "signdate"},
            new String[] {"续签", "test_contract", "isrenew"}, new String[] {"编制", "test_contract", "headcount"},
            new String[] {"版本", "test_contract", "version"}, new String[] {"薪资", "test_contract", "salary"},
            new String[] {"类型", "test_contract", "contracttype"}, new String[] {"人员", "test_contract", "person"},
            new String[] {"部门", "test_dept", "name"});
        List<DynamicObject> objects = Arrays.asList(new HRBaseServiceHelper("test_contract").queryOne(contract.getPkValue()));
        Map<?, ?> values = (Map<?, ?>) call("getRealReplacedMap", objects, mapping.getDynamicObjectCollection("entryentity"));
        assertEquals("劳动合同", values.get("名称"));
        // The date comes out as yyyy-MM-dd and the BigDecimal loses its trailing zero, so 1234.50
        // becomes "1234.5".
        assertEquals("2026-01-02", values.get("日期"));
        assertEquals("true", values.get("续签"));
        assertEquals("3", values.get("编制"));
        assertEquals("7", values.get("版本"));
        assertEquals("1234.5", values.get("薪资"));
        // The coded value "2" is shown as its display text, and the person reference as the
        // person's name.
        assertEquals("无固定期限", values.get("类型"));
        assertEquals("王五", values.get("人员"));
        // test_dept is not the given objects' entity, so its keyword gets no value.
        assertNull(values.get("部门"));
        assertEquals(values, call("getKeyWordReplacedMap2", objects, mapping, "test_contract"));
    }

    @Test
    public void valuesThroughTheValueSourceTree() {
        String files = String.valueOf(fileNodeId);
        DynamicObject mapping = mapping(9L,
            new String[] {"职位", "test_contract", "jobentry.jobname", String.valueOf(jobNodeId)},
            new String[] {"部门", "test_contract", "jobentry.dept.name", String.valueOf(rootId)},
            new String[] {"地址", "test_personfile", "address", files,
                "{\"" + files + "\":[{\"field\":\"status\",\"op\":\"=\",\"value\":\"active\"}]}"},
            new String[] {"编号", "test_contract", "number", String.valueOf(rootId)},
            new String[] {"客户", null, null, null, null, "1", "customer"});
        List<DynamicObject> objects = Arrays.asList(new HRBaseServiceHelper("test_contract").queryOne(contract.getPkValue()));
        Map<?, ?> values = (Map<?, ?>) call("getKeyWordReplacedMap", objects, mapping, "test_contract");
        // The entry node's rule drops one of the three job names, and the remaining two are joined
        // with "、".
        assertEquals("开发、经理", values.get("职位"));
        // Mapped at the root node, the department path covers all job rows; the row without a
        // department adds nothing, which leaves two names.
        assertEquals("研发部、市场部", values.get("部门"));
        // The row's filter JSON is keyed by the person-file node id, so only the active file's
        // address is used.
        assertEquals("北京", values.get("地址"));
        assertEquals("HT001", values.get("编号"));
        // muchflag lists, joined the same way, the keywords that resolved to more than one value.
        assertEquals("职位、部门", values.get("muchflag"));
        // Filtering by the entry rule leaves the job rows of the passed-in object untouched.
        assertEquals(3, objects.get(0).getDynamicObjectCollection("jobentry").size());

        Map<?, ?> withCustom = (Map<?, ?>) call("getKeyWordRepMapWithCust", objects, mapping, "test_contract",
            Collections.singletonMap("customer", "甲公司"));
        // The customized row takes its value from the supplied map under its customizekey.
        assertEquals("甲公司", withCustom.get("客户"));
        assertEquals("北京", withCustom.get("地址"));

        mapping.set("contempid", null);
        // Without a template id the service resolves nothing and returns an empty map.
        assertEquals(Collections.emptyMap(), call("getKeyWordReplacedMap", objects, mapping, "test_contract"));
    }
}
