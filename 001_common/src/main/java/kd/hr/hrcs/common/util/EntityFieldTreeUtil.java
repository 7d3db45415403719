/*
 * Builds field-picker trees of TreeNode objects from entity metadata, and turns a dotted field
 * path back into a readable display name. The two public tree builders first collect a flat list
 * of query-entity field nodes through the recursive buildFldTreeNodes overloads. They then build a
 * header or entry branch for the main entity and link each flat node under the node whose id
 * equals its parent id, falling back to the root. Field node ids join entity, entry and field
 * names with dots; they may be wrapped in braces and suffixed with "$" plus an activity id, and
 * getCurrentFieldName later strips that suffix again. The recursive builders remove elements from
 * the parameter's query entity list, so each build shortens that list.
 */
package kd.hr.hrcs.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 实体字段树工具类
 */
public class EntityFieldTreeUtil {

    /**
     * Shared logger, used only where an exception is caught and either swallowed (isSelectedField)
     * or rethrown as KDBizException (getDisplayNameContainsEntry).
     */
    private static final Log LOGGER = LogFactory.getLog(EntityFieldTreeUtil.class);

    /**
     * 获取实体所有字段
     */
    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter,
        boolean isShowId, String val, String entryNumber) {
        MainEntityType mainType = parameter.getMainType();
        // The root id is the entity name plus val, with an empty parent id; every flat node whose
        // parent cannot be found is later reparented to this id. The root starts expanded only
        // when id nodes are hidden.
        TreeNode billNode = new TreeNode("", mainType.getName() + val, mainType.getDisplayName().toString());

        billNode.setIsOpened(!isShowId);
        // Builds the related query entities' nodes as one flat list. As a side effect, this trims
        // parameter.getQueryEntityList() down to its last element.
        List<TreeNode> fldNodes = buildFldTreeNodes(parameter, isShowId);


        // Indexes nodes by id so the placement loop can find each node's parent with one lookup;
        // with duplicate ids, the node put last wins.
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }

        // With an entry number, the root shows only that one entry of the main entity and gets no
        // header branch; otherwise a header branch carries the main entity's own fields.
        if (HRStringUtils.isNotEmpty(entryNumber)) {
            List<TreeNode> refNodes = buildEntryFldRefPropNodes(mainType, null, null, billNode, mainType.getName(),
                parameter.isDynamicText(), isShowId, entryNumber);
            billNode.addChildren(refNodes);
        } else {
            // The header node id is the entity name + "billhead". Its fields use the plain entity
            // name as prefix, so ids look like "hrcs_x.name".
            TreeNode entityNode = new TreeNode(mainType.getName(), mainType.getName() + "billhead",
                ResManager.loadKDString("单据头", "EntityFieldTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]));
            entityNode.setIsOpened(true);
            // Either way the header gets exactly one top-level id node: it is added here when
            // isShowId is true, or generated by buildBDFldRefPropNodes as prefix + ".id" when it
            // is false.
            if (isShowId) {
                TreeNode idNode = new TreeNode(mainType.getName(), mainType.getName() + ".id", "id");
                entityNode.addChild(idNode);
            }
            List<TreeNode> refNodes = buildBDFldRefPropNodes(mainType, null, null, billNode, mainType.getName(),
                parameter.isDynamicText(), isShowId);
            entityNode.addChildren(refNodes);
            //子实体
            billNode.addChild(entityNode);
        }

        //把实体字段放置到元数据下
        for (TreeNode node : fldNodes) {
            // A node whose parent id is not among the flat list's ids (such as the first query
            // entity's alias) becomes a direct child of the root. The rest attach to the listed
            // node with that id, so entity nodes from a later list element can nest under an
            // earlier node whose alias they name.
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                //最外围
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                //第一层
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    /**
     * 获取实体下的字段
     * @param  activityid  节点ID后缀
     */
    public static TreeNode buildFieldTreeNodes(QueryEntityTreeBuildParameter parameter, String val,
        String activityid, String propertyType, List<String> targetFieldList) {
        MainEntityType mainType = parameter.getMainType();
        // The root id appends "$" and activityid to the entity name plus val. For example, name
        // "hrcs_x", val "_v" and activityid "a1" give "hrcs_x_v$a1", so trees built for different
        // activities keep distinct ids.
        TreeNode billNode = new TreeNode("", mainType.getName() + val + "$" + activityid, mainType.getDisplayName().toString());

        billNode.setIsOpened(true);
        // Flat query-entity nodes, filtered by propertyType and suffixed with the activity id. As
        // in buildBillTreeNodes, this trims the parameter's query entity list.
        List<TreeNode> fldNodes = buildFldTreeNodes(parameter, activityid, propertyType);

        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }

        TreeNode entityNode = new TreeNode(mainType.getName(), mainType.getName() + "billhead", ResManager.loadKDString("单据头", "EntityFieldTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]));
        entityNode.setIsOpened(true);
        // Entries are listed with isShowId false, so every basedata field inside an entry gets a
        // prefix.id child. Entry field ids carry no "$" suffix, unlike the header fields built
        // next.
        List<TreeNode> entryNodes = buildEntryFldRefPropNodes(mainType, null, null, billNode, mainType.getName(),
            parameter.isDynamicText(), false);

        // Header fields are filtered by propertyType and skipped if already in targetFieldList.
        // Their ids end in "$" plus activityid, and basedata fields here are leaves without their
        // referenced fields.
        List<TreeNode> refNodes = buildBDFieldPropNodes(mainType, null, null, billNode, mainType.getName(), parameter.isDynamicText()
                , activityid, propertyType, targetFieldList);
        //子实体
        entityNode.addChildren(refNodes);
        // In the child order, header fields come before entry nodes.
        entityNode.addChildren(entryNodes);

        billNode.addChild(entityNode);

        //把实体字段放置到元数据下
        for (TreeNode n : fldNodes) {
            // Placement follows the same rule as in buildBillTreeNodes: an unknown parent id falls
            // back to the root.
            TreeNode parentNode = nodeMap.get(n.getParentid());
            if (parentNode == null) {
                //最外围
                n.setParentid(billNode.getId());
                billNode.addChild(n);
            } else {
                //第一层
                parentNode.addChild(n);
            }
        }

        return billNode;
    }

    /**
     * 递归获取实体字段
     */
    public static List<TreeNode> buildFldTreeNodes(
        QueryEntityTreeBuildParameter parameter, boolean isShowId) {
        List<TreeNode> nodes = new ArrayList<>();
        List<TreeNode> entityFldNodes = new ArrayList<>();
        // A null list yields an empty result. A non-null list must hold at least one element,
        // because get(0) is read without a size check.
        if (parameter.getQueryEntityList() != null) {
            //获取第二层的数据
            List<QueryEntityTreeNode> queryChildEntityList = parameter.getQueryEntityList()
                .get(0).getChildList();
            if (queryChildEntityList != null) {
                for (QueryEntityTreeNode queryEntityTreeNode : queryChildEntityList) {
                    // Metadata comes from the cache by the child's entity number, but node ids use
                    // its alias. The same entity reached through two aliases therefore gets two
                    // separate subtrees.
                    MainEntityType queryentityType = EntityMetadataCache
                        .getDataEntityType(queryEntityTreeNode.getEntityNumber());
                    // The entity node's parent id is the current list head's alias, its id is the
                    // child's alias and its text is the entity display name. Fields below use the
                    // alias as their dotted prefix, so alias "b" and field "name" give "b.name".
                    TreeNode queryentityNode = new TreeNode(
                        parameter.getQueryEntityList().get(0).getEntityAlias(),
                        queryEntityTreeNode.getEntityAlias(),
                        queryentityType.getDisplayName().toString());
                    entityFldNodes.add(queryentityNode);
                    TreeNode entityNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
                        queryEntityTreeNode.getEntityAlias() + "billhead",
                        ResManager.loadKDString("单据头", "EntityFieldTreeUtil_0",
                            "hrmp-hrcs-formplugin", new Object[0]));
                    entityNode.setIsOpened(false);
                    // Entry and basedata field nodes name the entity node as parent but are not
                    // added to it. They go into the flat list and are linked later by the caller
                    // through their parent id.
                    List<TreeNode> entryNodes = buildEntryFldRefPropNodes(queryentityType,
                        null, null, queryentityNode,
                        queryEntityTreeNode.getEntityAlias(),
                        parameter.isDynamicText(), isShowId);
                    List<TreeNode> refNodes = buildBDFldRefPropNodes(queryentityType, null, null,
                        queryentityNode, queryEntityTreeNode.getEntityAlias(),
                        parameter.isDynamicText(), isShowId);
                    // When isShowId is true the alias.id node is added here, because
                    // buildBDFldRefPropNodes then skips its own id node. For each child entity the
                    // order is: id node, header fields, entries.
                    if (isShowId) {
                        TreeNode idNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
                            queryEntityTreeNode.getEntityAlias() + ".id", "id");
                        entityFldNodes.add(idNode);
                    }
                    if (refNodes.size() > 0) {
                        entityFldNodes.addAll(refNodes);
                    }
                    if (entryNodes.size() > 0) {
                        entityFldNodes.addAll(entryNodes);
                    }
                }
            }
        }

        // Nodes of the current list head come first and those of later heads follow, so the final
        // child order follows the list order.
        nodes.addAll(entityFldNodes);
        // Recursion drops the head and repeats until one element is left, which mutates the
        // caller's list; depth grows with the list size. For example, [A, B, C] processes A's
        // children, then B's, then C's, and ends as [C].
        if (parameter.getQueryEntityList() != null && parameter.getQueryEntityList().size() > 1) {
            parameter.getQueryEntityList().remove(0);
            List<TreeNode> nextNodes = buildFldTreeNodes(parameter, isShowId);
            nodes.addAll(nextNodes);
        }

        return nodes;
    }

    /**
     * 递归获取实体字段（按字段类型过滤）
     */
    public static List<TreeNode> buildFldTreeNodes(
            QueryEntityTreeBuildParameter parameter, String activityid, String propertyType) {
        List<TreeNode> nodes = new ArrayList<>();
        List<TreeNode> entityFldNodes = new ArrayList<>();
        // Same walk as the boolean overload. Header fields are instead selected by propertyType
        // through buildBDFieldPropNodes and tagged with "$" plus activityid, and no id nodes are
        // added.
        if (parameter.getQueryEntityList() != null) {
            //获取第二层的数据
            List<QueryEntityTreeNode> queryChildEntityList = parameter.getQueryEntityList()
                    .get(0).getChildList();
            if (queryChildEntityList != null) {
                for (QueryEntityTreeNode queryEntityTreeNode : queryChildEntityList) {
                    MainEntityType queryentityType = EntityMetadataCache
                            .getDataEntityType(queryEntityTreeNode.getEntityNumber());
                    TreeNode queryentityNode = new TreeNode(
                            parameter.getQueryEntityList().get(0).getEntityAlias(),
                            queryEntityTreeNode.getEntityAlias(),
                            queryentityType.getDisplayName().toString());
                    entityFldNodes.add(queryentityNode);
                    TreeNode entityNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
                            queryEntityTreeNode.getEntityAlias() + "billhead",
                            ResManager.loadKDString("单据头", "EntityFieldTreeUtil_0",
                                    "hrmp-hrcs-formplugin", new Object[0]));
                    entityNode.setIsOpened(false);
                    // Entries use isShowId false, so basedata fields inside entries get prefix.id
                    // children, and their ids carry no activity suffix.
                    List<TreeNode> entryNodes = buildEntryFldRefPropNodes(queryentityType,
                            null, null, queryentityNode,
                            queryEntityTreeNode.getEntityAlias(),
                            parameter.isDynamicText(), false);

                    List<TreeNode> refNodes = buildBDFieldPropNodes(queryentityType, null, null,
                            queryentityNode, queryEntityTreeNode.getEntityAlias(),
                            parameter.isDynamicText(), activityid, propertyType, null);
                    if (refNodes.size() > 0) {
                        entityFldNodes.addAll(refNodes);
                    }
                    if (entryNodes.size() > 0) {
                        entityFldNodes.addAll(entryNodes);
                    }
                }
            }
        }

        nodes.addAll(entityFldNodes);
        // Recurses exactly like the boolean overload, consuming the parameter's list one head at a
        // time.
        if (parameter.getQueryEntityList() != null && parameter.getQueryEntityList().size() > 1) {
            parameter.getQueryEntityList().remove(0);
            List<TreeNode> nextNodes = buildFldTreeNodes(parameter, activityid, propertyType);
            nodes.addAll(nextNodes);
        }

        return nodes;
    }

    /**
     * 获取分录及其字段节点
     *
     * @param isDynamicText
     *            是否生成动态文本格式的属性ID
     */
    private static List<TreeNode> buildEntryFldRefPropNodes(
        MainEntityType bdType, IDataEntityProperty matchedProperty,
        Class<?> matchedClassType, TreeNode bdFldNode, String prefix,
        boolean isDynamicText, boolean isShowId) {
        List<TreeNode> refNodes = new ArrayList<>();
        // The type is fetched again from the metadata cache by name, and its full property
        // collection, not just its fields, is scanned for entry properties.
        IDataEntityType dataEntityType = EntityMetadataCache
            .getDataEntityType(bdType.getName());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                // The parent-name check uses ==, so it passes only when both names are the same
                // String instance; an entry owned by a type with a different name never passes.
                if (entryProp.getParent().getName() == dataEntityType.getName()) {
                    IDataEntityType entryEntitytype = entryProp.getItemType();
                    DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                    // The entry node id is prefix.entryName, for example "hrcs_x.entryentity". It
                    // also becomes the prefix for the entry's fields, giving ids like
                    // "hrcs_x.entryentity.name".
                    TreeNode entityNode = new TreeNode(bdFldNode.getId(),
                        prefix + "." + property.getName(),
                        property.getDisplayName().toString());
                    entityNode.setIsOpened(false);
                    String prefixEntry = prefix + "." + property.getName();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        String entryPropertyName = entryProperty.getName();
                        // Filters run in this order: id and seq, LongProp names ending in "_id",
                        // non-fields, system fields, fields with a blank alias, and finally
                        // anything other than text, multilingual text or basedata. Only properties
                        // that survive every check get a node.
                        if(!"id".equals(entryPropertyName) && !"seq".equals(entryPropertyName)){
                            if(entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp){
                               continue;
                            }
                            if(!(entryProperty instanceof IFieldHandle) || ((IFieldHandle) entryProperty).isSysField()
                                    || StringUtils.isBlank(entryProperty.getAlias())) {//去掉非字段、系统字段，字段名为空的字段
                                continue;
                            }
                            if(isIncludeField(entryProperty)){
                                if(!(entryProperty instanceof EntryProp)){
                                    TreeNode fldNode = buildFldTreeNode(entryProperty,
                                        matchedProperty, matchedClassType, entityNode, prefixEntry,
                                        isDynamicText);
                                    // A basedata field is expanded into its referenced type's
                                    // fields, using entryPrefix.fieldName as prefix, and is
                                    // attached only when that expansion returns nodes. With
                                    // isShowId false a non-null referenced type always yields an
                                    // id node, so the field appears.
                                    if (entryProperty instanceof BasedataProp) {
                                        // fldNode is null only when the match filters reject the
                                        // property. The retry without filters still produces the
                                        // basedata node, so its children can be listed.
                                        if (fldNode == null) {
                                            fldNode = buildFldTreeNode(entryProperty,
                                                null, null, entityNode, prefixEntry,
                                                isDynamicText);
                                        }
                                        BasedataProp bdProp = (BasedataProp) entryProperty;
                                        // getComplexType is cast to MainEntityType. A null result
                                        // gives an empty expansion, which leaves the field
                                        // unattached.
                                        MainEntityType refBdType = (MainEntityType) bdProp.getComplexType();
                                        String refPrefix = prefixEntry + "." + entryProperty.getName();
                                        List<TreeNode> subRefNodes = refBdType == null ? new ArrayList<>() : buildBDFldRefPropNodes(
                                            refBdType, matchedProperty, matchedClassType, fldNode,
                                            refPrefix, isDynamicText, isShowId);
                                        if (subRefNodes.size() > 0) {
                                            fldNode.addChildren(subRefNodes);
                                            entityNode.addChild(fldNode);
                                        }
                                    }else{
                                        if(fldNode != null){  entityNode.addChild(fldNode); }
                                    }
                                }
                            }

                        }
                    }
                    // The entry node is added even when none of its properties qualified, so an
                    // entry can appear empty.
                    refNodes.add(entityNode);
                }
            }
        }

        return refNodes;
    }

    /**
     * 获取指定分录及其字段节点
     *
     * @param isDynamicText
     *            是否生成动态文本格式的属性ID
     * @param entryNumber
     *            分录标识
     */
    private static List<TreeNode> buildEntryFldRefPropNodes(
        MainEntityType bdType, IDataEntityProperty matchedProperty,
        Class<?> matchedClassType, TreeNode bdFldNode, String prefix,
        boolean isDynamicText, boolean isShowId, String entryNumber) {
        List<TreeNode> refNodes = new ArrayList<>();
        IDataEntityType dataEntityType = EntityMetadataCache
            .getDataEntityType(bdType.getName());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                // Only the entry whose name equals entryNumber is expanded, under the same ==
                // parent check. Every other property, including other entries, is skipped, so no
                // match gives an empty list.
                if (!property.getName().equals(entryNumber) || entryProp.getParent().getName() != dataEntityType.getName()) {
                    continue;
                }

                // From here the body matches the seven-argument overload: same field filters, same
                // basedata expansion rule and same id scheme.
                IDataEntityType entryEntitytype = entryProp.getItemType();
                DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                TreeNode entityNode = new TreeNode(bdFldNode.getId(),
                    prefix + "." + property.getName(),
                    property.getDisplayName().toString());
                entityNode.setIsOpened(false);
                String prefixEntry = prefix + "." + property.getName();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    String entryPropertyName = entryProperty.getName();
                    if(!"id".equals(entryPropertyName) && !"seq".equals(entryPropertyName)){
                        if(entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp){
                            continue;
                        }
                        if(!(entryProperty instanceof IFieldHandle) || ((IFieldHandle) entryProperty).isSysField()
                                || StringUtils.isBlank(entryProperty.getAlias())) {//去掉非字段、系统字段，字段名为空的字段
                            continue;
                        }
                        if(isIncludeField(entryProperty)){
                            if(!(entryProperty instanceof EntryProp)){
                                TreeNode fldNode = buildFldTreeNode(entryProperty,
                                    matchedProperty, matchedClassType, entityNode, prefixEntry,
                                    isDynamicText);
                                if (entryProperty instanceof BasedataProp) {
                                    if (fldNode == null) {
                                        fldNode = buildFldTreeNode(entryProperty,
                                            null, null, entityNode, prefixEntry,
                                            isDynamicText);
                                    }
                                    BasedataProp bdProp = (BasedataProp) entryProperty;
                                    MainEntityType refBdType = (MainEntityType) bdProp.getComplexType();
                                    String refPrefix = prefixEntry + "." + entryProperty.getName();
                                    List<TreeNode> subRefNodes = refBdType == null ? new ArrayList<>() : buildBDFldRefPropNodes(
                                        refBdType, matchedProperty, matchedClassType, fldNode,
                                        refPrefix, isDynamicText, isShowId);
                                    if (subRefNodes.size() > 0) {
                                        fldNode.addChildren(subRefNodes);
                                        entityNode.addChild(fldNode);
                                    }
                                }else{
                                    if(fldNode != null){  entityNode.addChild(fldNode); }
                                }
                            }
                        }

                    }
                }
                refNodes.add(entityNode);
            }
        }

        return refNodes;
    }

    /**
     * Whitelist of field kinds shown in the bill trees: text, multilingual text and basedata. It
     * is used by the entry builders and buildBDFldRefPropNodes, but not by buildBDFieldPropNodes,
     * which accepts any field kind.
     */
    private static Boolean isIncludeField(IDataEntityProperty entryProperty) {
        return entryProperty instanceof TextProp
            || entryProperty instanceof BasedataProp
            || entryProperty instanceof MuliLangTextProp;
    }

    /**
     * 获取当前字段的即联字段
     *
     * @param isDynamicText
     *            是否生成动态文本格式的属性ID
     */
    private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType,
        IDataEntityProperty matchedProperty, Class<?> matchedClassType,
        TreeNode bdFldNode, String prefix, boolean isDynamicText,
        boolean isShowId) {
        List<TreeNode> refNodes = new ArrayList<>();
        // The id node is added when isShowId is false, the opposite of the callers' own check, so
        // each top-level entity gets exactly one id node. On nested basedata levels with isShowId
        // true, no id node appears.
        if (!isShowId) {
            TreeNode idNode = new TreeNode(bdFldNode.getId(), prefix + ".id", "id");
            refNodes.add(idNode);

        }

        // Scans the type's field map. After the shared filters and the whitelist, entries and
        // multi-select basedata fields are skipped.
        for (IDataEntityProperty property : bdType.getFields().values()) {
            if(!(property instanceof IFieldHandle)
                    || ((IFieldHandle) property).isSysField()
                    || StringUtils.isBlank(property.getAlias())) {//去掉非字段、系统字段，字段名为空的字段
                continue;
            }
            if(isIncludeField(property)){
                if(!(property instanceof EntryProp)){
                    if(!(property instanceof MulBasedataProp)){
                        TreeNode fldNode = buildFldTreeNode(property, matchedProperty,
                            matchedClassType, bdFldNode, prefix, isDynamicText);
                        // A basedata field recurses into its referenced type with
                        // prefix.fieldName, so "hrcs_x.dept.org.name" comes from two levels of
                        // reference. The field is kept whenever the referenced type exists, even
                        // if the recursion returns nothing; there is no depth cap of its own.
                        if (property instanceof BasedataProp) {
                            if (fldNode == null) {
                                fldNode = buildFldTreeNode(property, null, null, bdFldNode,
                                    prefix, isDynamicText);
                            }
                            BasedataProp bdProp = (BasedataProp) property;
                            MainEntityType refBdType = (MainEntityType) bdProp.getComplexType();
                            String refPrefix = prefix + "." + property.getName();
                            if (refBdType != null) {
                                List<TreeNode> subRefNodes = buildBDFldRefPropNodes(refBdType,
                                    matchedProperty, matchedClassType, fldNode, refPrefix,
                                    isDynamicText, isShowId);
                                if (subRefNodes.size() > 0) {
                                    // Children are attached directly to fldNode, so only top-level
                                    // nodes reach the returned list and the caller's flat
                                    // placement step.
                                    fldNode.addChildren(subRefNodes);
                                }
                                refNodes.add(fldNode);
                            }
                        }else{
                            if(fldNode != null){  refNodes.add(fldNode); }
                        }
                    }
                }
            }
        }

        return refNodes;
    }

    /**
     * 获取当前字段的即联字段
     * @param isDynamicText  是否生成动态文本格式的属性ID
     * @param activityid  节点ID后缀
     * @param targetFieldList  已选字段，不再生成节点
     */
    private static List<TreeNode> buildBDFieldPropNodes(MainEntityType bdType,
                                                            IDataEntityProperty matchedProperty, Class<?> matchedClassType,
                                                            TreeNode bdFldNode, String prefix, boolean isDynamicText, String activityid, String propertyType, List<String> targetFieldList) {

        List<TreeNode> refNodes = new ArrayList<>();

        // Unlike buildBDFldRefPropNodes, there is no text/basedata whitelist and no id node: any
        // field kind can match, and basedata fields are not expanded.
        for (IDataEntityProperty property : bdType.getFields().values()) {//遍历当前节点下的子字段
            if (!(property instanceof IFieldHandle)
                    || ((IFieldHandle) property).isSysField()
                    || StringUtils.isBlank(property.getAlias())) {
                continue;//去掉非字段、系统字段，字段名为空的字段
            }
                if (!(property instanceof EntryProp)) {//分录不处理
                    if (!(property instanceof MulBasedataProp)) {//多选基础资料不处理
                        // The node is built before the type checks, so its id already carries the
                        // activity suffix. For example, prefix "hrcs_x", field "name" and activity
                        // "a1" give "hrcs_x.name$a1".
                        TreeNode fldNode = buildFieldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText, activityid);//构造字段树
                        if (property instanceof BasedataProp) {//基础资料
                            // "only" drops every basedata field while all non-basedata fields
                            // pass. "all" keeps every field; a basedata entity number keeps only
                            // basedata fields pointing at it; a type name keeps only non-basedata
                            // fields of that type. A null propertyType keeps nothing, since every
                            // comparison then fails.
                            if ("only".equals(propertyType)) {
                            } else {
                                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                if (baseEntityId.equals(propertyType) || "all".equals(propertyType)) {
                                    if (fldNode == null) {//如果字段树不存在
                                        fldNode = buildFieldTreeNode(property, null, null, bdFldNode,
                                                prefix, isDynamicText, activityid);
                                    }
                                    BasedataProp bdProp = (BasedataProp) property;
                                    MainEntityType refBdType = (MainEntityType) bdProp.getComplexType();

                                    // Basedata fields are dropped when their referenced type is
                                    // missing, or when their id, stripped by getCurrentFieldName,
                                    // is already in targetFieldList.
                                    if (refBdType != null  && !isSelectedField(targetFieldList, fldNode)) {
                                        refNodes.add(fldNode);
                                    }
                                }
                            }
                        } else {//非基础资料
                            // Non-basedata fields match on getName() of the property's
                            // getPropertyType(), compared with equals against propertyType.
                            String name = property.getPropertyType().getName();
                            if ((name.equals(propertyType) || "all".equals(propertyType) || "only".equals(propertyType))
                            ) {
                                // fldNode is null only when the match filters reject the field;
                                // such fields, and already chosen ones, are skipped.
                                if (fldNode != null  && !isSelectedField(targetFieldList, fldNode)) {
                                    refNodes.add(fldNode);
                                }
                            }
                        }

                    }
                }
        }
        return refNodes;
    }

    /**
     *  判断当前节点字段是否已经存在
     */
    private static boolean isSelectedField(List<String> targetFieldList, TreeNode fldNode) {
        // Returns false for a null or empty target list. Any exception while deriving the name is
        // logged and treated as not selected, so the field stays listed.
        try {
            String currentFieldName = getCurrentFieldName(fldNode);//节点ID去掉$后缀及实体前缀
            return CollectionUtils.isNotEmpty(targetFieldList) && targetFieldList.contains(currentFieldName);
        } catch (Exception exception) {
            LOGGER.error(exception);
            return false;
        }
    }

    private static String getCurrentFieldName(TreeNode fldNode) {
        String currNodeId = fldNode.getId();
        String currNode = currNodeId;
        // Only ids containing "$" are stripped: the part before the first "$" is kept, then
        // everything up to and including the first "." is dropped. "hrcs_x.dept.name$a1" becomes
        // "dept.name", and with braces "{hrcs_x.name}$a1" becomes "name}". An id without "$" is
        // returned whole.
        if(currNodeId.contains("$")){
            currNode = currNodeId.substring(0, (currNodeId.indexOf("$")));
            currNode = currNode.substring(currNode.indexOf(".") + 1);
        }
        return currNode;
    }

    /**
     * 构造树节点（实体或者字段）
     *
     * @param fldProperty
     *            属性
     * @param matchedProperty
     *            过滤匹配的属性
     * @param matchedClassType
     *            过滤匹配的类型
     * @param parentNode
     *            父节点
     * @param prefix
     *            属性前缀
     * @param isDynamicText
     *            是否生成动态文本格式的属性ID
     * @return 树节点
     */
    private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty,
        IDataEntityProperty matchedProperty, Class<?> matchedClassType,
        TreeNode parentNode, String prefix, boolean isDynamicText) {
        TreeNode fldNode = null;
        boolean isMatch = isMatchType(fldProperty, matchedProperty,
            matchedClassType);
        // The property is cast to DynamicProperty before the null test, so a property of another
        // class throws ClassCastException, while a null property yields null.
        DynamicProperty prop = (DynamicProperty) fldProperty;
        if (isMatch && prop != null) {
            // A blank prefix leaves the bare name; otherwise the id is prefix.name. With
            // isDynamicText it is wrapped as "{prefix.name}", for example
            // "{hrcs_x.entryentity.name}". The text is the display name, or the property name when
            // there is none.
            String fullPropName = StringUtils.isBlank(prefix) ? prop.getName()
                : prefix + "." + prop.getName();
            String fldNodeId = fullPropName;
            if (isDynamicText) {
                fldNodeId = "{" + fullPropName + "}";
            }
            String fldNodeName = prop.getDisplayName() == null
                ? prop.getName()
                : prop.getDisplayName().toString();
            // The node is linked to its parent only by id; adding it to the parent's children is
            // left to the caller.
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    /**
     * Same construction as buildFldTreeNode, except that "$" plus activityid is appended after any
     * braces, for example "{hrcs_x.name}$a1". getCurrentFieldName relies on that "$".
     */
    private static TreeNode buildFieldTreeNode(IDataEntityProperty fldProperty,
                                               IDataEntityProperty matchedProperty, Class<?> matchedClassType,
                                               TreeNode parentNode, String prefix, boolean isDynamicText, String activityid) {
        TreeNode fldNode = null;
        boolean isMatch = isMatchType(fldProperty, matchedProperty,
                matchedClassType);
        DynamicProperty prop = (DynamicProperty) fldProperty;
        if (isMatch && prop != null) {
            String fullPropName = StringUtils.isBlank(prefix) ? prop.getName()
                    : prefix + "." + prop.getName();
            String fldNodeId = fullPropName;
            if (isDynamicText) {
                fldNodeId = "{" + fullPropName + "}";
            }
            String fldNodeName = prop.getDisplayName() == null
                    ? prop.getName()
                    : prop.getDisplayName().toString();
            fldNode = new TreeNode(parentNode.getId(), fldNodeId + "$" + activityid, fldNodeName);
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    /**
     * 判断类型是否匹配（过滤字段）
     *
     * @param fldProperty
     *            源属性
     * @param matchedProperty
     *            过滤属性
     * @param matchedClassType
     *            过滤类型
     */
    private static boolean isMatchType(IDataEntityProperty fldProperty,
        IDataEntityProperty matchedProperty, Class<?> matchedClassType) {
        // Starts as a match, and each supplied filter can only clear it. matchedClassType requires
        // an instance of that class; a basedata matchedProperty defers to isFromSampleMaster; any
        // other matchedProperty requires an instance of its runtime class. Every caller in this
        // class passes null for both, so the result there is true.
        boolean isMatch = true;
        if (matchedClassType != null
            && !matchedClassType.isInstance(fldProperty)) {
            isMatch = false;
        }
        if (matchedProperty != null) {
            if (matchedProperty instanceof BasedataProp) {
                if (!((BasedataProp) matchedProperty)
                    .isFromSampleMaster(fldProperty)) {
                    isMatch = false;
                }
            } else if (!matchedProperty.getClass().isInstance(fldProperty)) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    /**
     * 根据字段全名，得到字段的显示名（不含数据实体的显示名）。
     *
     * @param rightProp
     *            后台存储的字段名称，结构同字段精灵ID一致，形如：hbss_boardstatementmodify.entryentity.totalamount
     * @param isEntityPrefix
     *            未使用
     * @return 符合规则的字段名称
     */
    public static String getDisplayNameContainsEntry(String rightProp, Boolean isEntityPrefix) {
        try {
            // Blank input and a path without a dot both throw KDBizException. The catch below
            // rethrows them as a new KDBizException with the same message.
            if (HRStringUtils.isEmpty(rightProp)) {
                throw new KDBizException(ResManager.loadKDString("请选择字段", "TplVariableConfigPlugin_9", "hrmp-hrcs-formplugin", new Object[0]));
            }
            // 切割字段全名
            String[] split = rightProp.split("\\.");
            if (split.length <= 1) {
                throw new KDBizException(ResManager.loadKDString("请选择合规的字段", "TplVariableConfigPlugin_12", "hrmp-hrcs-formplugin", new Object[0]));
            }
            // 索引默认为1，排除实体
            int index = 1;
            // split[0] must be an entity number known to the metadata cache.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(split[0]);
            String entityDisplayName = "";
            LocaleString entityLocaleString = dataEntityType.getDisplayName();
            if (null != entityLocaleString) {
                entityDisplayName = entityLocaleString.getLocaleValue();
            }
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            // Segment 1 is looked up in the entity's full property collection, so it may be a
            // header field, an entry or a basedata field.
            IDataEntityProperty iDataEntityProperty = properties.get(split[index]);
            if (split.length <= 1) {
                return entityDisplayName;
            }
            String displayName;
            if (null == iDataEntityProperty.getDisplayName()) {
                displayName = iDataEntityProperty.getName();
            } else {
                displayName = iDataEntityProperty.getDisplayName().getLocaleValue();
            }
            // A two-segment path ends here: "hrcs_x.name" returns just the field's display name,
            // without the entity's.
            if (split.length - 1 == index) {
                return displayName;
            }
            // DynamicProperty进行强转，只有DynamicProperty子类才有以下方法：DynamicObjectType/getDisplayName/getName/getDynamicCollectionItemPropertyType/
            // 只有EntryProp子类才有getDynamicCollectionItemPropertyType
            if (iDataEntityProperty instanceof EntryProp) {
                displayName = entryEntity(split, index, displayName, iDataEntityProperty);
            } else if (iDataEntityProperty instanceof BasedataProp) {
                displayName = baseDataEntity(split, index, displayName, iDataEntityProperty);
            }
            return displayName;
        } catch (Exception exception) {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 分录实体解析器
     *
     * @param split
     *            字段名切割数组
     * @param index
     *            开始索引
     * @param displayName
     *            显示名称
     * @param iDataEntityProperty
     *            当前属性
     * @return 字段名称
     */
    private static String entryEntity(String[] split, int index, String displayName, IDataEntityProperty iDataEntityProperty) {
        // index is a local copy, so this increment selects this level's segment without changing
        // the caller's index.
        index++;
        // The segment is resolved in the entry's row type, and its display name, or its name when
        // there is none, is appended after a dot.
        DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp)iDataEntityProperty).getDynamicCollectionItemPropertyType();
        DynamicProperty property = dynamicCollectionItemPropertyType.getProperty(split[index]);
        if (null == property.getDisplayName()) {
            displayName = displayName + "." + property.getName();
        } else {
            displayName = displayName + "." + property.getDisplayName().getLocaleValue();
        }
        // Stops at the last segment. Otherwise it recurses into nested entries or basedata; for
        // any other property type, leftover segments are dropped.
        if (index == split.length - 1) {
            return displayName;
        }
        if (property instanceof EntryProp) {
            displayName = entryEntity(split, index, displayName, property);
        } else if (property instanceof BasedataProp) {
            displayName = baseDataEntity(split, index, displayName, property);
        }
        return displayName;
    }

    /**
     * 基础资料实体解析器
     *
     * @param split 字段名切割数组
     * @param index 开始索引
     * @param displayName 显示名称
     * @param iDataEntityProperty 当前属性
     * @return 字段名称
     */
    private static String baseDataEntity(String[] split, int index, String displayName,
                                         IDataEntityProperty iDataEntityProperty) {
        // Same step as entryEntity, but the next segment is looked up in the referenced basedata
        // entity, loaded from the cache by getBaseEntityId. "hrcs_x.dept.name" yields "<dept
        // label>.<name label>".
        index++;
        String baseEntityId = ((BasedataProp)iDataEntityProperty).getBaseEntityId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty subEntityProperty = properties.get(split[index]);
        if (null == subEntityProperty.getDisplayName()) {
            displayName = displayName + "." + subEntityProperty.getName();
        } else {
            displayName = displayName + "." + subEntityProperty.getDisplayName().getLocaleValue();
        }
        if (index == split.length - 1) {
            return displayName;
        }
        // Recursion moves freely between entries and basedata, one segment per call, so the number
        // of nested calls is the path length minus two.
        if (subEntityProperty instanceof EntryProp) {
            displayName = entryEntity(split, index, displayName, subEntityProperty);
        } else if (subEntityProperty instanceof BasedataProp) {
            displayName = baseDataEntity(split, index, displayName, subEntityProperty);
        }
        return displayName;
    }

}
