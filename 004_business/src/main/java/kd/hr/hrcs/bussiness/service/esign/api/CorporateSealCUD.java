/*
 * Seal operations on a signing platform: create, modify, delete and status change, each taking a
 * SealInfo and returning the platform's reply.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 企业印章的增删改
 */
public interface CorporateSealCUD {

    ResponseData createSeal(SealInfo sealInfo);

    ResponseData modifySeal(SealInfo sealInfo);

    ResponseData deleteSeal(SealInfo sealInfo);

    ResponseData setSealStatus(SealInfo sealInfo);
}
