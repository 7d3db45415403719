package kd.hr.hrcs.bussiness.service.esign;

/**
 * 电子签约常量
 */
public interface ESignConstants {

    // 法定代表人章的印章类型
    Long SEAL_TYPE_ID_LEGAL = 1060L;

    // 公章的印章类型
    Long SEAL_TYPE_ID_OFFICIAL = 1010L;

    // 签署状态：已签署
    String SIGN_STATUS_SIGNED = "signed";

    // 签署状态：签署中
    String SIGN_STATUS_PROGRESS = "sign_progress";
}
