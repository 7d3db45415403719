/*
 * One signing provider's set of operations: starting a flow, getting a sign link, company signing,
 * file preview and download, revocation, status query and seal management. ServiceRouter picks the
 * implementation for a provider and legal entity, and callers fetch each operation from it.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;

/**
 * 一个签约服务商的签署实现
 */
public interface ESignSrvFactory {

    InitiateSignTask getInitiateSignTask();

    ObtainSignLink getObtainSignLink();

    CorpSignTask getCorpSignTask();

    DownLoadSignFile getDownLoadSignFile();

    CancelSignTask getCancelSignTask();

    QuerySignTask getQuerySignTask();

    CorporateSealCUD getCorporateSealCUD();
}
