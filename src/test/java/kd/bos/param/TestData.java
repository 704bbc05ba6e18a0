/*
 * Provides the shared fixture and SQL and JSON helpers for the parameter tests. reset() clears
 * every cache and empties the listed tables, then reseeds the org tree in two views, one cloud
 * with one app, and the console rows for the app and public forms. sql() lets a test add its own
 * rows, and paramJson or json produce parameter data as the console stores it. Call reset() before
 * each test; tables it does not reseed, such as bill, user or custom parameters, start empty.
 */
package kd.bos.param;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/**
 * Test data: an org tree 100000 > 100001 > 100002 in the views "01" and "15", the app TESTAPPID
 * (org function "15", in the cloud CLOUD1) whose parameter form is test_appparam, and the public parameter form.
 */
public final class TestData {

    public static final String APP_ID = "TESTAPPID";
    public static final String APP_FORM = "test_appparam";
    /**
     * These ids must match the FID values written into the inserts of reset().
     */
    public static final long ROOT = 100000L;
    public static final long CHILD = 100001L;
    public static final long GRANDCHILD = 100002L;

    private TestData() {
    }

    /** Empties the caches and the parameter tables, and seeds the host rows again. */
    public static void reset() {
        // Clearing the caches means no value cached by an earlier test can outlive the rows it was
        // read from.
        CacheFactory.clearAll();
        // A table missing from this list keeps its rows from one test to the next.
        for (String table : new String[]{"T_BAS_SYSPARAMETER", "T_BAS_SYSPARACONSOLE", "T_BAS_BILLPARAMETER", "T_BAS_BILLTYPEPARAMETER",
                "T_BAS_USERPARAMETER", "T_BAS_CUSTOMPARAM", "T_BAS_CUSTOMPARAM_APP", "T_BAS_SYSPARAMGROUP", "T_ORG_ORG",
                "T_ORG_VIEWSCHEMA", "T_ORG_STRUCTURE", "T_META_BIZAPP", "T_META_BIZCLOUD", "T_BD_ACCOUNTBOOKSTYPE",
                "T_BD_ACCOUNTBOOKS", "T_BAS_USERCONFIG", "T_META_MAINENTITYINFO", "T_META_MAINENTITYINFO_L", "T_META_ENTITY", "T_SVC_PARAMCOPY",
                "T_SVC_PARAMCOPY_TORG", "T_SVC_PARAMCOPY_APP", "T_SVC_PARAMCOPY_DETAIL", "T_SVC_PARAMCOPY_RES", "T_SVC_PARAMCOPY_RES_TORG"}) {
            sql("DELETE FROM " + table);
        }
        // View ids 1 and 15 have the numbers "01" and "15"; the tests look views up by number
        // "15".
        sql("INSERT INTO T_ORG_VIEWSCHEMA (FID, FNUMBER, FNAME) VALUES (1, '01', 'admin'), (15, '15', 'finance')");
        sql("INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME) VALUES (100000, 'root', 'Root'), (100001, 'child', 'Child'), (100002, 'grand', 'Grandchild')");
        // Structure ids run from 1 to 6 because id keeps counting across both passes: 1 to 3 for
        // view 1 and 4 to 6 for view 15.
        long id = 1;
        for (long view : new long[]{1, 15}) {
            // Parent 0 marks the root. FLONGNUMBER joins org numbers with "!" from the root down,
            // and FSORTCODE orders the rows 1, 2, 3.
            sql("INSERT INTO T_ORG_STRUCTURE (FID, FORGID, FPARENTID, FVIEWID, FISLEAF, FLONGNUMBER, FSORTCODE) VALUES "
                    + "(" + id++ + ", 100000, 0, " + view + ", '0', 'root', '1'), "
                    + "(" + id++ + ", 100001, 100000, " + view + ", '0', 'root!child', '2'), "
                    + "(" + id++ + ", 100002, 100001, " + view + ", '1', 'root!child!grand', '3')");
        }
        sql("INSERT INTO T_META_BIZCLOUD (FID, FNUMBER, FNAME) VALUES ('CLOUD1', 'fi', 'Finance')");
        sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FORGFUNC, FBIZCLOUDID) VALUES ('" + APP_ID + "', 'testapp', 'Test app', '15', 'CLOUD1')");
        // Both console rows are enabled and have FACCTBOOKENABLED '0', which PublishObjectTest
        // relies on for PAPP.
        sql("INSERT INTO T_BAS_SYSPARACONSOLE (FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED, FENABLED) VALUES "
                + "('PAPP', '" + APP_FORM + "', ' ', '" + APP_ID + "', '0', '1'), ('PPUB', 'bos_publicparametertpl', ' ', ' ', '0', '1')");
    }

    /** Flat orgs: the org type custom parameter of its group is 1. */
    public static void flatOrgs() {
        // Uses group id 9 and row id 91, unlike the ids OrgHelperTest inserts by hand, but the
        // same key AppParam_OrgType with value 1.
        sql("INSERT INTO T_BAS_SYSPARAMGROUP (FID, FNUMBER, FNAME, FPARAMFORMID, FSORT, FSTATUS) VALUES (9, 'kd_svc_customerparam', 'Org type', 'bos_customparam_view', 9, 'B')");
        sql("INSERT INTO T_BAS_CUSTOMPARAM (FID, FKEY, FVALUE, FGROUPID) VALUES (91, 'AppParam_OrgType', '1', 9)");
    }

    /**
     * Each value is bound, in order, to one ? placeholder, so the number of values must match the
     * placeholders; with no values the SQL runs as written. Statements go to the base route.
     */
    public static void sql(String sql, Object... values) {
        SqlParameter[] params = new SqlParameter[values.length];
        for (int i = 0; i < values.length; i++) {
            params[i] = kd.bos.orm.ORM.parameter(values[i]);
        }
        DB.execute(DBRoute.base, sql, params);
    }

    /** The JSON the console stores for a parameter form with the given values. */
    public static String paramJson(String formId, Map<String, Object> values) {
        // Each key is set as a property of a new data object of the form's type, so the keys name
        // that form's fields.
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        values.forEach(data::set);
        return json(data);
    }

    /** The JSON the console stores for a parameter object. */
    public static String json(DynamicObject data) {
        ParamDcBinder binder = new ParamDcBinder(data.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setSerializeComplexProperty(false);
        return serializer.serializeToString(data, null);
    }
}
