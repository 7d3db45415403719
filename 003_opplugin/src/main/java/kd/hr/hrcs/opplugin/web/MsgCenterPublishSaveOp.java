/*
 * Runs inside the operation transaction of message publisher records (hrcs_msgpublisher): it
 * writes audit records to hrcs_pubmsglog, sets publish or stop status on the entities being
 * operated on, and copies the publisher's API entry rows into each subscriber (hrcs_msgsubscriber)
 * that points at the publisher. onPreparePropertys loads the entry fields that later steps read,
 * and onAddValidators registers the save validator. beginOperationTransaction then branches on the
 * operation key. pubmsg logs and marks published. save logs either a field-by-field diff against
 * the stored row or a creation record, then syncs subscribers. stoppub logs, marks stopped and
 * syncs subscribers. delete removes the publisher's log records.
 */
package kd.hr.hrcs.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.MsgPublishSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only string constants and no mutable state. Each method builds its own HRBaseServiceHelper
 * and works on its arguments or on rows it queries, so nothing carries over from one operation to
 * the next.
 */
public class MsgCenterPublishSaveOp extends HRDataBaseOp {

    private static final String PUB_STATUS = "pubstatus";
    private static final String PUBER = "puber";
    private static final String PUBLISH_DATE = "publishdate";
    private static final String OFFLINE_DATE = "offlinedate";
    private static final String API_ENTRY_ENTITY = "apientryentity";
    private static final String API_LOG_ENTRY_ENTITY = "apilogentryentity";
    private static final String HRCS_PUB_MSG_LOG = "hrcs_pubmsglog";
    private static final String PUB_MSG = "pubmsg";
    private static final String MSG_SENDER = "msgsender";
    private static final String OPER_DATE = "operdate";
    private static final String OPER_TYPE = "opertype";
    private static final String API_OPER_TYPE = "apiopertype";
    private static final String API_NUMBER = "apinumber";
    private static final String API_NAME = "apiname";
    private static final String API_DESCRIPTION = "apidescription";
    private static final String API_ENABLE = "apienable";
    private static final String API_PUB_STATUS = "apipubstatus";
    private static final String MSG_PUBLISHER = "msgpublisher";
    private static final String FIELD_ACTIONCLOUD_ID = "actioncloud.id";
    private static final String FIELD_ACTIONAPP_ID = "actionapp.id";
    /**
     * Resource project key passed to every ResManager.loadKDString call that builds the localized
     * labels written into change rows.
     */
    private static final String HRMP_HRCS_OPPLUGIN = "hrmp-hrcs-opplugin";
    private static final String FIELD_MSGPROBO = "msgprobo";
    /**
     * This constant and the three below name the columns of a publogentryentity change row: the
     * group label, the field label, and the before and after values.
     */
    private static final String FIELD_MODIFYITEM = "modifyitem";
    private static final String FIELD_MODIFYFIELD = "modifyfield";
    private static final String FIELD_BEFOREMODIFY = "beforemodify";
    private static final String FIELD_AFTERMODIFY = "aftermodify";

    /**
     * Adds entry fields to the load list so the entities handed to beginOperationTransaction carry
     * them. updateSubApiEntity copies most of these apientryentity fields onto subscriber rows, so
     * removing one here leaves that field unavailable when it is copied.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add(PUB_STATUS);
        fieldKeys.add("status");
        fieldKeys.add(PUBER);
        fieldKeys.add(PUBLISH_DATE);
        fieldKeys.add(OFFLINE_DATE);
        fieldKeys.add(API_ENTRY_ENTITY + "." + "seq");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "issysset");
        fieldKeys.add(API_ENTRY_ENTITY + "." + API_ENABLE);
        fieldKeys.add(API_ENTRY_ENTITY + "." + API_PUB_STATUS);
        fieldKeys.add(API_ENTRY_ENTITY + "." + "apisource");
        fieldKeys.add(API_ENTRY_ENTITY + "." + API_NUMBER);
        fieldKeys.add(API_ENTRY_ENTITY + "." + API_NAME);
        fieldKeys.add(API_ENTRY_ENTITY + "." + "apitype");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "apiservice");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "apimethod");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "apipubcloud");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "apipubapp");
        fieldKeys.add(API_ENTRY_ENTITY + "." + API_DESCRIPTION);
        fieldKeys.add(API_ENTRY_ENTITY + "." + "params");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "outputtype");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "inputparam");
        fieldKeys.add(API_ENTRY_ENTITY + "." + "outputparam");
    }

    /**
     * The validator is registered here and runs before beginOperationTransaction, so the logging
     * and sync below only see entities it lets through.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new MsgPublishSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        DynamicObject[] dys = args.getDataEntities();
        // Any operation key not listed falls to default and does nothing in this plugin.
        switch (operationKey) {
            case PUB_MSG:
                // The log is written before savePubStatus changes the entities. addApiLogEntry
                // checks the stored pubstatus from a fresh query, not the in-memory one.
                // Subscribers are not synced on this path.
                addMsgLog(dys, "A");
                savePubStatus(dys);
                break;
            case "save":
                // Each entity is checked on its own. A stored row with the same id means an edit,
                // which is logged as type B with a diff. No stored row means a new record, which
                // is logged as type D by addMsgLogAdd.
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
                for (DynamicObject dy : dys) {
                    QFilter qfFilter = new QFilter("id", "=", dy.get("id"));
                    DynamicObject[] dbObj = helper.query(new QFilter[]{qfFilter});
                    if (dbObj.length > 0) {
                        // A one-element array is passed so addMsgLogMod handles exactly this
                        // entity. That method reads dbObj[0], which exists only because this
                        // branch found the stored row.
                        addMsgLogMod(new DynamicObject[]{dy}, "B");
                    } else {
                        addMsgLogAdd(new DynamicObject[]{dy});
                    }
                    // Subscribers are synced for both new and edited publishers. For a new
                    // publisher the query finds no subscribers and nothing is saved.
                    updateSubApiEntity(dy);
                }
                break;
            case "stoppub":
                // saveStopPubStatus runs before the sync and clears publishdate and sets every
                // entry's apipubstatus to S. The sync therefore writes a null apipuberdate and
                // apienable B to each subscriber row, because the enable map needs status P.
                addMsgLog(dys, "C");
                saveStopPubStatus(dys);
                for (DynamicObject dy : dys) {
                    updateSubApiEntity(dy);
                }
                break;
            case "delete":
                // Only the log records are removed here; subscriber rows are not touched on
                // delete.
                delMsgLog(dys);
                break;
            default:
                break;
        }

    }


    /**
     * Collects the ids of the publishers being deleted, queries every hrcs_pubmsglog row whose
     * pubmsg is one of them, and deletes those rows by primary key. When no logs match, the key
     * array passed to delete is empty.
     */
    private void delMsgLog(DynamicObject[] dys) {
        List<Long> ids = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dynamicObject : dys) {
            ids.add(dynamicObject.getLong("id"));
        }
        HRBaseServiceHelper pubLogServiceHelper = new HRBaseServiceHelper(HRCS_PUB_MSG_LOG);
        QFilter subQfFilter = new QFilter(PUB_MSG, "in", ids);
        DynamicObject[] result = pubLogServiceHelper.queryOriginalArray("id,pubmsg.id", new QFilter[]{subQfFilter});
        Long[] pks = new Long[result.length];
        for (int i = 0; i < result.length; i++) {
            pks[i] = result[i].getLong("id");
        }
        pubLogServiceHelper.delete(pks);
    }

    /**
     * Creation log: it reads only dys[0], so the caller must pass a non-empty array. The save
     * branch passes exactly one entity. Each API entry row goes through saveApiEntryByNew with its
     * list index as seq, and the log is saved at once with saveOne.
     */
    private void addMsgLogAdd(DynamicObject[] dys) {
        DynamicObject pubMsgLog = BusinessDataServiceHelper.newDynamicObject(HRCS_PUB_MSG_LOG);
        // The primary key is generated up front so the log can be fully built before saving. The
        // same pattern is used in addMsgLogMod and addMsgLog.
        long pkId = DBServiceHelper.genLongIds(HRCS_PUB_MSG_LOG, 1)[0];
        setLogValue(pubMsgLog, pkId, dys[0], "D");
        DynamicObjectCollection apiLogEntryEntity = pubMsgLog.getDynamicObjectCollection(API_LOG_ENTRY_ENTITY);
        DynamicObjectCollection apiEntryEntity = dys[0].getDynamicObjectCollection(API_ENTRY_ENTITY);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(HRCS_PUB_MSG_LOG);
        EntityType type = mainType.getAllEntities().get(API_LOG_ENTRY_ENTITY);
        for (int i = 0; i < apiEntryEntity.size(); i++) {
            DynamicObject apiDy = apiEntryEntity.get(i);
            saveApiEntryByNew(apiLogEntryEntity, type, i, apiDy);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRCS_PUB_MSG_LOG);
        serviceHelper.saveOne(pubMsgLog);
    }

    /**
     * Edit log per entity. It first adds E rows for entries that exist in the stored copy but not
     * in the incoming one. It then adds rows for each incoming entry (creation rows if the id is
     * unknown, enable-change rows otherwise). Finally addModifyLog appends header field diffs and
     * decides whether the log is saved at all.
     */
    private void addMsgLogMod(DynamicObject[] dys, String operatorType) {
        DynamicObject pubMsgLog = null;
        for (DynamicObject dy : dys) {
            pubMsgLog = BusinessDataServiceHelper.newDynamicObject(HRCS_PUB_MSG_LOG);
            long pkId = DBServiceHelper.genLongIds(HRCS_PUB_MSG_LOG, 1)[0];
            setLogValue(pubMsgLog, pkId, dy, operatorType);
            DynamicObjectCollection apiLogEntryEntity = pubMsgLog.getDynamicObjectCollection(API_LOG_ENTRY_ENTITY);
            DynamicObjectCollection apiEntryEntity = dy.getDynamicObjectCollection(API_ENTRY_ENTITY);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
            QFilter qfFilter = new QFilter("id", "=", dy.get("id"));
            // Reads the stored entry rows, including their ids. saveDelApiLog, isExistDB and
            // saveApiEntryByModify all match incoming and stored rows only by entry id.
            DynamicObject[] dbObj = helper.query("apientryentity.api,apientryentity,apientryentity.actionservice,apientryentity.actionmethod,apientryentity.apipubstatus,apientryentity.apienable,apientryentity.apinumber,apientryentity.apiname, apientryentity.apidescription"
                , new QFilter[]{qfFilter});
            // Assumes the stored publisher exists. The save branch only calls this method after a
            // query on the same id returned at least one row.
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dbObj[0].get(API_ENTRY_ENTITY);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(HRCS_PUB_MSG_LOG);
            EntityType type = mainType.getAllEntities().get(API_LOG_ENTRY_ENTITY);
            saveDelApiLog(apiEntryEntity, dynamicObjectCollection, apiLogEntryEntity, type);
            // When the incoming entity has no entries, only the E rows from saveDelApiLog describe
            // API changes. Example: stored ids {1,2} and incoming none gives two E rows.
            if (!apiEntryEntity.isEmpty()) {
                saveApiEntry(dy.getLong("id"), apiLogEntryEntity, apiEntryEntity, dynamicObjectCollection, type);
            }
            addModifyLog(dy, pubMsgLog);
        }
    }

    /**
     * Fills the log header shared by all three log builders. Both msgsender and creator come from
     * the current request user, pubmsg references the publisher object itself, and status C and
     * enable 1 are the same for every log.
     */
    private void setLogValue(DynamicObject pubMsgLog, long pkId, DynamicObject dy, String operatorType) {
        pubMsgLog.set("id", pkId);
        pubMsgLog.set(PUB_MSG, dy);
        pubMsgLog.set(MSG_SENDER, RequestContext.get().getCurrUserId());
        pubMsgLog.set(OPER_DATE, new Date());
        pubMsgLog.set(OPER_TYPE, operatorType);
        pubMsgLog.set("status", "C");
        pubMsgLog.set("enable", 1);
        pubMsgLog.set("createtime", new Date());
        pubMsgLog.set("creator", RequestContext.get().getCurrUserId());
    }

    /**
     * Splits incoming entries by whether their id is in the stored rows. Unknown ids are logged
     * like a creation with saveApiEntryByNew; known ids only log a change of apienable. The list
     * index i becomes the seq of every row written for that entry.
     */
    private void saveApiEntry(long pubId, DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection apientryentity
        , DynamicObjectCollection dynamicObjectCollection, EntityType type) {
        for (int i = 0; i < apientryentity.size(); i++) {
            DynamicObject apiDy = apientryentity.get(i);
            if (!isExistDB(apiDy, dynamicObjectCollection)) {
                saveApiEntryByNew(apiLogEntryentity, type, i, apiDy);
            } else {
                saveApiEntryByModify(pubId, apiLogEntryentity, dynamicObjectCollection, type, i, apiDy);
            }
        }
    }

    /**
     * Finds the stored row with the same id and turns the old and new apienable values into a case
     * number via getApiStatus. It then appends zero, one or two log rows. If no stored row
     * matches, status stays 0 and nothing is logged.
     */
    private void saveApiEntryByModify(long pubId, DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection dynamicObjectCollection, EntityType type, int i, DynamicObject apiDy) {
        String apienable = apiDy.getString(API_ENABLE);
        int status = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String oldApienable = dynamicObject.getString(API_ENABLE);
            if (apiDy.getLong("id") == dynamicObject.getLong("id")) {
                status = getApiStatus(apienable, oldApienable);
            }
        }
        // Case 1 writes an A row followed by a C row; case 2 writes one C row; case 3 writes one A
        // row; case 0 writes nothing.
        switch (status) {
            case 1:
                DynamicObject entryItem1 = (DynamicObject) type.createInstance();
                entryItem1.set(API_OPER_TYPE, "A");
                setEntryItem(i, apiDy, entryItem1);
                apiLogEntryentity.add(entryItem1);
                DynamicObject entryItem2 = (DynamicObject) type.createInstance();
                entryItem2.set(API_OPER_TYPE, "C");
                setEntryItem(i, apiDy, entryItem2);
                apiLogEntryentity.add(entryItem2);
                break;
            case 2:
                DynamicObject entryItem3 = (DynamicObject) type.createInstance();
                entryItem3.set(API_OPER_TYPE, "C");
                setEntryItem(i, apiDy, entryItem3);
                apiLogEntryentity.add(entryItem3);
                break;
            case 3:
                DynamicObject entryItem4 = (DynamicObject) type.createInstance();
                entryItem4.set(API_OPER_TYPE, "A");
                setEntryItem(i, apiDy, entryItem4);
                apiLogEntryentity.add(entryItem4);
                break;
            default:
                break;
        }
    }

    /**
     * Trace of the mapping: equal values give 0. A new value of A gives 3 whatever the old value
     * was. A new value of B gives 1 when the old value was C, and 2 for any other old value.
     * Example: old C, new B gives 1, so saveApiEntryByModify writes A then C. Old B, new C falls
     * to the last else and gives 0, so no row is written.
     */
    private int getApiStatus(String apienable, String oldApienable) {
        int status;
        if (StringUtils.equals(apienable, oldApienable)) {
            status = 0;
        } else if (StringUtils.equals(apienable, "A")) {
            status = 3;
        } else if (StringUtils.equals(apienable, "B")) {
            if (StringUtils.equals(oldApienable, "C")) {
                status = 1;
            } else {
                status = 2;
            }
        } else {
            status = 0;
        }
        return status;
    }

    /**
     * Entry creation log. Every recognised apienable value starts with a D row. A then adds an A
     * row, B adds A and C rows, and C adds nothing more. Example: apienable B gives three rows D,
     * A, C, all with the same seq. Any other value, including null, writes no row.
     */
    private void saveApiEntryByNew(DynamicObjectCollection apiLogEntryentity, EntityType type, int i, DynamicObject apiDy) {
        if (StringUtils.equals(apiDy.getString(API_ENABLE), "A")) {
            DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set(API_OPER_TYPE, "D");
            setEntryItem(i, apiDy, entryItem);
            apiLogEntryentity.add(entryItem);
            DynamicObject entryItem1 = (DynamicObject) type.createInstance();
            entryItem1.set(API_OPER_TYPE, "A");
            setEntryItem(i, apiDy, entryItem1);
            apiLogEntryentity.add(entryItem1);
        } else if (StringUtils.equals(apiDy.getString(API_ENABLE), "C")) {
            DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set(API_OPER_TYPE, "D");
            setEntryItem(i, apiDy, entryItem);
            apiLogEntryentity.add(entryItem);
        } else if (StringUtils.equals(apiDy.getString(API_ENABLE), "B")) {
            DynamicObject entryItem1 = (DynamicObject) type.createInstance();
            entryItem1.set(API_OPER_TYPE, "D");
            setEntryItem(i, apiDy, entryItem1);
            apiLogEntryentity.add(entryItem1);
            DynamicObject entryItem2 = (DynamicObject) type.createInstance();
            entryItem2.set(API_OPER_TYPE, "A");
            setEntryItem(i, apiDy, entryItem2);
            apiLogEntryentity.add(entryItem2);
            DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set(API_OPER_TYPE, "C");
            setEntryItem(i, apiDy, entryItem);
            apiLogEntryentity.add(entryItem);
        }
    }

    /**
     * Copies only number, name and description. seq is the position the caller passes, not the
     * entry's own seq field.
     */
    private void setEntryItem(int i, DynamicObject apiDy, DynamicObject entryItem) {
        entryItem.set("seq", i);
        entryItem.set(API_NUMBER, apiDy.get(API_NUMBER));
        entryItem.set(API_NAME, apiDy.get(API_NAME));
        entryItem.set(API_DESCRIPTION, apiDy.get(API_DESCRIPTION));
    }

    /**
     * Deleted entries are the stored ids minus the incoming ids, compared by Long equality in
     * removeAll. Example: stored {1,2,3} and incoming {2,3,4} leaves {1}, and addList writes one E
     * row for it. With no stored rows nothing can have been removed, so the method skips.
     */
    private void saveDelApiLog(DynamicObjectCollection newApientryentity, DynamicObjectCollection oldDynamicObjectCollection
        , DynamicObjectCollection apiLogEntryentity, EntityType type) {
        if (!oldDynamicObjectCollection.isEmpty()) {
            List<Long> newIds = new ArrayList<>(newApientryentity.size());
            for (DynamicObject newDynamicObject : newApientryentity) {
                newIds.add(newDynamicObject.getLong("id"));
            }
            List<Long> deletedIds = new ArrayList<>(oldDynamicObjectCollection.size());
            for (DynamicObject oldDynamicObject : oldDynamicObjectCollection) {
                deletedIds.add(oldDynamicObject.getLong("id"));
            }
            deletedIds.removeAll(newIds);
            addList(oldDynamicObjectCollection, apiLogEntryentity, type, deletedIds);
        }
    }


    /**
     * For each deleted id, finds its stored row and writes an E row from the stored values, since
     * the row is no longer in the incoming entity. seq is fixed at 1 for every such row.
     */
    private void addList(DynamicObjectCollection oldDynamicObjectCollection, DynamicObjectCollection apiLogEntryentity, EntityType type, List<Long> deletedIds) {
        for (Long id : deletedIds) {
            for (DynamicObject oldDynamicObject : oldDynamicObjectCollection) {
                if (oldDynamicObject.getLong("id") == id) {
                    DynamicObject entryItem = (DynamicObject) type.createInstance();
                    entryItem.set(API_OPER_TYPE, "E");
                    setEntryItem(1, oldDynamicObject, entryItem);
                    apiLogEntryentity.add(entryItem);
                }
            }
        }
    }

    /**
     * Linear scan by entry id. It returns true on the first match, so duplicate ids in the stored
     * rows are treated as one.
     */
    private boolean isExistDB(DynamicObject apiDy, DynamicObjectCollection dynamicObjectCollection) {
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (apiDy.getLong("id") == dynamicObject.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one header log per entity, collects them, and saves them in a single call at the end.
     * API rows are added only when operatorType is A (the pubmsg path); the stoppub path with C
     * produces header-only logs.
     */
    private void addMsgLog(DynamicObject[] dys, String operatorType) {
        DynamicObjectCollection pubLogDys = new DynamicObjectCollection();
        for (DynamicObject dy : dys) {
            DynamicObject pubMsgLogDyn = BusinessDataServiceHelper.newDynamicObject(HRCS_PUB_MSG_LOG);
            long pkId = DBServiceHelper.genLongIds(HRCS_PUB_MSG_LOG, 1)[0];
            setLogValue(pubMsgLogDyn, pkId, dy, operatorType);
            DynamicObjectCollection apiLogEntryEntity = pubMsgLogDyn.getDynamicObjectCollection(API_LOG_ENTRY_ENTITY);
            DynamicObjectCollection apiEntryEntity = dy.getDynamicObjectCollection(API_ENTRY_ENTITY);
            pubLogDys.add(pubMsgLogDyn);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
            QFilter qfFilter = new QFilter("id", "=", dy.get("id"));
            DynamicObject[] dbObj = helper.query("pubstatus,apientryentity.api,apientryentity,apientryentity.actionservice,apientryentity.actionmethod,apientryentity.apipubstatus,apientryentity.apienable,apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription"
                , new QFilter[]{qfFilter});
            // dbObj holds the stored publisher, including its pubstatus, which addApiLogEntry uses
            // to decide whether API rows are logged.
            if (StringUtils.equals("A", operatorType)) {
                addApiLogEntry(apiLogEntryEntity, apiEntryEntity, dbObj);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRCS_PUB_MSG_LOG);
        serviceHelper.save(pubLogDys);
    }

    /**
     * Adds D rows only when the stored pubstatus is N. Among the incoming entries, only those with
     * apienable C are logged, and each is given its list index as seq. When the stored status is
     * anything else, the log gets no API rows.
     */
    private void addApiLogEntry(DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection apientryentity, DynamicObject[] dbObj) {
        if (StringUtils.equals("N", dbObj[0].getString(PUB_STATUS))) {
            if (apientryentity.isEmpty()) {
                return;
            }
            for (int i = 0; i < apientryentity.size(); i++) {
                DynamicObject apiDy = apientryentity.get(i);
                if (StringUtils.equals(apiDy.getString(API_ENABLE), "C")) {
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(HRCS_PUB_MSG_LOG);
                    EntityType type = mainType.getAllEntities().get(API_LOG_ENTRY_ENTITY);
                    DynamicObject entryItem = (DynamicObject) type.createInstance();
                    entryItem.set("seq", i);
                    entryItem.set(API_OPER_TYPE, "D");
                    entryItem.set(API_NUMBER, apiDy.get(API_NUMBER));
                    entryItem.set(API_NAME, apiDy.get(API_NAME));
                    entryItem.set(API_DESCRIPTION, apiDy.get(API_DESCRIPTION));
                    apiLogEntryentity.add(entryItem);
                }
            }
        }
    }

    /**
     * Changes only the in-memory entities and writes nothing itself. The header gets status S, an
     * offline date of now and a cleared publish date, and every entry row's apipubstatus is set to
     * S.
     */
    private void saveStopPubStatus(DynamicObject[] dys) {
        for (DynamicObject dy : dys) {
            dy.set(PUB_STATUS, "S");
            dy.set(OFFLINE_DATE, new Date());
            dy.set(PUBLISH_DATE, null);
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dy.get(API_ENTRY_ENTITY);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                dynamicObject.set(API_PUB_STATUS, "S");
            }
        }
    }
    /**
     * Marks each entity published in memory. The status is P with a publish date of now, the
     * offline date is cleared and the document status is set to C. The publisher field is then set
     * as described below.
     */
    private void savePubStatus(DynamicObject[] dys) {
        for (DynamicObject dy : dys) {
            dy.set(PUB_STATUS, "P");
            dy.set(PUBLISH_DATE, new Date());
            dy.set(OFFLINE_DATE, null);
            dy.set("status", "C");
            // 编辑时仅在发布人为空时才设置为当前用户
            if ("true".equals(this.getOption().getVariableValue("isEdit", "false"))) {
                if (Objects.isNull(dy.get(PUBER))) {
                    dy.set(PUBER, RequestContext.get().getCurrUserId());
                }
            } else {
                dy.set(PUBER, RequestContext.get().getCurrUserId());
            }

        }
    }

    private void addModifyLog(DynamicObject needSaveObj, DynamicObject log) {
        // 获取数据库中对应的原始信息
        DynamicObject[] dyCols = queryDyCols(needSaveObj);

        // With no stored row there is nothing to compare, so the log is saved with only the API
        // rows built so far.
        if (dyCols.length == 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRCS_PUB_MSG_LOG);
            serviceHelper.saveOne(log);
            return;
        }
        DynamicObject dbObj = dyCols[0];
        // 如果改动了msgname要及时更新对应的订阅定义信息

        String name = needSaveObj.getString("name");
        String oldName = dbObj.getString("name");
        // A changed name is pushed to every subscriber of this publisher before the change row is
        // logged.
        if (!HRStringUtils.equals(name, oldName)) {
            modifyMsgNameBySub(needSaveObj.getLong("id"), name);
        }

        // 处理文本字段
        DynamicObjectCollection mdEntryLog = log.getDynamicObjectCollection("publogentryentity");
        // Argument order is new value, old value, field label, group label; logTextItem writes
        // them into the after and before columns.
        logTextItem(name, oldName, mdEntryLog,
            ResManager.loadKDString("消息名称", "MsgCenterPublishSaveOp_1", HRMP_HRCS_OPPLUGIN),
            ResManager.loadKDString("消息基本信息", "MsgCenterPublishSaveOp_0", HRMP_HRCS_OPPLUGIN));

        // 处理msgtag

        this.handleMsgTag(needSaveObj, dbObj, mdEntryLog);

        // 处理基础数据类型
        this.handleDatabaseItem(needSaveObj, dbObj, mdEntryLog, "publishbd.id",
            ResManager.loadKDString("所属业务类型", "MsgCenterPublishSaveOp_5", HRMP_HRCS_OPPLUGIN), "publishbd");

        // 可订阅业务类型
        DynamicObjectCollection subBusFieldCols = (DynamicObjectCollection) needSaveObj.get("subbusfield");
        // The old selection is read by raw SQL from the link table and turned into names through
        // hbss_bussinessfield. The new selection comes from the fbasedataid of the incoming
        // multi-select rows. Both become sorted, comma-joined name strings, so only a real change
        // of selection is logged.
        List<Long> ids = this.querySubIds(needSaveObj);
        DynamicObject[] cols = this.queryBusinessFieldDyArr(ids);
        String oldSub = this.buildOldSubName(cols);
        String newSub = this.buildNewSubName(subBusFieldCols);
        if (!StringUtils.equals(oldSub, newSub)) {
            this.handleSubBusField(mdEntryLog, oldSub, newSub);
        }

        // 获取所属业务云
        this.handleDatabaseItem(needSaveObj, dbObj, mdEntryLog, "actioncloud.id",
            ResManager.loadKDString("所属业务云", "MsgCenterPublishSaveOp_6", HRMP_HRCS_OPPLUGIN), "actioncloud");

        // 获取所属应用
        this.handleDatabaseItem(needSaveObj, dbObj, mdEntryLog, "actionapp.id",
            ResManager.loadKDString("所属应用", "MsgCenterPublishSaveOp_7", HRMP_HRCS_OPPLUGIN), "actionapp");

        // 所属活动
        this.handleDatabaseItem(needSaveObj, dbObj, mdEntryLog, "action.id",
            ResManager.loadKDString("活动", "MsgCenterPublishSaveOp_8", HRMP_HRCS_OPPLUGIN), "action");

        // 描述
        this.handleDescription(needSaveObj, dbObj, mdEntryLog);

        // 是否可以取消订阅
        String issubscribe = needSaveObj.getString("issubscribe");
        String oldIssubscribe = dbObj.getString("issubscribe");
        this.logIssubItem(mdEntryLog, issubscribe, oldIssubscribe);

        // 发布人
        this.handleDatabaseItem(needSaveObj, dbObj, mdEntryLog, "puber.id",
            ResManager.loadKDString("发布人", "MsgCenterPublishSaveOp_9", HRMP_HRCS_OPPLUGIN), "puber");


        // 消息生产业务对象
        this.handleMsgProbOid(needSaveObj, dbObj, mdEntryLog);
        // API rows were added by addMsgLogMod before this method was called.
        DynamicObjectCollection apiLogEntryentity = log.getDynamicObjectCollection(API_LOG_ENTRY_ENTITY);
        // The log is saved only when it holds at least one header change row or API row. An edit
        // that changes nothing tracked leaves no log record.
        if (mdEntryLog.size() != 0 || apiLogEntryentity.size() != 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRCS_PUB_MSG_LOG);
            serviceHelper.saveOne(log);
        }
    }

    private void handleSubBusField(DynamicObjectCollection mdEntryLog, String oldSub, String newSub) {
        this.logTextItem(newSub, oldSub, mdEntryLog,
            ResManager.loadKDString("可订阅业务类型", "MsgCenterPublishSaveOp_2", HRMP_HRCS_OPPLUGIN),
            ResManager.loadKDString("消息基本信息", "MsgCenterPublishSaveOp_0", HRMP_HRCS_OPPLUGIN));
    }

    private void handleDescription(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog) {
        this.logTextItem(needSaveObj.getString("description"), dbObj.getString("description"), mdEntryLog,
            ResManager.loadKDString("描述", "MsgCenterPublishSaveOp_3", HRMP_HRCS_OPPLUGIN),
            ResManager.loadKDString("消息基本信息", "MsgCenterPublishSaveOp_0", HRMP_HRCS_OPPLUGIN));
    }

    /**
     * Reads the msgprobo id on both sides and lets logDatabaseItemMsgprobo compare the ids and
     * resolve names from hrcs_msgcreatebo.
     */
    private void handleMsgProbOid(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog) {
        Long msgProBoId = needSaveObj.getLong(FIELD_MSGPROBO + ".id");
        Long oldMsgProBoId = dbObj.getLong(FIELD_MSGPROBO + ".id");
        this.logDatabaseItemMsgprobo(needSaveObj, dbObj, mdEntryLog, msgProBoId, oldMsgProBoId,
            ResManager.loadKDString("消息生产业务对象", "MsgCenterPublishSaveOp_4", HRMP_HRCS_OPPLUGIN),
            ResManager.loadKDString("消息基本信息", "MsgCenterPublishSaveOp_0", HRMP_HRCS_OPPLUGIN), FIELD_MSGPROBO);
    }

    /**
     * String.valueOf turns a null name into the text "null". Sorting by hashCode with the stable
     * List.sort gives the same order for the same set of names. Example: names Y and X selected in
     * either order join to the same string. Names with equal hash codes keep their query order.
     */
    private String buildOldSubName(DynamicObject[] cols) {
        if (Objects.isNull(cols)) {
            return null;
        }
        List<String> oldSub = new ArrayList<>(cols.length);
        for (DynamicObject col : cols) {
            oldSub.add(String.valueOf(col.getString("name")));
        }
        oldSub.sort(Comparator.comparing(String::hashCode));
        return StringUtils.join(oldSub, ",");
    }

    /**
     * Rows whose fbasedataid is null are skipped. Names are sorted and joined exactly as in
     * buildOldSubName so the two strings are comparable.
     */
    private String buildNewSubName(DynamicObjectCollection subbusfieldCols) {
        if (Objects.isNull(subbusfieldCols)) {
            return null;
        }
        List<String> newSub = new ArrayList<>(subbusfieldCols.size());
        for (DynamicObject dynamicObject : subbusfieldCols) {
            DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
            if (Objects.nonNull(baseData)) {
                newSub.add(baseData.getString("name"));
            }
        }
        newSub.sort(Comparator.comparing(String::hashCode));
        return StringUtils.join(newSub, ",");
    }

    /**
     * Loads only the name of each business field whose id is in the list returned by querySubIds.
     */
    private DynamicObject[] queryBusinessFieldDyArr(List<Long> ids) {
        HRBaseServiceHelper businessHelper = new HRBaseServiceHelper("hbss_bussinessfield");
        QFilter qfFilter = new QFilter("id", "in", ids);
        return businessHelper.query("name", new QFilter[]{qfFilter});
    }

    /**
     * The change check compares the id paths, such as actionapp.id, as strings. The logged before
     * and after values are the key + ".name" values, so the user sees names rather than ids.
     */
    private void handleDatabaseItem(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog, String fieldName, String item, String key) {
        String newValue = needSaveObj.getString(fieldName);
        String oldValue = dbObj.getString(fieldName);
        this.logDatabaseItem(needSaveObj, dbObj, mdEntryLog, newValue, oldValue, item,
            ResManager.loadKDString("消息基本信息", "MsgCenterPublishSaveOp_0", HRMP_HRCS_OPPLUGIN), key);
    }

    /**
     * Reads the ids stored in the fbasedataid column of the link table for this publisher, on the
     * hmp route, in result-set order. The id is placed in the statement text and no parameter
     * array is passed.
     */
    private List<Long> querySubIds(DynamicObject needSaveObj) {
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fbasedataid as \"basedataid\" ").append(" from t_hrcs_subbsifield")
            .append(" where fid = (").append(needSaveObj.get("id")).append(')');
        return HRDBUtil.query(new DBRoute("hmp"), selectSql.toString(), null, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> extendDatalist = new ArrayList<>(16);
                while (rs.next()) {
                    extendDatalist.add(rs.getLong("basedataid"));
                }
                return extendDatalist;
            }
        });
    }

    private void handleMsgTag(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog) {
        String msgtag = needSaveObj.getString("msgtag");
        String oldMsgtag = dbObj.getString("msgtag");
        this.logTextItem(msgtag, oldMsgtag, mdEntryLog,
            ResManager.loadKDString("消息标签", "MsgCenterPublishSaveOp_10", HRMP_HRCS_OPPLUGIN),
            ResManager.loadKDString("消息基本信息", "MsgCenterPublishSaveOp_0", HRMP_HRCS_OPPLUGIN));
    }

    /**
     * Loads the stored header fields and entry fields that addModifyLog compares against the
     * incoming entity.
     */
    private DynamicObject[] queryDyCols(DynamicObject needSaveObj) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        QFilter idQfFilter = new QFilter("id", "=", needSaveObj.get("id"));
        return helper.query("name,subbusfield,puber,msgtag,publishbd.id,actioncloud.id,actionapp.id,actiontype,description,action,issubscribe,msgprobo.id,pubstatus,status,publishdate,offlinedate,apientryentity.apienable,"
            + "apientryentity.apipubstatus,apientryentity.api,apientryentity.apipubstatus,apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription", new QFilter[]{idQfFilter});
    }

    /**
     * Loads every subscriber whose msgpublisher is this publisher, sets its name to the new
     * publisher name and saves them in one call.
     */
    private void modifyMsgNameBySub(long pubId, String name) {
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter subQfFilter = new QFilter("msgpublisher", "=", pubId);
        DynamicObject[] result = subServiceHelper.query(new QFilter[]{subQfFilter});
        for (DynamicObject dynamicObject : result) {
            dynamicObject.set("name", name);
        }
        subServiceHelper.save(result);
    }

    /**
     * Logs only when the value changed. Codes 1, 2 and 3 are shown through their localized labels,
     * and any other code maps to null in the before or after column. The row is added to the
     * collection first and filled afterwards, which works because the collection holds the same
     * object.
     */
    private void logIssubItem(DynamicObjectCollection mdEntryLog, String issubscribe, String oldIssubscribe) {
        if (!HRStringUtils.equals(issubscribe, oldIssubscribe)) {
            Map<String, String> valMap = Maps.newHashMap();
            valMap.put("1", ResManager.loadKDString("不可取消", "MsgCenterPublishSaveOp_11", HRMP_HRCS_OPPLUGIN));
            valMap.put("2", ResManager.loadKDString("可取消，取消无提示", "MsgCenterPublishSaveOp_12", HRMP_HRCS_OPPLUGIN));
            valMap.put("3", ResManager.loadKDString("可取消，取消需提示", "MsgCenterPublishSaveOp_13", HRMP_HRCS_OPPLUGIN));
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set(FIELD_MODIFYITEM, ResManager.loadKDString("消息基本信息", "MsgCenterPublishSaveOp_0", HRMP_HRCS_OPPLUGIN));
            entryItem.set(FIELD_MODIFYFIELD, ResManager.loadKDString("是否可取消订阅", "MsgCenterPublishSaveOp_14", HRMP_HRCS_OPPLUGIN));
            entryItem.set(FIELD_BEFOREMODIFY, valMap.get(oldIssubscribe));
            entryItem.set(FIELD_AFTERMODIFY, valMap.get(issubscribe));
        }
    }

    /**
     * Appends one change row when the two strings differ according to HRStringUtils.equals.
     * Nothing is written when they are equal.
     */
    private void logTextItem(String newVal, String oldVal, DynamicObjectCollection mdEntryLog, String field, String item) {
        if (!HRStringUtils.equals(newVal, oldVal)) {
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set(FIELD_MODIFYITEM, item);
            entryItem.set(FIELD_MODIFYFIELD, field);
            entryItem.set(FIELD_BEFOREMODIFY, oldVal);
            entryItem.set(FIELD_AFTERMODIFY, newVal);
        }
    }

    /**
     * Detects change from the id strings passed in but records the referenced object's name from
     * both objects through key + ".name".
     */
    private void logDatabaseItem(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog, String newVal, String oldVal, String field, String item, String key) {
        if (!HRStringUtils.equals(newVal, oldVal)) {
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set(FIELD_MODIFYITEM, item);
            entryItem.set(FIELD_MODIFYFIELD, field);
            entryItem.set(FIELD_BEFOREMODIFY, dbObj.getString(key + ".name"));
            entryItem.set(FIELD_AFTERMODIFY, needSaveObj.getString(key + ".name"));
        }
    }

    /**
     * Ids are compared as strings, so a null id becomes "null". Names are looked up in
     * hrcs_msgcreatebo for the stored id and then the incoming id. If a lookup finds no record,
     * that before or after column is left unset.
     */
    private void logDatabaseItemMsgprobo(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog, Long newVal, Long oldVal, String field, String item, String key) {
        if (!HRStringUtils.equals(String.valueOf(newVal), String.valueOf(oldVal))) {
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set(FIELD_MODIFYITEM, item);
            entryItem.set(FIELD_MODIFYFIELD, field);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgcreatebo");
            QFilter filter = new QFilter("id", "=", dbObj.getLong(key + ".id"));
            DynamicObject result = helper.queryOne(new QFilter[]{filter});
            if (Objects.nonNull(result)) {
                entryItem.set(FIELD_BEFOREMODIFY, result.get("name"));
            }
            QFilter afilter = new QFilter("id", "=", needSaveObj.getLong(key + ".id"));
            DynamicObject aResult = helper.queryOne(new QFilter[]{afilter});
            if (Objects.nonNull(aResult)) {
                entryItem.set(FIELD_AFTERMODIFY, aResult.get("name"));
            }
        }
    }

    /**
     * 将发布的动作分录同步到对应订阅的动作分录
     *
     * @param pubDy
     */
    private void updateSubApiEntity(DynamicObject pubDy) {
        // Updates subscribers in place and saves them together at the end. Subscriber rows are
        // matched to publisher rows by the stored pubapi id, not by position or number.
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter pubIdQFilter = new QFilter("msgpublisher.id", "=", pubDy.getPkValue());
        DynamicObject[] subDys = subServiceHelper.query("apientryentity," +
                "apientryentity.seq," +
                "apientryentity.apiname," +
                "apientryentity.apinumber," +
                "apientryentity.apidescription," +
                "apientryentity.params," +
                "apientryentity.apitype," +
                "apientryentity.apienable," +
                "apientryentity.apipuberdate," +
                "apientryentity.apipuber," +
                "apientryentity.apisource," +
                "apientryentity.pubapi," +
                "apientryentity.apiservice," +
                "apientryentity.apimethod," +
                "apientryentity.apipubcloud," +
                "apientryentity.apipubapp," +
                "apientryentity.outputtype," +
                "apientryentity.inputparam," +
                "apientryentity.outputparam," +
                "apientryentity.apisubstatus," +
                "apientryentity.issysset",
            new QFilter[]{pubIdQFilter});
        // No subscriber references this publisher, so nothing is saved.
        if (Objects.isNull(subDys) || subDys.length == 0) {
            return;
        }

        DynamicObjectCollection pubApis = pubDy.getDynamicObjectCollection(API_ENTRY_ENTITY);
        // Enable flag per apisource id: true only when the publisher entry has apienable A and
        // apipubstatus P. When two entries share a source, the later one wins. Example: A/P then
        // B/P for source 5 gives false.
        Map<Long, Boolean> subApiStatusMap = pubApis.stream()
            .collect(Collectors.toMap(
                api -> api.getLong("apisource.id"),
                api -> "A".equals(api.getString("apienable")) && "P".equals(api.getString("apipubstatus")),
                (v1, v2) -> v2));

        // Publisher entries keyed by their primary key. This toMap has no merge function, so two
        // entries sharing a key make it throw IllegalStateException.
        Map<Object, DynamicObject> pubEntryIdToDyMap = pubApis.stream()
            .collect(Collectors.toMap(DataEntityBase::getPkValue, api -> api));

        for (DynamicObject sub : subDys) {
            DynamicObjectCollection subApis = sub.getDynamicObjectCollection(API_ENTRY_ENTITY);

            // Keeps the subscriber's own apisubstatus per apisource id, with the last row winning.
            // updateSubApi writes this value back so a re-sync does not reset it.
            Map<Long, String> subApiSubStatusMap = subApis.stream().collect(Collectors.toMap(api -> api.getLong("apisource.id"),
                    api -> api.getString("apisubstatus"), (v1, v2) -> v2));

            DynamicObjectType subApisDynamicObjectType = subApis.getDynamicObjectType();
            Iterator<DynamicObject> iterator = subApis.iterator();
            // Records the pubapi value of every existing subscriber row, including rows removed
            // below, so those publisher entries are not added again as new rows.
            Set<Object> subPubApiIds = Sets.newHashSetWithExpectedSize(subApis.size());
            while (iterator.hasNext()) {
                DynamicObject subApi = iterator.next();

                // pubapi holds the publisher entry id that updateSubApi wrote when the row was
                // created.
                Object pubApiId = subApi.get("pubapi");
                DynamicObject pubApi = pubEntryIdToDyMap.get(pubApiId);
                subPubApiIds.add(pubApiId);
                if (Objects.isNull(pubApi)) {
                    // 发布上已不存在的动作分录，从订阅中移除
                    iterator.remove();
                    continue;
                }

                this.updateSubApi(pubDy, subApiStatusMap, subApiSubStatusMap, subApi, pubApi);
            }

            // Publisher entries with no matching subscriber row get a new row. Entries whose
            // apipubstatus is N are skipped.
            if (!pubEntryIdToDyMap.isEmpty()) {
                // 发布动作分录 未存在于 订阅
                Set<Object> pubIds = Sets.newHashSet(pubEntryIdToDyMap.keySet());
                pubIds.removeAll(subPubApiIds);

                for (Object pubId : pubIds) {
                    DynamicObject pubApi = pubEntryIdToDyMap.get(pubId);
                    if (pubApi != null && !"N".equals(pubApi.get("apipubstatus"))) {
                        //存在未发布的不要 往动作分录同步
                        DynamicObject subApi = new DynamicObject(subApisDynamicObjectType);
                        // 到此 pubApi 不为空
                        this.updateSubApi(pubDy, subApiStatusMap, subApiSubStatusMap, subApi, pubApi);
                        subApis.add(subApi);
                    }
                }
            }
        }

        // All subscribers found are saved in one call, whether or not their rows changed.
        subServiceHelper.save(subDys);
    }

    /**
     * Copies the publisher entry onto a subscriber row. apienable becomes A only when the flag for
     * the entry's apisource is true, and missing sources count as false. apipuberdate and apipuber
     * come from the publisher header. pubapi is set to the publisher entry id so later syncs can
     * match the row.
     */
    private void updateSubApi(DynamicObject pubDy, Map<Long, Boolean> subApiStatusMap, Map<Long, String> subApiSubStatusMap, DynamicObject subApi, DynamicObject pubApi) {
        Boolean isApiEnable = subApiStatusMap.get(pubApi.getLong("apisource.id"));
        if (isApiEnable == null) {
            isApiEnable = false;
        }
        subApi.set("seq", pubApi.get("seq"));
        subApi.set("apiname", pubApi.get("apiname"));
        subApi.set("apinumber", pubApi.get("apinumber"));
        subApi.set("apidescription", pubApi.get("apidescription"));
        subApi.set("params", pubApi.get("params"));
        subApi.set("apitype", pubApi.get("apitype"));
        subApi.set("apienable", isApiEnable ? "A" : "B");
        subApi.set("apipuberdate", pubDy.get(PUBLISH_DATE));
        subApi.set("apipuber", pubDy.get(PUBER));
        subApi.set("apisource", pubApi.get("apisource"));
        subApi.set("pubapi", pubApi.get("id"));
        subApi.set("apiservice", pubApi.get("apiservice"));
        subApi.set("apimethod", pubApi.get("apimethod"));
        subApi.set("apipubcloud", pubApi.get("apipubcloud"));
        subApi.set("apipubapp", pubApi.get("apipubapp"));
        subApi.set("outputtype", pubApi.get("outputtype"));
        subApi.set("inputparam", pubApi.get("inputparam"));
        subApi.set("outputparam", pubApi.get("outputparam"));
        subApi.set("issysset", pubApi.get("issysset"));


        // The subscriber's existing apisubstatus for the same source is kept. A source the
        // subscriber never had gets "0".
        String subStatus = subApiSubStatusMap.get(pubApi.getLong("apisource.id"));
        if (Objects.isNull(subStatus)) {
            subStatus = "0";
        }

        subApi.set("apisubstatus", subStatus);
    }
}
