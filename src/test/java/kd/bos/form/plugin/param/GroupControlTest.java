/*
 * Tests group control of an app's parameters end to end. Each test drives bos_param_gc_console, or
 * the parameter console, through a ConsoleSession by typing commands and reading the printed
 * output. It then checks the form model, the stored T_BAS_SYSPARAMETER rows, or the values read
 * back through ParameterReaderServiceImpl. setUp seeds a second app and stored PAPP values for the
 * root (mode b, days 3) and the grandchild (mode a, days 9), so a test can tell an org's own value
 * from its superior's. configureRoot is the usual first step. Permission checks read the
 * param.perm.deny system property, which tearDown always clears.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.param.groupcontrol.GroupControlUtil;
import kd.bos.param.TestData;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** F6: group control of an app's parameters per org, and its permission upgrade. */
class GroupControlTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own session and
     * output buffer.
     */
    private final ConsoleSession session = new ConsoleSession();

    @BeforeEach
    void setUp() {
        // The reset comes first so the rows below land in fresh data; APP2 and its console row
        // PAPP2 give the app tree a second app next to the test app.
        TestData.reset();
        TestData.sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FORGFUNC, FBIZCLOUDID) VALUES ('APP2', 'app2', 'Book app', '15', 'CLOUD1')");
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES ('PAPP2', 'test_bookparam', ' ', 'APP2', '0', '1')");
        // The two rows are the baseline: root 100000 holds mode b and days 3, and grandchild
        // 100002 holds mode a and days 9.
        TestData.sql("INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID, FDATA) VALUES "
                + "('S1', 'PAPP', 100000, '15', 0, 0, ?), ('S2', 'PAPP', 100002, '15', 0, 0, ?)",
                TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b", "days", 3)), TestData.paramJson(TestData.APP_FORM, Map.of("mode", "a", "days", 9)));
    }

    private void openConsoleApp() {
        // MERGE keyed on FID inserts or overwrites group 1, so this never fails on a duplicate
        // key; the node command focuses the test app, whose id the groupcontrol item passes on.
        TestData.sql("MERGE INTO T_BAS_SYSPARAMGROUP (FID, FNUMBER, FNAME, FPARAMFORMID, FSORT, FSTATUS) KEY (FID) VALUES (1, 'portal', 'Portal', 'bos_publicparametertpl', 1, 'C')");
        run("open bos_param_console", "tab tabgroupap tabpageapp", "node apptreeviewap " + TestData.APP_ID);
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, even a failed one, so a denial set by one test cannot refuse
        // saves in the next.
        System.clearProperty("param.perm.deny");
    }

    private String run(String... lines) {
        return session.run(lines);
    }

    private FormView console() {
        return session.view("bos_param_gc_console");
    }

    private String stored() {
        // Prints the lock and config columns of every PAPP row in org order; assertions match
        // substrings such as "FORGID=100000, FLOCKFIELDS=...".
        return run("sql SELECT FORGID, FLOCKFIELDS, FPARAMCONFIG FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'PAPP' ORDER BY FORGID");
    }

    /** The parameter rows of an org row: field, value, lock_sub, lock_modify, synparam. */
    private List<String> params(int orgRow) {
        // Builds one string per param_entry subrow of orglist row orgRow. param_value holds the
        // shown text, so a stored mode b appears as 乙.
        return console().getModel().getEntryEntity("orglist").get(orgRow).getDynamicObjectCollection("param_entry").stream()
                .map(r -> r.getString("fieldkey") + "=" + r.getString("param_value") + ":" + r.getBoolean("lock_sub") + ":"
                        + r.getBoolean("lock_modify") + ":" + r.getBoolean("synparam")).toList();
    }

    /** The root org locks mode and syncs days. */
    private String configureRoot() {
        // Picks the root, selects mode and days, then sets lock_sub on parameter row 0 (mode) and
        // synparam on row 1 (days); only the save's output is returned, so callers can check its
        // tip.
        run("open bos_param_gc_console", "node app_treeviewap " + TestData.APP_ID, "item org_advcontoolbarap choose_org", "pick " + TestData.ROOT,
                "item toolbar_param_list btn_select_param", "selectparams mode days", "set lock_sub true 0", "set synparam true 1");
        return run("item btntoolbarap btnsave");
    }

    @Test
    void theConsoleOpensItOnItsAppWithTheConfiguredOrgs() {
        // The config is saved before the parameter console opens, so the group-control form finds
        // it.
        configureRoot();
        openConsoleApp();
        run("item toolbarap groupcontrol");

        // The app id reaches the group-control form as a custom parameter, and only the root, the
        // one configured org, is listed.
        assertEquals(TestData.APP_ID, console().getFormShowParameter().getCustomParam("appId"));
        assertEquals(List.of(TestData.ROOT), console().getModel().getEntryEntity("orglist").stream().map(r -> r.getLong("org_id")).toList());
        assertEquals(List.of("mode=乙:true:false:false", "days=3:false:false:true"), params(0));

        // With every console row deleted, the reopened form disables both save and org choice.
        TestData.sql("DELETE FROM T_BAS_SYSPARACONSOLE");
        run("open bos_param_gc_console");
        assertFalse(console().isEnabled("btnsave"));
        assertFalse(console().isEnabled("choose_org"));
    }

    @Test
    void savedLocksAreReadFromTheSuperiorAndSyncedFieldsReachSubordinates() {
        assertTrue(configureRoot().contains("[success] 保存成功。"));

        String stored = stored();
        // The root's row holds lock flags per field, the selected fields with an order, and sync
        // flags per field, each as JSON.
        assertTrue(stored.contains("FORGID=100000, FLOCKFIELDS={\"mode\":true,\"days\":false}, FPARAMCONFIG={\"order\":1,\"selectedParams\":[\"mode\",\"days\"],\"syncParams\":{\"mode\":false,\"days\":true}}"));
        // The grandchild reads mode b from the root because the root locks mode, but keeps its own
        // days 9 because days is only synced, not locked.
        DynamicObject grandchild = new ParameterReaderServiceImpl().getSystemParameter(new AppParam("", TestData.APP_ID, "15", TestData.GRANDCHILD, 0L, 0L));
        assertEquals("b", grandchild.getString("mode"));
        assertEquals(9, grandchild.getInt("days"));

        openConsoleApp();
        // After confirmation, the sync item writes the root's days 3 into the grandchild's stored
        // data.
        assertTrue(run("item toolbarap syncparams", "confirm yes").contains("[success] 同步成功。"));
        assertTrue(run("sql SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID = 100002").contains("\"days\":3"));
    }

    @Test
    void aSubordinateShowsTheSuperiorsValueAndLock() {
        TestData.sql("INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) VALUES (100003, 'admin', 'Admin only')");
        // Org 100003 is placed under the root in view 1; the chooser must offer the child but
        // neither the root nor this org.
        TestData.sql("INSERT INTO T_ORG_STRUCTURE (FID, FORGID, FPARENTID, FVIEWID, FISLEAF, FLONGNUMBER, FSORTCODE) VALUES (9, 100003, 100000, 1, '1', 'root!admin', '4')");
        configureRoot();
        String orgs = run("item org_advcontoolbarap choose_org", "show");
        assertFalse(orgs.contains("row " + TestData.ROOT));
        assertFalse(orgs.contains("row 100003"), orgs);
        assertTrue(orgs.contains("row " + TestData.CHILD));
        // Adds the child and grandchild as rows 1 and 2, gives the child mode, days and remark and
        // the grandchild only mode, then saves.
        run("pick " + TestData.CHILD + " " + TestData.GRANDCHILD, "row orglist 1",
                "item toolbar_param_list btn_select_param", "selectparams mode days remark", "row orglist 2",
                "item toolbar_param_list btn_select_param", "selectparams mode", "item btntoolbarap btnsave");

        // On the child row, mode shows the root's 乙 with lock_sub and lock_modify set, while days
        // shows 3 with no flags.
        assertEquals(List.of("mode=乙:true:true:false", "days=3:false:false:false", "remark=:false:false:false"), params(1));
        assertEquals("1", console().getModel().getEntryEntity("orglist").get(1).getString("gc_count"));
        assertEquals(List.of("mode=甲:true:true:false"), params(2));

        // Selecting only days replaces the child's earlier list rather than adding to it.
        run("row orglist 1", "item toolbar_param_list btn_select_param", "selectparams days");
        assertEquals(List.of("days=3:false:false:false"), params(1));
    }

    @Test
    void removingAnOrgClearsItsConfigAndSavingNeedsThePermission() {
        configureRoot();
        // The property names a denied permission item; while it is set, the save is refused and
        // the root's stored locks stay.
        System.setProperty("param.perm.deny", "3J6/+NF038+5");
        run("row orglist 0", "item org_advcontoolbarap delete_org");
        // With the only org row deleted, parameter selection is disabled.
        assertFalse(console().isEnabled("btn_select_param"));

        assertTrue(run("item btntoolbarap btnsave").contains("无“集团管控”的“保存”权限，请联系管理员。"));
        assertTrue(stored().contains("FORGID=100000, FLOCKFIELDS={\"mode\":true"));

        System.clearProperty("param.perm.deny");
        run("item btntoolbarap btnsave");
        // Once the save is allowed, the deleted org's lock and config columns are written as null.
        assertTrue(stored().contains("FORGID=100000, FLOCKFIELDS=null, FPARAMCONFIG=null"));
    }

    @Test
    void searchGoesThroughTheAppsThatMatch() {
        // Each repeated search for pp moves the focus to the next matching app. When the matches
        // run out, the tip says the search is finished; a term with no match gives the no-data tip
        // instead.
        run("open bos_param_gc_console", "search app_orgview_searchap pp");
        String first = focus();
        run("search app_orgview_searchap pp");
        assertFalse(first.equals(focus()));

        assertTrue(run("search app_orgview_searchap pp").contains("[tip] 已完成搜索。"));
        assertTrue(run("search app_orgview_searchap nothing").contains("[tip] 未搜索到数据。"));
    }

    private String focus() {
        return ((TreeView) console().getControl("app_treeviewap")).getTreeState().getFocusNodeId();
    }

    @Test
    void aLockedFieldMissingFromTheLockingOrgsValuesShowsEmpty() {
        // Calls getShowValue directly. The root locks worktime but has no value for it, so the
        // result is empty. For mode, the org's own empty value gives way to the root's b, because
        // the root locks mode.
        Map<Long, Map<String, Object>> values = Map.of(TestData.ROOT, Map.of("mode", "b"));
        Map<Long, Set<String>> locks = Map.of(TestData.ROOT, Set.of("worktime", "mode"));

        assertEquals("", GroupControlUtil.getShowValue("worktime", Map.of(), values, List.of(TestData.ROOT), locks));
        assertEquals("b", GroupControlUtil.getShowValue("mode", Map.of("mode", ""), values, List.of(TestData.ROOT), locks));
    }

    @Test
    void theUpgradeMovesTheFivePermissionItems() {
        // Runs the upgrade by class name, expects exactly five permission-item moves into
        // bos_param_gc_console, and checks one of them by its ids.
        String upgraded = run("upgrade kd.bos.form.plugin.param.groupcontrol.ParamGroupControlUpgrade");

        assertTrue(upgraded.contains("[success, warning] ParamGroupControlUpgrade end"));
        assertEquals(5, upgraded.lines().filter(l -> l.contains("moved")).count());
        assertTrue(upgraded.contains("moved bos_parameterconsole 4715a0df000000ac -> bos_param_gc_console 3J6/+NF038+5"));
    }
}
