package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 电子签约法人章、应用配置页面常量
 */
public interface ESignCOSealEditPage {
}
