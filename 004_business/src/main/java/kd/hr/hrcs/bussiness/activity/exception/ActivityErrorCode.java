/*
 * Builds the platform ErrorCode objects raised by activity orchestration code, each pairing a
 * fixed code string with a localized message loaded through ResManager; two of them put the
 * offending scheme parameter into the message's %s slot.
 */
package kd.hr.hrcs.bussiness.activity.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 活动编排的错误码
 */
public class ActivityErrorCode {

    /**
     * Resource domain passed to ResManager, so every message key here resolves in this app's
     * language bundle.
     */
    private static final String APP = "hrmp-hrcs-business";

    public static ErrorCode schemeStrError(String schemeVerStr) {
        return new ErrorCode("hrmp.hrcs.activity.schemeStrError", ResManager.loadKDString(
            "活动方案参数【%s】格式错误，应为：方案编码$$方案版本。", "ActivityErrorCode_0", APP, schemeVerStr));
    }

    public static ErrorCode schemeNotFoundError(String schemeVerStr) {
        return new ErrorCode("hrmp.hrcs.activity.schemeNotFound", ResManager.loadKDString(
            "未找到活动方案【%s】或方案中未配置该活动。", "ActivityErrorCode_1", APP, schemeVerStr));
    }

    public static ErrorCode actIdInDesignerisWrong() {
        return new ErrorCode("hrmp.hrcs.activity.actIdInDesignerIsWrong", ResManager.loadKDString(
            "流程设计器中活动节点未配置活动。", "ActivityErrorCode_2", APP));
    }

    public static ErrorCode activityIDCanNotBeNullError() {
        return new ErrorCode("hrmp.hrcs.activity.activityIdIsNull", ResManager.loadKDString(
            "活动节点的内置参数中没有活动ID。", "ActivityErrorCode_3", APP));
    }
}
