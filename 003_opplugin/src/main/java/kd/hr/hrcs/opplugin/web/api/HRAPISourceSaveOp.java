/*
 * Handles the save operation of an API source record: it builds an XML description of the record,
 * stores it in the record's "apixml" field, and, when the record also has a row in
 * "hrcs_apideploy", copies its API attributes into the API entry rows of message publishers and
 * subscribers that reference it. The XML comes from genAPISourceXML, which writes the header
 * fields, then the parameter and input sections, then the APIDataXml body. Records whose type is
 * "1" build that body from entity entries with their fields grouped by query entity. Other types
 * build it from input and output parameter rows. A validator is registered for the operation as
 * well.
 */
package kd.hr.hrcs.opplugin.web.api;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRListUtils;
import kd.hr.hbp.opplugin.validator.HRAPISourceSaveValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * API源保存：生成接口元数据xml，并同步消息发布者、订阅者中的API信息
 */
public class HRAPISourceSaveOp extends HRDataBaseOp {

    private static final String ENTITYKEY_APISOURCE = "hbp_apisourcetpl";
    /**
     * Map keys shared by getAPIEntitySource, getMainEntitySource and buildApiDataSource; a key
     * renamed on one side only makes the XML show "null" for that element.
     */
    private static final String ENTITY_KEY = "entityKey";
    private static final String ENTITY = "entity";
    private static final String API_FIELDS = "apiFields";
    /**
     * Indentation for nested XML levels: three tabs for APIFields, four for APIField, five for the
     * field properties.
     */
    private static final String T_THREE_TIMES = "\t\t\t";
    private static final String T_FOUR_TIMES = "\t\t\t\t";
    private static final String T_FIVE_TIMES = "\t\t\t\t\t";
    // 固定api
    private static final String API_TYPE_COMMON = "1";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dys = e.getDataEntities();

        // An empty or missing batch leaves nothing to do; any operation key other than "save" also
        // returns before the XML or the sync work.
        if (dys == null || dys.length < 1) {
            return;
        }

        String opKey = e.getOperationKey();
        if (!"save".equals(opKey)) {
            return;
        }
        // Only the first entity of the array is used for the id, the XML and the sync.
        long id = dys[0].getLong("id");

        // 更新检查接口元数据xml文件
        setAPIXML(dys[0]);

        // The sync to publishers and subscribers runs only when "hrcs_apideploy" has a row whose
        // id equals this record's id.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        QFilter qfFilter = new QFilter("id", "=", id);
        DynamicObject[] dbObj = helper.query(new QFilter[]{qfFilter});
        if (dbObj.length > 0) {
            updateMsgApi(dys[0]);
        }
    }

    /**
     * Copies the API source's attributes into every row of dyCols whose "apinumber" equals the
     * source's "number"; rows with another number are left as they are. The branch follows the
     * row's own "apitype": type "1" gets "params" from "param", any other type gets the input and
     * output parameter fields instead.
     */
    private void setDyCols(DynamicObject dyApi, DynamicObjectCollection dyCols) {
        for (DynamicObject dy : dyCols) {
            if (StringUtils.equals(dy.getString("apinumber"), dyApi.getString("number"))) {
                dy.set("apiname", dyApi.get("name"));
                dy.set("apidescription", dyApi.get("description"));
                dy.set("apiservice", dyApi.get("service"));
                dy.set("apimethod", dyApi.get("method"));
                dy.set("apipubcloud", dyApi.get("bizcloud"));
                dy.set("apipubapp", dyApi.get("bizapp"));
                if (StringUtils.equals(dy.getString("apitype"), API_TYPE_COMMON)) {
                    dy.set("params", dyApi.get("param"));
                } else {
                    dy.set("inputparam", dyApi.get("inputparam"));
                    dy.set("outputtype", dyApi.get("outputtype"));
                    dy.set("outputparam", dyApi.get("outputparam"));
                }
            }
        }
    }

    /**
     * Finds, through a direct SQL query on the "hmp" route, the ids of rows in
     * t_hrcs_msgpublishapi whose fapisourceid is this record's primary key. Those ids are then
     * used as publisher ids, and also to find subscribers through their "msgpublisher.id".
     */
    private void updateMsgApi(DynamicObject dyApi) {
        String selectSql = "select fid as \"id\"  from  t_hrcs_msgpublishapi where fapisourceid = ?";
        List<Long> pubIds = HRDBUtil.query(new DBRoute("hmp"), selectSql, new Object[]{dyApi.getPkValue()}, rs -> {
            List<Long> longIds = new ArrayList<>(16);
            while (rs.next()) {
                longIds.add(rs.getLong("id"));
            }
            return longIds;
        });
        // Chunks of at most 1000 ids keep each "in" filter bounded; 2500 ids, for example, become
        // chunks of 1000, 1000 and 500, each with its own pair of publisher and subscriber queries
        // and updates.
        List<List<Long>> listIds = HRListUtils.splitList(pubIds, 1000);
        for(List<Long> ids : listIds) {
            HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
            QFilter idQFilter = new QFilter("id", "in", ids);
            // The select list names the entry properties that setDyCols writes, together with
            // "apinumber" and "apitype", which it reads.
            DynamicObject[] pubDys = pubServiceHelper.query(
                    "apientryentity,apientryentity.apiname,apientryentity.apinumber,apientryentity.apipubcloud,apientryentity.apipubapp,apientryentity.apidescription,"
                            + "apientryentity.params,apientryentity.apitype,apientryentity.apiservice,apientryentity.apimethod,apientryentity.inputparam,"
                            + "apientryentity.outputtype,apientryentity.outputparam", new QFilter[]{idQFilter});
            updateApiEntity(dyApi, pubServiceHelper, pubDys);

            HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
            QFilter pubIdQFilter = new QFilter("msgpublisher.id", "in", ids);
            DynamicObject[] subDys = subServiceHelper.query("apientryentity,apientryentity.apiname,apientryentity.apinumber,apientryentity.apipubcloud,apientryentity.apipubapp,apientryentity.apidescription,"
                    + "apientryentity.params,apientryentity.apitype,apientryentity.apiservice,apientryentity.apimethod,apientryentity.inputparam,"
                    + "apientryentity.outputtype,apientryentity.outputparam", new QFilter[]{pubIdQFilter});
            updateApiEntity(dyApi, subServiceHelper, subDys);
        }
    }

    /**
     * Rewrites the API entry rows of every loaded publisher or subscriber in memory, then saves
     * them all in one updateDatas call. A null or empty array skips the save.
     */
    private void updateApiEntity(DynamicObject dyApi, HRBaseServiceHelper baseServiceHelper, DynamicObject[] subDys) {
        if (Objects.nonNull(subDys) && subDys.length > 0) {
            for (DynamicObject dynamicObject : subDys) {
                DynamicObjectCollection dyCols = (DynamicObjectCollection) dynamicObject.get("apientryentity");
                setDyCols(dyApi, dyCols);
            }
            baseServiceHelper.updateDatas(subDys);
        }
    }

    /**
     * Adds HRAPISourceSaveValidator to the validators of this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new HRAPISourceSaveValidator());
    }

    /**
     * Overwrites "apixml" on each save, so the stored XML always reflects the record's current
     * entries.
     */
    private void setAPIXML(DynamicObject dy) {
        String apiXML = genAPISourceXML(dy);
        dy.set("apixml", apiXML);
    }

    private String genAPISourceXML(DynamicObject dy) {
        // Compared case-insensitively with "1"; genAPIDataXml recomputes the same flag from
        // "type".
        boolean isCommonApi = API_TYPE_COMMON.equalsIgnoreCase(dy.getString("type"));
        String bizCloudId = dy.getString("bizcloud.id");
        String bizAppId = dy.getString("bizapp.id");
        String isoriginal = dy.getString("isnonoriginal");
        long id = dy.getLong("id");
        // The Version element is the save time in milliseconds, so two saves of unchanged data
        // still give different XML.
        long version = System.currentTimeMillis();
        String number = dy.getString("number");
        String key = dy.getString("key");
        // Name and description use the value of the current locale.
        String name = dy.getLocaleString("name").getLocaleValue();
        String description = dy.getLocaleString("description").getLocaleValue();
        String type = dy.getString("type");
        String enable = dy.getString("enable");
        String service = dy.getString("service");
        String method = dy.getString("method");
        StringBuilder apiSource = new StringBuilder();
        // Element order is fixed: header fields, parameters, Enable, the optional APIInputDataXml,
        // then APIDataXml.
        apiSource.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append('\n').append('\n');
        apiSource.append("<APIMetadata>").append('\n');

        apiSource.append("\t").append("<BizCloudId>").append(bizCloudId).append("</BizCloudId>").append('\n');
        apiSource.append("\t").append("<BizAppId>").append(bizAppId).append("</BizAppId>").append('\n');
        // IsvId is whatever MsgCenterServiceHelper.getISV returns for the "isnonoriginal" value.
        apiSource.append("\t").append("<IsvId>").append(MsgCenterServiceHelper.getISV(isoriginal)).append("</IsvId>").append('\n');
        apiSource.append("\t").append("<Id>").append(id).append("</Id>").append('\n');
        apiSource.append("\t").append("<Version>").append(version).append("</Version>").append('\n');
        // Number, Key, Name, Description, Service and Method go through escapeXml10. The ids,
        // ApiType, Enable and the parameter texts are appended without escaping.
        apiSource.append("\t").append("<Number>").append(StringEscapeUtils.escapeXml10(number)).append("</Number>").append('\n');
        apiSource.append("\t").append("<Key>").append(StringEscapeUtils.escapeXml10(key)).append("</Key>").append('\n');
        apiSource.append("\t").append("<Name>").append(StringEscapeUtils.escapeXml10(name)).append("</Name>").append('\n');
        apiSource.append("\t").append("<Description>").append(StringEscapeUtils.escapeXml10(description)).append("</Description>").append('\n');
        apiSource.append("\t").append("<ApiType>").append(type).append("</ApiType>").append('\n');
        apiSource.append("\t").append("<Service>").append(StringEscapeUtils.escapeXml10(service)).append("</Service>").append('\n');
        apiSource.append("\t").append("<Method>").append(StringEscapeUtils.escapeXml10(method)).append("</Method>").append('\n');
        processParam(apiSource, dy, isCommonApi);
        apiSource.append("\t").append("<Enable>").append(enable).append("</Enable>").append('\n');
        processApiInputDataXml(apiSource, dy, isCommonApi);
        apiSource.append("\t").append("<APIDataXml>").append('\n');
        apiSource.append(genAPIDataXml(dy));
        apiSource.append("\t").append("</APIDataXml>").append('\n');
        apiSource.append("</APIMetadata>");
        return apiSource.toString();
    }

    /**
     * For a custom API it writes InputParam and OutputParam, and Param then repeats the input
     * parameter. For a common API only Param is written, holding "param". So a custom record with
     * inputparam "a" and outputparam "b" yields InputParam "a", OutputParam "b" and Param "a".
     */
    private void processParam(StringBuilder stringBuilder, DynamicObject dy, boolean isCommonApi) {
        String param = dy.getString("param");
        String inputParam = dy.getString("inputparam");

        String outputParam = dy.getString("outputparam");
        if (!isCommonApi) {
            param = inputParam;
            stringBuilder.append("\t").append("<InputParam>").append(inputParam).append("</InputParam>").append('\n');
            stringBuilder.append("\t").append("<OutputParam>").append(outputParam).append("</OutputParam>").append('\n');
        }
        stringBuilder.append("\t").append("<Param>").append(param).append("</Param>").append('\n');
    }

    /**
     * Only custom APIs get an APIInputDataXml block, holding a single APIEntity built from the
     * "inputentryentity" rows.
     */
    private void processApiInputDataXml(StringBuilder stringBuilder, DynamicObject dy, boolean isCommonApi) {
        if (!isCommonApi) {
            stringBuilder.append("\t").append("<APIInputDataXml>").append('\n');
            List<Map<String, String>> inputApiEntitySource = getInputParamAPIEntitySource(dy);
            buildCustomApiDataSource(stringBuilder, inputApiEntitySource);
            stringBuilder.append("\t").append("</APIInputDataXml>").append('\n');
        }
    }

    /**
     * Builds the body placed inside APIDataXml. For a common API there is one APIEntity per
     * "entryentity1" row. For a custom API there is a single APIEntity of "outputentryentity"
     * rows.
     */
    private String genAPIDataXml(DynamicObject dy) {
        boolean isCommonApi = API_TYPE_COMMON.equalsIgnoreCase(dy.getString("type"));
        StringBuilder apiDataSource = new StringBuilder();
        if(isCommonApi) {
            List<Map<String, Object>> apiEntitySource = getAPIEntitySource(dy);
            for (Map<String, Object> apiEntity : apiEntitySource) {
                buildApiDataSource(apiDataSource, apiEntity);
            }
        }else {
            List<Map<String, String>> inputApiEntitySource = getOutputParamAPIEntitySource(dy);
            buildCustomApiDataSource(apiDataSource, inputApiEntitySource);
        }
        return apiDataSource.toString();
    }

    /**
     * Writes one entity block: its key as Entity, its display name as Description, then its
     * fields. An entity without fields still gets an empty APIFields element.
     */
    private void buildApiDataSource(StringBuilder apiDataSource, Map<String, Object> apiEntity) {
        apiDataSource.append("\t\t").append("<APIEntity>").append('\n');
        apiDataSource.append(T_THREE_TIMES).append("<Entity>").append(apiEntity.get(ENTITY_KEY)).append("</Entity>").append('\n');
        apiDataSource.append(T_THREE_TIMES).append("<Description>").append(apiEntity.get(ENTITY)).append("</Description>").append('\n');
        apiDataSource.append(T_THREE_TIMES).append("<APIFields>").append('\n');
        // The value is null when no field row named this entity key, and the null check then
        // leaves APIFields empty.
        List<Map<String, Object>> apiFieldsSource = (List<Map<String, Object>>) apiEntity.get(API_FIELDS);
        if (apiFieldsSource != null) {
            for (Map<String, Object> apiField : apiFieldsSource) {
                apiDataSource.append(T_FOUR_TIMES).append("<APIField>").append('\n');
                apiDataSourceAppendFiveTimes(apiDataSource, apiField);
                apiDataSource.append(T_FOUR_TIMES).append("</APIField>").append('\n');
            }
        }
        apiDataSource.append(T_THREE_TIMES).append("</APIFields>").append('\n');
        apiDataSource.append("\t\t").append("</APIEntity>").append('\n');
    }

    /**
     * Unlike buildApiDataSource, no Entity or Description element is written, because parameter
     * rows carry no entity.
     */
    private void buildCustomApiDataSource(StringBuilder customApiDataSource, List<Map<String, String>> apiFieldsSource) {
        customApiDataSource.append("\t\t").append("<APIEntity>").append('\n');
        customApiDataSource.append(T_THREE_TIMES).append("<APIFields>").append('\n');
        if (apiFieldsSource != null) {
            for (Map<String, String> apiField : apiFieldsSource) {
                customApiDataSource.append(T_FOUR_TIMES).append("<APIField>").append('\n');
                customApiDataSourceAppendFiveTimes(customApiDataSource, apiField);
                customApiDataSource.append(T_FOUR_TIMES).append("</APIField>").append('\n');
            }
        }
        customApiDataSource.append(T_THREE_TIMES).append("</APIFields>").append('\n');
        customApiDataSource.append("\t\t").append("</APIEntity>").append('\n');
    }

    /**
     * Writes the eight field properties in a fixed order. StringBuilder.append(Object) writes a
     * missing map value as the text "null", not as an empty element.
     */
    private void apiDataSourceAppendFiveTimes(StringBuilder apiDataSource, Map<String, Object> apiField) {
        apiDataSource.append(T_FIVE_TIMES).append("<Key>").append(apiField.get("apiFieldKey")).append("</Key>").append('\n');
        apiDataSource.append(T_FIVE_TIMES).append("<Name>").append(apiField.get("apiFieldName")).append("</Name>").append('\n');
        apiDataSource.append(T_FIVE_TIMES).append("<Type>").append(apiField.get("apiFieldType")).append("</Type>").append('\n');
        apiDataSource.append(T_FIVE_TIMES).append("<QueryField>").append(apiField.get("queryField")).append("</QueryField>").append('\n');
        apiDataSource.append(T_FIVE_TIMES).append("<QueryFieldName>").append(apiField.get("queryFieldName")).append("</QueryFieldName>").append('\n');
        apiDataSource.append(T_FIVE_TIMES).append("<QueryFieldRelEntity>").append(apiField.get("queryFieldEntity")).append("</QueryFieldRelEntity>").append('\n');
        apiDataSource.append(T_FIVE_TIMES).append("<BaseEntityName>").append(apiField.get("baseEntityName")).append("</BaseEntityName>").append('\n');
        apiDataSource.append(T_FIVE_TIMES).append("<Enable>").append(apiField.get("enable")).append("</Enable>").append('\n');
    }

    /**
     * Key, Name and Type are always written, while Desc and Default appear only when non-empty.
     * Output rows carry no "Default" key, so they never get a Default element, and their "Field"
     * value is not written here.
     */
    private void customApiDataSourceAppendFiveTimes(StringBuilder customApiDataSource, Map<String, String> customApiField) {
        customApiDataSource.append(T_FIVE_TIMES).append("<Key>").append(customApiField.get("Key")).append("</Key>").append('\n');
        customApiDataSource.append(T_FIVE_TIMES).append("<Name>").append(customApiField.get("Name")).append("</Name>").append('\n');
        customApiDataSource.append(T_FIVE_TIMES).append("<Type>").append(customApiField.get("Type")).append("</Type>").append('\n');
        if (StringUtils.isNotEmpty(customApiField.get("Desc"))) {
            customApiDataSource.append(T_FIVE_TIMES).append("<Desc>").append(customApiField.get("Desc")).append("</Desc>").append('\n');
        }
        if (StringUtils.isNotEmpty(customApiField.get("Default"))) {
            customApiDataSource.append(T_FIVE_TIMES).append("<Default>").append(customApiField.get("Default")).append("</Default>").append('\n');
        }
    }

    /**
     * Pairs each "entryentity1" row with the fields grouped under its "entitykey1". Fields whose
     * query entity matches no entity row appear nowhere in the XML.
     */
    private List<Map<String, Object>> getAPIEntitySource(DynamicObject dy) {
        DynamicObjectCollection entityEntryColl = dy.getDynamicObjectCollection("entryentity1");
        Map<String, List<Map<String, Object>>> apiFieldsSource = getAPIFieldsSource(dy);

        // Capacity is the entry count plus one; the list holds exactly one map per entity row.
        List<Map<String, Object>> entitySourceList = new ArrayList<>(entityEntryColl.size() + 1);
        for (DynamicObject entityDy : entityEntryColl) {
            Map<String, Object> entityInfo = new HashMap<>(6);
            String entityKey = entityDy.getString("entitykey1");
            String entity = entityDy.getLocaleString("entity1").getLocaleValue();
            entityInfo.put(ENTITY_KEY, entityKey);
            entityInfo.put(ENTITY, entity);
            entityInfo.put(API_FIELDS, apiFieldsSource.get(entityKey));
            entitySourceList.add(entityInfo);
        }
        return entitySourceList;
    }

    /**
     * Maps each input parameter row to the keys that customApiDataSourceAppendFiveTimes reads,
     * keeping the order of the rows.
     */
    private List<Map<String, String>> getInputParamAPIEntitySource(DynamicObject dy) {
        return dy.getDynamicObjectCollection("inputentryentity").stream().map(it -> {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("Key", it.getString("inputfieldkey"));
            map.put("Name", it.getString("inputfieldname"));
            map.put("Type", it.getString("inputfieldtype"));
            map.put("Desc", it.getString("inputfielddesc"));
            map.put("Default", it.getString("inputfielddefault"));
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Same shape as the input mapping, except that "Field" replaces "Default", taken from
     * "basedatafield".
     */
    private List<Map<String, String>> getOutputParamAPIEntitySource(DynamicObject dy) {
        return dy.getDynamicObjectCollection("outputentryentity").stream().map(it -> {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("Key", it.getString("outputfieldkey"));
            map.put("Name", it.getString("outputfieldname"));
            map.put("Type", it.getString("outputfieldtype"));
            map.put("Desc", it.getString("outputfielddesc"));
            map.put("Field", it.getString("basedatafield"));
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Resolves the "mainentity" reference's number to a query entity type and describes that
     * type's main entity in the same map shape as getAPIEntitySource. The cast to QueryEntityType
     * fails if the number names another kind of entity.
     */
    private Map<String, Object> getMainEntitySource(DynamicObject dy, Map<String, List<Map<String, Object>>> apiFieldsSource) {
        Map<String, Object> map = new HashMap<>(3);
        DynamicObject queryEntityDy = dy.getDynamicObject("mainentity");
        String queryEntity = queryEntityDy.getString("number");
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntity);
        String mainEntityKey = queryEntityType.getMainEntityType().getName();
        String mainEntity = queryEntityType.getMainEntityType().getDisplayName().getLocaleValue();
        map.put(ENTITY_KEY, mainEntityKey);
        map.put(ENTITY, mainEntity);
        map.put(API_FIELDS, apiFieldsSource.get(mainEntityKey));
        return map;
    }

    /**
     * Groups the "entryfield1" rows by "queryfieldentity1", keeping row order inside each group.
     * For example, rows A (e1), B (e2) and C (e1) give {e1: [A, C], e2: [B]}. Rows with a null
     * entity share one group under the null key, which HashMap allows.
     */
    private Map<String, List<Map<String, Object>>> getAPIFieldsSource(DynamicObject dy) {
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        DynamicObjectCollection fieldEntryColl = dy.getDynamicObjectCollection("entryfield1");
        for (DynamicObject fieldDy : fieldEntryColl) {
            Map<String, Object> fieldInfo = new HashMap<>(6);
            String queryField = fieldDy.getString("queryfield1");
            String queryFieldName = fieldDy.getString("queryfieldname1");
            String queryFieldEntity = fieldDy.getString("queryfieldentity1");
            String apiFieldKey = fieldDy.getString("apifieldkey1");
            String apiFieldName = fieldDy.getString("apifieldname1");
            String apiFieldType = fieldDy.getString("apifieldtype1");
            String enable = fieldDy.getString("enablefield1");
            String baseEntityName = fieldDy.getString("baseentityname");

            fieldInfo.put("queryField", queryField);
            fieldInfo.put("queryFieldName", queryFieldName);
            fieldInfo.put("queryFieldEntity", queryFieldEntity);
            fieldInfo.put("apiFieldKey", apiFieldKey);
            fieldInfo.put("apiFieldName", apiFieldName);
            fieldInfo.put("apiFieldType", apiFieldType);
            fieldInfo.put("enable", enable);
            fieldInfo.put("baseEntityName", baseEntityName);

            // The first row for an entity creates its list, and later rows append to that list.
            if (map.containsKey(queryFieldEntity)) {
                map.get(queryFieldEntity).add(fieldInfo);
            } else {
                List<Map<String, Object>> fieldInfoList = new ArrayList<>();
                fieldInfoList.add(fieldInfo);
                map.put(queryFieldEntity, fieldInfoList);
            }
        }
        return map;
    }
}
