/*
 * Exercises the org-side helpers of the parameter service against the three-level org tree that
 * TestData.reset seeds before every test. It covers walking superior orgs in view "15", the
 * virtual root used when orgs are flat, merging per-org parameter rows along a chain under locks,
 * reading a value inherited from the root, and formatting stored org rows for display. Rows a test
 * inserts itself, such as the org type custom parameter, last only until the next reset, so each
 * test sees the seeded rows plus its own.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.ParameterHelper;
import kd.bos.data.impl.ParameterHelperServiceImpl;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** S7: org chains, the merge of parameter rows along them, and locks. */
class OrgHelperTest {

    /**
     * JUnit creates a new test instance for each test method by default, so this service object is
     * never shared between tests.
     */
    private final ParameterHelperServiceImpl helper = new ParameterHelperServiceImpl();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void superiorOrgsFollowTheOrgStructureOfTheView() {
        // The static form returns the whole chain root first and includes the asked org itself
        // (100000, 100001, 100002). The service's getSuperiorOrgs takes its arguments in the other
        // order and is expected to yield only the direct parent 100001.
        assertEquals(Arrays.asList(TestData.ROOT, TestData.CHILD, TestData.GRANDCHILD), ParameterHelper.getSuperiorOrgIds(TestData.GRANDCHILD, "15"));
        assertEquals(Arrays.asList(TestData.CHILD), helper.getSuperiorOrgs("15", TestData.GRANDCHILD));
        // For several orgs the superiors come back as one set, so the root and child shared by
        // both chains appear once, and each asked org is included.
        assertEquals(Set.of(TestData.ROOT, TestData.CHILD, TestData.GRANDCHILD), helper.getSuperiorOrgIds("15", Arrays.asList(TestData.CHILD, TestData.GRANDCHILD)));
        assertEquals(TestData.ROOT, helper.getParamRootOrgId());

        // Structure rows carry ids as strings. The child is expected as the second row, after the
        // root and before the grandchild. The grandchild, seeded with FISLEAF '1', reads back as a
        // leaf.
        List<Map<String, Object>> structure = helper.getOrgStructureByFilter(new QFilter[]{new QFilter("view.number", "=", "15")});
        assertEquals(3, structure.size());
        assertEquals("100001", structure.get(1).get("id"));
        assertEquals("Child", structure.get(1).get("name"));
        assertEquals("100000", structure.get(1).get("parentid"));
        assertEquals("1", structure.get(2).get("isleaf"));
    }

    @Test
    void flatOrgsHangUnderTheVirtualRoot() {
        // These two rows give the org type custom parameter the value 1, which makes the orgs
        // flat. The key and value are the same as those TestData.flatOrgs seeds, but with other
        // ids.
        TestData.sql("INSERT INTO T_BAS_SYSPARAMGROUP (FID, FNUMBER, FNAME) VALUES (1, 'kd_svc_customerparam', 'Org type')");
        TestData.sql("INSERT INTO T_BAS_CUSTOMPARAM (FID, FKEY, FVALUE, FGROUPID) VALUES (1, 'AppParam_OrgType', '1', 1)");

        assertFalse(ParameterOrgUtils.isTreeOrg());
        // With flat orgs the chain no longer follows the tree: it is the virtual root -100000
        // followed by the asked org, and child 100001 is left out.
        assertEquals(Arrays.asList(-100000L, TestData.GRANDCHILD), ParameterHelper.getSuperiorOrgIds(TestData.GRANDCHILD, "15"));
        // The virtual root comes first with id "-100000", and the next entry hangs under it
        // through its parentid.
        List<Map<String, Object>> orgs = helper.getAllSuperiorOrg(Arrays.asList(TestData.CHILD), "15");
        assertEquals("-100000", orgs.get(0).get("id"));
        assertEquals("-100000", orgs.get(1).get("parentid"));
    }

    @Test
    void rowsMergeAlongTheChainWithSuperiorLocksFirst() {
        List<String> items = ParamConvert.getParamItems(TestData.APP_FORM);
        // Root sets mode b and days 1 and locks days; child sets mode a and days 2 and locks
        // nothing; the grandchild has no row of its own.
        List<Map<String, Object>> orgParams = Arrays.asList(
                orgRow(TestData.ROOT, Map.of("mode", "b", "days", 1), "{\"days\":true}"),
                orgRow(TestData.CHILD, Map.of("mode", "a", "days", 2), null));
        Map<ParamKey, ParamRow> rows = ParamConvert.getParamRows(orgParams, items);
        // The chain runs from the asked org upward to the root.
        List<Long> chain = Arrays.asList(TestData.GRANDCHILD, TestData.CHILD, TestData.ROOT);

        // Worked case: mode is not locked, so the nearest org with a value wins, giving the
        // child's a. Days is locked at the root, so the root's 1 overrides the child's 2.
        Map<String, Object> merged = ParameterHelper.handleParameterPlus(rows, items, TestData.GRANDCHILD, chain);

        assertEquals("a", merged.get("mode"));
        assertEquals(1, merged.get("days"));
        // A lock binds the orgs below the one that set it. With the root alone in the chain, its
        // own lock on days is expected to report nothing.
        assertEquals(Arrays.asList("days"), ParameterHelper.getLockedParameterPlus(rows, items, chain));
        assertTrue(ParameterHelper.getLockedParameterPlus(rows, items, Arrays.asList(TestData.ROOT)).isEmpty());
        // With no rows at all the merge is expected to yield an empty map, not form defaults.
        assertTrue(ParameterHelper.handleParameterPlus(new HashMap<>(), items, TestData.ROOT, chain).isEmpty());
    }

    /**
     * Builds one input row in the shape getParamRows reads: orgId, the console JSON converted to
     * parameter data, and lockfields as a JSON object of field to true, or null for no locks.
     */
    private static Map<String, Object> orgRow(long orgId, Map<String, Object> values, String locks) {
        Map<String, Object> row = new HashMap<>();
        row.put("orgId", orgId);
        row.put("data", ParameterUtils.serializeToDataEntity(TestData.paramJson(TestData.APP_FORM, values), TestData.APP_FORM));
        row.put("lockfields", locks);
        return row;
    }

    @Test
    void parametersAreReadUncachedWithInheritance() {
        // Only the root stores remark, so the grandchild below can get "top" only by inheriting
        // it.
        ParameterWriter.saveSystemParameter(new AppParam(null, TestData.APP_ID, "15", TestData.ROOT, 0L, 0L),
                TestData.paramJson(TestData.APP_FORM, Map.of("remark", "top")));
        // The form id and PAPP, the console row TestData seeds for the app, are set on the object
        // after construction.
        AppParam appParam = new AppParam(null, TestData.APP_ID, "15", TestData.GRANDCHILD, 0L, 0L);
        appParam.setFormId(TestData.APP_FORM);
        appParam.setParamId("PAPP");

        assertEquals("top", helper.getParameters(appParam).getString("remark"));
        assertEquals("top", helper.getParameter(appParam, "remark"));
        assertEquals("mode", EntityMetadataCache.getDataEntityType(TestData.APP_FORM).getProperty("mode").getName());
    }

    @Test
    void orgParametersAreFormattedForDisplay() {
        ParameterWriter.saveSystemParameter(new AppParam(null, TestData.APP_ID, "15", TestData.CHILD, 0L, 0L),
                TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b", "enable", false, "defaultorg", TestData.ROOT)));
        // Reads back the row just saved, selected by its published param id PAPP.
        DynamicObjectCollection stored = ORM.create().query("bos_svc_sysparameter", "forgid,fdata,fparamconfig,flockfields",
                new QFilter[]{new QFilter("FPARAMID", "=", "PAPP")});

        // Formatting turns stored values into display text: combo value b shows as its caption 乙,
        // false as 否, and org id 100000 as the org name Root.
        List<Map<String, Object>> formatted = ParameterHelper.getOrgsFormatParams(stored, TestData.APP_FORM);

        Map<String, Object> data = (Map<String, Object>) formatted.get(0).get("data");
        assertEquals("乙", data.get("mode"));
        assertEquals("否", data.get("enable"));
        assertEquals("Root", data.get("defaultorg"));
    }
}
