/*
 * Exercises the business data-permission service by method name through DispatchServiceHelper. It
 * checks the admin orgs, org teams, structure projects, dimension values, F7 ranges, bill rows and
 * permitted users that the service works out for each seeded user. setUp clears the in-memory
 * store and reseeds the same fixture before every test: an admin-org tree, dimensions, entity
 * controls for two bills, the union role r1 and the intersection role r2 with their grants, and
 * users 100 to 103. Some tests add roles or users on top of that fixture. List assertions compare
 * in order, so the order of the service's output is part of what is checked.
 */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.TestData.save;
import static kd.hr.hrcs.mservice.TestData.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;

public class HRCSBizDataPermissionServiceTest {

    /**
     * APP_ID and APP name the same seeded app, once by id and once by number; getUserCount is
     * called with each and must give the same count.
     */
    private static final String APP_ID = "2ABC";
    private static final String APP = "hom";
    private static final String BILL = "test_person_bill";
    private static final String TEAM_BILL = "test_team_bill";

    /**
     * The service method is picked by its name string and receives args positionally, so each call
     * must pass arguments in the service method's own order and count.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService", method, args);
    }



    /**
     * Takes a 1-based month and subtracts one because Calendar months are 0-based, so date(y, 2,
     * 1) sets Calendar month 1, February; clear() first drops time-of-day fields, so two calls for
     * the same day produce equal instants.
     */
    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /**
     * The stored JSON is a list of {field, op, value} conditions; getDataRule later renders one
     * such condition back as text.
     */
    private static DynamicObject rule(String json) {
        return save("hrcs_datarule", "rule", json);
    }

    /** a role (or user-role) with org ranges {org, includeSub, from, to, structProject} and dimension values {dim, value, sub} */
    private static void ranges(DynamicObject source, Object[][] orgs, Object[][] dims) {
        // Each org row reads by position: org[0] admin org id, org[1] include-sub flag, then
        // optional start date, end date and structure project; the project defaults to 1010, the
        // one every entity control is set up under, so a range only leaves the controlled project
        // when a fifth value is given.
        for (Object[] org : orgs) {
            fill(source.getDynamicObjectCollection("orgrangeentry").addNew(), "adminorg", org[0], "includesub", org[1],
                "bsed", org.length > 2 ? org[2] : null, "bsled", org.length > 3 ? org[3] : null,
                "structproject", org.length > 4 ? org[4] : 1010L);
        }
        // Each dimension row reads by position: dimension, value, include-sub flag.
        for (Object[] dim : dims) {
            fill(source.getDynamicObjectCollection("dimentry").addNew(), "dimension", dim[0], "dimvalue", dim[1], "includesub", dim[2]);
        }
    }

    /**
     * Every grant is the single permission item "view" in APP_ID; a role that should hold another
     * item builds its perm_roleperm rows by hand.
     */
    private static void grant(DynamicObject role, String entity) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        perm.set("roleid", role);
        fill(perm.getDynamicObjectCollection("roleperm").addNew(), "roleid", role, "bizapp", APP_ID, "entity", entity, "permitem", "view");
        new HRBaseServiceHelper("perm_roleperm").saveOne(perm);
    }

    /**
     * Each row ties a dimension to the bill property that carries its value, always under
     * structure project 1010; a property with no row here is not controlled for that entity.
     */
    private static void control(String entity, Object[]... rows) {
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("hrcs_entityctrl");
        ctrl.set("entitytype", entity);
        for (Object[] row : rows) {
            fill(ctrl.getDynamicObjectCollection("entryentity").addNew(), "dimension", row[0], "propkey", row[1], "structproject", 1010L);
        }
        new HRBaseServiceHelper("hrcs_entityctrl").saveOne(ctrl);
    }

    @Before
    public void setUp() {
        // Clearing the store and setting a fresh context keeps tests independent, so users added
        // inside one test (104, 105) never leak into another's counts.
        MemoryStore.get().clear();
        RequestContext.set(new RequestContext());
        save("bos_devportal_bizapp", "id", APP_ID, "number", APP);
        // Rows are {id, parent, enabled}: 1 is parent of 2 and 4, 2 of 3, 4 of 6, while 5 stands
        // alone under parent 0 and is disabled, which is why getAllAdminOrgs(true) returns 1, 2,
        // 3, 4, 6.
        long[][] orgs = {{1, 0, 1}, {2, 1, 1}, {3, 2, 1}, {4, 1, 1}, {5, 0, 0}, {6, 4, 1}};
        for (long[] org : orgs) {
            save("haos_adminorg", "id", org[0], "parentorg", org[1], "enable", String.valueOf(org[2]));
        }
        // Team 12 sits under team 11, so an org-team range of 11 with sub-teams yields 11 and 12.
        save("haos_orgteam", "id", 11L, "parent", 0L);
        save("haos_orgteam", "id", 12L, "parent", 11L);
        save("test_level", "id", 71L, "number", "L1");
        save("test_level", "id", 72L, "number", "L2");
        save("test_formtype", "id", "A", "number", "A");
        // the admin-org dimension has one name
        DynamicObject adminorg = save("hrcs_dimension", "number", "adminorgteam");
        DynamicObject orgteam = save("hrcs_dimension", "number", "orgteam");
        DynamicObject struct = save("hrcs_dimension", "number", "structproject");
        DynamicObject level = save("hrcs_dimension", "number", "joblevel");
        // BILL is controlled by four dimensions and TEAM_BILL only by admin org, so joblevel on
        // TEAM_BILL and any property such as "otherorg" or "formtype" on BILL come back as
        // all-permission or unrestricted.
        control(BILL, new Object[] {adminorg, "adminorg"}, new Object[] {orgteam, "orgteam"},
            new Object[] {struct, "structproject"}, new Object[] {level, "level"});
        control(TEAM_BILL, new Object[] {adminorg, "adminorg"});

        // r1 is a union role: admin org 2 with its sub-orgs, and job levels L1 and L2.
        DynamicObject r1 = BusinessDataServiceHelper.newDynamicObject("hrcs_role");
        fill(r1, "number", "r1", "isintersection", false);
        ranges(r1, new Object[][] {{2L, true}}, new Object[][] {{level, "L1", false}, {level, "L2", false}});
        new HRBaseServiceHelper("hrcs_role").saveOne(r1);
        // r2 intersects with the user's other roles: no org ranges, levels L2 and L3; user 102
        // holds both and keeps only the shared L2.
        DynamicObject r2 = BusinessDataServiceHelper.newDynamicObject("hrcs_role");
        fill(r2, "number", "r2", "isintersection", true);
        ranges(r2, new Object[][] {}, new Object[][] {{level, "L2", false}, {level, "L3", false}});
        new HRBaseServiceHelper("hrcs_role").saveOne(r2);
        // r2 is granted only on BILL, while r1 is granted on both bills.
        grant(r1, BILL);
        grant(r2, BILL);
        grant(r1, TEAM_BILL);

        // User 100 uses r1's own ranges because custom ranges are off, giving orgs 2 and 3.
        save("hrcs_userrolerelat", "user", 100L, "role", r1, "customenable", false);
        DynamicObject custom = BusinessDataServiceHelper.newDynamicObject("hrcs_userrolerelat");
        fill(custom, "user", 101L, "role", r1, "customenable", true);
        // User 101's custom ranges replace r1's: org 4 without sub-orgs for the first half-year,
        // org 5 with sub-orgs from July with no end, org team 11 with sub-teams and structure
        // project 1010.
        ranges(custom, new Object[][] {{4L, false, date(2026, 1, 1), date(2026, 6, 30)}, {5L, true, date(2026, 7, 1)}},
            new Object[][] {{orgteam, "11", true}, {struct, "1010", false}});
        // A row data rule on name and a base-data rule on the level property narrow user 101
        // further; the level rule leaves only L1 (id 71).
        fill(custom.getDynamicObjectCollection("dataruleentry").addNew(), "entity", BILL, "permitem", "view",
            "datarule", rule("[{\"field\":\"name\",\"op\":\"like\",\"value\":\"张%\"}]"));
        fill(custom.getDynamicObjectCollection("bddataruleentry").addNew(), "entity", BILL, "propkey", "level",
            "datarule", rule("[{\"field\":\"number\",\"op\":\"=\",\"value\":\"L1\"}]"));
        new HRBaseServiceHelper("hrcs_userrolerelat").saveOne(custom);
        save("hrcs_userrolerelat", "user", 102L, "role", r1, "customenable", false);
        save("hrcs_userrolerelat", "user", 102L, "role", r2, "customenable", false);
        DynamicObject overlapping = BusinessDataServiceHelper.newDynamicObject("hrcs_userrolerelat");
        fill(overlapping, "user", 103L, "role", r1, "customenable", true);
        // Org 3 is already covered by org 2 with sub-orgs, so the with-sub results for user 103
        // drop it and keep {2: true, 4: false}.
        ranges(overlapping, new Object[][] {{2L, true}, {3L, false}, {4L, false}}, new Object[][] {});
        new HRBaseServiceHelper("hrcs_userrolerelat").saveOne(overlapping);
    }

    private static List<Long> orgs(Object result) {
        return ((AuthorizedOrgResult) result).getHasPermOrgs();
    }

    @Test
    public void authorizedAdminOrgsWithSubOrgsAndDateWindow() {
        // User 100 gets org 2 and its child 3 from r1's range; the id and number forms of the app
        // give the same list.
        assertEquals(Arrays.asList(2L, 3L), orgs(call("getAuthorizedAdminOrgSet", 100L, APP, BILL, "view", "adminorg")));
        assertEquals(Arrays.asList(2L, 3L), orgs(call("getAuthorizedAdminOrgsF7", 100L, APP_ID, BILL, "view", "adminorg")));
        // With no date given, both of user 101's dated ranges count, so 4 and 5 are returned.
        assertEquals(Arrays.asList(4L, 5L), orgs(call("getUserAdminOrgs", 101L, APP, BILL, "view", "adminorg", null)));
        assertEquals(Arrays.asList(4L, 5L), orgs(call("getUserAdminOrgsF7", 101L, APP, BILL, "view", "adminorg", new HashMap<>())));
        // A window inside the first range's period matches only org 4, and a window after July
        // matches only the open-ended range of org 5.
        assertEquals(Arrays.asList(4L), orgs(call("getAuthorizedAdminOrgSetWithDate", 101L, APP, BILL, "view", "adminorg",
            date(2026, 2, 1), date(2026, 3, 1))));
        assertEquals(Arrays.asList(5L), orgs(call("getAuthorizedAdminOrgsF7WithDate", 101L, APP, BILL, "view", "adminorg",
            date(2026, 8, 1), date(2026, 9, 1))));
        // User 102 holds r1 and r2, but r2 has no org ranges, so the orgs stay 2 and 3 for every
        // overload.
        assertEquals(Arrays.asList(2L, 3L), orgs(call("getAuthorizedAdminOrgs", 102L, APP, BILL, "view", true)));
        assertEquals(Arrays.asList(2L, 3L), orgs(call("getAuthorizedAdminOrgs", 102L, APP, BILL, "view", true, false)));
        assertEquals(Arrays.asList(2L, 3L), orgs(call("getAuthorizedAdminOrgsF7", 102L, APP, BILL, "view", "adminorg", true)));
        assertEquals(Arrays.asList(2L, 3L), orgs(call("getAuthorizedAdminOrgsF7", 102L, APP, BILL, "view", "adminorg", true, true)));
        // "otherorg" is not a controlled property of BILL, so the result sets the all-org flag
        // instead of listing orgs.
        assertTrue(((AuthorizedOrgResult) call("getAuthorizedAdminOrgSet", 100L, APP, BILL, "view", "otherorg")).isHasAllOrgPerm());
        // A user with no role gets an empty list, not the all-org flag.
        assertTrue(orgs(call("getAuthorizedAdminOrgSet", 999L, APP, BILL, "view", "adminorg")).isEmpty());

        // a child listed without sub-orgs before its ancestor with sub-orgs still brings its own sub-orgs
        DynamicObject childFirst = BusinessDataServiceHelper.newDynamicObject("hrcs_userrolerelat");
        fill(childFirst, "user", 105L, "role", new HRBaseServiceHelper("hrcs_role").queryOne(new QFilter[] {new QFilter("number", "=", "r1")}),
            "customenable", true);
        ranges(childFirst, new Object[][] {{4L, false}, {1L, true}}, new Object[][] {});
        new HRBaseServiceHelper("hrcs_userrolerelat").saveOne(childFirst);
        // Org 4 keeps its first position and org 1's descendants follow it in tree order; 4 is not
        // repeated, and 6 appears through org 1's sub-orgs even though 4 itself excludes them.
        assertEquals(Arrays.asList(4L, 1L, 2L, 3L, 6L), orgs(call("getAuthorizedAdminOrgSet", 105L, APP, BILL, "view", "adminorg")));
    }

    @Test
    public void authorizedAdminOrgsWithSubInfoTrimRepeats() {
        Map<Long, Boolean> expected = new LinkedHashMap<>();
        expected.put(2L, true);
        expected.put(4L, false);
        String[] methods = {"getAuthorizedAdminOrgsWithSub", "getAuthorizedAdminOrgsF7WithSubInfo"};
        for (String method : methods) {
            // The two method names are expected to give identical maps for user 103, as are the
            // user-level forms below.
            assertEquals(expected, ((AuthorizedOrgResultWithSub) call(method, 103L, APP, BILL, "view", "adminorg")).getHasPermOrgsWithSub());
        }
        assertEquals(expected, ((AuthorizedOrgResultWithSub) call("getUserAdminOrgsWithSub", 103L, APP, BILL, "view", "adminorg", null)).getHasPermOrgsWithSub());
        assertEquals(expected, ((AuthorizedOrgResultWithSub) call("getUserAdminOrgsF7WithSub", 103L, APP, BILL, "view", "adminorg", null)).getHasPermOrgsWithSub());
        assertEquals(Collections.singletonMap(2L, true), ((AuthorizedOrgResultWithSub) call("getAuthorizedAdminOrgsWithSubInfo", 100L, APP, BILL, "view")).getHasPermOrgsWithSub());
        assertEquals(Collections.singletonMap(2L, true), ((AuthorizedOrgResultWithSub) call("getAuthorizedAdminOrgsWithSubInfo", 100L, APP, BILL, "view", true)).getHasPermOrgsWithSub());
        assertEquals(Collections.singletonMap(2L, true), ((AuthorizedOrgResultWithSub) call("getAuthorizedAdminOrgsF7WithSubInfo", 100L, APP, BILL, "view", "adminorg", true)).getHasPermOrgsWithSub());
    }

    @Test
    public void authorizedOrgTeamsAndStructProjects() {
        // Org team 11 with sub-teams expands to 11 and 12, and the date forms give the same for a
        // whole-year window.
        assertEquals(Arrays.asList(11L, 12L), ((AuthorizedOrgTeamResult) call("getAuthorizedOrgTeams", 101L, APP, BILL, "view", "orgteam")).getHasPermOrgTeams());
        assertEquals(Arrays.asList(11L, 12L), ((AuthorizedOrgTeamResult) call("getAuthorizedOrgTeamsF7", 101L, APP, BILL, "view", "orgteam")).getHasPermOrgTeams());
        // the date forms take an app number as their twins do
        assertEquals(Arrays.asList(11L, 12L), ((AuthorizedOrgTeamResult) call("getAuthorizedOrgTeamsWithDate", 101L, APP, BILL, "view",
            "orgteam", date(2026, 1, 1), date(2026, 12, 31))).getHasPermOrgTeams());
        assertEquals(Arrays.asList(11L, 12L), ((AuthorizedOrgTeamResult) call("getAuthorizedOrgTeamsF7WithDate", 101L, APP, BILL, "view",
            "orgteam", date(2026, 1, 1), date(2026, 12, 31))).getHasPermOrgTeams());
        // r1 sets no org-team values, so user 100 gets an empty list.
        assertTrue(((AuthorizedOrgTeamResult) call("getAuthorizedOrgTeams", 100L, APP, BILL, "view", "orgteam")).getHasPermOrgTeams().isEmpty());
        // The structure-project dimension value "1010" from user 101's custom ranges comes back as
        // the project id 1010.
        assertEquals(Arrays.asList(1010L), ((AuthorizedStructResult) call("getUserStructProjects", 101L, APP, BILL, "view", "adminorg", null)).getStructProjectIds());
        assertEquals(Arrays.asList(1010L), ((AuthorizedStructResult) call("getUserStructProjectsF7", 101L, APP, BILL, "view", "adminorg", null)).getStructProjectIds());
    }

    @Test
    public void dimensionValuesOfAUser() {
        assertEquals(new HashSet<>(Arrays.asList("L1", "L2")), ((DimValueResult) call("getEntityDimValue", 100L, APP, BILL, "view", "joblevel")).getValues());
        // r2 is an intersection role
        assertEquals(Collections.singleton("L2"), ((DimValueResult) call("getEntityDimValue", 102L, APP, BILL, "view", "joblevel")).getValues());
        // The include-sub flag set on the org-team value is carried into the result map.
        assertEquals(Collections.singletonMap("11", true), ((DimValueResultWithSub) call("getEntityDimValueWithSub", 101L, APP, BILL, "view", "orgteam")).getValuesWithSub());
        assertTrue(((DimValueResult) call("getEntityDimValue", 100L, APP, TEAM_BILL, "view", "joblevel")).isHasAllPerm());
    }

    @Test
    public void rulesAndRanges() {
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 6L), call("getAllAdminOrgs", true));
        // User 101's base-data rule keeps only level L1 (id 71); user 100 has no such rule and
        // sees both levels.
        assertEquals(Arrays.asList(71L), call("getAuthorizedF7RangeLong", 101L, APP, BILL, "view", "level"));
        assertEquals(Arrays.asList(71L, 72L), call("getAuthorizedF7RangeLong", 100L, APP, BILL, "view", "level"));
        // formtype is not a controlled property, so every seeded form type is in range.
        assertEquals(Arrays.asList("A"), call("getAuthorizedF7RangeString", 100L, APP, BILL, "view", "formtype"));
        assertFalse((Boolean) call("isIgnoreEntityDataRule", APP, BILL));
        // With isLookUp true no data rule is returned; with no parameters the name condition is
        // rendered as text.
        assertNull(call("getDataRule", 101L, APP, BILL, "view", Collections.singletonMap("isLookUp", true)));
        assertEquals("name like 张%", String.valueOf(call("getDataRule", 101L, APP, BILL, "view", null)));

        DynamicObject in = save(BILL, "name", "张三", "adminorg", 4L);
        save(BILL, "name", "李四", "adminorg", 4L);
        save(BILL, "name", "张五", "adminorg", 6L);
        DynamicObject inOrg2 = save(BILL, "name", "张六", "adminorg", 2L);
        // For user 101, only a row that passes both the org range (4 without sub-orgs) and the
        // name rule qualifies: the other org-4 row fails the name pattern, and the org-6 row lies
        // outside the range.
        assertEquals(Arrays.asList(in.getPkValue()), call("getAuthorizedDataRangeLong", 101L, APP, BILL, "view"));
        // User 100 sees orgs 2 and 3, so only the org-2 row qualifies.
        assertEquals(Arrays.asList(inOrg2.getPkValue()), call("getAuthorizedDataRangeLong", 100L, APP, BILL, "view"));
        assertTrue(((List<?>) call("getAuthorizedDataRangeLong", 999L, APP, BILL, "view")).isEmpty());
    }

    @Test
    public void usersHavingThePermission() {
        // Four users (100 to 103) hold a role granted view on BILL.
        assertEquals(4, call("getUserCount", APP_ID, BILL, "view"));
        assertEquals(4, call("getUserCount", APP, BILL, "view"));
        Map<?, ?> levels = (Map<?, ?>) call("getUserDimValue", APP, BILL, "view", "joblevel", 1, 10);
        assertEquals(new HashSet<>(Arrays.asList("L1", "L2")), ((DimValueResult) levels.get(100L)).getValues());
        assertEquals(Collections.singleton("L2"), ((DimValueResult) levels.get(102L)).getValues());
        // User 101's custom ranges set no job level, so the map lists the user with an empty set
        // rather than r1's levels.
        assertTrue(((DimValueResult) levels.get(101L)).getValues().isEmpty());
        // Page 2 with page size 2 returns the last two of the four users.
        assertEquals(2, ((Map<?, ?>) call("getUserDimValue", APP, BILL, "view", "joblevel", 2, 2)).size());
        // The admin-org dimension yields org ids as strings: user 100's r1 range gives "2" and
        // "3".
        Map<?, ?> teams = (Map<?, ?>) call("getUserDimValue", APP, TEAM_BILL, "view", "adminorgteam", 1, 10);
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), ((DimValueResult) teams.get(100L)).getValues());

        // a role granted edit on the bill in one row and view on another entity in another is not granted view on the bill
        DynamicObject split = save("hrcs_role", "number", "r3", "isintersection", false);
        DynamicObject perm = save("perm_roleperm", "roleid", split);
        fill(perm.getDynamicObjectCollection("roleperm").addNew(), "roleid", split, "bizapp", APP_ID, "entity", BILL, "permitem", "edit");
        fill(perm.getDynamicObjectCollection("roleperm").addNew(), "roleid", split, "bizapp", APP_ID, "entity", TEAM_BILL, "permitem", "view");
        new HRBaseServiceHelper("perm_roleperm").saveOne(perm);
        save("hrcs_userrolerelat", "user", 104L, "role", split, "customenable", false);
        // Role r3 holds view only on TEAM_BILL and edit only on BILL, so user 104 adds nothing to
        // the BILL view count or map.
        assertEquals(4, call("getUserCount", APP_ID, BILL, "view"));
        assertFalse(((Map<?, ?>) call("getUserDimValue", APP, BILL, "view", "joblevel", 1, 10)).containsKey(104L));
    }

    @Test
    public void aRoleWithAStringIdAndARangeUnderAnotherStructProject() {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("hrcs_role");
        fill(role, "id", "RS-01", "number", "rs01", "isintersection", false);
        // Org 6's range sits under structure project 2020, not the controlled 1010, so only org 4
        // takes effect, as the assertions below show.
        ranges(role, new Object[][] {{4L, false}, {6L, false, null, null, 2020L}}, new Object[][] {});
        new HRBaseServiceHelper("hrcs_role").saveOne(role);
        grant(role, BILL);
        // The user-role link points at the role by its string id.
        save("hrcs_userrolerelat", "user", 104L, "role", "RS-01", "customenable", false);
        DynamicObject in = save(BILL, "name", "张三", "adminorg", 4L);
        save(BILL, "name", "张五", "adminorg", 6L);

        assertEquals(Arrays.asList(4L), orgs(call("getUserAdminOrgs", 104L, APP, BILL, "view", "adminorg", null)));
        assertEquals(Arrays.asList(in.getPkValue()), call("getAuthorizedDataRangeLong", 104L, APP, BILL, "view"));
        assertTrue((Boolean) call("hasDataPermByPropValues", 104L, APP_ID, BILL, "view", Collections.singletonMap("adminorg", 4L)));
        assertFalse((Boolean) call("hasDataPermByPropValues", 104L, APP_ID, BILL, "view", Collections.singletonMap("adminorg", 6L)));
    }

    @Test
    public void usersOfAnAdminOrgAndPermissionByValues() {
        // Users whose r1 ranges cover org 3 are 100 and 102 (through org 2 with sub-orgs) and 103;
        // user 101's custom ranges do not reach org 3.
        HrApiResponse<?> users = (HrApiResponse<?>) call("getUserListByAdminOrg", APP, BILL, "r1", 3L);
        assertTrue(users.isSuccess());
        assertEquals(Arrays.asList(100L, 102L, 103L), ((Map<?, ?>) users.getData()).get("userIds"));
        // An unknown role number yields a failed response with code "500" and a message naming
        // that role.
        HrApiResponse<?> failed = (HrApiResponse<?>) call("getUserListByAdminOrg", APP, BILL, "nope", 3L);
        assertFalse(failed.isSuccess());
        assertEquals("500", failed.getErrorCode());
        assertTrue(failed.getErrorMessage().contains("nope"));

        // User 101 may see admin org 4 but not org 2, because the custom ranges replace r1's.
        assertTrue((Boolean) call("hasDataPermByPropValues", 101L, APP_ID, BILL, "view", Collections.singletonMap("adminorg", 4L)));
        assertFalse((Boolean) call("hasDataPermByPropValues", 101L, APP_ID, BILL, "view", Collections.singletonMap("adminorg", 2L)));
        // Level L3 is outside user 100's r1 levels L1 and L2.
        assertFalse((Boolean) call("hasDataPermByPropValues", 100L, APP_ID, BILL, "view", Collections.singletonMap("level", "L3")));
        assertFalse((Boolean) call("hasDataPermByPropValues", 999L, APP_ID, BILL, "view", new HashMap<>()));
    }
}
