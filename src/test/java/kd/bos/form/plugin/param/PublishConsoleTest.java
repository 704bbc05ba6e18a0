/*
 * Checks the publish console, which lists the parameter forms bound to a tree node as rows of
 * formid, acctbookenabled and enabled and saves them into T_BAS_SYSPARACONSOLE, along with the
 * bind dialog and the load-test form. The setup adds APP2 and registers both test forms in
 * T_META_FORMDESIGN as ParameterFormModel so they can be picked in the formid picker. rows()
 * flattens the entry grid to formid:acctbook:enabled strings, so a whole grid is compared with one
 * list. Commands go through a ConsoleSession as in the console tests.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListView;
import kd.bos.param.ParameterReader;
import kd.bos.param.TestData;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** F4: the publish console, the bind dialog and the load test form. */
class PublishConsoleTest {

    private final ConsoleSession session = new ConsoleSession();

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FORGFUNC, FBIZCLOUDID) VALUES ('APP2', 'app2', 'Book app', '15', 'CLOUD1')");
        // MERGE by FID lets the statement succeed whether or not the reset data already holds
        // these rows.
        TestData.sql("MERGE INTO T_META_FORMDESIGN (FID, FNUMBER, FBIZAPPID, FMODELTYPE) KEY (FID) VALUES "
                + "('test_appparam', 'test_appparam', 'TESTAPPID', 'ParameterFormModel'), ('test_bookparam', 'test_bookparam', 'APP2', 'ParameterFormModel')");
    }

    private String run(String... lines) {
        return session.run(lines);
    }

    private FormView console() {
        return session.view("bos_param_publish");
    }

    private List<String> rows() {
        // Builds one string per entry row in grid order, so a list comparison checks both the
        // content and the order of rows.
        return console().getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("formid_id") + ":" + r.getBoolean("acctbookenabled") + ":" + r.getBoolean("enabled")).toList();
    }

    private void bind(String formId, int row) {
        // Adds an empty row, opens the form picker on the given row index and picks the form,
        // leaving the row unsaved.
        run("item toolbarap addnew", "f7 formid " + row, "pick " + formId);
    }

    @Test
    void theConsoleOpensOnTheNodeItIsGivenWithItsRows() {
        // paramType=public opens on the public node, whose one row binds the public template form,
        // enabled and without account books.
        run("open bos_param_publish paramType=public");
        assertEquals("public_parameter", ((TreeView) console().getControl("paratree")).getTreeState().getFocusNodeId());
        assertEquals(List.of("bos_publicparametertpl:false:true"), rows());

        run("close", "open bos_param_publish paramType=" + TestData.APP_ID);
        assertEquals(List.of("test_appparam:false:true"), rows());

        // A cloud node has no rows, and save is disabled there.
        run("node paratree CLOUD1");
        assertEquals(List.of(), rows());
        assertFalse(console().isEnabled("save"));
    }

    @Test
    void savingBindsChangesAndRemovesTheFormsOfAnApp() {
        run("open bos_param_publish paramType=APP2");
        // APP2 starts with no rows, so the added row is index 0.
        bind("test_bookparam", 0);
        run("set enabled true 0");
        assertTrue(run("item toolbarap save").contains("[success] 保存成功。"));
        // Once the row is enabled and saved, the reader resolves APP2 to the bound form.
        assertEquals("test_bookparam", ParameterReader.getParameterObject(null, "APP2").getFormId());

        run("set enabled false 0", "set acctbookenabled true 0", "item toolbarap save");
        String stored = run("sql SELECT FACCTBOOKENABLED, FENABLED FROM T_BAS_SYSPARACONSOLE WHERE FAPPID = 'APP2'");
        assertTrue(stored.contains("FACCTBOOKENABLED=1, FENABLED=0"), stored);
        // Disabling the only row leaves APP2 with no parameter object, while the row itself stays
        // stored.
        assertNull(ParameterReader.getParameterObject(null, "APP2"));

        // Deleting the row and saving removes it from the table; the sql command prints nothing
        // when no row matches.
        run("item toolbarap delete", "item toolbarap save");
        assertEquals("", run("sql SELECT FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FAPPID = 'APP2'"));
    }

    @Test
    void aRepeatedFormOrASecondEnabledRowIsRefused() {
        run("open bos_param_publish paramType=" + TestData.APP_ID);
        // Row 1 repeats the form already bound at row 0, so the save is refused with a tip naming
        // the second row.
        bind("test_appparam", 1);
        assertTrue(run("item toolbarap save").contains("[tip] 第2行 业务对象重复。"));

        // Switching row 1 to another form and enabling it is refused while row 0 is enabled, and
        // nothing is written for test_bookparam.
        run("f7 formid 1", "pick test_bookparam", "set enabled true 1");
        assertTrue(run("item toolbarap save").contains("[tip] 第2行 只允许同时启用一条参数。"));
        assertEquals("", run("sql SELECT FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FFORMID = 'test_bookparam'"));
    }

    @Test
    void savingThePublicNodeDropsTheCachedPublicForms() {
        // The first read on this reader loads the public object; the later read on the same reader
        // returning true shows that the save dropped that cached copy.
        ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();
        assertFalse(reader.getPublicObject("bos_publicparametertpl").isActBookEnable());
        run("open bos_param_publish paramType=public", "set acctbookenabled true 0", "item toolbarap save");

        assertTrue(reader.getPublicObject("bos_publicparametertpl").isActBookEnable());
    }

    @Test
    void theBindDialogReturnsTheChosenForm() {
        // modelType passed at open is copied into the dialog's model.
        run("openin - bos_bindparameter modelType=ParameterFormModel");
        assertEquals("ParameterFormModel", session.view("bos_bindparameter").getModel().getValue("modelType"));

        String chosen = run("f7 formid", "pick test_bookparam", "click btnok");
        assertTrue(chosen.contains("[returned from bos_bindparameter] test_bookparam"), chosen);

        // Closing without OK returns nothing to the caller.
        String cancelled = run("openin - bos_bindparameter", "close");
        assertFalse(cancelled.contains("[returned"), cancelled);
    }

    @Test
    void theLoadTestReadsThroughEachApiAndShowsTheCaches() {
        // Loads CHILD through the cache first, so the cache view later has an entry to show.
        ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.CHILD, 0L);
        run("open bos_param_loadtest");
        // Searching before an app is picked reports an error.
        assertTrue(run("click search").contains("[error] app is null!"));

        run("f7 app");
        // The app picker lists only the test app.
        assertEquals(List.of(TestData.APP_ID), ((ListView) session.view("bos_list")).getRows().stream().map(r -> r.getString(0)).toList());
        run("pick " + TestData.APP_ID, "f7 orgs", "pick " + TestData.CHILD, "set paramapi loadSystemParameterFromCache,getSystemParameter",
                "click search");

        List<DynamicObject> rows = session.view("bos_param_loadtest").getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Two APIs were chosen, so there are two result rows; mode for CHILD is the default a
        // because nothing was saved.
        DynamicObject cached = rows.stream().filter(r -> r.getString("api").equals("loadSystemParameterFromCache")).findFirst().orElseThrow();
        assertEquals("a", cached.getDynamicObjectCollection("subentryentity").stream()
                .filter(p -> p.getString("paramkey").equals("mode")).findFirst().orElseThrow().getString("paramvalue"));

        run("click searchcache");
        // The cache dump holds a key with view type 15 and org 100001; after clearcache the dump
        // is an empty {}.
        assertTrue(((String) session.view("bos_param_loadtest").getModel().getValue("rediscachevalue_tag")).contains("15.100001.0.0"));
        run("click clearcache", "click searchcache");
        assertEquals("{}", session.view("bos_param_loadtest").getModel().getValue("rediscachevalue_tag"));
    }
}
