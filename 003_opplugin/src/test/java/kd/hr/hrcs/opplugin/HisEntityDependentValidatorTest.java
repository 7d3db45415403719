/*
 * Checks the save validation of entity dependency documents. Groups reach the validator not as
 * entry rows but as a JSON "saveData" operate option, and each test compares the full list of
 * messages in order. group builds one group map: its row number, its chain of entities, and
 * optional join conditions on the last link. save wraps the groups in a fresh document named "本依赖"
 * and runs "save". The refused cases are an empty document, a ring inside a group or across
 * groups, a ring against a stored document, and different conditions for the same entity pair.
 * seedOtherDocument writes stored rows directly to serve as the comparison target.
 */
package kd.hr.hrcs.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisEntityDependentValidatorTest {

    /** a group: its row and its chain, each entity "A" named "甲A"; conditions are "left=right,..." on the last link */
    private static Map<String, Object> group(int row, String condition, String... chain) {
        List<Map<String, Object>> entities = new ArrayList<>();
        for (String entity : chain) {
            // Each name is "甲" followed by the code, as in the expected messages, for example
            // “甲A−甲B”.
            entities.add(ImmutableMap.of("entity", entity, "entityNum", entity, "entityName", "甲" + entity));
        }
        if (condition != null) {
            // "a=b,c=d" becomes two maps, one per condition; each part must hold exactly one "=".
            List<Map<String, String>> conditions = Arrays.stream(condition.split(",")).map(c -> c.split("="))
                .map(props -> ImmutableMap.of("leftProp", props[0], "rightProp", props[1])).collect(Collectors.toList());
            // The entity map is immutable, so it is copied before the relation is added. The
            // relation joins the second-to-last entity to the last, so a chain given with
            // conditions needs at least two entities.
            Map<String, Object> last = new java.util.HashMap<>(entities.get(entities.size() - 1));
            last.put("edEntityRel", ImmutableMap.of("leftEntityNum", chain[chain.length - 2], "rightEntityNum",
                chain[chain.length - 1], "conditionList", conditions));
            entities.set(entities.size() - 1, last);
        }
        return ImmutableMap.of("row", String.valueOf(row), "edEntityList", entities);
    }

    @SafeVarargs
    private static List<String> save(Map<String, Object>... groups) {
        OperateOption option = OperateOption.create();
        // With no groups, no option is set at all. The validator then sees no "saveData" and asks
        // for a dependency to be configured.
        if (groups.length > 0) {
            option.setVariableValue("saveData", JSON.toJSONString(Arrays.asList(groups)));
        }
        DynamicObject document = BusinessDataServiceHelper.newDynamicObject("hrcs_entitydependent");
        document.set("name", "本依赖");
        OperationResult result = OperationServiceHelper.executeOperate("save", "hrcs_entitydependent",
            new DynamicObject[] {document}, option);
        // Returns every error or validation message; an empty list means the save passed.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** another saved document (id 900) with one group A -> B joined on a=b */
    private static void seedOtherDocument() {
        // The fixed id 900 and the name "其他依赖" identify this document; the name appears in the
        // cross-document messages.
        DynamicObject ed = BusinessDataServiceHelper.newDynamicObject("hrcs_entitydependent");
        ed.set("id", 900L);
        ed.set("name", "其他依赖");
        HRBaseServiceHelper entities = new HRBaseServiceHelper("hrcs_edentity");
        // Rows "1" seq 1 and seq 2 form group R1 as the chain A then B.
        for (String[] entity : new String[][] {{"1", "A"}, {"2", "B"}}) {
            DynamicObject row = entities.generateEmptyDynamicObject();
            row.set("ed", ed);
            row.set("row", "1");
            row.set("seq", entity[0]);
            row.set("entity", entity[1]);
            row.set("entityname", "甲" + entity[1]);
            entities.saveOne(row);
        }
        // The stored relation joins A to B on the single condition a=b.
        HRBaseServiceHelper rels = new HRBaseServiceHelper("hrcs_edentityrel");
        DynamicObject rel = rels.generateEmptyDynamicObject();
        rel.set("ed", ed);
        rel.set("row", "1");
        rel.set("leftentity", "A");
        rel.set("rightentity", "B");
        DynamicObject condition = rel.getDynamicObjectCollection("conditionentry").addNew();
        condition.set("leftprop", "a");
        condition.set("rightprop", "b");
        rels.saveOne(rel);
    }

    @Before
    public void setUp() {
        MemoryStore.get().clear();
    }

    @Test
    public void ringsWithinTheDocumentAreRefused() {
        assertEquals(Arrays.asList("请配置实体依赖关系。"), save());
        // The chain A, B, A returns to its start inside group R1.
        assertEquals(Arrays.asList("R1组实体依赖关系成环，请修改。"), save(group(1, null, "A", "B", "A")));
        // Groups 2 and 3 run A to B and B to A. The list expects two messages in this order, the
        // second naming all three groups.
        assertEquals(Arrays.asList("R2组与R3组实体依赖关系成环，请修改。", "R1组、R2组与R3组实体依赖关系成环，请修改。"),
            save(group(1, null, "X", "Y"), group(2, null, "A", "B"), group(3, null, "B", "A")));
    }

    @Test
    public void ringsAndConditionsAgainstOtherDocumentsAreRefused() {
        seedOtherDocument();
        // B to A against the stored A to B closes a ring with the other document's R1.
        assertEquals(Arrays.asList("R1组实体依赖关系与“其他依赖”中R1组实体依赖关系成环，请修改。"), save(group(1, null, "B", "A")));
        // The same pair A and B joined on a=c differs from the stored a=b, so it is refused. The
        // matching a=b below passes.
        assertEquals(Arrays.asList("R1组与“其他依赖”中“甲A−甲B”的实体依赖条件不同，请修改。"), save(group(1, "a=c", "A", "B")));
        assertTrue(save(group(1, "a=b", "A", "B")).isEmpty());
    }

    @Test
    public void conditionsWithinTheDocumentMustAgree() {
        // Group 2's conditions sit on its B to C link, so its A to B link has none. That differs
        // from group 1's a=b.
        assertEquals(Arrays.asList("R1组与R2组“甲A−甲B”的实体依赖条件不同，请修改。"),
            save(group(1, "a=b", "A", "B"), group(2, "a=c", "A", "B", "C")));
        // the first group joins on one more condition than the second
        assertEquals(Arrays.asList("R1组与R2组“甲A−甲B”的实体依赖条件不同，请修改。"),
            save(group(1, "a=b,c=d", "A", "B"), group(2, "a=b", "A", "B")));
    }

    @Test
    public void aGoodDocumentSaves() {
        // A to B on a=b, then B to C with no conditions: no ring and no conflicting pair, so
        // exactly one document is stored.
        assertTrue(save(group(1, "a=b", "A", "B"), group(2, null, "B", "C")).isEmpty());
        assertEquals(1, new HRBaseServiceHelper("hrcs_entitydependent").query(null).length);
    }
}
