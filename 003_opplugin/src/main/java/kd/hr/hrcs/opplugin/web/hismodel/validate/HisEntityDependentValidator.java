/*
 * Checks the entity-dependency groups submitted on save, which arrive as JSON in the "saveData"
 * operation variable, and attaches every error to the first data entity. It first rejects empty
 * input, then looks for dependency cycles: first within each submitted group, then between pairs
 * and growing sets of submitted groups, then between submitted groups and the groups stored in
 * other documents. It then checks that every adjacent entity pair appearing in more than one group
 * carries the same join conditions everywhere. The cycle pass removes self-cycling groups from the
 * parsed list before the condition pass sees it. The stored groups are reloaded for each pass,
 * because each pass mutates or extends what it loads.
 */
package kd.hr.hrcs.opplugin.web.hismodel.validate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.hismodel.HisEntityDependentService;
import kd.hr.hrcs.bussiness.servicehelper.hismodel.HisEntityDependentServiceHelper;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityVO;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

public class HisEntityDependentValidator extends AbstractValidator implements HisEntityDependentConstants {

    /**
     * Only the "save" operation is validated; other operation keys pass without checks.
     */
    @Override
    public void validate() {
        if ("save".equals(getOperateKey())) {
            validateSave();
        }
    }

    /**
     * 校验保存时，前端传递过来的实体依赖数据
     */
    private void validateSave() {
        // The page sends the edited groups as a JSON array of HisEntityDependentVO, not through
        // the data entity.
        String saveData = getOption().getVariableValue("saveData");
        boolean isEmpty = false;
        List<HisEntityDependentVO> hisEntityDependentVOList = null;
        // Input counts as empty when the string is blank, the array is empty, any group has no
        // entities, or any entity has a blank entity value. Each inner break stops at the first
        // offending group.
        if (HRStringUtils.isEmpty(saveData)) {
            isEmpty = true;
        } else {
            hisEntityDependentVOList = JSON.parseArray(saveData, HisEntityDependentVO.class);
            if (!CollectionUtils.isEmpty(hisEntityDependentVOList)) {
                for (HisEntityDependentVO hisEntityDependentVO : hisEntityDependentVOList) {
                    if (CollectionUtils.isEmpty(hisEntityDependentVO.getEdEntityList())) {
                        isEmpty = true;
                        break;
                    }
                    for (HisEDEntityVO hisEDEntityVO : hisEntityDependentVO.getEdEntityList()) {
                        if (HRStringUtils.isEmpty(hisEDEntityVO.getEntity())) {
                            isEmpty = true;
                            break;
                        }
                    }
                    if (isEmpty) {
                        break;
                    }
                }
            } else {
                isEmpty = true;
            }
        }
        // Stopping here matters because the later passes call size() on each group's entity list
        // and use entity values as map keys. Afterwards validateRing runs first and drops
        // self-cycling groups from the list, so validateDifferent never compares their conditions.
        if (isEmpty) {
            addErrorMessage(getDataEntities()[0], ResManager
                    .loadKDString("请配置实体依赖关系。", "HisEntityDependentValidator_0", "hrmp-hrcs-opplugin"));
            return;
        }

        // 1.校验成环
        validateRing(hisEntityDependentVOList);
        // 2. 校验不同实体依赖组内条件不同
        validateDifferent(hisEntityDependentVOList);
    }

    /**
     * Gathers every adjacent entity pair from the submitted groups and all stored groups, keyed by
     * entity numbers, so that the overloaded validateDifferent can compare the conditions of one
     * pair across groups.
     */
    private void validateDifferent(List<HisEntityDependentVO> hisEntityDependentVOList) {
        long edId = getDataEntities()[0].getDataEntity().getLong("id");
        // An unsaved document has id 0, so its groups get a null edId, while stored groups keep
        // their own document id.
        String currentEdId = edId == 0L ? null : String.valueOf(edId);
        // This stamps the parsed VOs themselves. The map-based check later uses the edId to tell
        // pairs inside this document apart from pairs against other documents.
        hisEntityDependentVOList.forEach(ed -> ed.setEdId(currentEdId));

        // getOtherEdVOList queries afresh, so appending the current groups here does not affect
        // the list that the cycle check loaded.
        List<HisEntityDependentVO> otherHisEntityDependentVOList = getOtherEdVOList();
        otherHisEntityDependentVOList.addAll(hisEntityDependentVOList);

        Map<String, List<HisEDEntityRelVO>> relMap = Maps.newHashMapWithExpectedSize(otherHisEntityDependentVOList.size());

        for (HisEntityDependentVO hisEntityDependentVO : otherHisEntityDependentVOList) {
            String row = "R" + hisEntityDependentVO.getRow();
            String edName = hisEntityDependentVO.getEdName();
            String edIdStr = hisEntityDependentVO.getEdId();
            List<HisEDEntityVO> edEntityList = hisEntityDependentVO.getEdEntityList();
            // A group of n entities yields n-1 pairs. For [A,B,C] these are A→B and C's
            // predecessor B→C, and a one-entity group yields none.
            for (int i = 0; i < edEntityList.size() - 1; i++) {
                HisEDEntityVO leftEntity = edEntityList.get(i);
                HisEDEntityVO rightEntity = edEntityList.get(i + 1);
                // A stored right entity carries the relation, with its conditions, that links it
                // to its left neighbour. Otherwise a new relation holding only the two entity
                // numbers is used.
                HisEDEntityRelVO edEntityRel = rightEntity.getEdEntityRel();
                if (edEntityRel == null) {
                    edEntityRel = new HisEDEntityRelVO();
                    edEntityRel.setLeftEntityNum(leftEntity.getEntityNum());
                    edEntityRel.setRightEntityNum(rightEntity.getEntityNum());
                }
                // The row gets the same "R" prefix that handleRel applies, so both passes label
                // groups alike in messages.
                edEntityRel.setRow(row);
                edEntityRel.setEdId(edIdStr);
                edEntityRel.setEdName(edName);
                edEntityRel.setLeftEntityName(leftEntity.getEntityName());
                edEntityRel.setRightEntityName(rightEntity.getEntityName());
                // For example, entity numbers "A" and "B" give key "A#B", so the same ordered pair
                // in different groups lands in one list.
                String key = leftEntity.getEntityNum() + "#" + rightEntity.getEntityNum();
                // getOrDefault followed by put acts like computeIfAbsent: the first pair for a key
                // creates the list, and later pairs append to it.
                List<HisEDEntityRelVO> relList = relMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(edEntityList.size()));
                relList.add(edEntityRel);
                relMap.put(key, relList);
            }
        }

        validateDifferent(relMap);
    }

    /**
     * For each entity pair key, compares every two relations once (j > i). A conflict inside one
     * document is reported at once, and conflicts across documents are gathered into one message
     * per key.
     */
    private void validateDifferent(Map<String, List<HisEDEntityRelVO>> relMap) {
        long edId = getDataEntities()[0].getDataEntity().getLong("id");
        String currentEdId = edId == 0L ? null : String.valueOf(edId);
        for (Map.Entry<String, List<HisEDEntityRelVO>> entry : relMap.entrySet()) {
            List<HisEDEntityRelVO> value = entry.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            String edName = null;
            for (int i = 0; i < value.size(); i++) {
                HisEDEntityRelVO left = value.get(i);
                for (int j = i + 1; j < value.size(); j++) {
                    HisEDEntityRelVO right = value.get(j);
                    boolean isDifferent = false;
                    // A relation with no condition list differs from one that has a list, even if
                    // that list is empty. Two null lists count as equal.
                    if (left.getConditionList() == null && right.getConditionList() != null ||
                            left.getConditionList() != null && right.getConditionList() == null) {
                        isDifferent = true;
                    } else if (left.getConditionList() != null && right.getConditionList() != null) {
                        // Indexes the left relation's conditions as leftProp → set of rightProps
                        // so that right's conditions can be looked up.
                        Map<String, Set<String>> conditionMap =
                                Maps.newHashMapWithExpectedSize(left.getConditionList().size());
                        for (HisEDEntityConditionVO hisEDEntityConditionVO : left.getConditionList()) {
                            Set<String> rightPropSet = conditionMap.getOrDefault(hisEDEntityConditionVO.getLeftProp(),
                                    Sets.newHashSetWithExpectedSize(right.getConditionList().size()));
                            rightPropSet.add(hisEDEntityConditionVO.getRightProp());
                            conditionMap.put(hisEDEntityConditionVO.getLeftProp(), rightPropSet);
                        }
                        // Set.add returns true only when right has a (leftProp, rightProp) pair
                        // that left lacks. For example, left {(a,x)} against right {(a,x),(b,y)}
                        // is flagged here, while left {(a,x),(b,y)} against right {(a,x)} is
                        // caught only by the stream check below.
                        for (HisEDEntityConditionVO hisEDEntityConditionVO : right.getConditionList()) {
                            Set<String> rightPropSet = conditionMap.get(hisEDEntityConditionVO.getLeftProp());
                            if (rightPropSet == null || rightPropSet.add(hisEDEntityConditionVO.getRightProp())) {
                                isDifferent = true;
                                break;
                            }
                        }
                        // 左侧多出的条件同样算作不同
                        isDifferent = isDifferent || left.getConditionList().stream().anyMatch(l -> right.getConditionList().stream().noneMatch(
                                r -> HRStringUtils.equals(l.getLeftProp(), r.getLeftProp()) && HRStringUtils.equals(l.getRightProp(), r.getRightProp())));
                    }
                    if (isDifferent) {
                        // Equal edIds mean both groups belong to the same document, including two
                        // groups of an unsaved document where both ids are null, so both rows are
                        // named at once.
                        if (HRStringUtils.equals(left.getEdId(), right.getEdId())) {
                            StringBuilder errMsgBuilder = new StringBuilder();
                            errMsgBuilder
                                    .append(ResManager
                                            .loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin",
                                                    left.getRow()))
                                    .append(ResManager
                                            .loadKDString("与", "HisEntityDependentValidator_7", "hrmp-hrcs-opplugin"))
                                    .append(ResManager
                                            .loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin",
                                                    right.getRow()))
                                    .append(String.format(ResManager.loadKDString("“%1$s−%2$s”的实体依赖条件不同，请修改。",
                                                    "HisEntityDependentValidator_9", "hrmp-hrcs-opplugin"),
                                            left.getLeftEntityName(), left.getRightEntityName()));
                            addErrorMessage(getDataEntities()[0], errMsgBuilder.toString());
                        } else {
                            String row;
                            // Across documents, the row comes from the side whose edId is the
                            // current document's, and the name comes from the other side. Only the
                            // last such name is kept for the combined message.
                            if (HRStringUtils.equals(left.getEdId(), currentEdId)) {
                                row = left.getRow();
                                edName = right.getEdName();
                            } else {
                                row = right.getRow();
                                edName = left.getEdName();
                            }
                            // The same row can conflict with several stored groups, and checking
                            // the builder first keeps each row label once.
                            if (stringBuilder.indexOf(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin", row)) == -1) {
                                stringBuilder
                                        .append(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2",
                                                "hrmp-hrcs-opplugin", row))
                                        .append(ResManager
                                                .loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin"));
                            }
                        }
                    }
                }
            }
            // Dropping the last character removes the trailing list separator. The entity names
            // come from the first relation under this key.
            if (stringBuilder.length() > 0) {
                StringBuilder errMsgBuilder = new StringBuilder();
                errMsgBuilder.append(stringBuilder.substring(0, stringBuilder.length() - 1))
                        .append(ResManager.loadKDString("与", "HisEntityDependentValidator_7", "hrmp-hrcs-opplugin"));
                String conditionMsg = String.format(ResManager.loadKDString("“%1$s−%2$s”的实体依赖条件不同，请修改。",
                        "HisEntityDependentValidator_9", "hrmp-hrcs-opplugin"), value.get(0).getLeftEntityName(), value.get(0).getRightEntityName());
                String errMsg =  String.format(ResManager.loadKDString("“%1$s”中%2$s",
                        "HisEntityDependentValidator_6", "hrmp-hrcs-opplugin"), edName, conditionMsg);
                errMsgBuilder.append(errMsg);
                addErrorMessage(getDataEntities()[0], errMsgBuilder.toString());
            }
        }

    }

    /**
     * 校验成环
     *
     * @param hisEntityDependentVOList 本单据数据
     */
    private void validateRing(List<HisEntityDependentVO> hisEntityDependentVOList) {
        // 1.校验自身成环
        List<HisEntityDependentVO> excludeList = validateCurrentRing(hisEntityDependentVOList);
        // Excluded entries are handleRel copies whose rows already carry the "R" prefix, so the
        // originals are matched on "R" plus their row. Only the remaining groups then go to
        // validateAllRing.
        for (HisEntityDependentVO hisEntityDependentVO : excludeList) {
            hisEntityDependentVOList.removeIf(ed -> HRStringUtils.equals("R" + ed.getRow(), hisEntityDependentVO.getRow()));
        }

        // 2.校验是否与其他单据成环
        validateAllRing(hisEntityDependentVOList);
    }

    /**
     * 校验本单据与其他单据实体依赖数据是否成环
     * @param hisEntityDependentVOList hisEntityDependentVOList
     */
    private void validateAllRing(List<HisEntityDependentVO> hisEntityDependentVOList) {
        // The stored groups are freshly built here and are changed below by handleRel and by
        // appending entity lists. The submitted groups are deep-copied so that validateDifferent
        // still receives unprefixed rows and the original relations.
        List<HisEntityDependentVO> otherHisEntityDependentVOList = getOtherEdVOList();
        List<HisEntityDependentVO> copyList = deepCopy(hisEntityDependentVOList, HisEntityDependentVO.class);
        handleRel(otherHisEntityDependentVOList);
        handleRel(copyList);
        // Maps a submitted group's index to the indexes of stored groups that already form a cycle
        // with it as a pair. The growing-set pass below skips those pairs.
        Map<Integer, Set<Integer>> doubleToRing = Maps.newHashMapWithExpectedSize(otherHisEntityDependentVOList.size());

        // 本单据与其他单据的条件依赖成环
        for (int i = 0; i < copyList.size(); i++) {
            // For each submitted group, one message lists every stored group it forms a cycle with
            // as a pair.
            HisEntityDependentVO left = copyList.get(i);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ResManager
                    .loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5", "hrmp-hrcs-opplugin", left.getRow()))
                    .append(ResManager.loadKDString("与", "HisEntityDependentValidator_7", "hrmp-hrcs-opplugin"));
            boolean hasRing = false;
            for (int j = 0; j < otherHisEntityDependentVOList.size(); j++) {
                HisEntityDependentVO right = otherHisEntityDependentVOList.get(j);
                // The stored group's list is copied, so the pairwise test does not add entities to
                // it. The later pass relies on it still holding only its own entities.
                List<HisEDEntityVO> newList = deepCopy(right.getEdEntityList(), HisEDEntityVO.class);
                newList.addAll(left.getEdEntityList());
                if (isRing(newList)) {
                    String groupLang = String.format(ResManager.loadKDString("“%1$s”中%2$s",
                                    "HisEntityDependentValidator_6", "hrmp-hrcs-opplugin"), right.getEdName(), right.getRow());
                    stringBuilder.append(ResManager
                                    .loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5", "hrmp-hrcs-opplugin", groupLang))
                            .append(ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin"));
                    Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i,
                            Sets.newHashSetWithExpectedSize(otherHisEntityDependentVOList.size()));
                    rightRingIndexSet.add(j);
                    doubleToRing.put(i, rightRingIndexSet);
                    hasRing = true;
                }
            }
            if (hasRing) {
                // The substring removes the trailing separator left after the last listed group.
                String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
                addErrorMessage(getDataEntities()[0], substring + ResManager
                        .loadKDString("成环，请修改。", "HisEntityDependentValidator_8", "hrmp-hrcs-opplugin"));
            }
        }

        Map<Integer, StringBuilder> errMsgMap = Maps.newHashMapWithExpectedSize(otherHisEntityDependentVOList.size());

        // 其他单据的条件依赖成环检查
        for (int j = 0; j < otherHisEntityDependentVOList.size(); j++) {
            // For each stored group (bottom), submitted groups that did not already cycle with it
            // as a pair are added one by one. This finds cycles that need several submitted groups
            // together.
            StringBuilder stringBuilder = new StringBuilder();
            HisEntityDependentVO bottom = otherHisEntityDependentVOList.get(j);
            for (int i = 0; i < copyList.size(); i++) {
                Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i, Sets.newHashSet());
                if (!rightRingIndexSet.contains(j)) {
                    HisEntityDependentVO top = copyList.get(i);
                    // This permanently grows the stored group's list, so each later top is tested
                    // against the bottom plus every earlier top added so far.
                    bottom.getEdEntityList().addAll(top.getEdEntityList());
                    if (isRing(bottom.getEdEntityList())) {
                        // Messages are keyed by the index of the submitted group that closed the
                        // cycle. Further stored groups closing a cycle with the same top are
                        // appended to that message.
                        StringBuilder existingErrMsg = errMsgMap.get(i);
                        String groupLang = String.format(
                                ResManager.loadKDString("“%1$s”中%2$s", "HisEntityDependentValidator_6",
                                        "hrmp-hrcs-opplugin"), bottom.getEdName(), bottom.getRow());
                        if (existingErrMsg == null) {
                            stringBuilder
                                    .append(ResManager.loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5",
                                            "hrmp-hrcs-opplugin", top.getRow()));
                            stringBuilder.append(ResManager.loadKDString("与", "HisEntityDependentValidator_7",
                                    "hrmp-hrcs-opplugin"))
                                    .append(ResManager
                                            .loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5", "hrmp-hrcs-opplugin",
                                                    groupLang))
                                    .append(ResManager
                                            .loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin"));
                            errMsgMap.put(i, stringBuilder);
                        } else {
                            existingErrMsg
                                    .append(ResManager
                                            .loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5", "hrmp-hrcs-opplugin",
                                                    groupLang))
                                    .append(ResManager
                                            .loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin"));
                        }
                        // After the first cycle for this bottom, later tops are not tried, because
                        // the list already contains a cycle.
                        break;
                    } else {
                        // Tops that did not close a cycle are collected as row labels. They show
                        // up only when this bottom later starts a new message.
                        stringBuilder.append(ResManager
                                        .loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin", top.getRow()))
                                .append(ResManager.loadKDString("、", "HisEntityDependentValidator_3",
                                        "hrmp-hrcs-opplugin"));
                    }
                }
            }
        }
        // Each message drops its trailing separator and gets the closing cycle text appended.
        errMsgMap.forEach((key, value) -> {
            String substring = value.substring(0, value.length() - 1);
            addErrorMessage(getDataEntities()[0], substring + ResManager
                    .loadKDString("成环，请修改。", "HisEntityDependentValidator_8", "hrmp-hrcs-opplugin"));
        });
    }

    /**
     * 校验本单据自身成环
     *
     * @param hisEntityDependentVOList hisEntityDependentVOList
     * @return 因自身原因导致成环的实体依赖数据
     */
    private List<HisEntityDependentVO> validateCurrentRing(List<HisEntityDependentVO> hisEntityDependentVOList) {
        List<HisEntityDependentVO> excludeList = Lists.newArrayListWithExpectedSize(hisEntityDependentVOList.size());
        List<HisEntityDependentVO> copyList = deepCopy(hisEntityDependentVOList, HisEntityDependentVO.class);
        handleRel(copyList);
        Iterator<HisEntityDependentVO> iterator = copyList.iterator();
        while (iterator.hasNext()) {
            HisEntityDependentVO next = iterator.next();
            List<HisEDEntityVO> edEntityList = next.getEdEntityList();
            // A group that repeats an entity cycles on its own. For [A,B,A], B depends on A and
            // the second A depends on B.
            if (isRing(edEntityList)) {
                addErrorMessage(getDataEntities()[0], ResManager.loadKDString("%s组实体依赖关系成环，请修改。",
                        "HisEntityDependentValidator_1", "hrmp-hrcs-opplugin", next.getRow()));
                // Removing the group here keeps the pairwise and growing-set passes below from
                // reporting it again.
                iterator.remove();
                excludeList.add(next);
            }
        }
        Map<Integer, Set<Integer>> doubleToRing = Maps.newHashMapWithExpectedSize(copyList.size());
        // Each unordered pair is tested once. Pairs that cycle are recorded so that the next pass
        // does not report them again.
        for (int i = 0; i < copyList.size(); i++) {
            HisEntityDependentVO left = copyList.get(i);
            for (int j = i + 1; j < copyList.size(); j++) {
                HisEntityDependentVO right = copyList.get(j);
                // The right group's entities are copied, so testing the pair does not grow that
                // group's list.
                List<HisEDEntityVO> newList = deepCopy(right.getEdEntityList(), HisEDEntityVO.class);
                newList.addAll(left.getEdEntityList());
                if (isRing(newList)) {
                    String groupLang = ResManager.loadKDString("%s组", "HisEntityDependentValidator_2",
                            "hrmp-hrcs-opplugin", left.getRow());
                    addErrorMessage(getDataEntities()[0], String.format(ResManager
                            .loadKDString("%1$s与%2$s组实体依赖关系成环，请修改。", "HisEntityDependentValidator_4",
                                    "hrmp-hrcs-opplugin"), groupLang, right.getRow()));
                    Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i,
                            Sets.newHashSetWithExpectedSize(copyList.size()));
                    rightRingIndexSet.add(j);
                    doubleToRing.put(i, rightRingIndexSet);
                }
            }
        }
        // Catches cycles that only close across three or more groups. For G1 [A,B], G2 [B,C] and
        // G3 [C,A], no pair cycles, but G1+G2+G3 gives A→C, B→A and C→B.
        for (int i = 0; i < copyList.size(); i++) {
            StringBuilder stringBuilder = new StringBuilder();
            HisEntityDependentVO top = copyList.get(i);
            stringBuilder.append(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2",
                    "hrmp-hrcs-opplugin", top.getRow()));
            Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i, Sets.newHashSet());
            for (int j = i + 1; j < copyList.size(); j++) {
                if (!rightRingIndexSet.contains(j)) {
                    HisEntityDependentVO bottom = copyList.get(j);
                    // The top's own copied list grows with each bottom, so the test is cumulative.
                    // Bottoms always have a higher index, so their lists are still unchanged when
                    // they are read.
                    top.getEdEntityList().addAll(bottom.getEdEntityList());
                    if (isRing(top.getEdEntityList())) {
                        addErrorMessage(getDataEntities()[0], String.format(ResManager
                                        .loadKDString("%1$s与%2$s组实体依赖关系成环，请修改。", "HisEntityDependentValidator_4",
                                                "hrmp-hrcs-opplugin"), stringBuilder.toString(),
                                bottom.getRow()));
                        // The label lists the top and every bottom added before the one that
                        // closed the cycle.
                        break;
                    } else {
                        stringBuilder.append(
                                        ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin"))
                                .append(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2",
                                        "hrmp-hrcs-opplugin", bottom.getRow()));
                    }
                }
            }
        }
        // Only the self-cycling groups are returned. Pair and multi-group cycles are reported but
        // not excluded.
        return excludeList;
    }

    /**
     * 循环图成环校验
     *
     * @param edEntityList edEntityList
     * @return true / false
     */
    private boolean isRing(List<HisEDEntityVO> edEntityList) {
        // KEY depend on  value。 value 为null说明 key 不用去求 依赖（它依赖的实体都删除了，补偿性被删除）。
        Map<String, Set<String>> dependentMap = Maps.newHashMapWithExpectedSize(256);

        // Each entity value becomes a key whose set holds the entities it depends on. A repeated
        // entity merges its dependencies into one set.
        for (HisEDEntityVO hisEDEntityVO : edEntityList) {
            String entity = hisEDEntityVO.getEntity();
            HisEDEntityRelVO edEntityRel = hisEDEntityVO.getEdEntityRel();
            Set<String> dependentEntitySet = dependentMap.get(entity) == null ? Sets.newHashSetWithExpectedSize(16) :
                    dependentMap.get(entity);
            // The first entity of a group has no relation, so it depends on nothing.
            if (edEntityRel != null) {
                String leftEntityNum = edEntityRel.getLeftEntityNum();
                dependentEntitySet.add(leftEntityNum);
            }
            dependentMap.put(entity, dependentEntitySet);
        }
        // A null value marks an entity as having no open dependencies, which is what hasRing looks
        // for.
        for (Map.Entry<String, Set<String>> entry : dependentMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                dependentMap.put(entry.getKey(), null);
            }
        }
        return hasRing(dependentMap);
    }

    /**
     * Peels entities in the manner of a topological sort. Each round removes the entities with no
     * open dependencies and deletes them from the other sets. The graph has a cycle when entries
     * remain but none can be removed. For A:null, B:{A}, C:{B}, the rounds remove A, then B, then
     * C, and the result is false.
     */
    private boolean hasRing(Map<String, Set<String>> dependentMap) {
        if (dependentMap.isEmpty()) {
            return false;
        }

        Set<String> dependentEmptySet = Sets.newHashSetWithExpectedSize(dependentMap.size());
        dependentMap.forEach((key, value) -> {
            if (value == null) {
                dependentEmptySet.add(key);
            }
        });

        // No entity can be removed while entries remain, so every remaining entity waits on
        // another one and a cycle exists.
        if (dependentEmptySet.isEmpty() && !dependentMap.isEmpty()) {
            return true;
        }
        dependentEmptySet.forEach(dependentMap::remove);
        for (Map.Entry<String, Set<String>> next : dependentMap.entrySet()) {
            Set<String> value = next.getValue();
            // Sets emptied by this round become null, so the next recursion removes their
            // entities.
            value.removeIf(dependentEmptySet::contains);
            if (value.isEmpty()) {
                next.setValue(null);
            }
        }
        // Each call removes at least one entry, so the recursion depth is at most the number of
        // distinct entities.
        return hasRing(dependentMap);
    }

    /**
     * Serializing to JSON and parsing back produces new objects, so callers can change the copies
     * without affecting the source list.
     */
    private <T> List<T> deepCopy(List<T> list, Class<T> clazz) {
        String json = JSON.toJSONString(list);
        return JSON.parseArray(json, clazz);
    }

    /**
     * This changes the given VOs in place: it prefixes each row with "R" and points every entity
     * after the first at its predecessor's entity. Calling it twice on the same list would prefix
     * the rows twice, so callers pass copies or freshly loaded lists.
     */
    private void handleRel(List<HisEntityDependentVO> copyList) {
        for (HisEntityDependentVO hisEntityDependentVO : copyList) {
            hisEntityDependentVO.setRow("R" + hisEntityDependentVO.getRow());
            List<HisEDEntityVO> edEntityList = hisEntityDependentVO.getEdEntityList();
            if (edEntityList.size() > 1) {
                for (int i = 1; i < edEntityList.size(); i++) {
                    HisEDEntityRelVO hisEDEntityRelVO = new HisEDEntityRelVO();
                    hisEDEntityRelVO.setLeftEntityNum(edEntityList.get(i - 1).getEntity());
                    edEntityList.get(i).setEdEntityRel(hisEDEntityRelVO);
                }
            }
        }
    }

    /**
     * Loads the entities and relations of every dependency document whose "ed" differs from the
     * current id. For an unsaved document the id is 0, so all stored documents are loaded. Each
     * call builds a new list.
     */
    private List<HisEntityDependentVO> getOtherEdVOList() {
        long edId = getDataEntities()[0].getDataEntity().getLong("id");
        DynamicObject[] entities =
                HisEntityDependentServiceHelper.getEntities(new QFilter[]{new QFilter("ed", "!=", edId)});
        DynamicObject[] entityRel =
                HisEntityDependentServiceHelper.getEntityRel(new QFilter[]{new QFilter("ed", "!=", edId)});

        HisEntityDependentService service = new HisEntityDependentService();
        return service.buildHisEntityDependentVOList(entities, entityRel);
    }

}
