/*
 * Drives the app tab of the parameter console through a scripted ConsoleSession. Each test seeds
 * tables via TestData, sends text commands such as open, tab, node, set, switch, item, pick,
 * confirm and sql, and checks form views, tree focus, printed tips and stored rows. The cases
 * cover listing apps and reopening the last one, permitted orgs, inherited values, saving per org
 * and book, custom app values, search, sync, flat org mode and the switch-to-app form.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.param.TestData;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** F1 app tab: app parameters per org and book, search, sync, custom app parameters, flat orgs. */
class AppParamConsoleTest {

    private final ConsoleSession session = new ConsoleSession();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // APP2 and W3NF+MX967M get console rows below, APP3 gets none; the tree test relies on
        // this mix.
        TestData.sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FORGFUNC, FBIZCLOUDID) VALUES "
                + "('APP2', 'app2', 'Book app', '15', 'CLOUD1'), ('W3NF+MX967M', 'hidden', 'Hidden app', '15', 'CLOUD1'), "
                + "('APP3', 'app3', 'App without form', '15', 'CLOUD1')");
        // Both rows point at test_bookparam with a single-space cloud id, and only PAPP2 has
        // account books enabled, which is why the book tests use APP2.
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES "
                + "('PAPP2', 'test_bookparam', ' ', 'APP2', '1', '1'), ('PHID', 'test_bookparam', ' ', 'W3NF+MX967M', '0', '1')");
        TestData.sql("INSERT INTO T_BAS_SYSPARAMGROUP (FID, FNUMBER, FNAME, FPARAMFORMID, FSORT, FSTATUS) VALUES (1, 'portal', 'Portal', 'bos_publicparametertpl', 1, 'C')");
        // The book tests pick 12 from these types for acctbook and 22 from the books below for
        // acctingbook.
        TestData.sql("INSERT INTO T_BD_ACCOUNTBOOKSTYPE (FID, FNUMBER, FNAME) VALUES (11, 'main', 'Main book'), (12, 'sub', 'Sub book')");
        TestData.sql("INSERT INTO T_BD_ACCOUNTBOOKS (FID, FNUMBER, FNAME) VALUES (21, 'AB01', 'Book one'), (22, 'AB02', 'Book two')");
    }

    @AfterEach
    void tearDown() {
        // Some tests set these properties; clearing them keeps later tests from running under
        // their values.
        System.clearProperty("param.admin");
        System.clearProperty("param.perm.orgs");
    }

    private String run(String... lines) {
        return session.run(lines);
    }

    private FormView console() {
        return session.view("bos_param_console");
    }

    /**
     * The app parameter form currently shown inside the appcontenpanel container.
     */
    private FormView appForm() {
        return session.shownIn("appcontenpanel");
    }

    /**
     * Opens the console, moves to the app tab and clicks the app node, which loads that app's form
     * into appcontenpanel.
     */
    private void openApp(String appId) {
        run("open bos_param_console", "tab tabgroupap tabpageapp", "node apptreeviewap " + appId);
    }

    /**
     * Sets the org on the console, edits the app form, then switches back because the save item
     * sits on the console toolbar.
     */
    private void save(long orgId, String... edits) {
        run("set orgfield " + orgId, "switch " + appForm().getEntityId());
        run(edits);
        run("switch bos_param_console", "item toolbarap save");
    }

    @Test
    void theAppTabListsAppsWithEnabledFormsAndReopensTheLastApp() {
        run("open bos_param_console", "tab tabgroupap tabpageapp");
        TreeView tree = console().getControl("apptreeviewap");
        // The first root's first child is the cloud node, whose children are the listed apps.
        TreeNode cloud = tree.getNodes().get(0).getChildren().get(0);
        // APP3 and W3NF+MX967M are seeded too, yet only APP2 and the shared test app show, APP2
        // first.
        assertEquals(List.of("APP2", TestData.APP_ID), cloud.getChildren().stream().map(TreeNode::getId).toList());
        assertEquals("CLOUD1", tree.getTreeState().getFocusNodeId());

        // Close and reopen must restore the last app: focus on APP2, its form test_bookparam and
        // the view type.
        run("node apptreeviewap APP2", "close", "open bos_param_console", "tab tabgroupap tabpageapp");

        assertEquals("APP2", ((TreeView) console().getControl("apptreeviewap")).getTreeState().getFocusNodeId());
        assertEquals("test_bookparam", appForm().getEntityId());
        assertEquals("finance", console().getModel().getValue("viewtype"));
    }

    @Test
    void anAppOpensItsFormForTheFirstPermittedOrgWithTheCustomPage() {
        openApp(TestData.APP_ID);

        // With no permission property set, the first permitted org is the root.
        assertEquals(TestData.ROOT, appForm().getFormShowParameter().getCustomParam("orgid"));
        assertEquals(TestData.APP_ID, appForm().getFormShowParameter().getCustomParam("paramappid"));
        assertEquals(TestData.APP_ID, session.shownIn("customparamfpanel").getFormShowParameter().getCustomParam("appId"));

        // Repointing the test app's console row at another form and clearing caches makes the next
        // click on the same app report the change as a tip.
        TestData.sql("UPDATE T_BAS_SYSPARACONSOLE SET FFORMID = 'test_bookparam' WHERE FID = 'PAPP'");
        CacheFactory.clearAll();
        assertTrue(run("node apptreeviewap " + TestData.APP_ID).contains("[tip] 当前应用配置参数已经切换，请重新进入系统参数。"));
    }

    @Test
    void aUserWithRightsToSomeOrgsIsOfferedOnlyThose() {
        // Only child and grandchild are permitted, so the form opens on the child and the f7 list
        // offers the grandchild but not the root.
        System.setProperty("param.perm.orgs", TestData.CHILD + "," + TestData.GRANDCHILD);
        openApp(TestData.APP_ID);

        assertEquals(TestData.CHILD, appForm().getFormShowParameter().getCustomParam("orgid"));
        String offered = run("f7 orgfield", "show");
        assertTrue(offered.contains("row " + TestData.GRANDCHILD) && !offered.contains("row " + TestData.ROOT), offered);
    }

    @Test
    void changingTheOrgReopensTheFormWithThatOrgsInheritedValues() {
        openApp(TestData.APP_ID);
        // Mode b is saved only for the child; opening the grandchild shows b, taken from its
        // parent.
        save(TestData.CHILD, "set mode b");

        run("set orgfield " + TestData.GRANDCHILD);
        assertEquals(TestData.GRANDCHILD, appForm().getFormShowParameter().getCustomParam("orgid"));
        assertEquals("b", appForm().getModel().getValue("mode"));

        // Clearing the org field is refused: both the field and the form stay on the grandchild.
        run("set orgfield -");
        assertEquals(TestData.GRANDCHILD, ((DynamicObject) console().getModel().getValue("orgfield")).getPkValue());
        assertEquals(TestData.GRANDCHILD, appForm().getFormShowParameter().getCustomParam("orgid"));
    }

    @Test
    void savingStoresTheParameterOfTheOrgAndTheBooksPicked() {
        openApp("APP2");
        run("click acctbook", "pick 12", "click acctingbook", "pick 22");
        // Book picks reach the app form as the acctbookid and acctingbookid custom parameters.
        assertEquals(12L, appForm().getFormShowParameter().getCustomParam("acctbookid"));
        assertEquals(22L, appForm().getFormShowParameter().getCustomParam("acctingbookid"));

        run("switch test_bookparam", "set period 5", "switch bos_param_console");
        assertTrue(run("item toolbarap save").contains("[success] 保存成功。"));

        String stored = run("sql SELECT FORGID, FACCTBOOKID, FACCTINGBOOKID FROM T_BAS_SYSPARAMETER");
        // The saved row holds the root org with books 12 and 22, and a cached read with the same
        // AppParam returns period 5.
        assertTrue(stored.contains("FORGID=100000, FACCTBOOKID=12, FACCTINGBOOKID=22"), stored);
        assertEquals(5, new ParameterReaderServiceImpl().loadSystemParameterFromCache(new AppParam(null, "APP2", "15", TestData.ROOT, 12L, 22L)).get("period"));
        // Going to another app and back reloads the form, which shows the saved 5.
        run("node apptreeviewap " + TestData.APP_ID, "node apptreeviewap APP2");
        assertEquals(5, appForm().getModel().getValue("period"));
    }

    @Test
    void bookPicksAreDroppedWhenTheOrgOrTheAppChanges() {
        openApp("APP2");
        run("click acctbook", "pick 12", "click acctingbook", "pick 22");
        // save sets the org after the picks, so the PAPP2 row for 100001 is stored with books 0.
        save(TestData.CHILD, "set period 5");
        // The second picks are dropped by switching app, so the PAPP row for 100000 also gets
        // books 0.
        run("click acctbook", "pick 12", "click acctingbook", "pick 22", "node apptreeviewap " + TestData.APP_ID);
        run("switch test_appparam", "set days 4", "switch bos_param_console", "item toolbarap save");

        String stored = run("sql SELECT FPARAMID, FORGID, FACCTBOOKID, FACCTINGBOOKID FROM T_BAS_SYSPARAMETER ORDER BY FPARAMID");
        assertTrue(stored.contains("FPARAMID=PAPP, FORGID=100000, FACCTBOOKID=0, FACCTINGBOOKID=0"), stored);
        assertTrue(stored.contains("FPARAMID=PAPP2, FORGID=100001, FACCTBOOKID=0, FACCTINGBOOKID=0"), stored);
    }

    @Test
    void customAppParametersAreSavedWithTheParameter() {
        openApp(TestData.APP_ID);
        // Adds one row, key appkey and value 1, in the custom parameter view embedded in the
        // console, then returns to the console to save.
        run("switch bos_customparam_view", "addrow entryentity", "set key appkey 0", "set value 1 0", "switch bos_param_console");

        assertTrue(run("item toolbarap save").contains("[success] 保存成功。"));

        assertEquals(Map.of("appkey", "1"), new ParameterReaderServiceImpl().loadAppCustomParameterFromCache(new AppCustomParam(TestData.APP_ID)));
    }

    @Test
    void searchCyclesThroughTheMatchingApps() {
        run("open bos_param_console", "tab tabgroupap tabpageapp");
        TreeView tree = console().getControl("apptreeviewap");

        // Repeating the same search moves focus to the next matching app in tree order: APP2, then
        // the test app.
        run("search searchap app");
        String first = tree.getTreeState().getFocusNodeId();
        run("search searchap app");
        String second = tree.getTreeState().getFocusNodeId();

        assertEquals(List.of("APP2", TestData.APP_ID), List.of(first, second));
        assertTrue(run("search searchap nothing").contains("[tip] 搜索不到符合条件的数据。"));
    }

    @Test
    void syncWritesTheChosenFieldsToEverySubordinate() {
        openApp(TestData.APP_ID);
        // The child saves mode a and days 2, then the root saves mode b and days 9.
        save(TestData.CHILD, "set mode a", "set days 2");
        save(TestData.ROOT, "set mode b", "set days 9");

        // While no root row lists sync fields, sync finds nothing to copy.
        assertTrue(run("item toolbarap syncparams", "confirm yes").contains("[tip] 无可同步的参数，请前往【集团管控】进行设置。"));

        // Root marks mode as synced and days as not; after sync the child holds the root's b but
        // keeps its own days 2.
        TestData.sql("UPDATE T_BAS_SYSPARAMETER SET FPARAMCONFIG = ? WHERE FORGID = ?", "{\"syncParams\":{\"mode\":true,\"days\":false}}", TestData.ROOT);
        assertTrue(run("item toolbarap syncparams", "confirm yes").contains("[success] 同步成功。"));

        run("set orgfield " + TestData.CHILD);
        assertEquals("b", appForm().getModel().getValue("mode"));
        assertEquals(2, appForm().getModel().getValue("days"));
    }

    @Test
    void syncWithABookPickedWritesTheSubordinatesRows() {
        openApp("APP2");
        save(TestData.CHILD, "set period 2");
        save(TestData.ROOT, "set period 9");
        TestData.sql("UPDATE T_BAS_SYSPARAMETER SET FPARAMCONFIG = ? WHERE FORGID = ?", "{\"syncParams\":{\"period\":true}}", TestData.ROOT);

        // Period 4 is edited on the form but never saved; after sync the child row holds 4, not
        // the root's stored 9.
        run("click acctbook", "pick 12", "click acctingbook", "pick 22", "switch test_bookparam", "set period 4", "switch bos_param_console");
        assertTrue(run("item toolbarap syncparams", "confirm yes").contains("[success] 同步成功。"));
        assertTrue(run("sql SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID = 100001").contains("\"period\":4"));
    }

    @Test
    void flatOrgsUseTheComboAndSyncGroupControlledFieldsFromTheRoot() {
        TestData.flatOrgs();
        openApp(TestData.APP_ID);

        ComboEdit orgs = console().getControl("orgfieldlist");
        // In flat mode the orgs come as a combo with -100000 first and 100000 last, and the org
        // field is hidden.
        assertEquals(List.of("-100000", "100001", "100002", "100000"), orgs.getComboItems().stream().map(i -> i.getValue()).toList());
        assertFalse(console().isVisible("orgfield"));
        run("set orgfieldlist " + TestData.CHILD, "switch test_appparam", "set mode b", "switch bos_param_console", "item toolbarap save");
        // Under the -100000 entry, enable is set to false and mode to a.
        run("set orgfieldlist -100000", "switch test_appparam", "set enable false", "set mode a", "switch bos_param_console", "item toolbarap save");

        // The child shows enable false, as saved under -100000, but keeps its own mode b.
        run("set orgfieldlist " + TestData.CHILD);
        assertEquals(false, appForm().getModel().getValue("enable"));
        assertEquals("b", appForm().getModel().getValue("mode"));
        // Clearing the combo is refused; it stays on the child, as does the form.
        run("set orgfieldlist -");
        assertEquals(String.valueOf(TestData.CHILD), console().getModel().getValue("orgfieldlist"));
        assertEquals(TestData.CHILD, appForm().getFormShowParameter().getCustomParam("orgid"));
    }

    @Test
    void aFlatOrgUserWhoIsNoSuperAdminIsToldOnceAboutTheDataCentre() {
        TestData.flatOrgs();
        System.setProperty("param.admin", "false");

        // The note comes as a confirm on the first visit only; after closing and reopening no
        // confirm appears.
        String first = run("open bos_param_console", "tab tabgroupap tabpageapp", "node apptreeviewap " + TestData.APP_ID, "confirm yes");
        String again = run("close", "open bos_param_console", "tab tabgroupap tabpageapp", "node apptreeviewap " + TestData.APP_ID);

        assertTrue(first.contains("[confirm OK] 如需修改数据中心级参数，请联系administrator管理员进行修改。"), first);
        assertFalse(again.contains("[confirm"), again);
    }

    @Test
    void theSwitchFormOpensTheConsoleOnTheNamedApp() {
        // Entering the app number app2 opens the console on the app tab focused on APP2, and the
        // switchToApp custom parameter is gone afterwards.
        run("open bos_param_switchtoapp", "set textfield app2", "click gotoapp");

        assertEquals("tabpageapp", ((kd.bos.form.container.Tab) console().getControl("tabgroupap")).getCurrentTab());
        assertEquals("APP2", ((TreeView) console().getControl("apptreeviewap")).getTreeState().getFocusNodeId());
        assertNull(console().getFormShowParameter().getCustomParam("switchToApp"));
    }
}
