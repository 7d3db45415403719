/*
 * Declares one call that consumes a label template row and returns an HRMServiceResult.
 */
package kd.hr.hrcs.mservice.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 标签结果消费服务 API
 */
public interface IHRCSLabelConsumerService {

    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);
}
