/*
 * Runs save, enable, disable and delete on seal records through the operation service and checks
 * their effect on the seal rows and on the provider's seal rows. It also checks the
 * one-online-configuration rule for app configurations. setUp seeds provider 1, online app
 * configuration 100 for corporate 10 with its app and corp ids, and seal types 1010 and 1020 with
 * their provider numbers. seal builds an unsaved seal tied to those ids. stored reloads a seal by
 * primary key. providerSeal follows the stored "sealid" into "fdd_seal", so it needs an earlier
 * save that wrote sealid.
 */
package kd.hr.hrcs.opplugin;

import static kd.hr.hrcs.opplugin.TestData.messages;
import static kd.hr.hrcs.opplugin.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ESignOpTest {

    private static final String SEAL = "hrcs_esigncoseal";


    private static OperationResult run(String operation, String entity, DynamicObject... objects) {
        // Passes no operate option.
        return OperationServiceHelper.executeOperate(operation, entity, objects, null);
    }

    private static DynamicObject seal(String number, String sort, Long sealType) {
        DynamicObject seal = BusinessDataServiceHelper.newDynamicObject(SEAL);
        seal.set("number", number);
        seal.set("name", "印章" + number);
        seal.set("sealsortradiogrp", sort);
        seal.set("sealtype", sealType);
        seal.set("sealpic", "/pic/" + number + ".png");
        seal.set("esignsp", 1L);
        seal.set("esignapp", 100L);
        seal.set("corporate", 10L);
        return seal;
    }

    private static DynamicObject stored(DynamicObject seal) {
        // Gives null once the seal has been deleted; the delete test relies on this.
        return new HRBaseServiceHelper(SEAL).queryOne(seal.getPkValue());
    }

    private static DynamicObject providerSeal(DynamicObject seal) {
        return new HRBaseServiceHelper("fdd_seal").queryOne(stored(seal).getString("sealid"));
    }

    @Before
    public void setUp() {
        MemoryStore.get().clear();
        RequestContext.set(new RequestContext());
        save("hrcs_esignsp", "id", 1L, "number", "fadada");
        // Its "opencorpid" value, "corp-A", is what a created provider seal must copy.
        save("hrcs_esignappcfg", "id", 100L, "esignsp", 1L, "corporate", 10L, "appid", "app-A", "opencorpid", "corp-A", "isonline", "1");
        save("hrcs_esignsealtype", "id", 1010L, "orinumber", "1010_S");
        save("hrcs_esignsealtype", "id", 1020L, "orinumber", "1020_S");
    }

    @Test
    public void savedSealsAreCreatedAndModifiedOnTheProvider() {
        DynamicObject official = seal("S1", "corpseal", 1010L);
        OperationResult saved = run("save", SEAL, official);
        assertTrue(messages(saved), saved.isSuccess());
        DynamicObject created = providerSeal(official);
        // The provider seal takes its corp id from the app configuration, its type from the seal
        // type's "orinumber" (1010 gives "1010_S"), and its name from the seal.
        assertEquals("corp-A", created.getString("opencorpid"));
        assertEquals("1010_S", created.getString("sealtype"));
        assertEquals("印章S1", created.getString("name"));

        // The edit starts from the stored copy, so it keeps the sealid the first save wrote. The
        // rename therefore lands on the same provider seal.
        DynamicObject edit = stored(official);
        edit.set("name", "合同专用章");
        assertTrue(run("save", SEAL, edit).isSuccess());
        assertEquals("合同专用章", providerSeal(official).getString("name"));

        // A legal-person seal ("larseal") saved with no type gets type 1060 and provider type
        // "1060_S", though no 1060 seal-type row was seeded.
        DynamicObject legal = seal("S2", "larseal", null);
        assertTrue(run("save", SEAL, legal).isSuccess());
        assertEquals("1060_S", providerSeal(legal).getString("sealtype"));
        assertEquals(1060L, stored(legal).getLong("sealtype"));

        // a type the provider mapping does not know keeps its own
        DynamicObject contract = seal("S4", "corpseal", 1020L);
        assertTrue(run("save", SEAL, contract).isSuccess());
        assertEquals("1020_S", providerSeal(contract).getString("sealtype"));
        assertEquals(1020L, stored(contract).getLong("sealtype"));

        // A company seal ("corpseal") saved with no type is refused.
        assertFalse(run("save", SEAL, seal("S3", "corpseal", null)).isSuccess());
    }

    @Test
    public void deleteEnableAndDisableActOnTheProviderPerRecord() {
        DynamicObject kept = seal("S1", "corpseal", 1010L);
        DynamicObject gone = seal("S2", "corpseal", 1010L);
        run("save", SEAL, kept);
        run("save", SEAL, gone);
        // Each seal gets one authorization row, so deleting one seal can be seen to remove only
        // its own authorization.
        save("hrcs_esignsealauth", "seal", stored(gone));
        save("hrcs_esignsealauth", "seal", stored(kept));

        // Disable sets the provider seal's status to "disable" and stores "enable" as "0" on the
        // seal; enable sets the provider status back.
        assertTrue(run("disable", SEAL, stored(kept)).isSuccess());
        assertEquals("disable", providerSeal(kept).getString("status"));
        assertEquals("0", stored(kept).getString("enable"));
        assertTrue(run("enable", SEAL, stored(kept)).isSuccess());
        assertEquals("enable", providerSeal(kept).getString("status"));

        // the provider no longer knows the kept seal: it is refused, the other goes
        DynamicObject unknown = stored(kept);
        // Written through the helper, not the save operation, so the bogus sealid reaches the
        // store without touching the provider.
        unknown.set("sealid", "999");
        new HRBaseServiceHelper(SEAL).saveOne(unknown);
        // Both seals are deleted in one call. The result is judged per record: the whole call
        // reports failure, yet the pk of "gone" is listed as a success.
        OperationResult deleted = run("delete", SEAL, stored(kept), stored(gone));
        assertFalse(deleted.isSuccess());
        // The message takes the form "<seal number>：印章<sealid>不存在".
        assertEquals("S1：印章999不存在", messages(deleted));
        assertEquals(Arrays.asList(gone.getPkValue()), deleted.getSuccessPkIds());
        assertNull(stored(gone));
        assertNotNull(stored(kept));
        // Only kept's authorization is left; gone's was removed with it.
        assertEquals(1, new HRBaseServiceHelper("hrcs_esignsealauth").query(null).length);

        // Stored with no sealid through the helper, so the seal never reached the provider.
        // Disable then refuses it with the not-synchronised message.
        DynamicObject unsynced = seal("S4", "corpseal", 1010L);
        unsynced.set("sealid", null);
        new HRBaseServiceHelper(SEAL).saveOne(unsynced);
        assertEquals("印章S4尚未同步到签约平台。", messages(run("disable", SEAL, unsynced)));
    }

    @Test
    public void appConfigurationSaveAllowsOneOnlineConfigurationPerLawEntity() {
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("hrcs_esignappcfg");
        second.set("esignsp", 1L);
        second.set("corporate", 10L);
        second.set("isonline", "1");
        // Configuration 100 is already online for corporate 10, so a second online one is refused,
        // while the same row saved offline passes.
        assertEquals("该法律实体已有在线的签约应用配置。", messages(run("save", "hrcs_esignappcfg", second)));
        second.set("isonline", "0");
        assertTrue(run("save", "hrcs_esignappcfg", second).isSuccess());
        DynamicObject first = new HRBaseServiceHelper("hrcs_esignappcfg").queryOne(100L);
        // Re-saving configuration 100 itself succeeds, because the check leaves out the row's own
        // id.
        assertTrue(run("save", "hrcs_esignappcfg", first).isSuccess());
    }
}
