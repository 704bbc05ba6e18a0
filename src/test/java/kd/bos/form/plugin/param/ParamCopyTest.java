/*
 * Tests copying parameters between orgs: the bos_svc_parametercopy bill copying all fields or only
 * picked ones, a large copy run as a schedule task behind the progress form, moving that task to
 * the background, the result log, the flat-org bill, the root-org reset event and the batching in
 * ParamCopyUtil. setUp clears the task list, seeds APP2, org 100003, and stored data: the child
 * holds mode b, days 3, remark source for PAPP and period 6 for PAPP2; the grandchild holds only
 * remark keep. Checks read values back through ParameterReaderServiceImpl or print
 * T_SVC_PARAMCOPY_RES rows.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormView;
import kd.bos.form.plugin.param.copy.CopyParam;
import kd.bos.form.plugin.param.copy.ParamCopyUtil;
import kd.bos.param.TestData;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** F5: the parameter copy (inline, partial, in the background, flat orgs), its log list and the root-org change sync. */
class ParamCopyTest {

    /**
     * OTHER sits under the root only in view 1, so copies in the app's view 15 log it as missing
     * from the finance view.
     */
    private static final long OTHER = 100003L;

    private final ConsoleSession session = new ConsoleSession();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The task list is shared across tests, so it is emptied first; tests assert exact task
        // counts.
        TaskClientProxy.getTasks().clear();
        TestData.sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FORGFUNC, FBIZCLOUDID) VALUES ('APP2', 'app2', 'Book app', '15', 'CLOUD1')");
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES ('PAPP2', 'test_bookparam', ' ', 'APP2', '0', '1')");
        TestData.sql("INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) VALUES (100003, 'other', 'Other')");
        TestData.sql("INSERT INTO T_ORG_STRUCTURE (FID, FORGID, FPARENTID, FVIEWID, FISLEAF, FLONGNUMBER, FSORTCODE) VALUES (9, 100003, 100000, 1, '1', 'root!other', '4')");
        store("S1", "PAPP", TestData.CHILD, TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b", "days", 3, "remark", "source")));
        store("S2", "PAPP2", TestData.CHILD, TestData.paramJson("test_bookparam", Map.of("period", 6)));
        store("S3", "PAPP", TestData.GRANDCHILD, TestData.paramJson(TestData.APP_FORM, Map.of("remark", "keep")));
    }

    private static void store(String id, String paramId, long orgId, String json) {
        // Rows use view type 15 and zero book ids, the same key read builds its AppParam from.
        TestData.sql("INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID, FDATA) VALUES (?, ?, ?, '15', 0, 0, ?)",
                id, paramId, orgId, json);
    }

    private String run(String... lines) {
        return session.run(lines);
    }

    private static DynamicObject read(String appId, long orgId) {
        return new ParameterReaderServiceImpl().getSystemParameter(new AppParam("", appId, "15", orgId, 0L, 0L));
    }

    private String log() {
        // Prints app, status and description per result; status 0 goes with the success text and 1
        // with a failure reason.
        return run("sql SELECT FCOPYAPPID, FCOPYSTATUS, FDESCRIPTION FROM T_SVC_PARAMCOPY_RES ORDER BY FCOPYAPPID, FCOPYSTATUS");
    }

    private void fill(String sourceOrg, String targets, String apps) {
        // Source is typed in directly, while targets and apps are picked through F7 lists as
        // space-separated ids.
        run("set sourceorg " + sourceOrg, "f7 targetorg", "pick " + targets, "f7 copyapp", "pick " + apps);
    }

    /** 100 orgs under the root in the finance view, 200001..200100. */
    private static String manyOrgs() {
        // Adds orgs 200001..200100 with H2's SYSTEM_RANGE, and structure rows 1001..1100 under the
        // root in view 15.
        TestData.sql("INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) SELECT X + 200000, 'o' || X, 'Org' || X FROM SYSTEM_RANGE(1, 100)");
        TestData.sql("INSERT INTO T_ORG_STRUCTURE (FID, FORGID, FPARENTID, FVIEWID, FISLEAF, FLONGNUMBER, FSORTCODE) "
                + "SELECT X + 1000, X + 200000, 100000, 15, '1', 'root!o' || X, 'z' FROM SYSTEM_RANGE(1, 100)");
        return LongStream.rangeClosed(200001, 200100).mapToObj(String::valueOf).collect(Collectors.joining(" "));
    }

    /** A copy bill from the child org to the 100 orgs of manyOrgs, for the test app. */
    private void openLargeCopy() {
        // With 100 targets the save runs as a task behind the progress form instead of copying
        // inline, as the following tests show.
        String targets = manyOrgs();
        run("open bos_svc_parametercopy");
        fill(String.valueOf(TestData.CHILD), targets, TestData.APP_ID);
    }

    private String pollToEnd(FormView progress) {
        StringBuilder out = new StringBuilder();
        // Polls up to 60 times and stops as soon as the progress form closes, so a task that never
        // ends cannot hang the test.
        for (int i = 0; i < 60 && !progress.isClosed(); i++) {
            out.append(run("poll progressbarap"));
        }
        return out.toString();
    }

    @Test
    void anInlineCopyGivesTheTargetsTheSourceValuesAndLogsEachApp() {
        // show prints the bill's fields; the name starts as FZ.
        String opened = run("open bos_svc_parametercopy", "show");
        assertTrue(opened.contains("name = FZ"));
        // Targets are the root and OTHER, apps the test app and APP2, so both a success and a
        // failure are logged for the test app.
        fill(String.valueOf(TestData.CHILD), TestData.ROOT + " " + OTHER, TestData.APP_ID + " APP2");

        assertTrue(run("item tbmain bar_save").contains("[success] 保存成功。"));

        // The root receives every field of the child, including remark source, and APP2's period
        // 6.
        assertEquals("b", read(TestData.APP_ID, TestData.ROOT).getString("mode"));
        assertEquals("source", read(TestData.APP_ID, TestData.ROOT).getString("remark"));
        assertEquals(6, read("APP2", TestData.ROOT).getInt("period"));
        String log = log();
        assertTrue(log.contains("FCOPYAPPID=APP2, FCOPYSTATUS=0, FDESCRIPTION=复制成功。"));
        assertTrue(log.contains("FCOPYAPPID=TESTAPPID, FCOPYSTATUS=0, FDESCRIPTION=复制成功。"));
        // The failure is OTHER, which has no place in the finance view.
        assertTrue(log.contains("FCOPYAPPID=TESTAPPID, FCOPYSTATUS=1, FDESCRIPTION=目标组织在finance视图下不存在。"));
    }

    @Test
    void aPartialCopyTakesThePickedFieldsOverEachTargetsOwnValues() {
        // In partial scope (1), save needs picked parameters, and addparam checks apps before the
        // source org, as the two refusals show.
        run("open bos_svc_parametercopy", "set paramscope 1");
        assertTrue(run("item tbmain bar_save").contains("请添加需复制的参数。"));
        assertTrue(run("item advcontoolbarap addparam").contains("请添加需复制的应用。"));
        run("f7 copyapp", "pick " + TestData.APP_ID + " APP2");
        assertTrue(run("item advcontoolbarap addparam").contains("请添加源组织。"));
        run("set sourceorg " + TestData.CHILD, "f7 targetorg", "pick " + TestData.GRANDCHILD);

        // Checking remark and then unchecking it leaves only mode and days selected, listed by
        // caption.
        run("item advcontoolbarap addparam", "expand paramtree " + TestData.APP_ID, "check paramtree mode", "check paramtree days",
                "check paramtree remark", "check paramtree remark off");
        assertTrue(run("show").contains("selectedlist: 模式, 天数\n"));
        // ok fills paramdetail with the source's shown values, so mode b appears as 乙.
        run("click ok");
        FormView copy = session.view("bos_svc_parametercopy");
        assertEquals("模式=乙, 天数=3", copy.getModel().getEntryEntity("paramdetail").stream()
                .map(r -> r.getString("paramname") + "=" + r.getString("paramvalue")).collect(Collectors.joining(", ")));
        assertTrue(run("item tbmain bar_save").contains("[success] 保存成功。"));

        // The grandchild gets the picked mode and days but keeps its own remark keep.
        DynamicObject target = read(TestData.APP_ID, TestData.GRANDCHILD);
        assertEquals("b", target.getString("mode"));
        assertEquals(3, target.getInt("days"));
        assertEquals("keep", target.getString("remark"));
        assertTrue(target.getBoolean("enable"));
        // No APP2 field was picked, so nothing is written for PAPP2 at 100002 and APP2 is logged
        // as a failure.
        assertFalse(run("sql SELECT FORGID FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'PAPP2'").contains("100002"));
        assertTrue(log().contains("FCOPYAPPID=APP2, FCOPYSTATUS=1, FDESCRIPTION=部分参数分录不包含Book app应用。"));
    }

    @Test
    void aPartialCopyInTheNoOrgModeMergesOverTheTargetsMissingValues() {
        // Setting the property inside try and clearing it in finally keeps the no-org mode from
        // reaching other tests, even when an assertion fails.
        System.setProperty("param.noorg", "true");
        try {
            run("open bos_svc_parametercopy", "set paramscope 1", "f7 copyapp", "pick " + TestData.APP_ID);
            run("set sourceorg " + TestData.CHILD, "f7 targetorg", "pick " + TestData.ROOT);
            run("item advcontoolbarap addparam", "expand paramtree " + TestData.APP_ID, "check paramtree mode", "click ok");
            assertTrue(run("item tbmain bar_save").contains("[success] 保存成功。"));
        } finally {
            System.clearProperty("param.noorg");
        }
        assertTrue(log().contains("FCOPYAPPID=TESTAPPID, FCOPYSTATUS=0, FDESCRIPTION=复制成功。"));
    }

    @Test
    void aLargeCopyRunsAsATaskBehindTheProgressForm() {
        openLargeCopy();

        // The save shows bos_svc_paramcopying rather than the success tip.
        assertTrue(run("item tbmain bar_save").contains("[shown] bos_svc_paramcopying"));
        String polled = pollToEnd(session.view("bos_svc_paramcopying"));

        // Progress reaches 99% before the copy page reports success.
        assertTrue(polled.contains("99%"));
        assertTrue(polled.contains("bos_svc_parametercopy: [success] 复制成功。"));
        // 200100, the last target, receives mode b.
        assertEquals("b", read(TestData.APP_ID, 200100L).getString("mode"));
        assertTrue(log().contains("FCOPYAPPID=TESTAPPID, FCOPYSTATUS=0, FDESCRIPTION=复制成功。"));
    }

    @Test
    void closingTheProgressFormMovesTheRunningTaskToTheBackgroundAndItsClickReopensTheProgress() {
        openLargeCopy();
        // The copy's own test hook: a 3 s pause per app keeps the task running.
        session.view("bos_svc_parametercopy").getPageCache().put("isFromTest", "true");
        // Saves and polls once; closing the progress form then asks whether to move the copy to
        // the background.
        run("item tbmain bar_save", "poll progressbarap");
        FormView progress = session.view("bos_svc_paramcopying");

        assertTrue(run("close").contains("您确认要把复制任务转为后台执行？"));
        run("confirm yes");
        assertTrue(progress.isClosed());
        // After confirming, the form is closed, one task is registered and the tasks command lists
        // it as running.
        assertEquals(1, TaskClientProxy.getTasks().size());
        assertTrue(run("tasks").contains("running"));

        // The task command reopens the progress form and takes the task off the list; polling to
        // the end then completes the copy.
        assertTrue(run("task").contains("[shown] bos_svc_paramcopying"));
        assertTrue(TaskClientProxy.getTasks().isEmpty());
        assertTrue(pollToEnd(session.view("bos_svc_paramcopying")).contains("[success] 复制成功。"));
        assertEquals("b", read(TestData.APP_ID, 200001L).getString("mode"));
    }

    @Test
    void theBackgroundButtonMovesTheTaskAndItsClickWhenDoneOpensTheLogOfThatCopy() throws InterruptedException {
        // A small copy is saved first so two copies exist; the list opened later must show only
        // the large copy's one row.
        run("open bos_svc_parametercopy");
        fill(String.valueOf(TestData.CHILD), String.valueOf(TestData.GRANDCHILD), TestData.APP_ID);
        run("item tbmain bar_save");
        openLargeCopy();
        // The background button moves the running task, waitForTheTask waits for it to end, and
        // clicking it then opens the result list in a new main tab.
        run("item tbmain bar_save", "poll progressbarap", "click background");

        assertEquals(1, TaskClientProxy.getTasks().size());
        waitForTheTask();
        assertTrue(run("task").contains("[shown] bos_list (MainNewTabPage)"));

        String list = run("show");
        assertTrue(list.contains("description=复制成功。"));
        // Splitting on "row " yields one more piece than there are rows, so 2 pieces means 1 row.
        assertEquals(1, list.split("row ").length - 1);
        assertTrue(TaskClientProxy.getTasks().isEmpty());
    }

    @Test
    void anEndedTaskWhoseCopyPageIsClosedOpensTheResultsFromTheMainPage() throws InterruptedException {
        openLargeCopy();
        run("item tbmain bar_save", "poll progressbarap", "click background");
        waitForTheTask();
        // The copy page is closed and the app home opened, so the click on the ended task must
        // open the results from the home page.
        run("switch bos_svc_parametercopy", "close", "open bos_apphome");

        String clicked = run("task");
        assertTrue(clicked.contains("bos_apphome: [shown] bos_list (MainNewTabPage)"), clicked);
        assertTrue(TaskClientProxy.getTasks().isEmpty());
    }

    private static void waitForTheTask() throws InterruptedException {
        // Takes the one registered task and checks it up to 100 times, 100 ms apart, about 10 s at
        // most; it returns after that even if the task has not ended.
        String taskId = TaskClientProxy.getTasks().keySet().iterator().next();
        for (int i = 0; i < 100 && !ScheduleServiceHelper.queryTask(taskId).isTaskEnd(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void aNewFlatOrgCopyFromTheDataCentreIsSavedWithoutTheReplacedOrgField() {
        TestData.flatOrgs();
        // -100000 is the source listed as 数据中心; the target list takes ids followed by commas.
        run("open bos_svc_parametercopy_xk", "set sourceorglist -100000", "set targetorgmullist " + TestData.CHILD + ",", "f7 copyapp", "pick " + TestData.APP_ID);

        assertTrue(run("item tbmain bar_save").contains("[success] 保存成功。"));
    }

    @Test
    void flatOrgsCopyFromTheVirtualRootAndTheLogShowsItsName() {
        TestData.sql("INSERT INTO T_BAS_SYSPARAMGROUP (FID, FNUMBER, FNAME, FPARAMFORMID, FSORT, FSTATUS) VALUES (1, 'portal', 'Portal', 'bos_publicparametertpl', 1, 'C')");
        TestData.flatOrgs();
        // The stored data at -100000 holds days 9, which the grandchild must end up with.
        store("S4", "PAPP", -100000L, TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b", "days", 9)));
        run("open bos_param_console");

        // With flat orgs, the console's paramcopy item opens the _xk bill, whose source list
        // offers -100000 and the three orgs.
        String copy = run("item toolbarap paramcopy", "show");
        assertTrue(copy.contains("[shown] bos_svc_parametercopy_xk"));
        assertTrue(copy.contains("sourceorglist = null (items -100000=数据中心, 100001=child Child, 100002=grand Grandchild, 100000=root Root)"));
        run("set sourceorglist -100000", "set targetorgmullist " + TestData.CHILD + "," + TestData.GRANDCHILD + ",", "f7 copyapp", "pick " + TestData.APP_ID);
        assertTrue(run("item tbmain bar_save").contains("[success] 保存成功。"));
        assertEquals(9, read(TestData.APP_ID, TestData.GRANDCHILD).getInt("days"));

        // The result list shows the source by its name 数据中心.
        run("switch bos_param_console", "item toolbarap paramcopy_result");
        assertTrue(run("show").contains("sourceorg.name=数据中心"));
    }

    @Test
    void aRootOrgResetGivesTheNewRootTheOldRootsParametersOrReportsAWarning() {
        store("S5", "PAPP", TestData.ROOT, TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b", "days", 5)));
        // The event moves the root from 100000 to 100001 in view 15; the root's stored data holds
        // days 5.
        String event = "orgevent kd.bos.param.event.ParamSyncWhenRootOrgChange {\"subscription_id\":\"7\",\"base_orgchange_resetroot\":"
                + "{\"changerecordid\":\"11\",\"synviews\":[{\"newrootid\":100001,\"oldrootid\":100000,\"viewid\":15}]}}";

        // The child receives the old root's days 5, a copy bill records source 100000, and the
        // copy is logged as a success.
        assertTrue(run(event).contains("[P] 已同步原根组织的应用参数"));
        assertEquals(5, read(TestData.APP_ID, TestData.CHILD).getInt("days"));
        assertTrue(run("sql SELECT FSOURCEORGID FROM T_SVC_PARAMCOPY").contains("FSOURCEORGID=100000"));
        assertTrue(log().contains("FCOPYAPPID=TESTAPPID, FCOPYSTATUS=0, FDESCRIPTION=复制成功。"));

        // Without oldrootid the sync fails and a warning is printed instead.
        assertTrue(run(event.replace("\"oldrootid\":100000,", "")).contains("[W] 同步原根组织的应用参数失败"));
    }

    @Test
    void aCopyWithoutSourceOrTargetOrgsIsRefusedNamingThem() {
        run("open bos_svc_parametercopy", "f7 copyapp", "pick " + TestData.APP_ID);

        String refused = run("item tbmain bar_save");
        // Both missing fields are named in one refusal, and no copy bill is stored.
        assertTrue(refused.contains("[error] 请填写“源组织”。") && refused.contains("[error] 请填写“目标组织”。"), refused);
        assertEquals("", run("sql SELECT FID FROM T_SVC_PARAMCOPY"));
    }

    @Test
    void aSourceOrgOutsideTheAppsViewIsLoggedAsAFailure() {
        run("open bos_svc_parametercopy");
        // OTHER as the source is outside the finance view, so the copy is logged as failed and the
        // grandchild still reads mode a, not the child's b.
        fill(String.valueOf(OTHER), String.valueOf(TestData.GRANDCHILD), TestData.APP_ID);
        run("item tbmain bar_save");

        assertTrue(log().contains("FCOPYAPPID=TESTAPPID, FCOPYSTATUS=1, FDESCRIPTION=源组织在finance视图下不存在。"));
        assertEquals("a", read(TestData.APP_ID, TestData.GRANDCHILD).getString("mode"));
    }

    @Test
    void targetsAreCopiedAndLoggedInBatchesOfTwoHundred() {
        // 250 orgs, 300001..300250, with structure rows 5001..5250 under the root in view 15.
        TestData.sql("INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) SELECT X + 300000, 'b' || X, 'Batch' || X FROM SYSTEM_RANGE(1, 250)");
        TestData.sql("INSERT INTO T_ORG_STRUCTURE (FID, FORGID, FPARENTID, FVIEWID, FISLEAF, FLONGNUMBER, FSORTCODE) "
                + "SELECT X + 5000, X + 300000, 100000, 15, '1', 'root!b' || X, 'y' FROM SYSTEM_RANGE(1, 250)");
        ParamCopyUtil util = new ParamCopyUtil();
        CopyParam param = new CopyParam();
        param.setSourceOrgId(TestData.CHILD);
        // The copy is called directly, with every target and updateAll set. The app and sync name
        // maps are left empty, and all orgs of view 15 are supplied for the target check.
        param.setTargetOrgIdSet(LongStream.rangeClosed(300001, 300250).boxed().collect(Collectors.toSet()));
        param.setUpdateAll(true);
        param.setAppIdParamIdMap(new HashMap<>(Map.of(TestData.APP_ID, "PAPP")));
        param.setAppViewTypeMap(new HashMap<>(Map.of(TestData.APP_ID, "15")));
        param.setAppNameMap(new HashMap<>());
        param.setSyncParamMap(new HashMap<>());
        param.setAllOrgByViewTypeMap(new HashMap<>(Map.of("15", util.seachOrgSetByView("15"))));

        util.copy(param);

        assertEquals("b", read(TestData.APP_ID, 300250L).getString("mode"));
        // Target rows are grouped per result FID; 250 targets in batches of 200 give one group of
        // 200 and one of 50.
        Set<String> counts = Set.of(run("sql SELECT COUNT(*) AS N FROM T_SVC_PARAMCOPY_RES_TORG GROUP BY FID").split("\n"));
        assertTrue(counts.contains("  N=200") && counts.contains("  N=50"));
        assertFalse(log().contains("FCOPYSTATUS=1"));
    }
}
