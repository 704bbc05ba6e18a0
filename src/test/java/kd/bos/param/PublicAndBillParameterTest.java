/*
 * Checks the public parameter, its small-key subset, bill parameters and bill-type parameters
 * through both the static reader and writer and the service implementations. Values are saved
 * either as the console's JSON, built by TestData.paramJson, or as plain maps. They are then read
 * back as data objects, maps or typed BillParam objects, so each test shows that a write through
 * one path is seen through the others.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.impl.ParameterWriterServiceImpl;

/** S2 public parameter, S3 bill and bill-type parameters. */
class PublicAndBillParameterTest {

    private final ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();
    private final ParameterWriterServiceImpl writer = new ParameterWriterServiceImpl();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void publicParameterShowsDefaultsThenWhatWasSaved() {
        // Before any save, the public parameter reads its form defaults, and aiserver is expected
        // to be an empty string.
        assertEquals("", reader.loadPublicParameterFromCache().get("aiserver"));

        // Saved as the public form's JSON; every argument other than the org view "0" is null or
        // zero.
        ParameterWriter.saveSystemParameter(null, null, "0", 0, 0,
                TestData.paramJson("bos_publicparametertpl", Map.of("aiserver", "http://localhost", "showcontent", "1,2")));

        assertEquals("http://localhost", reader.loadPublicParameterFromCache().get("aiserver"));
        // showcontent was saved as "1,2" yet is expected back as "1", both from the cached map and
        // from the data object.
        assertEquals("1", reader.loadPublicParameterFromCache().get("showcontent"));
        assertEquals("1", ParameterReader.getPublicParameter().getString("showcontent"));
    }

    @Test
    void smallKParameterKeepsOnlyItsThreeKeys() {
        // Four keys are passed, but only aiserver, aiappid and aiprivatekey are expected to be
        // stored; showcontent stays at its empty default.
        ParamOperationResult result = writer.saveSmallKParameter(Map.of("aiserver", "s", "aiappid", "a", "aiprivatekey", "k", "showcontent", "9"));

        assertTrue(result.isSuccess());
        DynamicObject stored = ParameterReader.getPublicParameter();
        assertEquals("s", stored.getString("aiserver"));
        assertEquals("k", stored.getString("aiprivatekey"));
        assertEquals("", stored.getString("showcontent"));
    }

    @Test
    void billParameterSavedAsJsonOrMapIsReadAsObjectAndBillParam() {
        // A bill parameter that was never saved already yields a data object with defaults, here
        // isviewbill false.
        assertEquals(false, ParameterReader.getBillParameter("test_bill").getBoolean("isviewbill"));

        ParameterWriter.saveBillParameter("test_bill", TestData.paramJson("bos_billparametertpl", Map.of("isviewbill", true, "maxreturndata", 500)));
        assertEquals(500, ParameterReader.getBillParameter("test_bill").getInt("maxreturndata"));

        // Saving a map is expected to change only the given keys: maxreturndata goes from 500 to
        // 800, while isviewbill stays true from the earlier JSON save.
        writer.saveBillParameter("test_bill", Map.of("maxreturndata", 800, "primaryfield", "billno", "pagesize", "30"));
        DynamicObject stored = ParameterReader.getBillParameter("test_bill");
        assertEquals(800, stored.getInt("maxreturndata"));
        assertTrue(stored.getBoolean("isviewbill"));

        // The typed BillParam places stored fields into groups: maxreturndata into the overall
        // settings and primaryfield into the mobile list F7 config.
        BillParam billParam = ParameterReader.loadBillParameterFormCache("test_bill");
        assertEquals(800, billParam.getOverallParam().getMaxReturnData());
        assertEquals("billno", billParam.getMobileListF7Config().getPrimaryField());
        assertEquals(800, reader.loadBillParameterObjectFromCache("test_bill").get("maxreturndata"));
    }

    @Test
    void billParamCarriesTheFuzzySearchRows() {
        DynamicObject data = ParameterReader.getBillParameter("test_bill");
        // Adds one row to the entryentity grid of the default bill parameter; this row describes
        // one field for fuzzy search.
        DynamicObject row = data.getDynamicObjectCollection("entryentity").addNew();
        row.set("fieldid", "billno");
        row.set("fieldname", "No.");
        row.set("fieldwidth", new BigDecimal("80"));
        row.set("issearch", true);
        row.set("iscombolistshow", true);
        ParameterWriter.saveBillParameter("test_bill", TestData.json(data));

        BillParam billParam = ParameterHelper.getBillParam("test_bill");

        // The row's issearch flag makes billno a search field, and its iscombolistshow flag makes
        // it a combo list column with width 80 read as 80f. No page size is set, so 20 is
        // expected.
        assertEquals(List.of("billno"), billParam.getFuzzySearch().getSearchFields());
        assertEquals(80f, billParam.getFuzzySearch().getComboListFields().get(0).getWidth());
        assertEquals(20, billParam.getFuzzySearch().getPageSize());
    }

    @Test
    void aFormWithoutBillParameterHasNone() {
        // A form whose metadata has no bill parameter yields null, not an empty object.
        assertNull(ParameterReader.getBillParameter("test_useroption"));
    }

    @Test
    void billTypeParameterIsSavedPerBillType() {
        // Bill type 0 yields null, while an unsaved type such as 7 yields the form's defaults.
        assertNull(reader.getBillTypeParameter("test_bill", "test_billtypeparam", 0L));
        assertFalse(reader.getBillTypeParameter("test_bill", "test_billtypeparam", 7L).getBoolean("autoaudit"));

        writer.saveBillTypeParameter("test_bill", 7L, TestData.paramJson("test_billtypeparam", Map.of("autoaudit", true)));

        assertTrue(reader.getBillTypeParameter("test_bill", "test_billtypeparam", 7L).getBoolean("autoaudit"));
        // The save was for type 7 only, so type 8 of the same bill keeps the default false.
        assertFalse(reader.getBillTypeParameter("test_bill", "test_billtypeparam", 8L).getBoolean("autoaudit"));
    }
}
