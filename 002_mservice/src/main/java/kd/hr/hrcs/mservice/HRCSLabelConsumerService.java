/*
 * Handles a label message by decoding its Base64-serialized content and asking IHRCSLabelService
 * for the result summary of the policy named in it. It then reads the labelled rows page by page
 * through microservice calls and logs each row's label value. Nothing is stored. The method
 * returns success whether or not the message carries a Long policyId and whether or not a result
 * is found.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.mservice.api.IHRCSLabelConsumerService;

public class HRCSLabelConsumerService implements IHRCSLabelConsumerService {
    private static final Log logger = LogFactory.getLog(HRCSLabelConsumerService.class);

    @SuppressWarnings("unchecked")
    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        String contentBase64 = tplDy.getString("msgcontent");
        // The msgcontent field holds a Base64 string that deserializes to a map keyed by names
        // such as policyId.
        Map<String, Object> msgContent = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(contentBase64);
        Object pid = msgContent.get("policyId");
        // A missing policyId, or one of any type other than Long, skips all further work.
        if (pid instanceof Long) {
            Long policyId = (Long) pid;
            // The policy id and two zero values are passed as the arguments of getLabelResultInfo.
            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "getLabelResultInfo", new Object[] { policyId, 0L, 0L });
            logger.info("getLabelResultInfo::::" + policyId);
            if (result != null) {
                Long sceneId = (Long) result.get("sceneId");
                Long total = (Long) result.get("total");
                Long policyTaskNo = (Long) result.get("policyTaskNo");
                logger.info("getLabelResultInfo::::policyId：" + policyId + ";" + "total：" + total + ";" + "policyTaskNo：" + policyTaskNo);
                List<Map<String, Object>> pageData = null;
                int pageSize = 200;
                // Rows are fetched by offset in steps of 200. A total of 450 gives offsets 0, 200
                // and 400, and a total of 0 makes no call.
                for (int idx = 0; idx < total; idx += pageSize) {
                    pageData = (List<Map<String, Object>>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "getData", new Object[] { policyId, policyTaskNo, idx, pageSize });
                    // A null page is skipped, and paging continues at the next offset.
                    if (pageData != null) {
                        for (Map<String, Object> row : pageData) {
                            logger.info("pageData::::policyId：" + policyId + ";" + "policyTaskNo：" + policyTaskNo + ";" + "lavelValueString：" + row.get("lavelValueString"));
                        }
                    }
                }
            }
        }

        return HRMServiceResult.success();
    }

}
