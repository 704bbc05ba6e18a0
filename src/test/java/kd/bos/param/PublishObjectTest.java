/*
 * Checks how published parameter forms are looked up in the console table: the rows TestData seeds
 * (PAPP for the app form, PPUB for the public form) and two rows a test adds for app OTHER. Also
 * checks that the account book ids saved with an org's app parameter can be found again.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** S6: which parameter form is published for an app or the public node, and the books stored for an org. */
class PublishObjectTest {

    private final ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void publishedFormsAreFoundByAppAndByForm() {
        // POLD is disabled (FENABLED '0') and PBOOK is enabled with books on. Both share subsystem
        // fi/gl, so only PBOOK is expected to be listed and resolved.
        TestData.sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED, FSUBSYSTEM) VALUES "
                + "('POLD', 'test_oldparam', ' ', 'OTHER', '1', '0', 'fi/gl'), ('PBOOK', 'test_bookparam', ' ', 'OTHER', '1', '1', 'fi/gl')");

        ParamPublishObject app = ParameterReader.getParameterObject(null, TestData.APP_ID);
        assertEquals("PAPP", app.getId());
        assertEquals(TestData.APP_FORM, app.getFormId());
        // With neither cloud nor app given, the public form's console row is returned.
        assertEquals("bos_publicparametertpl", ParameterReader.getParameterObject(null, null).getFormId());
        assertEquals("PPUB", reader.getPublicObject("bos_publicparametertpl").getId());

        List<ParamPublishObject> others = ParameterReader.getParameterObjects("", "OTHER");
        assertEquals(1, others.size());
        assertTrue(others.get(0).isActBookEnable());
        assertEquals("test_bookparam", reader.getParameterFormId("fi/gl"));
        // A null subsystem gives null.
        assertNull(reader.getParameterFormId(null));
        assertEquals("OTHER", reader.getParameterObjByFormId("test_bookparam").getAppId());
        // An app with no console row gives null.
        assertNull(ParameterReader.getParameterObject(null, "NOAPP"));
    }

    @Test
    void booksStoredForAnOrgAreFound() {
        // The trailing 11 and 12 are the ids the map asserted below expects under FACCTBOOKID and
        // FACCTINGBOOKID.
        ParameterWriter.saveSystemParameter(new AppParam(null, TestData.APP_ID, "15", TestData.CHILD, 11L, 12L),
                TestData.paramJson(TestData.APP_FORM, Map.of("mode", "b")));

        assertEquals(11L, ParameterReader.queryAcctBookId(null, TestData.APP_ID, "15", TestData.CHILD));
        // The 0 passed as the second book does not stop the stored 12 from being returned.
        Map<String, Long> books = ParameterReader.queryAcctBook(new AppParam(null, TestData.APP_ID, "15", TestData.CHILD, 11L, 0L));
        assertEquals(Map.of("FACCTBOOKID", 11L, "FACCTINGBOOKID", 12L), books);
        // The root has no saved row, so its book id is null and is not inherited from the child.
        assertNull(ParameterReader.queryAcctBookId(null, TestData.APP_ID, "15", TestData.ROOT));
        // PAPP was seeded with FACCTBOOKENABLED '0', so the app's form is not book-enabled.
        assertFalse(ParameterReader.getParameterObject(null, TestData.APP_ID).isActBookEnable());
    }
}
