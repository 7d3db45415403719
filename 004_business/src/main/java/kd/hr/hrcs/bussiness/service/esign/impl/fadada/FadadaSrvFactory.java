/*
 * Fadada's factory for ServiceRouter. One FadadaSignTask, created from the application
 * configuration, serves all six signing operations, so every getter except the seal one returns
 * the same object and API client. Seal management instead gets a new FadadaSealCUD on each call.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;

/**
 * 法大大的签署实现
 */
public class FadadaSrvFactory implements ESignSrvFactory {

    // 签约服务商编码
    public static final String SP_NUMBER = "fadada";

    private final FadadaSignTask signTask;
    /**
     * Kept only to build seal managers on demand.
     */
    private final ESignAppInfo appInfo;

    public FadadaSrvFactory(ESignAppInfo appInfo) {
        this.appInfo = appInfo;
        this.signTask = new FadadaSignTask(appInfo);
    }

    @Override
    public InitiateSignTask getInitiateSignTask() {
        return signTask;
    }

    @Override
    public ObtainSignLink getObtainSignLink() {
        return signTask;
    }

    @Override
    public CorpSignTask getCorpSignTask() {
        return signTask;
    }

    @Override
    public DownLoadSignFile getDownLoadSignFile() {
        return signTask;
    }

    @Override
    public CancelSignTask getCancelSignTask() {
        return signTask;
    }

    @Override
    public QuerySignTask getQuerySignTask() {
        return signTask;
    }

    @Override
    public CorporateSealCUD getCorporateSealCUD() {
        // A fresh instance per call, each building its own API client from the same configuration.
        return new FadadaSealCUD(appInfo);
    }
}
