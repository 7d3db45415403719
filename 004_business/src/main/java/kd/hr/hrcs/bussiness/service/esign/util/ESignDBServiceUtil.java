package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签约用到的实体
 */
public class ESignDBServiceUtil {

    // 签约平台应用配置：esignsp 签约服务商, corporate 法律实体, appid, opencorpid 企业在平台的标识, isonline 是否在线
    public static final HRBaseServiceHelper eSignAppCfgService = new HRBaseServiceHelper("hrcs_esignappcfg");

    // 签约服务商：number（fadada）
    public static final HRBaseServiceHelper eSignSpService = new HRBaseServiceHelper("hrcs_esignsp");

    // 法人章：name, sealid 平台印章id, sealpic, sealsortradiogrp（larseal 法人章）, sealtype, esignsp, esignapp, corporate, enable
    public static final HRBaseServiceHelper eSignCOSealService = new HRBaseServiceHelper("hrcs_esigncoseal");

    // 印章授权：seal
    public static final HRBaseServiceHelper eSignSealAuthService = new HRBaseServiceHelper("hrcs_esignsealauth");

    // 签署流程：number 合同编号, signconfig 签署配置, signstatus，分录 personentry：identity, personsignstatus，
    // 分录 entryentity：orgsignstatus
    public static final HRBaseServiceHelper signFlowService = new HRBaseServiceHelper("hrcs_signflow");

    // 法律实体：org 组织
    public static final HRBaseServiceHelper lawEntityService = new HRBaseServiceHelper("hbss_lawentity");

    // 合同模板：sealtypeid 印章类型, corporateseal 是否盖法人章
    public static final HRBaseServiceHelper contractTplService = new HRBaseServiceHelper("hrcs_econtemplate");

    private ESignDBServiceUtil() {
    }
}
