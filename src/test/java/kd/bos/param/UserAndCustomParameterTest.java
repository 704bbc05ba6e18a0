/*
 * Checks per-user storage through the helper and reader services. User options and list options
 * are saved as form JSON per user, bill and extend key; free key/value user parameters are saved,
 * read and deleted through a SQL filter. Custom parameters are read from group rows and from app
 * rows. User 9 has nothing saved until a test saves it, and reads for user 10 show that saved
 * values stay with their user.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.impl.ParameterHelperServiceImpl;
import kd.bos.dataentity.SqlParameter;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** S4 user and list options, user key/value parameters; S5 group and app custom parameters. */
class UserAndCustomParameterTest {

    private static final long USER = 9L;

    private final ParameterHelperServiceImpl helper = new ParameterHelperServiceImpl();
    private final ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void userOptionIsSavedAndReadPerUserAndExtend() {
        // Before any save, the option form's default of 20 rows is returned.
        assertEquals(20, helper.getUserOption(USER, "test_bill").getInt("pagerows"));

        // The null extend and "mobile" are kept apart for the same user and bill: 50 and 10.
        helper.saveUserOption(USER, "test_bill", null, TestData.paramJson("test_useroption", Map.of("pagerows", 50)));
        helper.saveUserOption(USER, "test_bill", "mobile", TestData.paramJson("test_useroption", Map.of("pagerows", 10)));

        assertEquals(50, helper.getUserOption(USER, "test_bill").getInt("pagerows"));
        assertEquals(10, helper.getUserOption(USER, "test_bill", "mobile", "pagerows"));
        // User 10 saved nothing, so it reads the default 20.
        assertEquals(20, helper.getUserOption(USER + 1, "test_bill").getInt("pagerows"));
    }

    @Test
    void listOptionIsKeptApartFromTheUserOption() {
        helper.saveListOption(USER, "test_bill", "grid", TestData.paramJson("test_useroption", Map.of("showtree", true)));

        assertEquals(true, helper.getListOption(USER, "test_bill", "test_useroption", "grid", "showtree"));
        // The user option with the same user, bill and extend does not see the list option's true.
        assertEquals(false, helper.getUserOption(USER, "test_bill", "grid", "showtree"));
        assertTrue(reader.isExistListOptionParameter(USER, "test_bill", "test_useroption", "grid"));
        // Existence depends on the extend, and only grid was saved.
        assertFalse(reader.isExistListOptionParameter(USER, "test_bill", "test_useroption", "other"));
    }

    @Test
    void userKeyValueIsSavedReadAndDeleted() {
        helper.saveUserCustParameter(USER, "test_bill", "lastorg", "100001");
        assertEquals("100001", helper.getUserCustParameter(USER, "test_bill", "lastorg"));
        // After the second save for the same key, the newer value is what reads back.
        helper.saveUserCustParameter(USER, "test_bill", "lastorg", "100002");
        assertEquals("100002", helper.getUserCustParameter(USER, "test_bill", "lastorg"));

        // Although this filter names the user and the key, the value is expected to survive this
        // delete, in which the key is a literal rather than a bound parameter.
        helper.deleteUserCustParameter("FUSERID = ? AND FEXTEND = 'lastorg'", new SqlParameter[]{
            new SqlParameter(Types.BIGINT, USER)});
        assertEquals("100002", helper.getUserCustParameter(USER, "test_bill", "lastorg"));

        // With both conditions bound, the row is deleted and the read falls back to an empty
        // string.
        helper.deleteUserCustParameter("FUSERID = ? AND FEXTEND = ?", new SqlParameter[]{
            new SqlParameter(Types.BIGINT, USER), new SqlParameter(Types.VARCHAR, "lastorg")});
        assertEquals("", helper.getUserCustParameter(USER, "test_bill", "lastorg"));
        // An empty filter is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> helper.deleteUserCustParameter("", new SqlParameter[0]));
    }

    @Test
    void groupAndAppCustomParametersComeFromTheirRows() {
        // Group grp (id 1) owns k1 and k2, while k3 belongs to group 0 and must not appear.
        TestData.sql("INSERT INTO T_BAS_SYSPARAMGROUP (FID, FNUMBER, FNAME) VALUES (1, 'grp', 'Group')");
        TestData.sql("INSERT INTO T_BAS_CUSTOMPARAM (FID, FKEY, FVALUE, FGROUPID) VALUES (1, 'k1', 'v1', 1), (2, 'k2', 'v2', 1), (3, 'k3', 'v3', 0)");
        // The app id is bound as a parameter; the row of app OTHER must not appear.
        TestData.sql("INSERT INTO T_BAS_CUSTOMPARAM_APP (FID, FKEY, FVALUE, FAPPID) VALUES (1, 'a1', 'x', ?), (2, 'a2', 'y', 'OTHER')", TestData.APP_ID);
        CustomParam group = new CustomParam();
        group.setGroupNumber("grp");
        CustomParam oneKey = new CustomParam();
        oneKey.setGroupNumber("grp");
        // A search key set narrows the group's map to the named keys, so only k2 is expected.
        oneKey.setSearchKeySet(Set.of("k2"));

        assertEquals(Map.of("k1", "v1", "k2", "v2"), reader.loadCustomParameterFromCache(group));
        assertEquals(Map.of("k2", "v2"), reader.loadCustomParameterFromCache(oneKey));
        assertEquals(Map.of("a1", "x"), reader.loadAppCustomParameterFromCache(new AppCustomParam(TestData.APP_ID)));
    }
}
