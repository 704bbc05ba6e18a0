/*
 * Persists parameter data as JSON text in the system, bill, bill-type and user parameter tables,
 * then evicts the matching caches. Most save methods follow one pattern: build a SqlParameter list
 * from the row's identifying columns and check whether a matching row exists. If it does, they
 * prepend FDATA and run an UPDATE whose WHERE placeholders follow in the same order; if not, they
 * append FDATA and run an INSERT whose column order matches the list. The Map-based bill and
 * small-K methods first fill a DynamicObject, serialize it to JSON and pass it to the static
 * ParameterWriter entry points. The only shared member is a static reader used to resolve the
 * parameter publish object.
 */
package kd.bos.param.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterLocalCache;
import kd.bos.param.ParameterLog;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.param.constant.UserParaType;
import kd.bos.param.service.IParameterWriterService;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;

/**
 * 参数中心写操作实现类
 *
 */
public class ParameterWriterServiceImpl implements IParameterWriterService {

    /**
     * These constants are the names given to each SqlParameter, a colon-prefixed column name; the
     * numeric type codes used with them follow java.sql.Types (12 VARCHAR, -5 BIGINT, 1 CHAR, 16
     * BOOLEAN).
     */
    private static final String FID = ":FID";

    private static final String FORGID = ":FORGID";

    private static final String FVIEWTYPEID = ":FVIEWTYPEID";

    private static final String FACCTBOOKID = ":FACCTBOOKID";

    private static final String FACCTINGBOOKID = ":FACCTINGBOOKID";

    private static final String FPARAMID = ":FPARAMID";

    private static final String FSUBSYSTEM = ":FSUBSYSTEM";

    private static final String FDATA = ":FDATA";

    private static final String FFORMID = ":FFORMID";

    private static final String FBILLTYPEID = ":FBILLTYPEID";

    private static final String FUSERID = ":FUSERID";

    private static final String FEXTEND = ":FEXTEND";

    private static final String FISLISTOPTION = ":FISLISTOPTION";

    /**
     * Entity type used to create an empty bill parameter object when a form has none stored yet.
     */
    private static final String BOS_BILL_PARAMETER_TPL = "bos_billparametertpl";

    /**
     * Logs under the ParameterWriter category rather than this class.
     */
    private static final Log logger = LogFactory.getLog(ParameterWriter.class);

    /**
     * Whitelist for saveSmallKParameter: input map entries with any other key are dropped.
     */
    private static final String[] keys = {"aiserver", "aiappid", "aiprivatekey"};

    /**
     * Used only to resolve the ParamPublishObject whose id becomes FPARAMID.
     */
    private static final ParameterReaderServiceImpl parameterReaderService = new ParameterReaderServiceImpl();

    /**
     * Delegates to the AppParam overload, so lookup, write and cache eviction are the same as
     * there.
     */
    @Override
    public void saveSystemParameter(String cloudId, String appId, String viewType, long orgId, long acctBookId, String jsonData) {
        //此接口没有核算账簿参数，默认设置为0
        AppParam appParam = new AppParam(cloudId, appId, viewType, orgId, acctBookId, 0L);
        saveSystemParameter(appParam,jsonData);
    }

    /**
     * Upserts one T_BAS_SYSPARAMETER row for the scope in the AppParam: cloud only, app only, or
     * neither (system level, resolved through a form id). A null AppParam is logged and ignored.
     * After the write, the parameter cache for that scope and every product-setting cache are
     * cleared.
     */
    @Override
    public void saveSystemParameter(AppParam appParam, String jsonData) {
        if(null==appParam){
            ParameterLog.info("ParameterWriterService.saveSystemParameter，appParam=null");
            return;
        }
        // 通过序列化再反序列化复制一份参数对象
        appParam = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(appParam), AppParam.class);
        List<SqlParameter> params = new ArrayList<>(10);
        String cloudId = appParam.getCloudId();
        String appId = appParam.getAppId();
        // isSysParam may set a default formId on its argument; because appParam was replaced with
        // a copy above, the caller's object is left unchanged.
        boolean isSysParam =  isSysParam(appParam);
        ParamPublishObject param;
        // System-level parameters are resolved by form id and the others by cloud and app id;
        // param.getId() keys the row through FPARAMID.
        if(isSysParam){
            param = parameterReaderService.getPublicObject(appParam.getFormId());
        }else {
            param = parameterReaderService.getParameterObject(cloudId, appId);
        }
        StringBuilder sb = new StringBuilder("SELECT FID FROM T_BAS_SYSPARAMETER WHERE FPARAMID=? ");
        params.add(new SqlParameter(FPARAMID, 12, param.getId()));
        long orgId = appParam.getOrgId();
        String viewType = appParam.getViewType();
        long acctBookId = appParam.getActBookId();
        long acctingBookId = appParam.getAcctingBookId();
        // Cloud-level and app-level rows are matched on all four dimension columns; the two
        // branches build the same clause.
        if (StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId)) { // 云级
            sb.append("AND FORGID=? AND FVIEWTYPEID=? AND FACCTBOOKID=? AND FACCTINGBOOKID=?");
            params.add(new SqlParameter(FORGID, -5, orgId));
            params.add(new SqlParameter(FVIEWTYPEID, 12, viewType));
            params.add(new SqlParameter(FACCTBOOKID, -5, acctBookId));
            params.add(new SqlParameter(FACCTINGBOOKID, -5, acctingBookId));
        } else if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) { // 应用级
            sb.append("AND FORGID=? AND FVIEWTYPEID=? AND FACCTBOOKID=? AND FACCTINGBOOKID=?");
            params.add(new SqlParameter(FORGID, -5, orgId));
            params.add(new SqlParameter(FVIEWTYPEID, 12, viewType));
            params.add(new SqlParameter(FACCTBOOKID, -5, acctBookId));
            params.add(new SqlParameter(FACCTINGBOOKID, -5, acctingBookId));
        } else { //系统级
            // System level adds no dimension filter, so the lookup matches any row with this
            // FPARAMID. The dimensions written are then forced to 0 and "0", whatever the AppParam
            // held.
            orgId = 0L;
            viewType = "0";
            acctBookId = 0L;
            acctingBookId = 0L;
        }
        DynamicObjectCollection existData = SingleORM.query(null, sb.toString(), params.toArray(new SqlParameter[params.size()]));
        // The same list is reused for the write statement, so it must be emptied first.
        params.clear();
        if (existData != null && !existData.isEmpty()) {
            // Only the first matching row is updated, by its FID; the data and both book ids are
            // overwritten, while org and view type are kept.
            String sql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ?, FACCTBOOKID = ?, FACCTINGBOOKID = ? WHERE FID = ? ";
            params.add(new SqlParameter(FDATA, 12, jsonData));
            params.add(new SqlParameter(FACCTBOOKID, -5, acctBookId));
            params.add(new SqlParameter(FACCTINGBOOKID, -5, acctingBookId));
            params.add(new SqlParameter(FID, 12, existData.get(0).get(0)));
            // FDATA sits at index 0, so the update log below starts at index 1 and leaves the JSON
            // out.
            ParameterUtils.saveOrUpdateParam(params, sql, true);
            // 参数数据可能含密钥，不写入日志
            ParameterLog.info("ParameterWriter.saveSystemParameter update, params:"+SerializationUtils.toJsonString(params.subList(1, params.size()))+", sql:"+sql);
        } else {
            String sql = "INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID, FDATA) VALUES (?, ?, ?, ?, ?, ?, ?)";
            // A new row gets a fresh Uuid16 string as its FID.
            params.add(new SqlParameter(FID, 12, Uuid16.create().toString()));
            params.add(new SqlParameter(FPARAMID, 12, param.getId()));
            params.add(new SqlParameter(FORGID, 12, orgId));
            params.add(new SqlParameter(FVIEWTYPEID, 12, viewType));
            params.add(new SqlParameter(FACCTBOOKID, -5, acctBookId));
            params.add(new SqlParameter(FACCTINGBOOKID, -5, acctingBookId));
            // FDATA is added last so the insert log can drop it with subList(0, size - 1).
            params.add(new SqlParameter(FDATA, 12, jsonData));
            // 参数数据可能含密钥，不写入日志
            ParameterLog.info("ParameterWriter.saveSystemParameter insert, params:"+SerializationUtils.toJsonString(params.subList(0, params.size() - 1))+", sql:"+sql);
            ParameterUtils.saveOrUpdateParam(params, sql, false);
        }
        logger.info("应用参数保存时，清除参数缓存，cloudId="+cloudId+ ", AppId="+appId);
        //删除缓存
        if(isSysParam){
            // System-level entries are cached per form id, so eviction needs the form id as well.
            ParameterCache.removeParameter(cloudId, appId,appParam.getFormId());
        }else {
            ParameterCache.removeParameter(cloudId, appId);
        }
        //清除产品设置缓存
        ICoreProductSettingService settingService = ServiceFactory.getService(ICoreProductSettingService.class);
        // Clears every product-setting cache, not only the one for this scope.
        settingService.clearAllCache();
    }

    /**
     * Treats a scope with blank cloudId and appId as system level. In that case it fills a blank
     * formId with the public parameter template, so it changes its argument.
     */
    private static boolean isSysParam(AppParam appParam) {
        String cloudId = appParam.getCloudId();
        String appId = appParam.getAppId();
        boolean isSysParam = StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId);
        if(isSysParam && StringUtils.isBlank(appParam.getFormId())){
            appParam.setFormId("bos_publicparametertpl");
        }
        return isSysParam;
    }

    /**
     * Older upsert keyed by org, view type, account book and subsystem; it does not set FPARAMID
     * or FID and evicts no cache. FDATA is inserted at index 0 for the UPDATE so it binds to the
     * SET placeholder, and appended for the INSERT to match the last column.
     */
    @Deprecated
    @Override
    public void saveSystemParameter(String viewType, long orgId, long acctBookId, String subSystem, String jsonData) {
        String sql = "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID=? AND FVIEWTYPEID=? AND FACCTBOOKID=? AND FSUBSYSTEM=?";

        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(FORGID, -5, orgId));
        params.add(new SqlParameter(FVIEWTYPEID, 12, viewType));
        params.add(new SqlParameter(FACCTBOOKID, -5, acctBookId));
        params.add(new SqlParameter(FSUBSYSTEM, 12, subSystem));

        DynamicObjectCollection existData = SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (existData != null && !existData.isEmpty()) {
            sql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FORGID=? AND FVIEWTYPEID=? AND FACCTBOOKID=? AND FSUBSYSTEM=? ";
            params.add(0, new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, true);
        } else {
            sql = "INSERT INTO T_BAS_SYSPARAMETER (FORGID, FVIEWTYPEID, FACCTBOOKID, FSUBSYSTEM, FDATA) VALUES (?, ?, ?, ?, ?)";
            params.add(new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, false);
        }
    }

    /**
     * Same as the overload above, but without the view type in the key and in the insert.
     */
    @Deprecated
    @Override
    public void saveSystemParameter(long orgId, long acctBookId, String subSystem, String jsonData) {
        String sql = "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID=? AND FACCTBOOKID=? AND FSUBSYSTEM=?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(FORGID, -5, orgId));
        params.add(new SqlParameter(FACCTBOOKID, -5, acctBookId));
        params.add(new SqlParameter(FSUBSYSTEM, 12, subSystem));

        DynamicObjectCollection existData = SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (existData != null && !existData.isEmpty()) {
            sql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FORGID=? AND FACCTBOOKID=? AND FSUBSYSTEM=? ";
            params.add(0, new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, true);
        } else {
            sql = "INSERT INTO T_BAS_SYSPARAMETER (FORGID, FACCTBOOKID, FSUBSYSTEM, FDATA) VALUES (?, ?, ?, ?)";
            params.add(new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, false);
        }
    }

    /**
     * Uses UPDATE only when count(*) is non-zero; a null or empty result counts as absent and
     * leads to an INSERT. Afterward both the local and the shared bill cache for the form are
     * evicted.
     */
    @Override
    public void saveBillParameter(String formId, String jsonData) {
        String sql = "SELECT count(*) FROM T_BAS_BILLPARAMETER WHERE FFORMID=?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(FFORMID, 12, formId));

        DynamicObjectCollection count = SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (count != null && !count.isEmpty() && count.get(0).getLong(0) != 0) {
            sql = "UPDATE T_BAS_BILLPARAMETER SET FDATA = ? WHERE FFORMID=?";
            params.add(0, new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, true);
        } else {
            sql = "INSERT INTO T_BAS_BILLPARAMETER (FFORMID, FDATA) VALUES (?, ?)";
            params.add(new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, false);
        }
        ParameterLocalCache.removeBillParameter(formId);
        ParameterCache.removeBillParamCache(formId);
    }

    /**
     * Merges values into the form's current bill parameter object and saves the whole object as
     * JSON. It returns without effect when formId is blank, the map is null, or the form's entity
     * type has no bill parameter.
     */
    @Override
    public void saveBillParameter(String formId, Map<String, Object> params) {
        // 单据ID及参数存在判断
        if (StringUtils.isBlank(formId) || params == null)
            return;
        BillEntityType formDt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        if (formDt.getBillParameter() == null) {
            return;
        }
        DynamicObject dataEntity = ParameterReader.getBillParameter(formId);
        // With no stored parameter, values are set on a fresh template object, so fields not in
        // the map keep that type's defaults.
        if (dataEntity == null) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(BOS_BILL_PARAMETER_TPL);
            dataEntity = new DynamicObject(dt);
        }
        ParamDcBinder binder = new ParamDcBinder(dataEntity.getDynamicObjectType());
        // Non-database properties and default values are both serialized, so the stored JSON holds
        // every field, not only the ones changed.
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // 设置参数
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Each key must name a property of the entity type; values are set exactly as given.
            dataEntity.set(key, value);
        }
        // 保存参数
        String jsonString = jser.serializeToString(dataEntity, null);
        // The JSON is written through the static ParameterWriter entry point.
        ParameterWriter.saveBillParameter(formId, jsonString);
    }

    /**
     * Maps the boolean onto UserParaType: true selects LIST and false selects DEFAULT.
     */
    @Override
    public void saveUserOptionParameter(long userId, String formId, String extend, String jsonData, boolean isListOption) {
        // 兼容原方法，调用新方法实现参数存储
        saveUserOptionParameter(userId, formId, extend, isListOption ? UserParaType.LIST : UserParaType.DEFAULT,
                jsonData);
    }

    /**
     * Upserts one user option row keyed by user, form, extend and parameter type. The existence
     * check runs before the transaction, and the write runs in its own new transaction on the
     * basedata route.
     */
    @Override
    public void saveUserOptionParameter(long userId, String bizFormId, String extend, UserParaType paraType,
            String jsonData) {
        String sql = "SELECT count(*) FROM T_BAS_USERPARAMETER WHERE FUSERID=? AND FFORMID=? AND FEXTEND=? AND FISLISTOPTION=?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(FUSERID, -5, userId));
        params.add(new SqlParameter(FFORMID, 12, bizFormId));
        // A null extend is stored as a single space, but the cache key below uses an empty string
        // for any blank extend; for example, _Type_ "x" with a null extend gives the key "x.".
        params.add(new SqlParameter(FEXTEND, 12, extend == null ? " " : extend));
        // The type value is bound as CHAR (code 1).
        params.add(new SqlParameter(FISLISTOPTION, 1, paraType.getValue()));

        DynamicObjectCollection count = SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        try (TXHandle tx = TX.requiresNew()) {
            if (count != null && !count.isEmpty() && count.get(0).getLong(0) != 0) {
                sql = "UPDATE T_BAS_USERPARAMETER SET FDATA = ? WHERE FUSERID = ? AND FFORMID=? AND FEXTEND=? AND FISLISTOPTION=? ";
                params.add(0, new SqlParameter(FDATA, 12, jsonData));
                DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
            } else {
                sql = "INSERT INTO T_BAS_USERPARAMETER (FUSERID, FFORMID, FEXTEND, FISLISTOPTION, FDATA) VALUES (?, ?, ?, ?, ?)";
                params.add(new SqlParameter(FDATA, 12, jsonData));
                DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
            }
        }

        // 移除参数缓存
        if (StringUtils.isNotEmpty(jsonData)) {
            // The cache key comes from the _Type_ entry of the saved JSON; when jsonData is empty
            // or has no _Type_, no cache entry is evicted.
            Map<String, Object> data = SerializationUtils.fromJsonString(jsonData, Map.class);
            if (data.get("_Type_") != null) {
                String paramFormId = data.get("_Type_").toString();
                ParameterCache.removeUserParamCache(bizFormId, userId, paraType,
                        paramFormId + "." + (StringUtils.isBlank(extend) ? "" : extend));
            }
        }

    }

    /**
     * Upserts a free-form user value in T_BAS_USERPARAMETER, with paramKey in FEXTEND and
     * FISLISTOPTION false. A blank formId or paramKey is stored as a single space. Runs on the
     * base route, unlike the option method, which uses basedata.
     */
    @Override
    public void saveUserCustParameter(long userId, String formId, String paramKey, String paramValue) {
        String sql = "SELECT count(*) FROM T_BAS_USERPARAMETER WHERE FUSERID=? AND FFORMID=? AND FEXTEND=? AND FISLISTOPTION=?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(FUSERID, -5, userId));
        params.add(new SqlParameter(FFORMID, 12, StringUtils.isBlank(formId) ? " " : formId));
        params.add(new SqlParameter(FEXTEND, 12, StringUtils.isBlank(paramKey) ? " " : paramKey));
        params.add(new SqlParameter(FISLISTOPTION, 16, Boolean.FALSE));

        // Reads count(*) from the first row; a result with no rows counts as absent.
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            public Boolean handle(final ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getLong(1) > 0;
                }
                return false;
            }
        };
        Boolean exist = DB.query(DBRoute.base, sql, params.toArray(new SqlParameter[params.size()]), action);
        // The write runs in its own new transaction. Cache eviction afterward uses the caller's
        // formId and paramKey, not the values with spaces substituted.
        try (TXHandle tx = TX.requiresNew()) {
            if (!exist) {
                sql = "INSERT INTO T_BAS_USERPARAMETER (FUSERID, FFORMID, FEXTEND, FISLISTOPTION, FDATA) VALUES (?, ?, ?, ?, ?)";
                params.add(new SqlParameter(FDATA, 12, paramValue));
                DB.execute(DBRoute.base, sql, params.toArray(new SqlParameter[params.size()]));
            } else {
                sql = "UPDATE T_BAS_USERPARAMETER SET FDATA = ? WHERE FUSERID = ? AND FFORMID=? AND FEXTEND=? AND FISLISTOPTION=? ";
                params.add(0, new SqlParameter(FDATA, 12, paramValue));
                DB.update(DBRoute.base, sql, params.toArray(new SqlParameter[params.size()]));
            }
        }
        // 移除参数缓存
        ParameterCache.removeCustParamCache(userId, formId, paramKey);
    }

    /**
     * Deletes user parameter rows that match a caller-supplied WHERE fragment with bound
     * parameters, then clears the whole custom parameter cache. Throws IllegalArgumentException
     * when the filter is blank or no parameters are given.
     */
    @Override
    public void deleteUserCustParameter(String filter, SqlParameter[] params) {
        if (params == null || params.length == 0 || StringUtils.isBlank(filter)) {
            throw new IllegalArgumentException(ResManager.loadKDString("删除用户自定义参数失败：请传入删除条件",
                    "ParameterWriter_0", "bos-dao", new Object[0]));
        }
        String compactFilter = filter.replaceAll(" ", "");
        String withoutEquals = compactFilter.replaceAll("=", "");
        String withoutPlaceholders = compactFilter.replaceAll("=\\?", "");
        // Accepts the filter only if every '=' is directly followed by '?' once spaces are
        // removed: each '=' removed shortens the string by 1 and each '=?' by 2. For "FUSERID = ?
        // AND FFORMID = ?" both sides are 4 and the delete runs; for "FUSERID=5" they are 2 and 0,
        // so the method logs and returns without deleting.
        if ((compactFilter.length() - withoutEquals.length()) * 2 != compactFilter.length() - withoutPlaceholders.length()) {
            logger.info("To avoid SQL injection, it must be followed by?, Otherwise, do not delete the data");
            return;
        }

        // The filter is appended as given, with its spaces, not the compacted copy used for the
        // check.
        String deleteSql = "DELETE FROM T_BAS_USERPARAMETER WHERE " + filter;
        try (TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.base, deleteSql, params);
        }
        ParameterCache.removeCustParamCache();
    }

    @Override
    public void saveBillTypeParameter(String formId, long billTypeId, String jsonData) {
        // A billTypeId of 0 means nothing is written and no cache is evicted.
        if (billTypeId == 0L) {
            return;
        }
        String sql = " SELECT count(*) FROM T_BAS_BILLTYPEPARAMETER WHERE FFORMID=? AND FBILLTYPEID=? ";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(FFORMID, 12, formId));
        // The bill type id is bound with type code 12 (VARCHAR) here and in the write below.
        params.add(new SqlParameter(FBILLTYPEID, 12, billTypeId));
        DynamicObjectCollection count = SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (count != null && !count.isEmpty() && count.get(0).getLong(0) != 0) {
            sql = "UPDATE T_BAS_BILLTYPEPARAMETER SET FDATA = ? WHERE FFORMID=? AND FBILLTYPEID=? ";
            params.add(0, new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, true);
        } else {
            sql = "INSERT INTO T_BAS_BILLTYPEPARAMETER (FFORMID, FBILLTYPEID, FDATA) VALUES (?, ?, ?)";
            params.add(new SqlParameter(FDATA, 12, jsonData));
            ParameterUtils.saveOrUpdateParam(params, sql, false);
        }
        // Evicts both the local and the shared cache for this form and bill type.
        ParameterLocalCache.removeBillTypeParameter(formId, billTypeId);
        ParameterCache.removeBillTypeParamCache(formId, billTypeId);
    }

    /**
     * Sets only whitelisted keys on the public (system-level) parameter object and saves it at
     * system scope. The map must be non-null. Failure is reported only when there is no stored
     * public parameter and no parameter object resolves for a null cloud and app; otherwise the
     * result is success.
     */
    @Override
    public ParamOperationResult saveSmallKParameter(Map<String, Object> params) {
        ParamOperationResult result = new ParamOperationResult(true);
        DynamicObject dataEntity = ParameterReader.getPublicParameter();
        if (dataEntity == null) {
            ParamPublishObject param = ParameterReader.getParameterObject(null, null);
            if (param == null) {
                result.setSuccess(false);
                result.setMesseage(ResManager.loadKDString("表单ID不存在！", "ParameterWriter_1", "bos-dao", new Object[0]));
                return result;
            }
            // Builds an empty object of the publish object's form type, so the whitelisted values
            // start from that type's defaults.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(param.getFormId());
            dataEntity = new DynamicObject(mainEntityType);
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (Arrays.asList(keys).contains(entry.getKey())) {
                dataEntity.set(entry.getKey(), entry.getValue());
            }
        }
        String data = this.serialParams(dataEntity);
        // Saved with null cloud and app ids, view type "0", org 0 and account book 0, which is the
        // system-level row.
        ParameterWriter.saveSystemParameter(null, null, "0", 0, 0, data);
        return result;
    }

    @Override
    public void removeParameterCache(String cloudId, String appId) {
        // Only evicts the cache for this cloud and app scope; nothing is written.
        ParameterCache.removeParameter(cloudId, appId);
    }

    @Override
    public void removeBatchParameterCache(String cloudId, String appId) {
        // Batch variant that delegates to ParameterCache.removeBatchParameter.
        ParameterCache.removeBatchParameter(cloudId, appId);
    }

    /**
     * Includes non-database properties but, unlike saveBillParameter(Map), does not turn on
     * default-value serialization. It also skips complex properties.
     */
    private String serialParams(DynamicObject dataEntity) {
        ParamDcBinder binder = new ParamDcBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setSerializeComplexProperty(false);
        return jser.serializeToString(dataEntity, null);
    }
}
