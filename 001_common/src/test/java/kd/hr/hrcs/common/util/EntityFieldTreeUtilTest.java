/*
 * Tests how EntityFieldTreeUtil turns a query of test_bill joined with test_user into tree nodes,
 * and how it turns a field path into captions. Each test builds a fresh parameter and walks the
 * returned tree with child, which fails when an id is missing. It then compares child id lists in
 * order, so the tests also pin down node order. buildBillTreeNodes is checked for the header, one
 * entry and the joined alias. buildFieldTreeNodes is checked for type filtering, the $act1 id
 * suffix and skipping already selected fields.
 */
package kd.hr.hrcs.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;

public class EntityFieldTreeUtilTest {

    /** test_bill joined with test_user under the alias "user" */
    private static QueryEntityTreeBuildParameter parameter() {
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter();
        parameter.setMainType(EntityMetadataCache.getDataEntityType("test_bill"));
        // The joined entity is a child of the main query node; its alias user, not its entity
        // number, becomes the node id and the prefix of its field ids.
        QueryEntityTreeNode user = new QueryEntityTreeNode("test_user", "user", null);
        List<QueryEntityTreeNode> list = new ArrayList<>();
        list.add(new QueryEntityTreeNode("test_bill", "bill", Collections.singletonList(user)));
        parameter.setQueryEntityList(list);
        return parameter;
    }

    /**
     * Throws AssertionError naming both ids instead of returning null, so a missing node fails
     * here rather than with a later NullPointerException.
     */
    private static TreeNode child(TreeNode node, String id) {
        return node.getChildren().stream().filter(c -> c.getId().equals(id)).findFirst()
            .orElseThrow(() -> new AssertionError(id + " not under " + node.getId()));
    }

    /**
     * A node without a children list counts as having none, so leaf checks compare against an
     * empty list instead of failing.
     */
    private static List<String> ids(TreeNode node) {
        return node.getChildren() == null ? Collections.emptyList()
            : node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    public void billTreeHoldsHeaderFieldsReferencesAndJoinedEntity() {
        // A null entry key asks for the header tree. With false, the expected ids include the id
        // node of the main entity, of the creator reference and of the joined user.
        TreeNode bill = EntityFieldTreeUtil.buildBillTreeNodes(parameter(), false, "", null);
        assertEquals("测试单据", bill.getText());
        TreeNode head = child(bill, "test_billbillhead");
        // text, multi-language text and basedata fields; no decimal, no system field
        assertEquals(java.util.Arrays.asList("test_bill.id", "test_bill.billno", "test_bill.name", "test_bill.creator"), ids(head));
        assertEquals(java.util.Arrays.asList("test_bill.creator.id", "test_bill.creator.number", "test_bill.creator.name"),
            ids(child(head, "test_bill.creator")));
        TreeNode user = child(bill, "user");
        assertEquals("用户", user.getText());
        assertEquals(bill.getId(), user.getParentid());
        assertEquals(java.util.Arrays.asList("user.id", "user.number", "user.name"), ids(user));
        // with ids shown the joined entity's id node sits under its alias
        TreeNode shown = EntityFieldTreeUtil.buildBillTreeNodes(parameter(), true, "", null);
        assertEquals(java.util.Arrays.asList("test_billbillhead", "user"), ids(shown));
        assertEquals(java.util.Arrays.asList("user.id", "user.number", "user.name"), ids(child(shown, "user")));
    }

    @Test
    public void billTreeOfOneEntryHoldsItsFieldsAndReferences() {
        // Passing entryentity builds that entry's tree: the entry node is test_bill.entryentity,
        // and its field ids carry the entry key in the path.
        TreeNode bill = EntityFieldTreeUtil.buildBillTreeNodes(parameter(), true, "", "entryentity");
        TreeNode entry = child(bill, "test_bill.entryentity");
        assertEquals("明细", entry.getText());
        // a reference whose base entity is not known (unknownref) has no node
        assertEquals(java.util.Arrays.asList("test_bill.entryentity.remark", "test_bill.entryentity.handler"), ids(entry));
        // with ids shown the id node of a reference is left out
        assertEquals(java.util.Arrays.asList("test_bill.entryentity.handler.number", "test_bill.entryentity.handler.name"),
            ids(child(entry, "test_bill.entryentity.handler")));
    }

    @Test
    public void fieldTreeFiltersByTypeAndSkipsSelectedFields() {
        // Filtering by java.lang.String with billno already selected leaves the header with no
        // field node at all, only the entry node.
        TreeNode bill = EntityFieldTreeUtil.buildFieldTreeNodes(parameter(), "", "act1", "java.lang.String",
            Collections.singletonList("billno"));
        // The activity key act1 is appended after a $ to the root id, as it is to each field id
        // below.
        assertEquals("test_bill$act1", bill.getId());
        TreeNode head = child(bill, "test_billbillhead");
        // the selected billno is left out; the entry follows the header fields
        assertEquals(java.util.Arrays.asList("test_bill.entryentity"), ids(head));
        // The type all keeps every header field, the decimal amount included, but no id node. The
        // entry node stays unsuffixed and comes last.
        TreeNode all = EntityFieldTreeUtil.buildFieldTreeNodes(parameter(), "", "act1", "all", null);
        assertEquals(java.util.Arrays.asList("test_bill.billno$act1", "test_bill.name$act1", "test_bill.amount$act1",
            "test_bill.creator$act1", "test_bill.entryentity"), ids(child(all, "test_billbillhead")));
        assertEquals(java.util.Arrays.asList("user.number$act1", "user.name$act1"), ids(child(all, "user")));
        // With the entity number test_user as the type, the header keeps only the creator
        // reference, besides the entry node.
        TreeNode users = EntityFieldTreeUtil.buildFieldTreeNodes(parameter(), "", "act1", "test_user", null);
        assertEquals(java.util.Arrays.asList("test_bill.creator$act1", "test_bill.entryentity"),
            ids(child(users, "test_billbillhead")));
    }

    @Test
    public void displayNameWalksEntriesAndReferences() {
        // Captions along the path are joined with dots: entry 明细, reference 处理人, field 姓名. The
        // leading entity number adds no caption.
        assertEquals("明细.处理人.姓名",
            EntityFieldTreeUtil.getDisplayNameContainsEntry("test_bill.entryentity.handler.name", false));
        assertEquals("创建人.工号", EntityFieldTreeUtil.getDisplayNameContainsEntry("test_bill.creator.number", false));
        assertEquals("金额", EntityFieldTreeUtil.getDisplayNameContainsEntry("test_bill.amount", false));
    }

    @Test
    public void displayNameRefusesAnEmptyOrBarePath() {
        // The empty path and a path naming only the entity both lack a field. Each must raise
        // KDBizException with a message starting with 请选择.
        for (String path : new String[] {"", "test_bill"}) {
            try {
                EntityFieldTreeUtil.getDisplayNameContainsEntry(path, false);
                fail("no error for " + path);
            } catch (KDBizException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("请选择"));
            }
        }
    }
}
