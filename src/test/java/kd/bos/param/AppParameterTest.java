/*
 * Saves app parameters for single orgs through ParameterWriter and reads them back, mostly through
 * the cached loader, to check how values flow down the org chain from ROOT to CHILD to GRANDCHILD.
 * An org without a stored row takes the values saved at a superior, and ROOT without a row falls
 * back to form defaults. A field locked at a superior overrides a subordinate's own value. save
 * and cached fix the app, view type 15 and book 0, so tests vary only the org and the values.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.data.impl.ParameterHelperServiceImpl;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.impl.ParameterWriterServiceImpl;

/** S1: app parameters of an org, saved and read through the caches along the org chain. */
class AppParameterTest {

    private final ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @AfterEach
    void tearDown() {
        // Clears the no-org switch that one test turns on.
        System.clearProperty("param.noorg");
    }

    private static void save(long orgId, Map<String, Object> values) {
        // The AppParam carries the app, view type 15, the org and two zero ids; the values are
        // wrapped in the app form's JSON.
        ParameterWriter.saveSystemParameter(new AppParam(null, TestData.APP_ID, "15", orgId, 0L, 0L),
                TestData.paramJson(TestData.APP_FORM, values));
    }

    private static Map<String, Object> cached(long orgId) {
        return ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", orgId, 0L);
    }

    @Test
    void savedAppParameterIsReadThroughTheCacheAndInheritedBySubordinates() {
        save(TestData.CHILD, Map.of("mode", "b", "days", 3, "remark", "x", "defaultorg", TestData.ROOT));

        Map<String, Object> child = cached(TestData.CHILD);
        assertEquals("b", child.get("mode"));
        assertEquals(3, child.get("days"));
        assertEquals("x", child.get("remark"));
        // GRANDCHILD has no row and inherits b from CHILD, while ROOT above CHILD keeps the
        // defaults a, 7 and true.
        assertEquals("b", cached(TestData.GRANDCHILD).get("mode"));
        assertEquals("a", cached(TestData.ROOT).get("mode"));
        assertEquals(7, cached(TestData.ROOT).get("days"));
        assertEquals(true, cached(TestData.ROOT).get("enable"));

        // The uncached reader returns a DynamicObject, which turns the stored defaultorg id into a
        // full org object named Root.
        DynamicObject uncached = reader.getSystemParameter(new AppParam(null, TestData.APP_ID, "15", TestData.GRANDCHILD, 0L, 0L));
        assertEquals("b", uncached.get("mode"));
        assertEquals("Root", uncached.getDynamicObject("defaultorg").getString("name"));
    }

    @Test
    void aSecondSaveIsShownByTheCachedRead() {
        save(TestData.CHILD, Map.of("mode", "b"));
        assertEquals("b", cached(TestData.GRANDCHILD).get("mode"));

        // The second save must reach the cached reads of both CHILD and GRANDCHILD; a stale cache
        // would still give b and no days 9.
        save(TestData.CHILD, Map.of("mode", "a", "days", 9));

        assertEquals("a", cached(TestData.GRANDCHILD).get("mode"));
        assertEquals(9, cached(TestData.CHILD).get("days"));
    }

    @Test
    void aFieldLockedByASuperiorIsTakenFromThatSuperior() {
        save(TestData.ROOT, Map.of("mode", "a", "days", 1));
        save(TestData.CHILD, Map.of("mode", "b", "days", 2));
        // Locks days at ROOT directly in the table, then removes the app's cache so the next read
        // sees the lock.
        TestData.sql("UPDATE T_BAS_SYSPARAMETER SET FLOCKFIELDS = ? WHERE FORGID = ?", "{\"days\":true}", TestData.ROOT);
        new ParameterWriterServiceImpl().removeParameterCache(null, TestData.APP_ID);

        Map<String, Object> child = cached(TestData.CHILD);
        // CHILD keeps its own mode b but takes days 1 from ROOT instead of its own 2.
        assertEquals(1, child.get("days"));
        assertEquals("b", child.get("mode"));
        // The lock is also reported for GRANDCHILD, two levels below ROOT.
        assertEquals(Arrays.asList("days"), new ParameterHelperServiceImpl().getLockedParameter(
                lockQuery(TestData.GRANDCHILD)));
    }

    private static AppParam lockQuery(long orgId) {
        AppParam appParam = new AppParam(null, TestData.APP_ID, "15", orgId, 0L, 0L);
        // A lock lookup needs the form id and the param row id besides the org.
        appParam.setFormId(TestData.APP_FORM);
        appParam.setParamId("PAPP");
        return appParam;
    }

    @Test
    void severalOrgsAreReadAtOnce() {
        save(TestData.CHILD, Map.of("mode", "b"));
        // Asks for ROOT and GRANDCHILD together; both readers key their results by org id as a
        // string, 100000 and 100002.
        AppParam appParam = new AppParam(null, TestData.APP_ID, "15", Arrays.asList(TestData.ROOT, TestData.GRANDCHILD), 0L, 0L);

        Map<String, Map<String, Object>> fromDb = reader.loadBatchSystemParameterByBatchOrg(appParam);
        Map<String, Map<String, Object>> fromCache = reader.loadBatchSystemParameterByOrgFromCache(appParam);

        for (Map<String, Map<String, Object>> result : Arrays.asList(fromDb, fromCache)) {
            assertEquals("a", result.get("100000").get("mode"));
            assertEquals("b", result.get("100002").get("mode"));
        }
    }

    @Test
    void inNoOrgModeEveryOrgReadsTheRowOfOrgZero() {
        // In no-org mode the row is saved under org 0 and view type 0, yet a cached read for CHILD
        // with view type 15 still gets it.
        System.setProperty("param.noorg", "true");
        ParameterWriter.saveSystemParameter(new AppParam(null, TestData.APP_ID, "0", 0L, 0L, 0L),
                TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b")));

        assertEquals("b", cached(TestData.CHILD).get("mode"));
        assertEquals("b", reader.loadBatchSystemParameterByBatchOrg(
                new AppParam(null, TestData.APP_ID, "15", Arrays.asList(0L), 0L, 0L)).get("0").get("mode"));
    }

    @Test
    void anAppWithoutAPublishedFormHasNoParameter() {
        // An app with no published form yields null, not an empty map.
        assertNull(ParameterReader.loadSystemParameterFromCache(null, "NOAPP", "15", TestData.CHILD, 0L));
    }
}
