/*
 * Drives the parameter console through a scripted ConsoleSession, one text command per line, and
 * checks the tree, the embedded parameter form, the stored rows and the logs each command sequence
 * leaves behind. Each test starts from reset test data plus a public-level console row bound to
 * test_sysparam. The embedded form is found through the page id the console keeps in its page
 * cache under TabParaSettings_PageId, so paramForm() only works after the console has opened a
 * node. System properties set inside a test are cleared after it, so permission settings do not
 * leak into the next test.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.param.ParameterReader;
import kd.bos.param.TestData;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** F2: the stand-alone parameter console opened from an app, and the lock plug-in of parameter forms. */
class ParameterConsoleTest {

    /**
     * JUnit 5 creates a new instance for each test by default, so each test gets a fresh session
     * and views from one test do not carry over.
     */
    private final ConsoleSession session = new ConsoleSession();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Replaces the row PPUB with PSYS, whose blank cloud and app ids and form test_sysparam
        // are what the public node later shows and saves.
        TestData.sql("DELETE FROM T_BAS_SYSPARACONSOLE WHERE FID = 'PPUB'");
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES ('PSYS', 'test_sysparam', ' ', ' ', '0', '1')");
    }

    @AfterEach
    void tearDown() {
        // Clears every permission switch a test may set, so a denied permission or org list does
        // not carry into later tests in the same JVM.
        System.clearProperty("param.admin");
        System.clearProperty("param.perm.deny");
        System.clearProperty("param.perm.orgs");
    }

    private String run(String... lines) {
        return session.run(lines);
    }

    private FormView console() {
        return session.view("bos_parameterconsole");
    }

    private FormView paramForm() {
        // Looks the embedded form up by the page id cached on the console, so the result changes
        // whenever the console reopens a node, as refresh does.
        return FormView.getPages().get(console().getPageCache().get("TabParaSettings_PageId"));
    }

    @Test
    void openedFromAnAppItShowsThatAppsFormForTheFirstPermittedOrg() {
        // Opening from testapp focuses that app in the tree and loads its form for ROOT when no
        // org list restricts the user.
        run("openin testapp bos_parameterconsole");

        TreeView tree = console().getControl("paratree");
        List<TreeNode> top = tree.getNodes().get(0).getChildren();
        // The public node is the first child under the tree's root, ahead of the app nodes.
        assertEquals("public_parameter", top.get(0).getId());
        assertEquals(TestData.APP_ID, tree.getTreeState().getFocusNodeId());
        assertEquals(TestData.APP_FORM, paramForm().getEntityId());
        assertEquals(TestData.ROOT, paramForm().getFormShowParameter().getCustomParam("orgid"));
    }

    @Test
    void aUserWithRightsToSomeOrgsIsOfferedOnlyThose() {
        // Limits the user's permitted orgs to CHILD and GRANDCHILD, so CHILD, the first of them,
        // replaces ROOT as the org the form opens on.
        System.setProperty("param.perm.orgs", TestData.CHILD + "," + TestData.GRANDCHILD);
        run("openin testapp bos_parameterconsole");

        assertEquals(TestData.CHILD, paramForm().getFormShowParameter().getCustomParam("orgid"));
        // The org picker lists GRANDCHILD but not ROOT; the text is passed as the failure message
        // so a failed run prints what was offered.
        String offered = run("f7 orgfield", "show");
        assertTrue(offered.contains("row " + TestData.GRANDCHILD) && !offered.contains("row " + TestData.ROOT), offered);
    }

    @Test
    void openedOutsideAnAppItAsksForOneAndDisablesSaving() {
        // With no app to open, the console shows a tip and leaves both save and groupcontrol
        // disabled.
        String shown = run("openin - bos_parameterconsole");

        assertTrue(shown.contains("[tip] 请在应用中打开参数配置。"), shown);
        assertFalse(console().isEnabled("save"));
        assertFalse(console().isEnabled("groupcontrol"));
    }

    @Test
    void anotherOrgShowsItsValuesInheritedFromItsParent() {
        // Saves mode b at CHILD first, so that GRANDCHILD, which has no row of its own, can show b
        // inherited from CHILD.
        run("openin testapp bos_parameterconsole", "set orgfield " + TestData.CHILD, "switch test_appparam", "set mode b",
                "switch bos_parameterconsole", "item toolbarap save");

        run("set orgfield " + TestData.GRANDCHILD);
        assertEquals(TestData.GRANDCHILD, paramForm().getFormShowParameter().getCustomParam("orgid"));
        assertEquals("b", paramForm().getModel().getValue("mode"));
        // Clearing the org field is not taken: the field keeps GRANDCHILD and the form stays on
        // it.
        run("set orgfield -");
        assertEquals(TestData.GRANDCHILD, ((DynamicObject) console().getModel().getValue("orgfield")).getPkValue());
        assertEquals(TestData.GRANDCHILD, paramForm().getFormShowParameter().getCustomParam("orgid"));
        // Selecting the public node swaps the embedded form to test_sysparam while the org stays
        // selected.
        run("node paratree public_parameter");
        assertEquals("test_sysparam", paramForm().getEntityId());
    }

    @Test
    void savingStoresTheParameterAndLogsIt() {
        run("openin testapp bos_parameterconsole", "switch test_appparam", "set days 3", "switch bos_parameterconsole");
        // Counts the logs before saving, so the new entry is read at that index whatever earlier
        // tests logged.
        int logs = LogServiceImpl.getLogs().size();

        assertTrue(run("item toolbarap save").contains("保存成功"));

        // Reads days back through the cached API for ROOT, the org the console opened on, with
        // view type 15 and book 0.
        assertEquals(3, ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.ROOT, 0L).get("days"));
        AppLogInfo log = LogServiceImpl.getLogs().get(logs);
        assertEquals(TestData.APP_ID, log.getBizAppID());
        assertEquals("bos_parameterconsole", log.getBizObjID());
    }

    @Test
    void aSaveIsRefusedForAnEmptyMustInputFieldOrWithoutTheModifyPermission() {
        // The public form has a must-input field still empty, so this first save is refused with a
        // tip naming that field.
        run("openin testapp bos_parameterconsole", "node paratree public_parameter");
        assertTrue(run("item toolbarap save").contains("请按要求填写“服务地址”。"));

        // Turns off admin rights and denies the modify permission given by this value, so the save
        // is refused for the current org Root.
        System.setProperty("param.admin", "false");
        System.setProperty("param.perm.deny", "4715a0df000000ac");
        String denied = run("switch test_sysparam", "set server http://localhost", "switch bos_parameterconsole", "item toolbarap save");

        assertTrue(denied.contains("[tip] 用户没有当前组织的参数修改权限，组织名称：Root。"), denied);
        // The refused save leaves the stored server value empty.
        assertEquals("", new ParameterReaderServiceImpl().loadPublicParameterFromCache("test_sysparam").get("server"));
        run("node paratree " + TestData.APP_ID);
        // On the app node the same denial disables the save button outright.
        assertFalse(console().isEnabled("save"));
    }

    @Test
    void thePublicNodeSavesTheFormItShows() {
        run("openin testapp bos_parameterconsole", "node paratree public_parameter", "switch test_sysparam", "set server http://localhost");

        assertTrue(run("switch bos_parameterconsole", "item toolbarap save").contains("保存成功"));
        assertEquals("http://localhost", new ParameterReaderServiceImpl().loadPublicParameterFromCache("test_sysparam").get("server"));
    }

    @Test
    void groupControlOpensTheDimensionFormWithTheLockedFields() {
        // ROOT (org 100000) stores days 1 and locks it, so at CHILD the days field is disabled
        // while mode stays editable.
        TestData.sql("INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, FDATA, FLOCKFIELDS) VALUES "
                + "('R1', 'PAPP', 100000, '15', ?, '{\"days\":true}')", TestData.paramJson(TestData.APP_FORM, java.util.Map.of("days", 1)));
        run("openin testapp bos_parameterconsole", "set orgfield " + TestData.CHILD);
        assertFalse(paramForm().isEnabled("days"));
        assertTrue(paramForm().isEnabled("mode"));

        // Group control opens the dimension form with the app form, the current org, the lock key
        // enable and the param row id PAPP as custom params.
        run("item toolbarap groupcontrol");

        FormView dimension = session.view("bos_param_dimensionset");
        assertEquals(TestData.APP_FORM, dimension.getFormShowParameter().getCustomParam("paramFormId"));
        assertEquals(TestData.CHILD, dimension.getFormShowParameter().getCustomParam("orgId"));
        assertEquals("enable", dimension.getFormShowParameter().getCustomParam("gcLockFieldKey"));
        assertEquals("PAPP", dimension.getFormShowParameter().getCustomParam("paramId"));
    }

    @Test
    void refreshReopensTheNodeAndSearchFindsApps() {
        run("openin testapp bos_parameterconsole");
        // Refresh opens a new page for the same node, so the page id differs while the entity
        // stays the app form.
        String before = paramForm().getPageId();

        run("item toolbarap refresh");
        assertFalse(before.equals(paramForm().getPageId()));
        assertEquals(TestData.APP_FORM, paramForm().getEntityId());

        // A matching search text focuses the app node; a text with no match yields a tip quoting
        // that text.
        run("search searchap Test");
        assertEquals(TestData.APP_ID, ((TreeView) console().getControl("paratree")).getTreeState().getFocusNodeId());
        assertTrue(run("search searchap nothing").contains("[tip] 不存在与“nothing”的相关数据。"));
    }

    @Test
    void theAppThatKeepsAnAccountingBookOpensItsFormOnTheStoredBook() {
        // App gl gets its own console row with account books off (FACCTBOOKENABLED 0), yet its
        // stored row for ROOT carries accounting book 22.
        TestData.sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FORGFUNC, FBIZCLOUDID) VALUES ('83bfebc8000017ac', 'gl', 'Ledger', '15', 'CLOUD1')");
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES ('PGL', 'test_bookparam', ' ', '83bfebc8000017ac', '0', '1')");
        TestData.sql("INSERT INTO T_BD_ACCOUNTBOOKS (FID, FNUMBER, FNAME) VALUES (22, 'AB02', 'Book two')");
        // The stored row has FACCTBOOKID 0 and FACCTINGBOOKID 22, and the console opens the form
        // on book 22 with period 7 read from that row.
        TestData.sql("INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID, FDATA) VALUES ('G1', 'PGL', 100000, '15', 0, 22, ?)",
                TestData.paramJson("test_bookparam", Map.of("period", 7)));

        run("openin gl bos_parameterconsole");

        assertEquals(22L, paramForm().getFormShowParameter().getCustomParam("acctingbookid"));
        assertEquals(7, paramForm().getModel().getValue("period"));
    }

    @Test
    void pickedBooksReopenTheFormForThem() {
        TestData.sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FORGFUNC, FBIZCLOUDID) VALUES ('APP2', 'app2', 'Book app', '15', 'CLOUD1')");
        // APP2 has account books enabled (FACCTBOOKENABLED 1), so the console offers the book type
        // and book pickers.
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES ('PAPP2', 'test_bookparam', ' ', 'APP2', '1', '1')");
        TestData.sql("INSERT INTO T_BD_ACCOUNTBOOKSTYPE (FID, FNUMBER, FNAME) VALUES (12, 'sub', 'Sub book')");
        TestData.sql("INSERT INTO T_BD_ACCOUNTBOOKS (FID, FNUMBER, FNAME) VALUES (22, 'AB02', 'Book two')");

        // Picking type 12 and then book 22 reopens the form with both ids as custom params and
        // shows the type's name in acctbook.
        run("openin app2 bos_parameterconsole", "click acctbook", "pick 12", "click acctingbook", "pick 22");

        assertEquals("Sub book", console().getModel().getValue("acctbook"));
        assertEquals(12L, paramForm().getFormShowParameter().getCustomParam("acctbookid"));
        assertEquals(22L, paramForm().getFormShowParameter().getCustomParam("acctingbookid"));

        // The row then saved for CHILD (100001) stores both book ids as 0, not the picked 12 and
        // 22.
        run("set orgfield " + TestData.CHILD, "item toolbarap save");
        String stored = run("sql SELECT FORGID, FACCTBOOKID, FACCTINGBOOKID FROM T_BAS_SYSPARAMETER");
        assertTrue(stored.contains("FORGID=100001, FACCTBOOKID=0, FACCTINGBOOKID=0"), stored);
    }
}
