/*
 * Checks that cached parameter reads stay stale until the app's cache is removed, that
 * ParameterLog prints only once the PARAMETER_LOG_INFO switch is on, and that ParamOpLogUtils logs
 * an operation under the app's id when given testapp.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.param.AppParam;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.param.impl.ParameterWriterServiceImpl;

/** S8: cache removal, the parameter log switch and the operation log. */
class CacheAndLogTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void afterCacheRemovalTheReadComesFromTheDatabase() {
        ParameterWriter.saveSystemParameter(new AppParam(null, TestData.APP_ID, "15", TestData.CHILD, 0L, 0L),
                TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b")));
        assertEquals("b", ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.CHILD, 0L).get("mode"));
        // Overwrites the stored data directly, so the row now holds only remark db and no longer
        // holds mode b.
        TestData.sql("UPDATE T_BAS_SYSPARAMETER SET FDATA = ?", TestData.paramJson(TestData.APP_FORM, Map.of("remark", "db")));

        // The cached read still shows b, proving the cache was not refreshed by the table update.
        assertEquals("b", ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.CHILD, 0L).get("mode"));
        new ParameterWriterServiceImpl().removeParameterCache(null, TestData.APP_ID);

        Map<String, Object> fresh = ParameterReader.loadSystemParameterFromCache(null, TestData.APP_ID, "15", TestData.CHILD, 0L);
        // After removal the read comes from the rewritten row: mode falls back to the default a
        // and remark is db.
        assertEquals("a", fresh.get("mode"));
        assertEquals("db", fresh.get("remark"));
    }

    @Test
    void parameterLogWritesOnlyWhenTheTenantSwitchIsOn() {
        // Sets the level to info so that only the tenant switch decides whether the message
        // prints.
        System.setProperty("param.log.level", "info");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Captures System.err in UTF-8; the finally block restores it and clears both
            // properties even if logging throws.
            System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
            ParameterLog.info("silent message");
            System.setProperty("PARAMETER_LOG_INFO", "true");
            ParameterLog.info("loud message");
        } finally {
            System.setErr(err);
            System.clearProperty("PARAMETER_LOG_INFO");
            System.clearProperty("param.log.level");
        }
        String text = out.toString(StandardCharsets.UTF_8);
        assertFalse(text.contains("silent message"));
        assertTrue(text.contains("loud message"));
    }

    @Test
    void operationLogRecordsTheAppByItsId() {
        // Passes testapp; the log entry must carry the resolved app id instead.
        ParamOpLogUtils.addLog("testapp", TestData.APP_FORM, "save", "mode=b");

        List<AppLogInfo> logs = LogServiceImpl.getLogs();
        // The entry just added is the last one in the shared log list.
        OpLogAppInfo last = (OpLogAppInfo) logs.get(logs.size() - 1);
        assertEquals(TestData.APP_ID, last.getBizAppID());
        assertEquals(TestData.APP_FORM, last.getBizObjID());
        assertEquals("save", last.getOpKey());
        assertEquals("mode=b", last.getKeyWord());
    }
}
