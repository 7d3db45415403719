/*
 * Drives the e-contract signing service by method name over an in-memory store seeded with one law
 * entity, two signing providers, one online app config, two seal types and a template. The tests
 * follow a contract from toSign through signing links, file URLs, status checks, the company's
 * sign step and cancel. Along the way they read both the provider's flow record (fdd_signflow,
 * keyed by contract number) and the local hrcs_signflow record (found by number). Most calls come
 * in an org-id form and a SignReqParam form; the org forms find the law entity through the org and
 * answer null or false when there is none. A started flow keeps routing through its own stored
 * config even after another config goes online.
 */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

public class HRCSESignServiceTest {

    /**
     * Law entity 10 belongs to org 1, which ties the org-id forms of the service to the seeded
     * config and seals.
     */
    static final long ORG = 1L;
    static final long LAW_ENTITY = 10L;
    static final long TEMPLATE = 30L;

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", method, args);
    }


    /** law entity 10 of org 1, online on Fadada as corp-A; seal types; a template that wants the official seal */
    static void seedESign() {
        save("hbss_lawentity", "id", LAW_ENTITY, "org", ORG);
        save("hrcs_esignsp", "id", 1L, "number", "fadada");
        save("hrcs_esignsp", "id", 2L, "number", "other_sp");
        save("hrcs_esignappcfg", "id", 100L, "esignsp", 1L, "corporate", LAW_ENTITY, "appid", "app-A", "opencorpid", "corp-A", "isonline", "1");
        save("hrcs_esignsealtype", "id", 1010L, "orinumber", "1010_S");
        save("hrcs_esignsealtype", "id", 1060L, "orinumber", "1060_S");
        save("hrcs_econtemplate", "id", TEMPLATE, "sealtypeid", 1010L, "corporateseal", true);
    }

    /**
     * Builds a fresh request on each call, so a test can change one field on its copy without
     * affecting later calls.
     */
    private static SignReqParam person() {
        SignReqParam req = new SignReqParam(ORG, "张三", "13800000000", false);
        req.setIdentity("110101199001011234");
        req.setLawEntityId(LAW_ENTITY);
        req.setContractName("劳动合同");
        req.setFileUrl("/files/contract.pdf");
        req.setTemplateId(TEMPLATE);
        return req;
    }

    /**
     * The failure message is the response's own message, so a failed start shows the service's
     * reason; the contract number returned keys both flow records.
     */
    private static String start() {
        SignRespParam resp = (SignRespParam) call("toSign", person());
        assertTrue(resp.getMessage(), resp.isSuccess());
        return resp.getContractNo();
    }

    private static DynamicObject providerFlow(String contractNo) {
        return new HRBaseServiceHelper("fdd_signflow").queryOne(contractNo);
    }

    private static DynamicObject localFlow(String contractNo) {
        return new HRBaseServiceHelper("hrcs_signflow").queryOne(new QFilter[] {new QFilter("number", "=", contractNo)});
    }

    @Before
    public void setUp() {
        MemoryStore.get().clear();
        RequestContext.set(new RequestContext());
        seedESign();
    }

    @Test
    public void signingRunsFromStartToSignedContract() {
        String contractNo = start();
        DynamicObject flow = providerFlow(contractNo);
        assertEquals("app-A", flow.getString("appid"));
        assertEquals("/files/contract.pdf", flow.getString("fileurl"));
        // The provider flow holds two signers, and the local flow keeps the id of the app config
        // that started it.
        assertEquals(2, flow.getDynamicObjectCollection("signers").size());
        assertEquals(100L, localFlow(contractNo).getLong("signconfig"));

        SignRespParam link = (SignRespParam) call("getHandSignUrl", contractNo, person());
        assertTrue(link.getSignUrl().contains(contractNo));
        SignRespParam files = (SignRespParam) call("getPrevAndDown", ORG, contractNo);
        assertTrue(files.getDownloadUrl().contains(contractNo) && files.getPreviewUrl().contains(contractNo));
        assertTrue(((SignRespParam) call("getPrevAndDownNew", person(), contractNo)).isSuccess());

        // Before anyone signs, the person's status is false; the company's sign succeeds, but the
        // contract as a whole stays unsigned until the person signs too.
        assertFalse((Boolean) call("signStatus", person(), contractNo));
        assertTrue(((SignRespParam) call("sign", ORG, TEMPLATE, contractNo)).isSuccess());
        assertFalse((Boolean) call("contractSignStatus", ORG, contractNo));
        // the person signs through the link
        DynamicObject signed = providerFlow(contractNo);
        signed.getDynamicObjectCollection("signers").get(0).set("status", "signed");
        new HRBaseServiceHelper("fdd_signflow").saveOne(signed);
        // Each status query copies the provider's state into the local record: signStatus updates
        // the person entry, and contractSignStatusNew updates the flow's sign status.
        assertTrue((Boolean) call("signStatus", person(), contractNo));
        assertEquals("signed", localFlow(contractNo).getDynamicObjectCollection("personentry").get(0).getString("personsignstatus"));
        assertTrue((Boolean) call("contractSignStatusNew", person(), contractNo));
        assertEquals("signed", localFlow(contractNo).getString("signstatus"));
        SignReqParam noIdentity = person();
        noIdentity.setIdentity(null);
        assertTrue((Boolean) call("authStatus", noIdentity));
        assertNull(call("getAuthStatus", person()));
        // Once the contract is signed, signing again fails and cancel returns false.
        assertFalse(((SignRespParam) call("signNew", person(), contractNo)).isSuccess());
        assertFalse((Boolean) call("cancel", ORG, contractNo));
    }

    @Test
    public void cancelEndsAFlowInProgress() {
        String first = start();
        assertTrue((Boolean) call("cancel", ORG, first));
        // Cancel marks the provider flow cancelled, and cancelling the same flow a second time
        // returns false.
        assertEquals("cancelled", providerFlow(first).getString("status"));
        String second = start();
        assertTrue((Boolean) call("cancelNew", person(), second));
        assertFalse((Boolean) call("cancelNew", person(), second));
    }

    @Test
    public void subjectAndSealChecks() {
        assertTrue((Boolean) call("contSubjectExists", ORG));
        SignReqParam unknown = person();
        unknown.setLawEntityId(99L);
        assertFalse((Boolean) call("contSubjectExistsNew", unknown));

        // Template 30 asks for the official seal and the corporate seal, so seal type 1010 alone
        // is not enough and adding 1060 makes the check pass.
        DynamicObject official = save("hrcs_esigncoseal", "esignsp", 1L, "corporate", LAW_ENTITY, "sealtype", 1010L, "sealid", "501");
        assertFalse((Boolean) call("isUploadSignatureNew", person()));
        save("hrcs_esigncoseal", "esignsp", 1L, "corporate", LAW_ENTITY, "sealtype", 1060L, "sealid", "502");
        assertTrue((Boolean) call("isUploadSignatureNew", person()));
        // a template without the legal-representative seal needs the official seal alone
        save("hrcs_econtemplate", "id", 31L, "sealtypeid", 1010L, "corporateseal", false);
        SignReqParam officialOnly = person();
        officialOnly.setTemplateId(31L);
        assertTrue((Boolean) call("isUploadSignatureNew", officialOnly));
        // A seal id of "0" counts as no uploaded seal.
        official.set("sealid", "0");
        new HRBaseServiceHelper("hrcs_esigncoseal").saveOne(official);
        assertFalse((Boolean) call("isUploadSignatureNew", person()));
        // the org form has no template to check against
        assertFalse((Boolean) call("isUploadSignature", ORG));
    }

    @Test
    public void orgFormsAnswerNothingWithoutALawEntity() {
        // Org 2 has no law entity, so every org form answers null or false without looking up a
        // flow.
        long noLawEntity = 2L;
        assertNull(call("sign", noLawEntity, TEMPLATE, "x"));
        assertNull(call("getPrevAndDown", noLawEntity, "x"));
        assertFalse((Boolean) call("cancel", noLawEntity, "x"));
        assertFalse((Boolean) call("contractSignStatus", noLawEntity, "x"));
        assertFalse((Boolean) call("contSubjectExists", noLawEntity));
        assertFalse((Boolean) call("isUploadSignature", noLawEntity));
    }

    @Test
    public void theFlowsOwnConfigurationRoutesBeforeTheOnlineOne() {
        String contractNo = start();
        // the law entity goes online with a provider that has no implementation
        DynamicObject cfg = new HRBaseServiceHelper("hrcs_esignappcfg").queryOne(100L);
        cfg.set("isonline", "0");
        new HRBaseServiceHelper("hrcs_esignappcfg").saveOne(cfg);
        save("hrcs_esignappcfg", "esignsp", 2L, "corporate", LAW_ENTITY, "appid", "app-B", "isonline", "1");
        // The started flow still answers through its stored config 100 after that config goes
        // offline.
        assertTrue(((SignRespParam) call("getPrevAndDownNew", person(), contractNo)).isSuccess());
        try {
            // A new start picks the online config of provider 2, and the failure message names
            // that provider's number.
            call("toSign", person());
            fail("the online provider has no implementation");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("other_sp"));
        }
    }

    static List<DynamicObject> stored(String entity) {
        return Arrays.asList(new HRBaseServiceHelper(entity).query(null));
    }
}
