/*
 * Maps Fadada's seal type codes to local seal type ids; used when a seal created on the platform
 * is written back to the local record.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import kd.hr.hrcs.bussiness.service.esign.ESignConstants;

/**
 * 法大大印章类型与本地印章类型的对应
 */
public enum SealTypeMappingEnum {
    // 法定代表人章
    LEGAL_REPRESENTATIVE("1060_S", ESignConstants.SEAL_TYPE_ID_LEGAL),
    // 公章
    OFFICIAL("1010_S", ESignConstants.SEAL_TYPE_ID_OFFICIAL);

    private final String sealType;
    private final Long sealTypeId;

    SealTypeMappingEnum(String sealType, Long sealTypeId) {
        this.sealType = sealType;
        this.sealTypeId = sealTypeId;
    }

    /**
     * Linear scan over both constants; an unknown or null code returns null, since equals is
     * called on the constant's own code.
     */
    public static Long getSealTypeId(String sealType) {
        for (SealTypeMappingEnum value : values()) {
            if (value.sealType.equals(sealType)) {
                return value.sealTypeId;
            }
        }
        return null;
    }
}
