/*
 * Resolves template keywords into display text by reading mapped entity fields, and maintains the
 * keyword mapping records that drive this. Mapping records are loaded, reconciled with a new field
 * set, updated or copied through KeywordMappingServiceHelper. The replacement entry points read
 * the mapping's "entryentity" rows and, for each keyword, read the field either directly from the
 * objects passed in or from objects reached by walking a relation tree stored in
 * hrcs_tplvariableconfig. Dotted field paths are resolved recursively through entry collections
 * and base data references, and each raw value is turned into text. When a keyword gets several
 * values, they are joined or blanked depending on an app parameter, and the keyword is recorded
 * under the "muchflag" key of the same result map.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.utils.HRCSListUtils;
import kd.hr.hrcs.mservice.api.IHRCSKeywordMappingService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields; all working state, including the per-call field-list cache, lives in
 * locals and parameters, so separate calls do not share data.
 */
public class HRCSKeywordMappingService implements IHRCSKeywordMappingService {

    private static final Log LOGGER = LogFactory.getLog(HRCSKeywordMappingService.class);

    /**
     * Passes the call straight to the helper and returns the count the helper reports.
     */
    @Override
    public int deleteKeywordMapping(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.deleteKeywordMapping(formNumber, contempDyId);
    }

    @Override
    public DynamicObject selectKeywordMapping(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.selectKeywordMapping(formNumber, contempDyId);
    }

    @Override
    public DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempDyId){
        return KeywordMappingServiceHelper.selectKeywordMappingWithCondition(formNumber, contempDyId);
    }

    /**
     * Expects a mapping to exist for the form and template, because the loaded object is used
     * without a null check. compareKeyword is called with false here and with true in the copy
     * path. Its result replaces the whole entry collection before the record is saved in place.
     */
    @Override
    public void updateKeywordMapping(Set<String> newFieldSet, String formNumber, Long contempDyId){
        DynamicObject dynamicObject =
            KeywordMappingServiceHelper.loadKeywordMapping(formNumber, contempDyId);
        DynamicObjectCollection entityColl =
            dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dynamicObjects = KeywordMappingServiceHelper.compareKeyword(newFieldSet,
            entityColl, false);
        dynamicObject.set("entryentity",dynamicObjects);
        KeywordMappingServiceHelper.update(dynamicObject);
    }

    /**
     * Copies a template's mapping to a new template. The entry rows are reconciled with
     * newFieldSet first, and then every field is copied onto a fresh object of the same type. That
     * object gets the new template id and a freshly generated primary key, so saveOne writes a
     * second record and the source mapping stays as it was.
     */
    @Override
    public void copyKeywordMappingFromOldToNew(Set<String> newFieldSet, String formNumber, Long contempDyId, Long contempNewId) {
        DynamicObject dynamicObject =
            KeywordMappingServiceHelper.loadKeywordMapping(formNumber, contempDyId);
        DynamicObjectCollection entityColl =
            dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dynamicObjects = KeywordMappingServiceHelper.compareKeyword(newFieldSet,
            entityColl, true);
        DynamicObject newDy =new DynamicObject(dynamicObject.getDynamicObjectType());
        HRDynamicObjectUtils.copy(dynamicObject,newDy);
        newDy.set("entryentity",dynamicObjects);
        newDy.set("contempid",contempNewId);
        // The copied object still carries the source's id, so without a new global id the save
        // would target the source record.
        Long newId= DBServiceHelper.genGlobalLongId();
        newDy.set("id",newId);
        KeywordMappingServiceHelper.saveOne(newDy);
    }

    /**
     * Returns null, not an empty map, when no mapping object is given, so callers must check for
     * null before reading the result.
     */
    @Override
    public Map<String, String> getEntitySelectFieldMap(DynamicObject dynamicObject) {
        Map<String, String> map = null;
        if(!Objects.isNull(dynamicObject)){
            DynamicObjectCollection dyColl =
                dynamicObject.getDynamicObjectCollection("entryentity");
            map = KeywordMappingServiceHelper.getMapFromKeywordMapping(dyColl);
        }
        return map;
    }


    /**
     * Reports keywords that still lack an internal field. It returns null when no mapping is
     * configured, an empty list when every row is mapped, and otherwise the keyword names in row
     * order. Example: rows (A, entityfield "name", iscustomize "0"), (B, "", "0") and (C, "", "1")
     * give [B], because C is a custom keyword.
     */
    @Override
    public List<String> checkKeywordMapping(String formNumber, Long contempDyId) {
        List<String> list = null;
        // 是否有配置关键字映射
        DynamicObject dynamicObject =
            KeywordMappingServiceHelper.selectKeywordMapping(formNumber, contempDyId);
        // 如果有那么判断所有的节点的值并取出没有设置内部字段的值并返回
        if (!Objects.isNull(dynamicObject)) {
            list = Lists.newArrayListWithExpectedSize(10);
            DynamicObjectCollection collection =
                dynamicObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject dy : collection){
                String wordField = dy.getString("wordfield");
                String entityField = dy.getString("entityfield");
                String isCustomize = dy.getString("iscustomize");
                // 增加自定义字段不判断内部字段
                if (HRStringUtils.isEmpty(entityField) && !HRStringUtils.equals("1",isCustomize)) {
                    list.add(wordField);
                }
            }
        }
        return list;
    }

    @Deprecated
    @Override
    public Map<String, String> getMapFromKeywordMappingConfig() {
        return null;
    }

    /**
     * For each keyword row, the first object in dyList whose entity type name equals the row's
     * entitynumber supplies the value, and the break ignores later objects of that type. A keyword
     * whose entity is not present in dyList gets no map entry at all rather than "". If two rows
     * share a wordfield, the later row overwrites the earlier one.
     */
    @Override
    public Map<String, String> getRealReplacedMap(List<DynamicObject> dyList,DynamicObjectCollection keywordMappingDyColl){
        Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
        for (DynamicObject keywordDy : keywordMappingDyColl) {
            String wordField = keywordDy.getString("wordfield");
            String entityNumber = keywordDy.getString("entitynumber");
            String entityField = keywordDy.getString("entityfield");
            for (DynamicObject dy : dyList) {
                String entityNumberByDy = dy.getDataEntityType().getName();
                if(HRStringUtils.equals(entityNumber,entityNumberByDy)){
                    String valueStr =transFieldTypeToStr( dy,entityField);
                    map.put(wordField,valueStr);
                    break;
                }
            }
        }
        LOGGER.info("关键字map"+JSON.toJSONString(map));
        return map;
    }

    private DynamicObject generateNewEntity(DynamicObject formDy, Object conTemplateId) {
        LOGGER.info("generateNewEntity contempDyId={},contempNewId={}",conTemplateId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(formDy,dynamicObject);
        dynamicObject.set("contempid",conTemplateId);
        return (DynamicObject) serviceHelper.saveOne(dynamicObject);
    }

    /**
     * Reads the property named exactly entityField from dy, with no dotted-path handling, and
     * converts it to text. A reference gives its "name", a date gives yyyy-MM-dd, a localized
     * value gives the current locale's text, and numbers and booleans give their plain form. Any
     * other non-null value must already be a String.
     */
    private String transFieldTypeToStr(DynamicObject dy,String entityField){
        Object fieldValue = dy.get(entityField);
        String fieldValueStr = "";
        if(fieldValue instanceof  DynamicObject) {
            fieldValueStr = ((DynamicObject)fieldValue).getString("name");
        }else if (fieldValue instanceof  DynamicObjectCollection) {
            fieldValueStr = ((DynamicObjectCollection)fieldValue).toString();
        }else if(fieldValue instanceof Date){

            String pattern = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            fieldValueStr = simpleDateFormat.format((Date)fieldValue);
        }else if(fieldValue instanceof OrmLocaleValue){
            fieldValueStr = ((OrmLocaleValue)fieldValue).getLocaleValue();
        }else if(fieldValue instanceof Boolean){
            fieldValueStr = Boolean.toString((Boolean)fieldValue);
        }else if(fieldValue instanceof Integer){
            fieldValueStr = ((Integer)fieldValue).toString();
        }else if(fieldValue instanceof Long){
            fieldValueStr = ((Long)fieldValue).toString();
        } else if(fieldValue instanceof BigDecimal){
            // Rounds to two places with HALF_DOWN, then drops trailing zeros. For example, 12.345
            // gives 12.34, 12.346 gives 12.35 and 10.00 gives "10". toPlainString keeps "10" from
            // printing as 1E+1 after the zeros are stripped.
            fieldValueStr = ((BigDecimal)fieldValue).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
        }else {
            fieldValueStr = (String)fieldValue;
        }
        // A null field reaches this point as a null String, and a collection that prints as "null"
        // gives that literal text; both become "" so no "null" text reaches the document.
        if(null==fieldValueStr||"null".equals(fieldValueStr)){
            fieldValueStr = "";
        }

        // 处理下拉框
        DynamicProperty property = null;
        // For combo fields, the stored value is swapped for the localized label of the matching
        // item, and the value is kept when no item matches. Any failure while looking up the
        // property is logged and ignored, so the already converted text is still returned.
        try {
            property = dy.getDynamicObjectType().getProperty(entityField);
            if(property instanceof ComboProp ){
                ComboProp comboProp = (ComboProp)property;
                String tmpValue = fieldValueStr;
                ValueMapItem mapItem = comboProp.getComboItems().stream().filter(item -> tmpValue.equals(item.getValue()))
                    .findFirst().orElse(null);
                fieldValueStr = mapItem == null ? fieldValueStr : mapItem.getName().getLocaleValue();
            }
        } catch (Exception exception) {
            LOGGER.error("transFieldTypeToStr exception:",exception);
            if (property != null) {
                LOGGER.info("transFieldTypeToStr exception:{}",property.getClass().getName());
            }
        }

        return fieldValueStr;
    }

    /**
     * Uses the simple lookup in getRealReplacedMap, without relation walking, filters or
     * multi-value handling; mainentity is not read. Any exception, including a null mapping
     * object, is logged and rethrown as a KDBizException that carries only the original message.
     */
    @Override
    public Map<String, String> getKeyWordReplacedMap2(List<DynamicObject> dyList,
        DynamicObject keywordMappingDy, String mainentity) {
        try {
            DynamicObjectCollection keywordMappingDyColl =
                keywordMappingDy.getDynamicObjectCollection("entryentity");
            if (keywordMappingDyColl == null) {
                return new HashMap<String, String>();
            }
            return getRealReplacedMap(dyList, keywordMappingDyColl);
        } catch (Exception exception) {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 按关键字映射逐条取实体字段值，写入替换map
     **/
    private void processEntityFieldMapping(List<DynamicObject> dyList,
                                           DynamicObjectCollection keywordMappingDyColl, Map<String, String> map, Map<String, Object> paramsMap, String mainentity) {
        // 存放当前实体字段缓存，方便查当前字段时，提升性能，减少查询关联关系
        HashMap<Long, String> cacheEntityFieldMap = Maps.newHashMapWithExpectedSize(16);
        // Each keyword row is handled on its own. A row without entitynumber is skipped and gets
        // no map entry. A row attached to a relation node other than the root is first resolved
        // into related objects by walking the relation tree from the root, and is read with flag
        // "2". Root rows, and rows for hlcm_contractapplybase, are read straight from dyList with
        // flag "1", which applies the row's filter for the root node.
        for (DynamicObject keywordDy : keywordMappingDyColl) {
            String wordField = keywordDy.getString("wordfield");
            String entityNumber = keywordDy.getString("entitynumber");
            if (HRStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            Long relateEntityId = keywordDy.getLong("relateentityid");
            String entityField = keywordDy.getString("entityfield");
            String filterCondition = keywordDy.getString("filtercondition");

            // A fresh list for each keyword keeps the values of one keyword from leaking into the
            // next.
            ArrayList<String> resultValues = Lists.newArrayListWithCapacity(16);
            // The root id comes back as a string and must be numeric, because it is parsed with
            // Long.valueOf both for the comparison and as the starting parent id of the walk.
            String rootId = KeywordMappingServiceHelper.getRootId(mainentity);
            if (!relateEntityId.equals(Long.valueOf(rootId))
                && !("hlcm_contractapplybase".equals(entityNumber))) {
                ArrayList<DynamicObject> resultList = Lists.newArrayListWithCapacity(16);
                getRelateEntity(dyList, Long.valueOf(rootId),
                    relateEntityId, resultList, filterCondition, keywordMappingDyColl,
                    cacheEntityFieldMap);
                getFieldMap(resultList, map, paramsMap, wordField, entityNumber, entityField,
                    filterCondition, resultValues, "2", rootId);
                continue;
            }
            getFieldMap(dyList, map, paramsMap, wordField, entityNumber, entityField, filterCondition,
                resultValues, "1", rootId);
        }
        // setWordFieldMapValue appends "keyword、" to muchflag each time, so the trailing separator
        // is cut off once at the end. For example, "a、b、" becomes "a、b".
        String muchflag = map.get("muchflag");
        if (HRStringUtils.isNotEmpty(muchflag) && muchflag.contains("、")) {
            String substring = muchflag.substring(0, muchflag.lastIndexOf("、"));
            map.put("muchflag", substring);
        }
        LOGGER.info("关键字map"+JSON.toJSONString(map));
    }



    /**
     * Returns an empty map, without any lookups, when the mapping has no entry rows collection or
     * no contempid. Otherwise it loads the app parameters for the current org, whose
     * "replaceconfig" entry later decides how multiple values are rendered. Exceptions are logged
     * and rethrown as a KDBizException that carries the message.
     */
    @Override
    public Map<String, String> getKeyWordReplacedMap(List<DynamicObject> dyList,
        DynamicObject keywordMappingDy, String mainentity) {
        try {
            long start = System.currentTimeMillis();
            DynamicObjectCollection keywordMappingDyColl =
                keywordMappingDy.getDynamicObjectCollection("entryentity");
            if (keywordMappingDyColl == null) {
                return new HashMap<String, String>();
            }
            Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
            Map<String, Object> paramsMap =SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId()));
            Object contempid = keywordMappingDy.get("contempid");
            if (null == contempid) {
                return map;
            }
            processEntityFieldMapping(dyList, keywordMappingDyColl, map, paramsMap, mainentity);
            long end = System.currentTimeMillis();
            LOGGER.info("getKeyWordReplacedMap task coast: {}.", end - start);
            return map;
        } catch (Exception exception) {
            LOGGER.error("getKeyWordReplacedMap error", exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Works like getKeyWordReplacedMap but also fills custom keywords from customizeKVs, and
     * passes formNumber as the main entity for the root lookup. The customizeKVs map must be
     * non-null whenever a custom row exists.
     */
    @Override
    public Map<String, String> getKeyWordRepMapWithCust(List<DynamicObject> dyList,
        DynamicObject keywordMappingDy, String formNumber, Map<String, String> customizeKVs) {
        try {
            long start = System.currentTimeMillis();
            DynamicObjectCollection keywordMappingDyColl =
                keywordMappingDy.getDynamicObjectCollection("entryentity");
            if (keywordMappingDyColl == null) {
                return new HashMap<String, String>();
            }
            Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
            Map<String, Object> paramsMap =
                SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO",
                    RequestContext.get().getOrgId()));
            Object contempid = keywordMappingDy.get("contempid");
            if (null == contempid) {
                return map;
            }
            DynamicObjectCollection entityFieldCollect = new DynamicObjectCollection();
            DynamicObjectCollection customizeKeyCollect = new DynamicObjectCollection();
            // Splits the rows into two groups. Rows with iscustomize "1" are custom. Other rows
            // count only if they name an entity, and rows with neither are dropped.
            keywordMappingDyColl.forEach(keywordEntry -> {
                String isCustomize = keywordEntry.getString("iscustomize");
                if (HRStringUtils.equals("1", isCustomize)) {
                    customizeKeyCollect.add(keywordEntry);
                } else if (HRStringUtils.isNotEmpty(keywordEntry.getString("entitynumber"))) {
                    entityFieldCollect.add(keywordEntry);
                }
            });
            // Custom keywords are written first and default to "" when customizeKVs lacks their
            // key. Entity processing runs afterwards, so an entity row with the same wordfield
            // overwrites the custom value.
            customizeKeyCollect.forEach(customizeDy -> {
                String wordField = customizeDy.getString("wordfield");
                String customizeKey = customizeDy.getString("customizekey");
                String customizeValue = customizeKVs.getOrDefault(customizeKey, "");
                map.put(wordField, customizeValue);
            });
            processEntityFieldMapping(dyList, entityFieldCollect, map, paramsMap, formNumber);
            long end = System.currentTimeMillis();
            LOGGER.info("getKeyWordRepMapWithCust task coast: {}.", end - start);
            return map;
        } catch (Exception exception) {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 遍历实体取字段值，再写入关键字对应的值
     **/
    private void getFieldMap(List<DynamicObject> dyList, Map<String, String> map,
                             Map<String, Object> paramsMap, String wordField, String entityNumber, String entityField,
                             String filterCondition, ArrayList<String> resultValues, String mainEntityFlag, String rootId) {
        // Every object adds its values to the shared resultValues list. The index i is passed
        // along so that each data set query gets a distinct name.
        for (int i = 0; i < dyList.size(); i++) {
            getFieldValue(entityNumber, dyList.get(i), entityField, filterCondition,
                entityField.split("\\."), i, resultValues, mainEntityFlag, rootId);
        }
        // This check runs before empty strings are removed, so a list that holds only empty
        // strings still goes on to setWordFieldMapValue, which then writes "".
        if (resultValues.size() == 0) {
            map.put(wordField, "");
            return;
        }
        setWordFieldMapValue(map, paramsMap, wordField, resultValues);
    }

    /**
     * Empty strings are dropped first. With two or more values left, the values are joined with
     * "、" only when replaceconfig is "1", otherwise the keyword is blanked, and in both cases the
     * keyword is added to muchflag. Example: ["A", "", "B"] becomes ["A", "B"], which gives "A、B"
     * when replaceconfig is "1". One value is used as is, and none gives "".
     */
    private void setWordFieldMapValue(Map<String, String> map, Map<String, Object> paramsMap,
                                      String wordField, ArrayList<String> resultValues) {
        resultValues.removeIf(HRStringUtils::isEmpty);
        String muchflag = map.getOrDefault("muchflag", "");
        if (resultValues.size() > 1) {
            if (paramsMap != null && ObjectUtils.isNotEmpty(paramsMap.get("replaceconfig"))) {
                String replaceconfig = (String)paramsMap.get("replaceconfig");
                if (HRStringUtils.equals("1", replaceconfig)) {
                    map.put(wordField, StringUtils.join(resultValues, "、"));
                } else {
                    map.put(wordField, "");
                }
            } else {
                map.put(wordField, "");
            }
            map.put("muchflag", muchflag + wordField + "、");
        } else if (resultValues.size() == 1) {
            map.put(wordField, resultValues.get(0));
        } else {
            map.put(wordField, "");
        }
    }

    private List<DynamicObject> getRelateEntity2(List<DynamicObject> dyList,
        DynamicObject relateEntityDy, String mainentity, String entityNumber,
        List<DynamicObject> resultList) {
        DynamicObjectCollection entityMappingConfig =
            relateEntityDy.getDynamicObjectCollection("entitymappingconfig");
        for (DynamicObject dy : entityMappingConfig) {
            if (dy.getDynamicObject("parententity").getString("number").equals(mainentity)) {
                // 获取子级实体
                String number = dy.getDynamicObject("entity").getString("number");
                // 关联依据,存在多个字段进行关联的情况
                DynamicObjectCollection subentryentity =
                    dy.getDynamicObjectCollection("subentryentity");
                ArrayList<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
                ArrayList<DynamicObject> leftEntitys = Lists.newArrayListWithCapacity(16);
                for (DynamicObject dyEntity : dyList) {
                    for (DynamicObject relateEntityField : subentryentity) {
                        String parentField = relateEntityField.getString("parententityfield");
                        String field = relateEntityField.getString("entityfield");
                        qFilters.add(new QFilter(field, "=", dyEntity.get(parentField)));
                    }
                    DynamicObject[] ids = BusinessDataServiceHelper.load(number, "id",
                        qFilters.toArray(new QFilter[qFilters.size()]));
                    for (DynamicObject id : ids) {
                        leftEntitys.add(BusinessDataServiceHelper.loadSingle(id.get("id"), number));
                    }
                }
                if (number.equals(entityNumber)) {
                    resultList.addAll(leftEntitys);
                    return resultList;
                } else {
                    getRelateEntity2(leftEntitys, relateEntityDy, number, entityNumber, resultList);
                }
            }
        }
        return resultList;
    }

    /**
     * Walks the relation tree one level per call. It loads the child nodes of parentId, and for
     * each child loads the related records that match the current objects. When the child is the
     * target node, those records are appended to resultList; otherwise the walk recurses with them
     * as the new current objects. A match found in a deeper call adds to resultList but does not
     * stop the loop at this level.
     */
    private List<DynamicObject> getRelateEntity(List<DynamicObject> dyList,
        Long parentId, long entityId, List<DynamicObject> resultList, String filterCondition,
        DynamicObjectCollection keywordMappingDyColl,
        HashMap<Long, String> cacheEntityFieldMap) {
        // 关联依据,存在多个字段进行关联的情况
        LOGGER.info("parentId:{},entityId:{}", parentId, entityId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject[] relateEntity = serviceHelper
            .loadDynamicObjectArray(new QFilter[] {new QFilter("parentid", "=", parentId)});
        // Counts the processed children, so each data set query at this level gets a distinct
        // name.
        int i = 0;
        for (DynamicObject dynamicObject : relateEntity) {
            try {
                long pkValue = (long)dynamicObject.getPkValue();
                ArrayList<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
                String isEntry = dynamicObject.getString("isentry");
                if (HRStringUtils.isNotEmpty(filterCondition)) {
                    // filterCondition is a JSON object keyed by relation node id. Only the entry
                    // whose key equals this child's id is used, re-serialized and turned into a
                    // filter against the parent entity for entry nodes, or against the son entity
                    // otherwise. A key that is not a number throws, and the per-child catch below
                    // skips that child.
                    Map<String, String> conditionMap = SerializationUtils.fromJsonString(filterCondition, Map.class);
                    for(Map.Entry<String,String> entry  :   conditionMap.entrySet()){
                        String key = entry.getKey();
                        String value = SerializationUtils.toJsonString(entry.getValue());
                        if (pkValue == Long.parseLong(key)) {
                            QFilter qFilter;
                            if (HRStringUtils.equals("1", isEntry)) {
                                qFilter = convertJsonToQFilter(
                                        dynamicObject.getDynamicObject("parententity").getString("number"),
                                        value);
                            } else {
                                qFilter = convertJsonToQFilter(
                                        dynamicObject.getDynamicObject("sonentity").getString("number"), value);
                            }
                            qFilters.add(qFilter);
                        }
                    }
                }
                DynamicObjectCollection dynamicObjectCollection =
                    dynamicObject.getDynamicObjectCollection("entryentity");
                String rule = dynamicObject.getString("rule");
                ArrayList<DynamicObject> leftEntitys = Lists.newArrayListWithCapacity(16);
                // 如果父实体是分录
                if (HRStringUtils.equals("1", isEntry)) {
                    String number =
                        dynamicObject.getDynamicObject("parententity").getString("number");
                    String entryNumber = dynamicObject.getString("entrynumber");
                    String[] split = entryNumber.split("\\.");
                    String entryField = split[1];
                    // 获取子分录数据行上的子实体id
                    QFilter qFilter = null;
                    if (HRStringUtils.isNotEmpty(rule)) {
                        qFilter = convertJsonToQFilter(number, rule);
                        qFilters.add(qFilter);
                    }
                    // Queries the parent entity, limited to the current objects' ids plus the
                    // node's rule and filter. It selects the entry field, which yields the ids of
                    // the entry rows that pass all filters.
                    List<Object> collect = dyList.stream()
                        .map(item -> item.getPkValue())
                        .collect(Collectors.toList());
                    QFilter entityQfilter = new QFilter("id", "in", collect);
                    qFilters.add(entityQfilter);
                    ArrayList<Long> entryIds = Lists.newArrayListWithCapacity(16);
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(number);
                    try (DataSet filterEntity = hrBaseServiceHelper.queryDataSet(number + i, "id," + entryField,
                        qFilters.toArray(new QFilter[qFilters.size()]))) {
                        LOGGER.info("queryDataSet1 qFilters{}", qFilters.toString());
                        while (filterEntity.hasNext()) {
                            Row next = filterEntity.next();
                            long entryId = (long)next.get(entryField);
                            entryIds.add(entryId);
                        }
                    }

                    long start = System.currentTimeMillis();
                    // Each object is copied, and entry rows whose id was not returned by the query
                    // are removed from the copy. The copy's id is set from the source's primary
                    // key so it still refers to the same record.
                    for (DynamicObject sourceEntity : dyList) {
                        // 在副本上过滤分录行，不改动调用方的数据
                        DynamicObject dyEntity = new DynamicObject(sourceEntity.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(sourceEntity, dyEntity);
                        dyEntity.set("id", sourceEntity.getPkValue());
                        DynamicObjectCollection entryColl =
                            dyEntity.getDynamicObjectCollection(entryField);
                        Iterator<DynamicObject> iterator = entryColl.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            long id = (long)next.getPkValue();
                            LOGGER.info("Row next ID1:{},number1:{}", id, number);
                            if (!entryIds.contains(id)) {
                                iterator.remove();
                            }
                        }
                        leftEntitys.add(dyEntity);
                    }
                    long end = System.currentTimeMillis();
                    LOGGER.info("loop filterEntry task coast: {}.", end - start);
                } else {
                    // Son node: related records live in a separate entity. Each link row adds a
                    // condition that the son field is in the set of parent field values collected
                    // from the current objects, and all conditions must hold together.
                    String number = dynamicObject.getDynamicObject("sonentity").getString("number");
                    QFilter qFilter = null;
                    if (HRStringUtils.isNotEmpty(rule)) {
                        qFilter = convertJsonToQFilter(number, rule);
                        qFilters.add(qFilter);
                    }
                    for (DynamicObject object : dynamicObjectCollection) {
                        String parentField = object.getString("parentfield");
                        String field = object.getString("sonfield");
                        List<Object> collect = dyList.stream()
                            .map(item -> item.get(parentField))
                            .collect(Collectors.toList());
                        qFilters.add(new QFilter(field, "in", collect));
                    }
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(number);
                    // 关键字是从本次查询下的实体中获取，这里需要查询 关键字所属的字段
                    // 实际就是计算本标签下关键字的字段
                    Set<String> currentFields = Sets.newHashSetWithExpectedSize(16);
                    getCurrentField(keywordMappingDyColl, serviceHelper, dynamicObject, qFilters,
                        leftEntitys, hrBaseServiceHelper, currentFields, cacheEntityFieldMap);
                }
                i++;
                // Compares this child's id with the target node; only at the target are the loaded
                // records handed back.
                if (pkValue == entityId) {
                    resultList.addAll(leftEntitys);
                    return resultList;
                } else {
                    getRelateEntity(leftEntitys, (Long)dynamicObject.getPkValue(), entityId,
                        resultList, filterCondition, keywordMappingDyColl, cacheEntityFieldMap);
                }
            } catch (Exception exception) {
                // A failure in one child is logged and that branch contributes nothing, while the
                // remaining siblings are still processed.
                LOGGER.error("getRelateEntity error", exception);
            }
        }
        return resultList;
    }

    /**
     * Builds the select list for querying the son entity of a node, then loads the matching
     * records into leftEntitys. The list holds the entry field of each entry child node, each
     * parent field that child nodes link on, and the entityfield of each keyword attached to this
     * node. For keywords attached to an entry child node, it also holds the full path and its
     * first two segments; for example, "a.b.c" adds both "a.b" and "a.b.c".
     */
    private void getCurrentField(DynamicObjectCollection keywordMappingDyColl,
        HRBaseServiceHelper serviceHelper, DynamicObject dynamicObject, ArrayList<QFilter> qFilters,
        ArrayList<DynamicObject> leftEntitys, HRBaseServiceHelper hrBaseServiceHelper,
        Set<String> currentFields, HashMap<Long, String> cacheEntityFieldMap) {
        String fieldStr="";
        // The field list depends only on the node, so it is cached by node id for the rest of the
        // keyword loop. The query itself still runs each time because its filters change with the
        // current objects.
        if(!cacheEntityFieldMap.containsKey(dynamicObject.getPkValue())) {
            DynamicObject[] currentSonEntityArr = serviceHelper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("parentid", "=", dynamicObject.getPkValue())});
            if (currentSonEntityArr != null && currentSonEntityArr.length > 0) {
                for (DynamicObject currentSonEntity : currentSonEntityArr) {
                    String isEntry = currentSonEntity.getString("isentry");
                    if (HRStringUtils.equals("1", isEntry)) {
                        String entryNumber = currentSonEntity.getString("entrynumber");
                        String[] split = entryNumber.split("\\.");
                        String entryField = split[1];
                        currentFields.add(entryField);
                    }
                    DynamicObjectCollection currentSonEntityFieldColl =
                        currentSonEntity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject currentSonEntityField : currentSonEntityFieldColl) {
                        String currSonEntityParentField =
                            currentSonEntityField.getString("parentfield");
                        currentFields.add(currSonEntityParentField);
                    }
                }
            }
            for (DynamicObject keywordMapping : keywordMappingDyColl) {
                long relateEntityId = keywordMapping.getLong("relateentityid");
                if (relateEntityId == 0L) {
                    continue;
                }
                String entityField = keywordMapping.getString("entityfield");
                if (relateEntityId == (long)dynamicObject.getPkValue()) {
                    currentFields.add(entityField);
                }
                // Each keyword node is loaded to see whether it is an entry child of the current
                // node, in which case its path has to be part of this query.
                DynamicObject relateDy = serviceHelper.queryOne(relateEntityId);
                if (relateDy != null) {
                    String isEntry = relateDy.getString("isentry");
                    long parentid = relateDy.getLong("parentid");
                    if (parentid == (long)dynamicObject.getPkValue()
                        && HRStringUtils.equals("1", isEntry)) {
                        String[] split = entityField.split("\\.");
                        if (split.length >= 3) {
                            currentFields.add(split[0] + "." + split[1]);
                        }
                        currentFields.add(entityField);
                    }
                }
            }
            fieldStr = HRCSListUtils.join(currentFields, ",");
            cacheEntityFieldMap.put((long)dynamicObject.getPkValue(),fieldStr);
        }else{
            fieldStr = cacheEntityFieldMap.get(dynamicObject.getPkValue());
        }

        LOGGER.info("queryDataSet2 join={}",fieldStr);
        LOGGER.info("queryDataSet2 qFilters={}", qFilters.toString());
        DynamicObject[] query =
            hrBaseServiceHelper.query(fieldStr, qFilters.toArray(new QFilter[0]));
        leftEntitys.addAll(Arrays.asList(query));
    }

    /**
     * Converts a value that was already read to text, using the same rules as transFieldTypeToStr,
     * with any List printed via toString. The combo label lookup uses entityField as a property
     * name of dy's type. When that name is not a combo property of dy, the converted text is
     * returned unchanged.
     */
    private String getObject2String(DynamicObject dy,String entityField,Object fieldValue){
        String fieldValueStr = "";
        if(fieldValue instanceof  DynamicObject) {
            fieldValueStr = ((DynamicObject)fieldValue).getString("name");
        }else if (fieldValue instanceof  List) {
            fieldValueStr = fieldValue.toString();
        }else if(fieldValue instanceof Date){
            String pattern = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            fieldValueStr = simpleDateFormat.format((Date)fieldValue);
        }else if(fieldValue instanceof OrmLocaleValue){
            fieldValueStr = ((OrmLocaleValue)fieldValue).getLocaleValue();
        }else if(fieldValue instanceof Boolean){
            fieldValueStr = Boolean.toString((Boolean)fieldValue);
        }else if(fieldValue instanceof Integer){
            fieldValueStr = ((Integer)fieldValue).toString();
        }else if(fieldValue instanceof Long){
            fieldValueStr = ((Long)fieldValue).toString();
        }else if(fieldValue instanceof BigDecimal){
            fieldValueStr = ((BigDecimal)fieldValue).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
        }else {
            fieldValueStr = (String)fieldValue;
        }
        if(null==fieldValueStr||"null".equals(fieldValueStr)){
            fieldValueStr = "";
        }

        // 处理下拉框
        DynamicProperty property = null;
        try {
            property = dy.getDynamicObjectType().getProperty(entityField);
            if(property instanceof ComboProp ){
                ComboProp comboProp = (ComboProp)property;
                String tmpValue = fieldValueStr;
                ValueMapItem mapItem = comboProp.getComboItems().stream().filter(item -> tmpValue.equals(item.getValue()))
                    .findFirst().orElse(null);
                fieldValueStr = mapItem == null ? fieldValueStr : mapItem.getName().getLocaleValue();
            }
        } catch (Exception exception) {
            LOGGER.error("transFieldTypeToStr exception:",exception);
            if (property != null) {
                LOGGER.info("transFieldTypeToStr exception:{}",property.getClass().getName());
            }
        }

        return fieldValueStr;
    }

    /**
     * Callers pass an entity number as the first argument. An empty rule gives null instead of a
     * filter.
     */
    private static QFilter convertJsonToQFilter(String entityId, String dataRuleJson) {
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        return HRPermCommonUtil.getQFilterFromFilterCondition(entityId, dataRuleJson);
    }

    /**
     * Flag "1" means the entity is read directly from dyList. When that keyword has a filter, the
     * condition stored under the root id is applied by querying this object's id again with the
     * filter, so a record that fails the filter contributes nothing. Without a filter, and always
     * for flag "2", values are read from the object in memory. Results are added to resultList;
     * the return value is not read by getFieldMap.
     */
    private ArrayList<String> getFieldValue(String entityNumber, DynamicObject entity,
                                            String entityField, String filterCondition, String[] split, int i, ArrayList<String> resultList, String mainEntityFlag, String rootId) {
        if (split.length < 1) {
            return null;
        }
        LOGGER.info("entityNumber:{},entityField:{}", entityNumber, entityField);
        if ("1".equals(mainEntityFlag)) {
            QFilter qFilter = null;
            if (HRStringUtils.isNotEmpty(filterCondition)) {
                Map<String,String> conditionMap = SerializationUtils.fromJsonString(filterCondition, Map.class);
                String condition = SerializationUtils.toJsonString(conditionMap.get(rootId));
                // An empty condition for the root means this object adds no values for the
                // keyword.
                if (HRStringUtils.isEmpty(condition)) {
                    return null;
                }
                qFilter = convertJsonToQFilter(entityNumber, condition);
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
            if (qFilter != null) {
                try (DataSet filterEntity = hrBaseServiceHelper.queryDataSet("entityNumber" + i,
                        entityField, new QFilter[] {qFilter, new QFilter("id", "=", entity.getLong("id"))})) {
                    while (filterEntity.hasNext()) {
                        Row next = filterEntity.next();
                        Object result = next.get(entityField);
                        String strValue = getObject2String(entity, entityField, result);
                        resultList.add(strValue);
                    }
                }
            } else {
                if (getMappingFieldValue(entityNumber, entity, entityField, split, resultList)) {
                    return resultList;
                }
            }
        } else {
            if (getMappingFieldValue(entityNumber, entity, entityField, split, resultList)) {
                return resultList;
            }
        }

        return resultList;
    }

    /**
     * Resolves the first path segment against the metadata of entityNumber. A single segment adds
     * one text value: entry collection, reference name or raw value. Longer paths descend through
     * entries or references. A null along the way adds nothing and returns true, and other
     * property types with a longer path add nothing. Example: "org.name" is split into ["org",
     * "name"]; org is a base data property, so baseDataEntity reads name from the referenced
     * object.
     */
    private boolean getMappingFieldValue(String entityNumber, DynamicObject entity,
        String entityField, String[] split, ArrayList<String> resultList) {
        int index = 0;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty iDataEntityProperty =
            properties.get(split[index]);
        // 最后一级
        if (split.length - 1 == index) {
            if (iDataEntityProperty instanceof EntryProp) {
                DynamicObjectCollection collection =
                    entity.getDynamicObjectCollection(split[index]);
                if (collection == null) {
                    return true;
                }
                String strValue = getObject2String(entity, entityField, collection);
                resultList.add(strValue);
            } else if (iDataEntityProperty instanceof BasedataProp) {
                DynamicObject dynamicObject = entity.getDynamicObject(split[index]);
                if (dynamicObject == null) {
                    return true;
                }
                String strValue = getObject2String(entity, entityField, dynamicObject);
                resultList.add(strValue);
            } else {
                Object result = entity.get(split[index]);
                if (result == null) {
                    return true;
                }
                String strValue = getObject2String(entity, entityField, result);
                resultList.add(strValue);
            }
        } else {
            if (iDataEntityProperty instanceof EntryProp) {
                DynamicObjectCollection collection =
                    entity.getDynamicObjectCollection(split[index]);
                if (collection == null) {
                    return true;
                }
                entryEntity(split, index, collection, resultList, iDataEntityProperty);
            } else if (iDataEntityProperty instanceof BasedataProp) {
                LOGGER.info("split:{},field:{},fieldvalue:{}", split, split[index],
                        entity.get(split[index]));
                DynamicObject dynamicObject = entity.getDynamicObject(split[index]);
                if (dynamicObject == null) {
                    return true;
                }
                baseDataEntity(split, index, dynamicObject, resultList, iDataEntityProperty);
            }
        }
        return false;
    }
    
    /**
     * At the last segment, each entry row adds one value, and empty ones are removed later. A
     * field like "entry.item.name" therefore gives one value per row, which leads to joining or
     * blanking. For deeper paths, the next segment is looked up on the entry row type. A null
     * nested collection stops the remaining rows, while a null reference skips only that row.
     */
    private void entryEntity(String[] split, int index, DynamicObjectCollection collection, ArrayList<String> resultList, IDataEntityProperty iDataEntityProperty) {
        index++;
        if (split.length - 1 == index) {
            for (DynamicObject dynamicObject : collection) {
                Object value = dynamicObject.get(split[index]);
                String strValue = getObject2String(dynamicObject,split[index],value);
                resultList.add(strValue);
            }
        } else {
            DynamicObjectType dynamicCollectionItemPropertyType =
                ((EntryProp)iDataEntityProperty).getDynamicCollectionItemPropertyType();
            DynamicProperty property =
                dynamicCollectionItemPropertyType.getProperty(split[index]);
            if (property instanceof EntryProp) {
                for (DynamicObject dynamicObject : collection) {
                    DynamicObjectCollection dynamicObjectCollection =
                        dynamicObject.getDynamicObjectCollection(split[index]);
                    if (dynamicObjectCollection == null) {
                        return;
                    }
                    entryEntity(split, index, dynamicObjectCollection, resultList, property);
                }

            } else if (property instanceof BasedataProp) {
                for (DynamicObject dynamicObject : collection) {
                    DynamicObject subDynamicObject = dynamicObject.getDynamicObject(split[index]);
                    if (subDynamicObject == null) {
                        continue;
                    }
                    baseDataEntity(split, index, subDynamicObject, resultList, property);
                }
            }
        }
    }

    /**
     * At the last segment, a null value adds nothing. For deeper paths, the next segment is looked
     * up in the metadata of the referenced base entity, then descends into an entry or another
     * reference, stopping quietly on null.
     */
    private void baseDataEntity(String[] split, int index, DynamicObject dynamicObject, ArrayList<String> resultList, IDataEntityProperty iDataEntityProperty) {
        index++;
        if (split.length - 1 == index) {
            Object value = dynamicObject.get(split[index]);
            if (value == null) {
                return;
            }
            String strValue = getObject2String(dynamicObject,split[index],value);
            resultList.add(strValue);
        } else {
            String baseEntityId = ((BasedataProp)iDataEntityProperty).getBaseEntityId();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            IDataEntityProperty subEntityProperty = properties.get(split[index]);
            if (subEntityProperty instanceof EntryProp) {
                DynamicObjectCollection dynamicObjectCollection =
                    dynamicObject.getDynamicObjectCollection(split[index]);
                if (dynamicObjectCollection == null) {
                    return;
                }
                entryEntity(split, index, dynamicObjectCollection, resultList, subEntityProperty);
            } else if (subEntityProperty instanceof BasedataProp) {
                DynamicObject subDynamicObject = dynamicObject.getDynamicObject(split[index]);
                if (subDynamicObject == null) {
                    return;
                }
                baseDataEntity(split, index, subDynamicObject, resultList, subEntityProperty);
            }
        }
    }
}
