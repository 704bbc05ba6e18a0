/*
 * Tests the system tab of the parameter console: opening it, choosing groups, saving public and
 * custom parameters, refusals for a missing permission or an empty must-input field, closable
 * tips, shortcuts, and which tab handles the toolbar. setUp seeds a parameter form model, a
 * console row, four groups (three with status C and a draft with status A) and one custom
 * parameter. It then opens the console, so each test starts with the first group shown. Tests type
 * commands such as switch, set and item into the ConsoleSession, then check the shown forms,
 * printed tips, the parameter cache or SQL output.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.h2.tools.RunScript;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.param.TestData;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** F1 system tab: the parameter console driven through the host runner. */
class ParamConsoleTest {

    private final ConsoleSession session = new ConsoleSession();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Registers test_sysparam as a ParameterFormModel form of app bos; MERGE keyed on FID
        // avoids a duplicate-key failure.
        TestData.sql("MERGE INTO T_META_FORMDESIGN (FID, FNUMBER, FBIZAPPID, FMODELTYPE) KEY (FID) VALUES ('test_sysparam', 'test_sysparam', 'bos', 'ParameterFormModel')");
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES ('PSYS', 'test_sysparam', ' ', ' ', '0', '1')");
        // The tree must list Portal, Login, Custom, which follows FSORT 1, 2, 3 and leaves out the
        // status A draft even though its sort is 0. Group 3 carries SysParameterViewPlugin and a
        // JSON parameter naming aipanel.
        TestData.sql("INSERT INTO T_BAS_SYSPARAMGROUP (FID, FNUMBER, FNAME, FPARAMFORMID, FPLUGINS, FPLUGINPARAM, FSORT, FSTATUS) VALUES "
                + "(1, 'portal', 'Portal', 'test_sysparam', '', '', 1, 'C'), "
                + "(2, 'baseservice', 'Custom', 'bos_customparam_view', '', '', 3, 'C'), "
                + "(3, 'loginparam', 'Login', 'bos_publicparametertpl', 'kd.bos.form.plugin.param.SysParameterViewPlugin', '{\"showPanel\":[\"aipanel\"]}', 2, 'C'), "
                + "(4, 'draft', 'Draft', 'test_sysparam', '', '', 0, 'A')");
        // k1 in group 2 is the existing key that the duplicate-key case collides with.
        TestData.sql("INSERT INTO T_BAS_CUSTOMPARAM (FID, FNUMBER, FKEY, FNAME, FVALUE, FGROUPID) VALUES (11, 'n1', 'k1', 'K one', 'v1', 2)");
        run("open bos_param_console");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("param.perm.deny");
    }

    private String run(String... lines) {
        return session.run(lines);
    }

    private FormView console() {
        return session.view("bos_param_console");
    }

    private FormView shownIn(String container) {
        return session.shownIn(container);
    }

    @Test
    void openingShowsTheActiveGroupsAndTheFirstGroupForTheRootOrg() {
        TreeView tree = console().getControl("systreeviewap");

        assertEquals(List.of("Portal", "Login", "Custom"), tree.getNodes().stream().map(n -> n.getText()).toList());
        // The focus id is the group's FID, here Portal's 1.
        assertEquals("1", tree.getTreeState().getFocusNodeId());
        FormView group = shownIn("sysrightpanel");
        assertEquals("test_sysparam", group.getEntityId());
        // The group form is opened for the root org and loads its stored timeout.
        assertEquals(TestData.ROOT, group.getFormShowParameter().getCustomParam("orgid"));
        assertEquals(30, group.getModel().getValue("timeout"));
    }

    @Test
    void pickingAGroupOpensItsFormWithTheGroupPlugins() {
        // Node 3 is the Login group; its plugin and showPanel parameter make aipanel visible and
        // leave showpanel hidden.
        run("node systreeviewap 3");

        FormView group = shownIn("sysrightpanel");
        assertEquals("bos_publicparametertpl", group.getEntityId());
        assertFalse(group.isVisible("showpanel"));
        assertTrue(group.isVisible("aipanel"));
    }

    @Test
    void savingStoresTheEditedParameter() {
        // Edits are typed on the group form, but the save item sits on the console's toolbar,
        // hence the switch back before saving.
        run("switch test_sysparam", "set server http://localhost", "set timeout 60", "switch bos_param_console");
        // Counting the logs first lets the test fetch exactly the entry the save adds, at index
        // logs.
        int logs = LogServiceImpl.getLogs().size();

        String shown = run("item toolbarap save");

        assertTrue(shown.contains("[success] 保存成功。"), shown);
        assertEquals("http://localhost", new ParameterReaderServiceImpl().loadPublicParameterFromCache("test_sysparam").get("server"));
        assertEquals(60, new ParameterReaderServiceImpl().loadPublicParameterFromCache("test_sysparam").get("timeout"));
        AppLogInfo log = LogServiceImpl.getLogs().get(logs);
        assertEquals("bos_param_console", log.getBizObjID());
    }

    @Test
    void aSaveIsRefusedWithoutThePermissionOrWithAnEmptyMustInputField() {
        // server starts empty and is must-input, so the save prints a tip naming its caption and a
        // field tip on server.
        String empty = run("item toolbarap save");
        assertTrue(empty.contains("[tip] 请按要求填写“服务地址”。"), empty);
        assertTrue(empty.contains("[field tip] server"), empty);

        // With the save item denied, the error is printed and the cached server value is unchanged
        // despite the edit to x.
        System.setProperty("param.perm.deny", ParamPermItem.ITEM_SAVE);
        String denied = run("switch test_sysparam", "set server x", "switch bos_param_console", "item toolbarap save");

        assertTrue(denied.contains("[error] 无“参数配置”的“保存”权限，请联系管理员。"), denied);
        assertEquals("", new ParameterReaderServiceImpl().loadPublicParameterFromCache("test_sysparam").get("server"));
    }

    @Test
    void customParametersAreListedAndSavedWhenTheirKeysAreValid() {
        // Node 2 is the Custom group; its view form lists the seeded k1 in row 0.
        run("node systreeviewap 2", "switch bos_customparam_view");
        assertEquals("k1", shownIn("sysrightpanel").getModel().getValue("key", 0));

        // Row 1 is rejected for bad-key and for -, since keys may contain only letters, digits and
        // underscores, then for k1 as a duplicate of row 0; only k2 saves, and both rows end up
        // stored.
        run("addrow entryentity", "set key bad-key 1", "set value v2 1", "switch bos_param_console");
        assertTrue(run("item toolbarap save").contains("[tip] 自定义参数名称必须由英文、数字或下划线组成。"));
        run("switch bos_customparam_view", "set key - 1", "switch bos_param_console");
        assertTrue(run("item toolbarap save").contains("[tip] 自定义参数名称必须由英文、数字或下划线组成。"));
        run("switch bos_customparam_view", "set key k1 1", "switch bos_param_console");
        assertTrue(run("item toolbarap save").contains("[tip] 自定义参数名称存在重复。"));
        run("switch bos_customparam_view", "set key k2 1", "switch bos_param_console");
        assertTrue(run("item toolbarap save").contains("[success] 保存成功。"));

        String rows = run("sql SELECT FKEY, FVALUE FROM T_BAS_CUSTOMPARAM WHERE FGROUPID = 2 ORDER BY FKEY");
        assertTrue(rows.contains("FKEY=k1, FVALUE=v1") && rows.contains("FKEY=k2, FVALUE=v2"), rows);
    }

    @Test
    void onANewDatabaseTheModulesPresetGroupsShowAndThePublicParametersSave() throws Exception {
        // Emptying groups and console rows and running /schema/param.sql on the H2 connection
        // leaves only the preset data. The tree then shows the two preset groups, and the public
        // parameter aiserver saves to the cache.
        TestData.sql("DELETE FROM T_BAS_SYSPARAMGROUP");
        TestData.sql("DELETE FROM T_BAS_SYSPARACONSOLE");
        try (Reader schema = new InputStreamReader(getClass().getResourceAsStream("/schema/param.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(DB.getConnection(), schema);
        }
        run("open bos_param_console", "switch bos_publicparametertpl", "set aiserver http://localhost:8080", "switch bos_param_console");

        assertEquals(List.of("公共参数", "自定义参数"), ((TreeView) console().getControl("systreeviewap")).getNodes().stream().map(n -> n.getText()).toList());
        assertTrue(run("item toolbarap save").contains("[success] 保存成功。"));
        assertEquals("http://localhost:8080", new ParameterReaderServiceImpl().loadPublicParameterFromCache("bos_publicparametertpl").get("aiserver"));
    }

    @Test
    void closedTipsStayClosedForTheUser() {
        // Closing the tips is remembered across closing and reopening the console: afterwards the
        // content is hidden and opentips shows until it is clicked.
        assertFalse(console().isVisible("opentips"));
        run("click closetips", "close", "open bos_param_console");

        assertFalse(console().isVisible("tipscontent"));
        assertTrue(console().isVisible("opentips"));
        run("click opentips");
        assertTrue(console().isVisible("tipscontent"));
    }

    @Test
    void shortcutsRefreshAndGroupControlOpenTheirForms() {
        // The goto3 shortcut both opens group 3's form and moves the tree focus to node 3.
        run("click goto3");
        assertEquals("bos_publicparametertpl", shownIn("sysrightpanel").getEntityId());
        assertEquals("3", ((TreeView) console().getControl("systreeviewap")).getTreeState().getFocusNodeId());

        String before = console().getContainerPageId("sysrightpanel");
        // Refresh reloads the right panel as a new page, so its page id changes.
        run("item toolbarap refresh");
        assertFalse(before.equals(console().getContainerPageId("sysrightpanel")));

        assertTrue(run("item toolbarap groupcontrol").contains("now on bos_param_gc_console"));
    }

    @Test
    void theSelectedTabChoosesWhichDelegateHandlesTheToolbar() {
        // On the app tab, another delegate handles save, so neither the must-input tip nor the
        // success tip appears. Back on the system tab, the group form is shown again and the
        // must-input check runs.
        String app = run("tab tabgroupap tabpageapp", "item toolbarap save");
        assertFalse(app.contains("请按要求填写") || app.contains("保存成功"), app);

        String sys = run("tab tabgroupap tabpagesys", "item toolbarap save");
        assertTrue(sys.contains("[shown] test_sysparam") && sys.contains("[tip] 请按要求填写“服务地址”。"), sys);
    }
}
