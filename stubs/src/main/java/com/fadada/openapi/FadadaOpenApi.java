/*
 * Stand-in for the open API of the e-sign provider Fadada (法大大), whose server cannot be reached
 * here. It keeps its state as ordinary data, where a caller can seed and read it:
 * - sign flows: rows of "fdd_signflow" (appid, opencorpid, docname, fileurl, status
 *   sign_progress/signed/cancelled; entry "signers": signerkey, signertype person/corp, status
 *   wait_sign/signed). A person signs through the link; a host marks it by setting the row's status.
 * - seals: rows of "fdd_seal" (opencorpid, name, sealtype, picurl, status enable/disable).
 * Every answer is computed from what was sent and stored; a refused call answers a code other than
 * "100000" with its reason.
 */
package com.fadada.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FadadaOpenApi {
    public static final String SUCCESS = "100000";
    public static final String SIGN_FLOW = "fdd_signflow";
    public static final String SEAL = "fdd_seal";

    private final String appId;

    public FadadaOpenApi(String appId) {
        this.appId = appId;
    }

    /** the answer of a call: code, reason and data */
    public static class Result {
        private final String code;
        private final String msg;
        private final Map<String, Object> data;

        Result(String code, String msg, Map<String, Object> data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }

    private static Result ok(Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new Result(SUCCESS, "success", data);
    }

    private static Result refuse(String msg) {
        return new Result("210002", msg, new HashMap<>());
    }

    /** signers: each a map of signerKey and signerType (person or corp) */
    public Result createSignFlow(String openCorpId, String docName, String fileUrl, List<Map<String, String>> signers) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            return refuse("签署文档不能为空");
        }
        if (signers == null || signers.isEmpty()) {
            return refuse("签署方不能为空");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SIGN_FLOW);
        DynamicObject flow = helper.generateEmptyDynamicObject();
        flow.set("appid", appId);
        flow.set("opencorpid", openCorpId);
        flow.set("docname", docName);
        flow.set("fileurl", fileUrl);
        flow.set("status", "sign_progress");
        for (Map<String, String> signer : signers) {
            DynamicObject row = flow.getDynamicObjectCollection("signers").addNew();
            row.set("signerkey", signer.get("signerKey"));
            row.set("signertype", signer.get("signerType"));
            row.set("status", "wait_sign");
        }
        helper.saveOne(flow);
        return ok("signFlowId", String.valueOf(flow.getPkValue()));
    }

    public Result getSignUrl(String signFlowId, String signerKey) {
        DynamicObject flow = flow(signFlowId);
        if (flow == null || signer(flow, signerKey) == null) {
            return refuse("签署任务或签署方不存在");
        }
        // The sign link is a relative local path built from the flow id and signer key, unlike the
        // provider's service, which answers a link to its own hosted signing page.
        return ok("signUrl", "/fdd/sign/" + signFlowId + "?signer=" + signerKey);
    }

    /** the company signs with its seal */
    public Result corpSign(String signFlowId, String openCorpId) {
        DynamicObject flow = flow(signFlowId);
        DynamicObject signer = flow == null ? null : signer(flow, openCorpId);
        if (signer == null || !"sign_progress".equals(status(flow))) {
            return refuse("签署任务不在签署中或企业不是签署方");
        }
        signer.set("status", "signed");
        new HRBaseServiceHelper(SIGN_FLOW).saveOne(flow);
        return ok("signFlowStatus", status(flow));
    }

    public Result getFileUrls(String signFlowId) {
        if (flow(signFlowId) == null) {
            return refuse("签署任务不存在");
        }
        // Preview and download links are relative local paths made from the flow id alone, whereas
        // the provider answers links to files it hosts.
        return ok("previewUrl", "/fdd/preview/" + signFlowId, "downloadUrl", "/fdd/download/" + signFlowId);
    }

    public Result cancelSignFlow(String signFlowId) {
        DynamicObject flow = flow(signFlowId);
        if (flow == null || !"sign_progress".equals(status(flow))) {
            return refuse("签署任务不存在或已结束，不能撤销");
        }
        flow.set("status", "cancelled");
        new HRBaseServiceHelper(SIGN_FLOW).saveOne(flow);
        return ok();
    }

    /** the flow's status (signed once every signer signed) and each signer's */
    public Result getSignFlowStatus(String signFlowId) {
        DynamicObject flow = flow(signFlowId);
        if (flow == null) {
            return refuse("签署任务不存在");
        }
        Map<String, Object> signers = new HashMap<>();
        for (DynamicObject signer : flow.getDynamicObjectCollection("signers")) {
            signers.put(signer.getString("signerkey"), signer.getString("status"));
        }
        return ok("signFlowStatus", status(flow), "signers", signers);
    }

    public Result createSeal(String openCorpId, String name, String sealType, String picUrl) {
        if (name == null || name.isEmpty() || sealType == null) {
            return refuse("印章名称和类型不能为空");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SEAL);
        DynamicObject seal = helper.generateEmptyDynamicObject();
        seal.set("opencorpid", openCorpId);
        seal.set("name", name);
        seal.set("sealtype", sealType);
        seal.set("picurl", picUrl);
        seal.set("status", "enable");
        helper.saveOne(seal);
        return ok("sealId", seal.getPkValue());
    }

    public Result modifySeal(String openCorpId, Long sealId, String name) {
        return changeSeal(openCorpId, sealId, seal -> seal.set("name", name));
    }

    public Result setSealStatus(String openCorpId, Long sealId, String status) {
        return changeSeal(openCorpId, sealId, seal -> seal.set("status", status));
    }

    public Result deleteSeal(String openCorpId, Long sealId) {
        Result found = changeSeal(openCorpId, sealId, seal -> { });
        if (SUCCESS.equals(found.getCode())) {
            new HRBaseServiceHelper(SEAL).delete(new Object[] {sealId});
        }
        return found;
    }

    private Result changeSeal(String openCorpId, Long sealId, java.util.function.Consumer<DynamicObject> change) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SEAL);
        DynamicObject seal = sealId == null ? null : helper.queryOne(sealId);
        if (seal == null || !String.valueOf(openCorpId).equals(seal.getString("opencorpid"))) {
            return refuse("印章" + sealId + "不存在");
        }
        change.accept(seal);
        helper.saveOne(seal);
        return ok("sealId", sealId);
    }

    private static DynamicObject flow(String signFlowId) {
        return signFlowId == null ? null : new HRBaseServiceHelper(SIGN_FLOW).queryOne(signFlowId);
    }

    private static DynamicObject signer(DynamicObject flow, String signerKey) {
        for (DynamicObject signer : flow.getDynamicObjectCollection("signers")) {
            if (signer.getString("signerkey").equals(signerKey)) {
                return signer;
            }
        }
        return null;
    }

    private static String status(DynamicObject flow) {
        if (!"sign_progress".equals(flow.getString("status"))) {
            return flow.getString("status");
        }
        List<String> waiting = new ArrayList<>();
        for (DynamicObject signer : flow.getDynamicObjectCollection("signers")) {
            if (!"signed".equals(signer.getString("status"))) {
                waiting.add(signer.getString("signerkey"));
            }
        }
        return waiting.isEmpty() ? "signed" : "sign_progress";
    }
}
