/*
 * Drives the bill parameter console bos_billparamset and its embedded template form
 * bos_billparametertpl through a scripted session. The tests cover tree loading and search, the
 * fields the template offers for a basedata form, the guard on combo-list rows, the bound-form
 * check, saving and reading back through ParameterHelper.getBillParam, saving under a denied
 * permission, stored fuzzy-search rows, and the print-condition, bill-type, layout and language
 * dialogs. setUp registers four forms of the test app, test_tpl flagged as a template.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.param.ParameterWriter;
import kd.bos.param.TestData;

/** F3: the bill parameter console and the bill parameter template form with its dialogs. */
class BillParamConsoleTest {

    private final ConsoleSession session = new ConsoleSession();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Only test_basedata names number and name field keys; the other forms carry a single
        // space there.
        TestData.sql("INSERT INTO T_META_MAINENTITYINFO (FID, FBIZAPPID, FISTEMPLATE, FMODELTYPE, FNUMBERFIELDKEY, FNAMEFIELDKEY) VALUES "
                + "('test_bill', 'TESTAPPID', '0', 'BillFormModel', ' ', ' '), ('test_basedata', 'TESTAPPID', '0', 'BaseFormModel', 'number', 'name'), "
                + "('test_useroption', 'TESTAPPID', '0', 'BillFormModel', ' ', ' '), ('test_tpl', 'TESTAPPID', '1', 'BillFormModel', ' ', ' ')");
        TestData.sql("INSERT INTO T_META_MAINENTITYINFO_L (FID, FLOCALEID, FNAME) VALUES ('test_bill', 'zh_CN', 'Test bill'), "
                + "('test_basedata', 'zh_CN', 'Test basedata'), ('test_useroption', 'zh_CN', 'Option form'), ('test_tpl', 'zh_CN', 'Test template')");
        TestData.sql("INSERT INTO T_META_ENTITY (FNUMBER, FTYPE, FDATA) VALUES ('test_bill', 20, 'x'), ('test_basedata', 20, 'x'), "
                + "('test_useroption', 20, 'x'), ('test_tpl', 20, 'x')");
    }

    @AfterEach
    void tearDown() {
        // Set only by the permission test; cleared so later tests save normally.
        System.clearProperty("param.perm.deny");
    }

    private String run(String... lines) {
        return session.run(lines);
    }

    private TreeView tree() {
        return session.view("bos_billparamset").getControl("tree");
    }

    private FormView template() {
        return session.view("bos_billparametertpl");
    }

    private static List<String> values(ComboEdit combo) {
        return combo.getComboItems().stream().map(ComboItem::getValue).toList();
    }

    /**
     * Expands the test app, clicks test_basedata and makes the template form the target of the
     * commands that follow.
     */
    private void openBasedataTemplate() {
        run("open bos_billparamset", "expand tree " + TestData.APP_ID, "node tree test_basedata", "switch bos_billparametertpl");
    }

    @Test
    void appFormsLoadOnExpandAndAFormOpensItsBillParameterForm() {
        run("open bos_billparamset");
        assertEquals("全部", tree().getNodes().get(0).getText());

        // Expanding twice does not duplicate children: the app lists three forms and leaves out
        // the template test_tpl.
        run("expand tree " + TestData.APP_ID, "expand tree " + TestData.APP_ID);
        TreeNode app = tree().findNode(TestData.APP_ID);
        assertEquals(List.of("test_useroption", "test_basedata", "test_bill"), app.getChildren().stream().map(TreeNode::getId).toList());

        // test_useroption is listed but clicking it only gives a tip, while test_bill opens a
        // template bound to it inside paramsetting.
        assertTrue(run("node tree test_useroption").contains("[tip] 该表单不支持单据参数配置或者未绑定单据参数表单。"));
        run("node tree test_bill");
        assertEquals("test_bill", template().getFormShowParameter().getCustomParam("bindformid"));
        assertEquals(template().getPageId(), session.view("bos_billparamset").getContainerPageId("paramsetting"));
    }

    @Test
    void searchWalksThroughTheHitsByNameOrNumber() {
        // Search matches names: first Test basedata, then Test bill, then a tip once hits run out;
        // test_useroption is found by its number.
        run("open bos_billparamset", "search searchnode Test");
        assertEquals("test_basedata", tree().getTreeState().getFocusNodeId());

        run("search searchnode Test");
        assertEquals("test_bill", tree().getTreeState().getFocusNodeId());
        assertTrue(run("search searchnode Test").contains("[tip] 已经完成搜索。"));

        run("search searchnode test_useroption");
        assertEquals("test_useroption", tree().getTreeState().getFocusNodeId());
        assertTrue(run("search searchnode nothing").contains("[tip] 搜索不到符合条件的数据。"));
    }

    @Test
    void theTemplateOffersTheFieldsOfABasedataForm() {
        openBasedataTemplate();

        List<DynamicObject> rows = template().getModel().getEntryEntity("entryentity");
        assertEquals(List.of("number", "name", "remark", "status", "secret"), rows.stream().map(r -> r.getString("fieldid")).toList());
        // number and name are combo-list fields by default, remark is not.
        assertEquals(List.of(true, true, false), rows.subList(0, 3).stream().map(r -> r.getBoolean("iscombolistshow")).toList());
        assertEquals(List.of("logo"), values(template().getControl("iconfield")));
        assertTrue(values(template().getControl("primaryfield")).containsAll(List.of("number", "name", "remark")));
        assertEquals(List.of("no", "number", "name"), values(template().getControl("sortorder")));
        // The sort order offers no, number and name and starts on number.
        assertEquals("number", template().getModel().getValue("sortorder"));
        assertEquals(List.of("id", "createorg", "number", "name", "remark"), values(template().getControl("billuniquekeys")));
    }

    @Test
    void theLastComboListRowCannotBeSwitchedOff() {
        openBasedataTemplate();

        // With row 0 switched off, row 1 is the last combo-list field, so switching it off is
        // refused and it stays true.
        run("set iscombolistshow false 0");
        String shown = run("set iscombolistshow false 1");

        assertTrue(shown.contains("[tip] 模糊查询下拉列表字段至少为1个，请重新配置。"), shown);
        assertEquals(true, template().getModel().getValue("iscombolistshow", 1));
    }

    @Test
    void theTemplateNeedsTheBoundForm() {
        // Opened directly, without a bindformid, the template ends in an error.
        assertTrue(run("open bos_billparametertpl").contains("[error] 请先传入业务单据编码。"));
    }

    @Test
    void savedBillParametersComeBackAndReachTheBillParam() {
        openBasedataTemplate();
        // Sets max rows to 300, the mobile primary field to name and the view-bill flag, then
        // saves with baritemap2.
        run("set maxreturndata 300", "set primaryfield name", "set isviewbill true");

        assertTrue(run("item toolbarap1 baritemap2").contains("[success] 保存成功。"));
        // Clicking another form and back reloads the template from storage.
        run("switch bos_billparamset", "node tree test_bill", "node tree test_basedata");

        assertEquals(300, template().getModel().getValue("maxreturndata"));
        BillParam billParam = ParameterHelper.getBillParam("test_basedata");
        assertEquals(300, billParam.getOverallParam().getMaxReturnData());
        assertTrue(billParam.getOverallParam().isViewBill());
        assertEquals("name", billParam.getMobileListF7Config().getPrimaryField());
        assertEquals(List.of("number", "name"), billParam.getFuzzySearch().getSearchFields());
    }

    @Test
    void withoutTheModifyPermissionTheSaveIsRefused() {
        // Denies the permission id set here: the save item is disabled, the click is rejected and
        // no bill parameter row is written.
        System.setProperty("param.perm.deny", "4715a0df000000ac");
        openBasedataTemplate();
        assertFalse(template().isEnabled("baritemap2"));

        String shown = run("set maxreturndata 300", "item toolbarap1 baritemap2");

        assertTrue(shown.contains("baritemap2 is disabled"), shown);
        assertEquals("", run("sql SELECT FFORMID FROM T_BAS_BILLPARAMETER"));
    }

    @Test
    void theStoredFuzzySearchRowsFollowTheFormsFields() {
        // Stored rows hold remark twice, the first flagged as combo-list, plus a field gone that
        // the form lacks.
        ParameterWriter.saveBillParameter("test_basedata", "{\"_Type_\":\"bos_billparametertpl\",\"entryentity\":["
                + "{\"fieldid\":\"remark\",\"iscombolistshow\":true},{\"fieldid\":\"gone\"},{\"fieldid\":\"remark\"}]}");

        openBasedataTemplate();

        List<DynamicObject> rows = template().getModel().getEntryEntity("entryentity");
        // Loading keeps the first remark with its flag, drops gone and the second remark, appends
        // the form's other fields unflagged and takes the field name from the form.
        assertEquals(List.of("remark", "number", "name", "status", "secret"), rows.stream().map(r -> r.getString("fieldid")).toList());
        assertEquals(List.of(true, false, false), rows.subList(0, 3).stream().map(r -> r.getBoolean("iscombolistshow")).toList());
        assertEquals("备注", rows.get(0).getString("fieldname"));
    }

    @Test
    void aPrintConditionComesBackIntoTheTemplate() {
        openBasedataTemplate();
        run("click printcondition");
        // The print-condition dialog lists the basedata form's fields as filter columns, logo,
        // enable and createorg among them.
        FilterGrid grid = session.view("svc_printcondition").getControl("filtergridap");
        assertEquals(List.of("number", "name", "remark", "logo", "enable", "status", "createorg", "secret"),
                grid.getFilterColumns().stream().map(c -> c.get("fieldName")).toList());

        // A remark filter saved as byremark returns the name and a JSON value; clearing the name
        // empties the value too.
        run("filter filtergridap remark = abc", "set conditionname byremark", "click btnok");

        assertEquals("byremark", template().getModel().getValue("printcondition"));
        assertTrue(((String) template().getModel().getValue("printconditionvalue")).contains("\"fieldName\":\"remark\""));
        run("set printcondition -");
        assertEquals("", template().getModel().getValue("printconditionvalue"));
    }

    @Test
    void theBillTypeConditionOffersOnlyTheBillTypesOfTheBoundForm() {
        // Bill types 1 and 3 belong to different forms, so the billtype f7 for test_bill lists
        // type 1 only.
        TestData.sql("MERGE INTO T_META_FORMDESIGN (FID, FNUMBER) KEY (FID) VALUES ('test_bill', 'test_bill'), ('other_bill', 'other_bill')");
        TestData.sql("MERGE INTO T_BAS_BILLTYPE (FID, FNUMBER, FNAME, FBILLFORMID) KEY (FID) VALUES (1, 'BT1', 'Standard', 'test_bill'), (3, 'BT3', 'Other', 'other_bill')");
        run("open bos_billparamset", "expand tree " + TestData.APP_ID, "node tree test_bill", "switch bos_billparametertpl", "click printcondition");

        String types = run("f7 filtergridap billtype", "show");
        assertTrue(types.contains("row 1: {number=BT1, name=Standard}") && !types.contains("row 3"), types);
        run("pick 1");
        assertTrue(run("show").contains("filtergridap: fields billno amount billtype; billtype in 1"));
    }

    @Test
    void layoutDialogsReturnTheirConfig() {
        openBasedataTemplate();

        // Each layout dialog returns its config data and display text into two template fields.
        run("click pushdrawlayoutconfig", "set configdata push-config", "set showcontent push", "click btnok");
        run("click linkquerylayoutconfig", "set configdata link-config", "set showcontent link", "click btnok");

        assertEquals("push-config", template().getModel().getValue("pushdrawlayoutconfigdata"));
        assertEquals("push", template().getModel().getValue("pushdrawlayoutconfig"));
        assertEquals("link-config", template().getModel().getValue("linkquerylayoutconfigdata"));
        assertEquals("link", template().getModel().getValue("linkquerylayoutconfig"));
    }

    @Test
    void theEnabledLanguagesFillTheInputSetting() {
        openBasedataTemplate();

        // The input-setting combo lists the languages enabled in the test data, zh_CN then en_US.
        assertEquals(List.of("zh_CN", "en_US"), values(template().getControl("mul_lan_input_setting")));
    }
}
