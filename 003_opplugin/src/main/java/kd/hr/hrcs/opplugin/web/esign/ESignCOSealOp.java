/*
 * Keeps corporate seal records in step with an external e-signature service provider. Before the
 * delete, disable and enable transactions it calls the provider for each record on its own,
 * records each failure as a validation error, and narrows the valid entity list to the records
 * whose call worked; for delete it then removes the seal authorization rows tied to those seal
 * ids. After the save transaction it creates the seal at the provider for new records, or renames
 * it for records loaded from the database. Every provider call builds a SealInfo with the owner
 * open corp id and goes through a factory chosen by service provider and the application's main
 * corporate.
 */
package kd.hr.hrcs.opplugin.web.esign;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.opplugin.validator.esign.ESignCOSealValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 电子签约 - 法人章接入配置操作事件
 */
public class ESignCOSealOp extends HRDataBaseOp implements ESignCOSealEditPage {
    private static final Log LOGGER = LogFactory.getLog(ESignCOSealOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The helper methods read corporate_id, esignapp_id, esignsp_id and sealid, so these
        // fields are loaded even when the operation would not otherwise fetch them.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("corporate");
        fieldKeys.add("esignapp");
        fieldKeys.add("esignsp");
        fieldKeys.add("sealid");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        HRDataBaseValidator validator = new ESignCOSealValidator();
        args.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only these three keys need a provider call per record before the database change; save
        // is handled after the transaction in endOperationTransaction.
        if (HRStringUtils.equals(operationKey, "delete") || HRStringUtils.equals(operationKey, "disable") || HRStringUtils.equals(operationKey, "enable")) {
            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            int dataSize = validExtDataEntities.size();
            // The list keeps successful entities in their original order, while the set holds
            // their primary keys with duplicates collapsed.
            List<ExtendedDataEntity> sucValidExtDataEntities = new ArrayList<>(dataSize);
            Set<Object> successPkIdSet = new HashSet<>(dataSize);
            OperationResult operationResult = this.getOperationResult();
            ValidateResultCollection validateResults = operationResult.getValidateResult();
            for (ExtendedDataEntity dataEntity : validExtDataEntities) {
                DynamicObject dataDyn = dataEntity.getDataEntity();
                Object pkValue = dataDyn.getPkValue();
                // Each record gets its own try, so one failed provider call, or an unparsable
                // sealid, fails only that record and the loop goes on.
                try {
                    // For disable and enable the operation key itself is passed on as the seal
                    // status string.
                    if (HRStringUtils.equals(operationKey, "delete")) {
                        deleteSeal(dataDyn);
                    } else {
                        //disable or enable
                        setSealStatus(dataDyn, operationKey);
                    }
                    successPkIdSet.add(pkValue);
                    LOGGER.info("suc pkValue:{} successPkIdSet.size:{}", pkValue, successPkIdSet.size());
                    sucValidExtDataEntities.add(dataEntity);
                } catch (Exception ex) {
                    // The error message is prefixed with the record's number so the user can tell
                    // which seal failed.
                    String msg = dataDyn.getString("number") + "：" + ex.getMessage();
                    ValidateResult validateResult = new ValidateResult();
                    // The primary key, entity index and row index let the error be tied to the
                    // failing record, under the code invokeesigntrd_fail.
                    ValidationErrorInfo info = new ValidationErrorInfo("", pkValue, dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "invokeesigntrd_fail", "", msg, ErrorLevel.Error);
                    validateResult.addErrorInfo(info);
                    validateResult.setSuccess(false);
                    validateResults.addValidateError(operationKey, validateResult);
                }
            }
            // The success primary keys are replaced by only those records whose provider call
            // worked.
            operationResult.setSuccessPkIds(new ArrayList<>(successPkIdSet));
            // Example: three valid records with one failure gives a set size of 2 against 3, so
            // the list is cleared and refilled with the two successes; it is changed in place
            // because it is the list held by the event args.
            if (dataSize != successPkIdSet.size()) {
                validExtDataEntities.clear();
                validExtDataEntities.addAll(sucValidExtDataEntities);
            }

            // This runs after the filtering, so only seals already deleted at the provider lose
            // their authorization rows; the empty check skips the query when every call failed.
            if (HRStringUtils.equals(operationKey, "delete") && CollectionUtils.isNotEmpty(validExtDataEntities)) {
                Set<String> delSealIds = validExtDataEntities.stream()
                        .map(item -> item.getDataEntity().getString("sealid")).collect(Collectors.toSet());
                LOGGER.info("delSealIds:{} delSealIds.size:{}", delSealIds, delSealIds.size());
                // Authorization rows are matched through their seal reference's sealid, using an
                // in filter over the collected ids.
                ESignDBServiceUtil.eSignSealAuthService.deleteByFilter(new QFilter[]{new QFilter("seal.sealid", "in", delSealIds)});
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // A KDBizException from addSeal or modifySeal leaves this loop, so the records after it in
        // the batch are not sent to the provider.
        if (HRStringUtils.equals(operationKey, "save")) {
            DynamicObject[] dys = e.getDataEntities();
            for (DynamicObject dataDyn : dys) {
                // A record loaded from the database already has a provider seal and is modified;
                // any other record is created.
                if (dataDyn.getDataEntityState().getFromDatabase()) {
                    modifySeal(dataDyn);
                } else {
                    addSeal(dataDyn);
                }
            }
        }
    }

    /**
     * Sends the owner, the Simplified Chinese name, the picture URL, the seal type and this
     * record's id; it returns true or throws KDBizException.
     */
    private boolean addSeal(DynamicObject dataDyn) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        OrmLocaleValue sealNameOrm = (OrmLocaleValue) dataDyn.get("name");
        sealInfo.setSealName(sealNameOrm.getLocaleValue_zh_CN());
        sealInfo.setPicFileUrl(dataDyn.getString("sealpic"));
        String sealSort = dataDyn.getString("sealsortradiogrp");
        // For the larseal sort a fixed type code is sent, and the sealtype field is set to the id
        // that SealTypeMappingEnum maps it to, so the record matches what the provider received.
        if ("larseal".equals(sealSort)) {
            sealInfo.setSealType("1060_S");                   //默认放置法人章-法定代表人印|法定代表人名章
            dataDyn.set("sealtype", SealTypeMappingEnum.getSealTypeId(sealInfo.getSealType()));
        } else {
            // Any other sort needs sealtype filled in; its orinumber is the type code sent to the
            // provider.
            DynamicObject sealTypeDyn = dataDyn.getDynamicObject("sealtype");
            sealInfo.setSealType(sealTypeDyn.getString("orinumber"));
        }
        // The record's own id goes with the request as the related data id.
        sealInfo.setRelDataId(dataDyn.getLong("id"));
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.createSeal(sealInfo);

        // A failed call logs the request as JSON, then throws with the provider's message.
        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.createSeal(sealInfo) fail, sealInfo={}", SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }

        return true;
    }

    /**
     * Only the name and the seal id are sent, so changes to the picture or the type are not passed
     * to the provider here.
     */
    private boolean modifySeal(DynamicObject dataDyn) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        OrmLocaleValue sealNameOrm = (OrmLocaleValue) dataDyn.get("name");
        sealInfo.setSealName(sealNameOrm.getLocaleValue_zh_CN());
        String sealId = dataDyn.getString("sealid");
        // Long.parseLong throws when sealid is empty or not numeric; in the pre-transaction loop
        // that becomes an error on that record.
        sealInfo.setSealId(Long.parseLong(sealId));
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.modifySeal(sealInfo);

        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.modifySeal(sealInfo) fail, sealInfo={}", SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }

        return true;
    }

    /**
     * Deletes the provider seal named by sealid; it returns true or throws KDBizException with the
     * provider's message.
     */
    private boolean deleteSeal(DynamicObject dataDyn) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        String sealId = dataDyn.getString("sealid");
        sealInfo.setSealId(Long.parseLong(sealId));
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.deleteSeal(sealInfo);

        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.deleteSeal(sealInfo) fail, sealInfo={}", SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }

        return true;
    }

    /**
     * sealStatus carries the operation key, disable or enable, as given by
     * beforeExecuteOperationTransaction.
     */
    private boolean setSealStatus(DynamicObject dataDyn, String sealStatus) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        String sealId = dataDyn.getString("sealid");
        sealInfo.setSealId(Long.parseLong(sealId));
        sealInfo.setSealStatus(sealStatus);
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.setSealStatus(sealInfo);

        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.setSealStatus(sealInfo) fail, sealInfo={}", SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }

        return true;
    }

    /**
     * The factory is chosen by the record's service provider and by the main corporate of the
     * linked application configuration, not by the record's own corporate.
     */
    private ESignSrvFactory getESignSrvFactory(DynamicObject dataDyn) {
        Long spId = dataDyn.getLong("esignsp_id");
        long appId = dataDyn.getLong("esignapp_id");
        Long mainCorporateId = ESignAppCfgUtil.getCorporateId(appId);
        return ServiceRouter.getSrvFactory(spId, mainCorporateId);
    }

    /**
     * The owner open corp id is looked up from the service provider and the seal's own corporate.
     */
    private String getOwnerOpenCorpId(DynamicObject dataDyn) {
        return ESignAppCfgUtil.getOwnerOpenCorpId(dataDyn.getLong("esignsp_id"), dataDyn.getLong("corporate_id"));
    }

}
