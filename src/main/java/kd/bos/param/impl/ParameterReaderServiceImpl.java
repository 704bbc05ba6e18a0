/*
 * Reads several kinds of parameter data: bill parameters, bill-type parameters, public and system
 * parameters, user option and list parameters, and custom key/value parameters. Most reads use
 * layers: an in-process cache (ParameterLocalCache), then a shared cache (ParameterCache), then
 * SQL on the parameter tables, writing back to the caches on a miss. Bill parameters keep a
 * version stamp in both caches, and a local copy is reused only while the two stamps are equal.
 * System parameters are resolved per organization by collecting its superior orgs, querying rows
 * for the whole chain at once and letting ParameterHelper.handleParameterPlus merge them. A facade
 * flag switches that path to an org-less mode using view type "0" and org 0, and custom parameters
 * are memoized per thread in ThreadCache.
 */
package kd.bos.param.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.ParameterHelper;
import kd.bos.data.impl.ParameterHelperServiceImpl;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.MobileListF7Config;
import kd.bos.entity.param.OverallParam;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.param.ParamRow;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterLocalCache;
import kd.bos.param.ParameterLog;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.constant.UserParaType;
import kd.bos.param.facade.ISysParamServiceFacade;
import kd.bos.param.facade.SysParamServiceFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Description :提供参数读取的公开方法。
 */
public class ParameterReaderServiceImpl implements IParameterReaderService {

    /**
     * Column names of T_BAS_SYSPARAMETER, used as SqlParameter names and, for the two book ids, as
     * the keys of the map returned by queryAcctBook.
     */
    private static final String FORGID = "FORGID";
    private static final String FACCTINGBOOKID = "FACCTINGBOOKID";
    private static final String FVIEWTYPEID = "FVIEWTYPEID";
    private static final String FACCTBOOKID = "FACCTBOOKID";

    /**
     * Column names of T_BAS_SYSPARACONSOLE and the parameter tables, used as names of bound
     * SqlParameters.
     */
    private static final String FAPPID = "FAPPID";
    private static final String FCLOUDID = "FCLOUDID";
    private static final String FSUBSYSTEM = "FSUBSYSTEM";
    private static final String FDATA = "FDATA";
    private static final String FFORMID = "FFORMID";
    private static final String FPARAMID = "FPARAMID";

    /**
     * Columns of T_BAS_USERPARAMETER; FEXTEND is matched in Java after the query rather than in
     * the WHERE clause.
     */
    private static final String FUSERID = "FUSERID";
    private static final String FEXTEND = "FEXTEND";
    private static final String FISLISTOPTION = "FISLISTOPTION";
    /**
     * Property names read from a bill parameter object to fill OverallParam and FuzzySearch.
     */
    private static final String IS_VIEW_BILL = "isviewbill";
    private static final String MAX_RETURN_DATA = "maxreturndata";
    private static final String IS_ENABLE_SIGN_ORG = "isenablesignorg";
    private static final String PAGE_SIZE = "pagesize";
    private static final String DEFAULT_SORT = "defaultsort";
    /**
     * The entry collection on a bill parameter holding one row per fuzzy-search field, with the
     * field keys below.
     */
    private static final String FUZZY_SEARCH_ENTRY = "entryentity";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_WIDTH = "fieldwidth";

    private static final String FIELD_ID = "fieldid";
    private static final String IS_SEARCH = "issearch";
    private static final String COMBO_LIST_SHOW = "iscombolistshow";
    /**
     * Field read from a bos_devportal_bizapp record to get an app's view type when app metadata
     * has none.
     */
    private static final String ORGFUNC = "orgfunc";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    /**
     * Shared query for user parameters; a user, a bound form and the option type select the rows,
     * and the caller then picks one row by its FEXTEND value.
     */
    private static final String SELECT_DATA_FORM_T_BAS_USERPARAMETER = " SELECT FDATA, FUSERID, FFORMID, FEXTEND, FISLISTOPTION FROM T_BAS_USERPARAMETER WHERE FUSERID=? AND FFORMID=? AND FISLISTOPTION=? ";

    // 标准F7是否显示全名
    private static final String IS_F7FULLNAME = "f7listformat";
    /**
     * 单据服务端默认显示的字段集合
     *
     */
    private static final String SELECTEDPARAMS = "selectedparams";
    /** 组织排序：按json中orgorder按组织权限排序 **/
    private static final String ORG_ORDER = "orgorder";
    /**
     * View type used by getOrgViewType when the app gives none or appId is blank.
     */
    private static final String DEFAULT_VIEW_TYPE = "15";
    /**
     * The logger is obtained under ParameterReader's class, so its entries appear under that class
     * name.
     */
    private static final Log logger = LogFactory.getLog(ParameterReader.class);
    private static final int INITIAL_COLLECTION_SIZE = 16;

    /**
     * Returns null when formId is blank, when the form is not a BillEntityType, or when it names
     * no bill parameter form. Otherwise it tries the local object, then the shared cache's
     * serialized data, then T_BAS_BILLPARAMETER. Any path that does not return the local object
     * restamps both caches with a new version.
     */
    @Override
    public DynamicObject getBillParameter(String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }

        // 判断form是否启用单据参数
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        if (!(entityType instanceof BillEntityType)) {
            return null;
        }
        // BillEntityType具备BillParameter属性
        if (StringUtils.isBlank(((BillEntityType) entityType).getBillParameter())) {
            return null;
        }

        DynamicObject billParamObj = ParameterLocalCache.getBillParamDynamicObject(formId);
        if (billParamObj != null) {
            // The cached object is compared with the current metadata of the bill parameter form;
            // one built from another type name or version is dropped so it cannot lack properties
            // the form has now.
            MainEntityType billParamType =
                EntityMetadataCache.getDataEntityType(((BillEntityType) entityType).getBillParameter());
            if (!StringUtils.equals(billParamType.getName(), billParamObj.getDataEntityType().getName())
                || !StringUtils.equals(billParamType.getVersion(), billParamObj.getDataEntityType().getVersion())) {
                // 元信息版本号不一致时，清空do，强制重新加载
                billParamObj = null;
            } else {
                // REDIS标识跟本地一致时，直接取
                if (StringUtils.equals(ParameterCache.loadBillParamVer(formId),
                    ParameterLocalCache.getBillParamVer(formId))) {
                    return billParamObj;
                } else {
                    billParamObj = null;
                }
            }
        }

        // 本地加载不到数据，需要从REDIS加载，并且更新最新REDIS值到本地
        String data = ParameterCache.loadBillParamObj(formId);
        // A null result means the shared cache has no entry; a non-null value, including the empty
        // string stored for a missing row, is deserialized without querying the table again.
        if (data != null) {
            // 从REDIS正常加载出数据
            billParamObj = ParameterUtils.serializeToDataEntity(data, ((BillEntityType) entityType).getBillParameter());
        } else {
            // REDIS没有加载到数据，需要到T_BAS_BILLPARAMETER加载，并更新REDIS
            String sql = " SELECT FDATA FROM T_BAS_BILLPARAMETER WHERE FFORMID=? ";
            List<SqlParameter> params = new ArrayList<SqlParameter>();
            params.add(new SqlParameter(FFORMID, Types.VARCHAR, formId));
            DynamicObjectCollection existData =
                SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
            // With no row the empty string is written to the shared cache, so later calls on any
            // node find a non-null value and skip this query.
            if (existData == null || existData.isEmpty()) {
                data = "";
            } else {
                // Only the first row's FDATA column is used.
                data = existData.get(0).getString(0);
            }
            ParameterCache.putBillParamObj(formId, data);

            // 将数据更新到缓存
            billParamObj = ParameterUtils.serializeToDataEntity(data, ((BillEntityType) entityType).getBillParameter());
        }
        // 将最新加载出来的参数DO存放到本地
        ParameterLocalCache.putBillParamDynamicObject(formId, billParamObj);

        // 更新REDIS和本地标识缓存
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String cacheVersion = sdf.format(new Date());
        ParameterCache.putBillParamVer(formId, cacheVersion);
        ParameterLocalCache.putBillParamVer(formId, cacheVersion);

        return billParamObj;
    }

    /**
     * Builds a typed BillParam from the bill parameter object and keeps it in the local cache. A
     * cached BillParam is reused only while the shared bill version stamp equals the local one,
     * the same stamps getBillParameter maintains.
     */
    @Override
    public BillParam loadBillParameterFormCache(String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        BillParam billParam = ParameterLocalCache.getBillParam(formId);
        if (billParam != null) {
            if (StringUtils.equals(ParameterCache.loadBillParamVer(formId),
                ParameterLocalCache.getBillParamVer(formId))) {
                return billParam;
            } else {
                billParam = null;
            }
        }
        DynamicObject obj = getBillParameter(formId);
        // A BillParam is still built and cached when no parameter object exists, leaving its
        // settings at BillParam's own defaults before the tree check below.
        billParam = new BillParam();
        if (obj != null) {
            // 通用参数值
            OverallParam overallParam = new OverallParam();
            overallParam.setViewBill(obj.getBoolean(IS_VIEW_BILL));
            overallParam.setMaxReturnData(obj.getInt(MAX_RETURN_DATA));
            overallParam.setEnableSignOrg(obj.getBoolean(IS_ENABLE_SIGN_ORG));
            billParam.setOverallParam(overallParam);

            // 模糊搜索配置
            billParam.setFuzzySearch(getFuzzySearch(obj, formId));

            // Mobile list F7 settings are read from flat properties of the parameter object; the
            // constructor takes the enabled flag.
            MobileListF7Config mobileListF7Config = new MobileListF7Config(obj.getBoolean("isenabled"));
            mobileListF7Config.setPrimaryField(obj.getString("primaryfield"));
            mobileListF7Config.setSecondField(obj.getString("secondfield"));
            mobileListF7Config.setIconField(obj.getString("iconfield"));
            mobileListF7Config.setShowModal(obj.getBoolean("showmodal"));
            mobileListF7Config.setPageRow(obj.getInt("pagerow"));
            mobileListF7Config.setEnabledTree(obj.getBoolean("isenabledtree"));
            mobileListF7Config.setShowSearch(obj.getBoolean("showsearch"));
            billParam.setMobileListF7Config(mobileListF7Config);
        }
        // Scans the form's own properties for a ParentBasedataProp to tell whether it is
        // tree-shaped basedata; the scan stops at the first one found.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
        boolean isTreeBasedata = false;
        DataEntityPropertyCollection properties = mainType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof ParentBasedataProp) {
                isTreeBasedata = true;
                break;
            }
        }
        // Tree mode needs both a parent property on the form and the stored flag. When both hold,
        // the mobile F7 is forced on; otherwise tree mode is cleared. Example: a form with no
        // ParentBasedataProp whose parameter says isenabledtree=true ends with
        // isenabledtree=false.
        if (isTreeBasedata && billParam.getMobileListF7Config().isEnabledTree()) {
            billParam.getMobileListF7Config().setEnabled(true);
        } else {
            billParam.getMobileListF7Config().setEnabledTree(false);
        }
        // Stored without writing a new stamp; it stays valid only as long as the stamp written by
        // getBillParameter.
        ParameterLocalCache.putBillParam(formId, billParam);
        return billParam;
    }

    /**
     * Flattens the bill parameter object into a property name to value map. A blank formId gives
     * null, while a form without a bill parameter gives an empty map.
     */
    @Override
    public Map<String, Object> loadBillParameterObjectFromCache(String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(INITIAL_COLLECTION_SIZE);
        DynamicObject obj = getBillParameter(formId);
        if (obj == null) {
            return new HashMap<>();
        }
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();

        for (IDataEntityProperty prop : props) {
            // Values are put as stored on the object, so an entry property appears as its
            // DynamicObjectCollection.
            result.put(prop.getName(), obj.get(prop.getName()));
        }
        return result;
    }

    /**
     * Builds fuzzy-search settings from the entryentity rows of the bill parameter and returns
     * null when there are none. For basedata forms it also takes captions from metadata and puts
     * the number and name fields in the combo list.
     */
    private FuzzySearch getFuzzySearch(DynamicObject dataEntity, String formId) {
        BasedataEntityType entityType = null;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        // Only a basedata form gets a typed entity; for other forms the metadata caption lookup
        // and number/name detection are skipped.
        if (dataEntityType instanceof BasedataEntityType) {
            entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(formId);
        }
        DynamicObjectCollection entryList = null;
        if (dataEntity != null) {
            entryList = (DynamicObjectCollection) dataEntity.get(FUZZY_SEARCH_ENTRY);
        }
        if (entryList == null || entryList.isEmpty()) {
            return null;
        }
        FuzzySearch setting = new FuzzySearch();
        for (DynamicObject entry : entryList) {
            String fieldId = entry.get(FIELD_ID).toString();
            String fieldName;
            float fieldWidth;
            IDataEntityProperty property = null;
            if (entityType != null) {
                property = entityType.findProperty(fieldId);
            }

            // A metadata display name takes priority over the name stored in the row, so the
            // caption follows the current field definition.
            if (property != null) {
                fieldName = property.getDisplayName().toString();
            } else {
                fieldName = entry.get(FIELD_NAME).toString();
            }
            // Width defaults to 150 when the row stores none.
            BigDecimal width = (BigDecimal)entry.get(FIELD_WIDTH);
            if (width != null) {
                fieldWidth = width.floatValue();
            } else {
                fieldWidth = 150f;
            }

            // Rows with a blank field id are skipped after their name and width are read, so they
            // add nothing to either list.
            if (StringUtils.isBlank(fieldId)) {
                // 高级必录字段可能为空
                continue;
            }

            // The index equals the current list size, so add(index, item) appends; -1 means the
            // column is not added. The number and name fields of a basedata form are added even
            // when iscombolistshow is false, but then their column is created with visible=false.
            int comboListIndex = -1;
            if (Boolean.TRUE.equals(entry.get(COMBO_LIST_SHOW)) || (entityType != null
                && (StringUtils.equals(fieldId, entityType.getNumberProperty()) || StringUtils.equals(fieldId, entityType.getNameProperty())))) {
                comboListIndex = setting.getComboListFields().size();
            }

            // The search index follows the same rule: the current size of the search list when
            // issearch is true, else -1.
            addItem(setting, fieldId, fieldName, fieldWidth,
                Boolean.TRUE.equals(entry.get(IS_SEARCH)) ? setting.getSearchFields().size() : -1, comboListIndex,
                Boolean.TRUE.equals(entry.get(COMBO_LIST_SHOW)));
        }
        // Page size defaults to 20 when blank; a stored non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        setting.setPageSize(StringUtils.isBlank(dataEntity.get(PAGE_SIZE)) ? 20
            : Integer.parseInt(dataEntity.get(PAGE_SIZE).toString()));
        // Default sort is true when blank; any other text except "true" (any case) parses to
        // false.
        setting.setDefaultSort(StringUtils.isBlank(dataEntity.get(DEFAULT_SORT)) ? true
            : Boolean.parseBoolean(dataEntity.get(DEFAULT_SORT).toString()));
        // The full-name flag is set only when the parameter type has this property, and is true
        // only for the value "fullname"; otherwise FuzzySearch keeps its own setting.
        if (dataEntity.containsProperty(IS_F7FULLNAME)) {
            setting.setF7FullName(!StringUtils.isBlank(dataEntity.get(IS_F7FULLNAME))
                && StringUtils.equals(String.valueOf(dataEntity.get(IS_F7FULLNAME)), "fullname"));
        }
        // sortorder is passed through as stored.
        setting.setSortOrder(dataEntity.getString("sortorder"));
        return setting;
    }

    /**
     * Adds one column to the combo list and the field id to the search list, skipping a list whose
     * index is -1. Both indexes come from current list sizes, so each list keeps the order of the
     * parameter rows.
     */
    private void addItem(FuzzySearch setting, String id, String caption, float width, int searchIndex,
        int comboListIndex, boolean visible) {
        ShowColumn item = new ShowColumn(id, caption, width, visible);
        if (comboListIndex != -1) {
            setting.getComboListFields().add(comboListIndex, item);
        }
        if (searchIndex != -1) {
            setting.getSearchFields().add(searchIndex, id);
        }
    }

    /**
     * Returns the parameter object of one bill type, trying the local cache, then the shared
     * cache, then T_BAS_BILLTYPEPARAMETER. A billTypeId of 0 returns null at once without touching
     * any cache.
     */
    @Override
    public DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        if (billTypeId == 0) {
            return null;
        }

        // 判断本地缓存是否有值，有的话，返回
        DynamicObject object = ParameterLocalCache.getBillTypeParameter(formId, billTypeId);
        if (object != null) {
            return object;
        }

        // 如果本地缓存没有的话，到REDIS缓存加载
        String data = ParameterCache.getBillTypeParamFromCache(formId, billTypeId);
        // A shared-cache hit refreshes the local cache; no version stamp is compared here, unlike
        // the bill parameter path.
        if (data != null) {
            // REDIS加载到数据
            object = ParameterUtils.serializeToDataEntity(data, paramFormId);
            // 更新本地缓存
            ParameterLocalCache.putBillTypeParameter(formId, billTypeId, object);
            return object;
        }

        // REDIS没有加载到数据，需要到T_BAS_BILLTYPEPARAMETER加载，并更新REDIS

        String sql = " SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FFORMID=? AND FBILLTYPEID=? ";
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(":FFORMID", Types.VARCHAR, formId));
        params.add(new SqlParameter(":FBILLTYPEID", Types.BIGINT, billTypeId));
        // The query runs before formId is checked, so a blank formId still queries and then
        // returns null without caching anything.
        final DynamicObjectCollection existData =
            SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (StringUtils.isNotBlank(formId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            // A form that is not a BillEntityType yields null, and neither cache is written.
            if (!(entityType instanceof BillEntityType)) {
                return null;
            }
            // The whole result collection is deserialized into the parameter form's type, not just
            // the first row.
            object = ParameterUtils.serializeToDataEntity(existData, paramFormId);
            ParameterLocalCache.putBillTypeParameter(formId, billTypeId, object);

            // Only the first row's FDATA reaches the shared cache; with no row, null is passed.
            String dataTemp = existData == null || existData.isEmpty() ? null : existData.get(0).getString(0);
            ParameterCache.putBillTypeParamToCache(formId, billTypeId, dataTemp);
            return object;
        }
        return null;

    }

    /**
     * Uses bos_publicparametertpl as the public parameter form.
     */
    @Override
    public Map<String, Object> loadPublicParameterFromCache() {
        return loadPublicParameterFromCache("bos_publicparametertpl");
    }

    /**
     * Returns public parameter values as a map. On a cache miss it reads the stored row, puts the
     * map into the cache and reads it back, so the caller gets the cached value. An unregistered
     * form or a null row returns an empty map that is not cached.
     */
    @Override
    public Map<String, Object> loadPublicParameterFromCache(String publicParamFormId) {
        Map<String, Object> result = ParameterCache.getPublicParameter(publicParamFormId);
        if (result == null) {
            DynamicObject paramData = queryPublicParameter(publicParamFormId);
            if (paramData == null) {
                return new HashMap<>();
            }
            MainEntityType type = (MainEntityType) paramData.getDataEntityType();
            result = new HashMap<>(INITIAL_COLLECTION_SIZE);
            DataEntityPropertyCollection props = type.getProperties();
            for (IDataEntityProperty prop : props) {
                result.put(prop.getName(), paramData.get(prop.getName()));
            }
            ParameterCache.putPublicParameter(result, publicParamFormId);
            result = ParameterCache.getPublicParameter(publicParamFormId);
        }
        // For the default public form every ",2" in showcontent is removed before returning, e.g.
        // "1,2" becomes "1".
        if ("bos_publicparametertpl".equals(publicParamFormId)) {
            // 提供过渡兼容处理，防止后续又改成多选导致问题
            Object showContent = result.get("showcontent");
            if (showContent != null) {
                String showContentNew = (String) showContent;
                showContentNew = showContentNew.replace(",2", "");
                result.put("showcontent", showContentNew);
            }
        }
        return result;
    }

    /**
     * Loads the public parameter row of the form with org 0, view type "0" and both book ids 0.
     * Returns null and logs an error when no enabled registration exists for the form.
     */
    private DynamicObject queryPublicParameter(String publicParamFormId) {
        ParamPublishObject param = getPublicObject(publicParamFormId);
        if (param == null) {
            logger.error("获取系统公共参数表单信息为空");
            return null;
        }
        final String sql =
            "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FPARAMID=? AND FORGID=? AND FVIEWTYPEID=? AND FACCTBOOKID=? AND FACCTINGBOOKID=?";
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(FPARAMID, Types.VARCHAR, param.getId()));
        params.add(new SqlParameter(FORGID, Types.BIGINT, 0));
        params.add(new SqlParameter(FVIEWTYPEID, Types.VARCHAR, "0"));
        params.add(new SqlParameter(FACCTBOOKID, Types.BIGINT, 0));
        params.add(new SqlParameter(FACCTINGBOOKID, Types.BIGINT, 0));
        final DynamicObjectCollection existData =
            SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        // The whole result collection is deserialized with the form id from the registration.
        return ParameterUtils.serializeToDataEntity(existData, param.getFormId());
    }

    @Override
    public DynamicObject getPublicParameter() {
        return getPublicParameter("bos_publicparametertpl");
    }

    /**
     * Reads from the database on every call, with no cache step, and trims showcontent on the
     * default public form the same way as the map version.
     */
    @Override
    public DynamicObject getPublicParameter(String publicParamFormId) {
        DynamicObject publicParam = queryPublicParameter(publicParamFormId);
        // 提供过渡兼容处理，防止后续又改成多选导致问题
        if ("bos_publicparametertpl".equals(publicParamFormId) && publicParam != null) {
            Object showContent = publicParam.get("showcontent");
            if (showContent != null) {
                String showContentNew = (String) showContent;
                showContentNew = showContentNew.replace(",2", "");
                publicParam.set("showcontent", showContentNew);
            }
        }
        return publicParam;
    }

    /**
     * Deprecated overload that wraps its arguments in an AppParam with accounting book 0.
     */
    @Override
    @Deprecated
    public DynamicObject getSystemParameter(String cloudId, String appId, String viewType, long orgId,
        long acctBookId) {
        AppParam appParam = new AppParam(cloudId, appId, viewType, orgId, acctBookId, 0L);
        return getSystemParameter(appParam);
    }

    /**
     * Computes one org's system parameter object. It resolves the parameter form, gets the org's
     * superior org ids, queries rows for all of them at once, groups them into ParamRow by
     * ParamKey and lets handleParameterPlus pick each item's value along the chain. A null
     * appParam or an app with no enabled registration returns null.
     */
    @Override
    public DynamicObject getSystemParameter(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterReaderServiceImpl.getSystemParameter(AppParam),AppParam=null");
            return null;
        }
        ParamPublishObject param = getParameterObject(appParam.getCloudId(), appParam.getAppId());
        if (param == null) {
            return null;
        }
        // The same list serves as the query filter and, reversed into reverOrgIds, as the
        // resolution order handed to handleParameterPlus.
        List<Long> orgIds = ParameterHelper.getSuperiorOrgIds(appParam.getOrgId(), appParam.getViewType());
        AppParam queryParam = new AppParam(null, null, appParam.getViewType(), orgIds, appParam.getActBookId(),
            appParam.getAcctingBookId());
        queryParam.setFormId(param.getFormId());
        queryParam.setParamId(param.getId());
        // The form's group-control field keys go into the query parameter along with the form and
        // parameter ids.
        queryParam.setGcFields(getGroupControlFields(param.getFormId()));
        List<Map<String, Object>> orgParams = new ParameterHelperServiceImpl().getParamFromDBBySortOrg(queryParam);

        List<String> paramItems = ParamConvert.getParamItems(param.getFormId());
        Map<ParamKey, ParamRow> rows = ParamConvert.getParamRows(orgParams, paramItems);

        List<Long> reverOrgIds = new ArrayList<>(orgIds);
        Collections.reverse(reverOrgIds);

        Map<String, Object> paramData = ParameterHelper.handleParameterPlus(rows, paramItems, appParam.getOrgId(),
            reverOrgIds);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(param.getFormId());
        // The merged values are set one by one onto a fresh instance of the parameter form's type.
        DynamicObject result = (DynamicObject)entityType.createInstance();
        for (Map.Entry<String, Object> entry : paramData.entrySet()) {
            result.set(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @Override
    @Deprecated
    public Map<String, Object> loadSystemParameterFromCache(String cloudId, String appId, String viewType, long orgId,
        long acctBookId) {
        AppParam appParam = new AppParam(cloudId, appId, viewType, orgId, acctBookId, 0L);
        return loadSystemParameterFromCache(appParam);
    }

    /**
     * Returns one org's system parameters from cache or computes them. The argument is
     * round-tripped through JSON so the view type and org id rewritten below do not change the
     * caller's object. In no-org mode (no facade, or getNoOrgFlag true) view type "0" and org 0
     * are used; otherwise the view type comes from the app.
     */
    @Override
    public Map<String, Object> loadSystemParameterFromCache(AppParam appParam) {
        // 防止被篡改
        appParam = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(appParam), AppParam.class);
        ISysParamServiceFacade facade = SysParamServiceFactory.getFacade();
        if (null == facade || facade.getNoOrgFlag()) {
            String appViewType = "0";
            appParam.setViewType(appViewType);
            appParam.setOrgId(0L);
            Map<String, Object> result = ParameterCache.getAppParameter(appParam);
            ParameterLog.info("ParameterReader.loadSystemParameterFromCache，result=", appParam, result);
            if (result == null) {
                ParamPublishObject param = getParameterObject(appParam.getCloudId(), appParam.getAppId());
                if (param == null) {
                    return null;
                }
                Map<String, Object> paramData = getParamData(appParam, param);
                result = new HashMap<>(INITIAL_COLLECTION_SIZE);
                result.putAll(paramData);
                // Only results for a blank cloud id are written to the cache; for other cloud ids
                // each call recomputes. Reading back after the put returns the cached form.
                if (StringUtils.isBlank(appParam.getCloudId())) {
                    ParameterCache.putAppParameter(appParam, result);
                    result = ParameterCache.getAppParameter(appParam);
                    ParameterLog.info("ParameterReader.loadSystemParameterFromCache put，result=", appParam, result);
                }
            }
            return result;
        } else {
            // In org mode the caller's view type is replaced by the app's, from getOrgViewType.
            String appViewType = getOrgViewType(appParam.getAppId());
            appParam.setViewType(appViewType);
            Map<String, Object> result = ParameterCache.getAppParameter(appParam);
            ParameterLog.info("ParameterReader.loadSystemParameterFromCache，result=", appParam, result);
            if (result == null) {
                ParamPublishObject param = getParameterObject(appParam.getCloudId(), appParam.getAppId());
                if (param == null) {
                    return null;
                }
                Map<String, Object> paramData = getParamData(appParam, param);
                result = new HashMap<>(INITIAL_COLLECTION_SIZE);
                result.putAll(paramData);
                if (StringUtils.isBlank(appParam.getCloudId())) {
                    ParameterCache.putAppParameter(appParam, result);
                    result = ParameterCache.getAppParameter(appParam);
                    ParameterLog.info("ParameterReader.loadSystemParameterFromCache put，result=", appParam, result);
                }
            }
            return result;
        }
    }

    /**
     * Resolves one org's values through getSysParamByOrg. getAllSuperiorOrgs maps each org to its
     * superiors; each list gets the org appended and is reversed. Example: superiors [A, B] for
     * org C become [A, B, C], then [C, B, A].
     */
    private Map<String, Object> getParamData(final AppParam appParam, ParamPublishObject param) {
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(appParam.getOrgId());
        Map<Long, List<Long>> allSuperiorOrgs =
            ParameterOrgUtils.getAllSuperiorOrgs(appParam.getViewType(), orgIdList, false);
        // Lists are changed in place, and put replaces the value of a key already present, which
        // is not a structural change to the map during iteration.
        for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
            Long key = entry.getKey();
            List<Long> value = entry.getValue();
            value.add(key);
            Collections.reverse(value);
            allSuperiorOrgs.put(key, value);
        }
        // A reversed copy, e.g. [A, B, C] from the example, is the set of orgs queried; an org
        // missing from the map gives an empty list.
        List<Long> superiorOrgIds = new ArrayList<>(allSuperiorOrgs.getOrDefault(appParam.getOrgId(), new ArrayList<>()));
        Collections.reverse(superiorOrgIds);
        Map<String, Map<String, Object>> sysParamByOrg = getSysParamByOrg(orgIdList, appParam.getActBookId(),appParam.getAcctingBookId(),
                appParam.getViewType(), param, superiorOrgIds, allSuperiorOrgs);
        // An org missing from the result map yields an empty map.
        return sysParamByOrg.getOrDefault(String.valueOf(appParam.getOrgId()), new HashMap<>(0));
    }

    /**
     * Deprecated overload that wraps its arguments in an AppParam with accounting book 0 and
     * delegates to the batch-org method.
     */
    @Override
    @Deprecated
    public Map<String, Map<String, Object>> loadBatchSystemParameterByOrg(String cloudId, String appId, String viewType,
        List<Long> orgIds, long acctBookId) {
        AppParam appParam = new AppParam(cloudId, appId, viewType, orgIds, acctBookId, 0L);
        return loadBatchSystemParameterByBatchOrg(appParam);
    }

    /**
     * Chooses the org-less or org-based batch path with the same facade test as the single-org
     * read.
     */
    @Override
    public Map<String, Map<String, Object>> loadBatchSystemParameterByBatchOrg(AppParam appParam) {
        ISysParamServiceFacade facade = SysParamServiceFactory.getFacade();
        if (null == facade || facade.getNoOrgFlag()) {
            return loadBatchSysParamByNoOrg(appParam);
        } else {
            return loadBatchSysParamByOrg(appParam);
        }
    }

    @Override
    @Deprecated
    public Map<String, Map<String, Object>> loadBatchSystemParameterByOrgFromCache(String cloudId, String appId,
        String viewType, List<Long> orgIds, long acctBookId) {
        AppParam appParam = new AppParam(cloudId, appId, viewType, orgIds, acctBookId, 0L);
        return loadBatchSystemParameterByOrgFromCache(appParam);
    }

    /**
     * Resolves each org separately through loadSystemParameterFromCache, so every org uses the
     * single-org cache. The caller's appParam has its view type overwritten, and an empty org list
     * yields an empty map. Results are keyed by org id as a string.
     */
    @Override
    public Map<String, Map<String, Object>> loadBatchSystemParameterByOrgFromCache(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterReaderServiceImpl" +
                    ".loadBatchSystemParameterByOrgFromCache(kd.bos.entity.param.AppParam),AppParam=null");
            return null;
        }
        String appViewType = getOrgViewType(appParam.getAppId());
        appParam.setViewType(appViewType);
        List<Long> orgIds = appParam.getOrgIds();
        Map<String, Map<String, Object>> res = new HashMap<>(INITIAL_COLLECTION_SIZE);
        if (CollectionUtils.isEmpty(orgIds)) {
            return res;
        }
        for (Long orgId : orgIds) {
            AppParam newAppParam = new AppParam(appParam.getCloudId(), appParam.getAppId(), appParam.getViewType(),
                    orgId, appParam.getActBookId(), appParam.getAcctingBookId());
            Map<String, Object> param = loadSystemParameterFromCache(newAppParam);
            res.put(String.valueOf(orgId), param);
        }
        return res;
    }

    /**
     * 从缓存中批量获取参数，若有没取到的则批量调用动态查询重新获取。
     *
     * @param appParam    参数
     * @param appViewType 类型
     * @param params      缓存中取出的值
     * @return 参数
     */
    private Map<String, Map<String, Object>> getBatchSystemParameterByCacheMap(AppParam appParam, String appViewType,
        Map<String, Map<String, Object>> params) {
        List<Long> orgHasNulls = null;
        AppParam orgHasNullParam = new AppParam();
        orgHasNullParam.setViewType(appViewType);
        orgHasNullParam.setActBookId(appParam.getActBookId());
        orgHasNullParam.setAcctingBookId(appParam.getAcctingBookId());
        // First pass: orgs whose inner cache key has no value in params are collected, using one
        // AppParam whose org id is changed each round.
        for (Long orgId : appParam.getOrgIds()) {
            orgHasNullParam.setOrgId(orgId);
            String key = ParameterCache.genAppInnerKey(orgHasNullParam);
            Object value = params.get(key);
            if (value == null) {
                if (orgHasNulls == null) {
                    orgHasNulls = new ArrayList<>();
                }
                orgHasNulls.add(orgId);
            }
        }

        Map<String, Map<String, Object>> mapParam = new HashMap<>(INITIAL_COLLECTION_SIZE);
        Map<String, Map<String, Object>> paramHasNulls = null;
        // 重新加载缓存中没有取到的组织参数
        if (orgHasNulls != null) {
            // Orgs missing from params are loaded in one batch call, whose result is keyed by org
            // id as a string.
            orgHasNullParam.setCloudId(appParam.getCloudId());
            orgHasNullParam.setAppId(appParam.getAppId());
            orgHasNullParam.setOrgIds(orgHasNulls);
            paramHasNulls = loadBatchSystemParameterByBatchOrg(orgHasNullParam);
        }

        // Second pass fills the result from params by the same key, putting null for orgs not
        // found; the reloaded maps put below replace those nulls.
        for (Long orgId : appParam.getOrgIds()) {
            AppParam tempParam = new AppParam();
            tempParam.setViewType(appViewType);
            tempParam.setOrgId(orgId);
            tempParam.setActBookId(appParam.getActBookId());
            tempParam.setAcctingBookId(appParam.getAcctingBookId());
            String key = ParameterCache.genAppInnerKey(tempParam);
            mapParam.put(String.valueOf(orgId), params.get(key));
        }

        if (paramHasNulls != null) {
            // 对未缓存的数据做深拷贝防止被篡改
            paramHasNulls = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(paramHasNulls), Map.class);
            // 将重新加载的内容放入至待返回的集合中
            mapParam.putAll(paramHasNulls);
        }
        // 将未命中的值更新缓存
        if (!CollectionUtils.isEmpty(paramHasNulls)) {
            // Only the reloaded entries are written back, under the original appParam.
            ParameterCache.putBatchAppParameter(appParam, paramHasNulls);
        }
        return mapParam;
    }

    /**
     * Returns the app's org function as its view type. It tries app metadata first, then the
     * bos_devportal_bizapp record loaded with only orgfunc. It falls back to DEFAULT_VIEW_TYPE
     * when appId is blank or nothing is found.
     */
    private String getOrgViewType(String appId) {
        String appViewType = null;
        if (StringUtils.isNotBlank(appId)) {
            AppInfo appInfo = getAppInfo(appId);
            if (appInfo != null) {
                appViewType = appInfo.getOrgFunc();
            } else {
                List<String> fieldKeys = new ArrayList<>();
                fieldKeys.add(ORGFUNC);
                DynamicObjectType bizAppType =
                    EntityMetadataCache.getSubDataEntityType(BOS_DEVPORTAL_BIZAPP, fieldKeys);
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[] {appId}, bizAppType);
                DynamicObject object = objs.get(appId);
                if (!ObjectUtils.isEmpty(object)) {
                    appViewType = object.getString(ORGFUNC);
                }
            }
        }
        if (StringUtils.isBlank(appViewType)) {
            appViewType = DEFAULT_VIEW_TYPE;
        }

        return appViewType;
    }

    /**
     * Any exception from the metadata lookup becomes null, so getOrgViewType goes on to the bizapp
     * record.
     */
    private AppInfo getAppInfo(String appId) {
        try {
            return AppMetadataCache.getAppInfo(appId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists the keys from getAllFields whose property is a FieldProp, BasedataProp or
     * MulBasedataProp flagged as group-controlled.
     */
    public List<String> getGroupControlFields(String formId) {
        List<String> fields = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Map<String, IDataEntityProperty> props = type.getAllFields();
        IDataEntityProperty prop = null;
        for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
            prop = item.getValue();
            if ((prop instanceof FieldProp && ((FieldProp)prop).isGroupControl())
                || (prop instanceof BasedataProp && ((BasedataProp)prop).isGroupControl())
                || (prop instanceof MulBasedataProp && ((MulBasedataProp)prop).isGroupControl())) {
                fields.add(item.getKey());
            }
        }
        return fields;
    }

    /**
     * Deprecated read of the one row for an exact org and account book, with accounting book 0.
     * There is no view type filter and no merge over superior orgs.
     */
    @Override
    @Deprecated
    public DynamicObject getSystemParameter(String cloudId, String appId, long orgId, long acctBookId) {
        ParamPublishObject param = getParameterObject(cloudId, appId);
        if (param == null) {
            return null;
        }
        String sql =
            "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FPARAMID=? AND FORGID=? AND FACCTBOOKID=? AND FACCTINGBOOKID=?";
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(FPARAMID, Types.VARCHAR, param.getId()));
        params.add(new SqlParameter(FORGID, Types.BIGINT, orgId));
        params.add(new SqlParameter(FACCTBOOKID, Types.BIGINT, acctBookId));
        params.add(new SqlParameter(FACCTINGBOOKID, Types.BIGINT, 0L));
        final DynamicObjectCollection existData =
            SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        return ParameterUtils.serializeToDataEntity(existData, param.getFormId());
    }

    /**
     * Returns a bill form's user option parameter; the option form comes from the BillEntityType's
     * user option. A blank formId or a form that is not a BillEntityType returns null.
     */
    @Override
    public DynamicObject getUserOptionParameter(Long userId, String formId, String extend) {
        if (StringUtils.isNotBlank(formId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            if (entityType instanceof BillEntityType) {
                String paramFormId = ((BillEntityType) entityType).getUserOption();
                return getUserOptionParameter(userId, formId, paramFormId, UserParaType.DEFAULT, extend);
            }
        }
        return null;
    }

    public DynamicObject getUserOptionParameter(Long userId, String bindFormId, String paramFormId,
        UserParaType paraType, String extend) {
        // The cached JSON string is deserialized into the option form's type; an empty string
        // stands for no stored row.
        String dataJson = getUserOptionParameterFromCache(userId, bindFormId, paramFormId, paraType, extend);
        return ParameterUtils.serializeToDataEntity(dataJson, paramFormId);
    }

    /**
     * The cache sub-key is paramFormId + "." + extend, with a blank extend becoming "", e.g.
     * "opt." versus "opt.grid". Whatever the database yields, including "", is cached, so a
     * missing row is not queried again.
     */
    private String getUserOptionParameterFromCache(Long userId, String bindFormId, String paramFormId,
        UserParaType paraType, String extend) {
        String cache = ParameterCache.getUserParamFromCache(bindFormId, userId, paraType,
            paramFormId + "." + (StringUtils.isBlank(extend) ? "" : extend));
        if (cache != null) {
            return cache;
        }
        String dataJson = queryUserParamDataJsonFromDB(userId, bindFormId, paraType, extend);

        ParameterCache.putUserParamToCache(bindFormId, userId, paraType,
            paramFormId + "." + (StringUtils.isBlank(extend) ? "" : extend), dataJson);
        return dataJson;
    }

    /**
     * Rows are scanned from last to first and the first match wins, so among duplicate rows the
     * last returned is used. A blank extend matches a blank FEXTEND; otherwise the two must be
     * equal.
     */
    private String queryUserParamDataJsonFromDB(Long userId, String bindFormId, UserParaType paraType, String extend) {
        String sql = SELECT_DATA_FORM_T_BAS_USERPARAMETER;
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(FUSERID, Types.BIGINT, userId));
        params.add(new SqlParameter(FFORMID, Types.VARCHAR, bindFormId));
        params.add(new SqlParameter(FISLISTOPTION, Types.CHAR, paraType.getValue()));
        final DynamicObjectCollection existData =
            SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        DynamicObject matchedRow = null;
        for (int i = existData.size() - 1; i >= 0; i--) {
            DynamicObject dynamicObject = existData.get(i);
            String extendValue = dynamicObject.getString(FEXTEND);
            if (StringUtils.isBlank(extend) && StringUtils.isBlank(extendValue)) {
                matchedRow = dynamicObject;
                break;
            }
            if (StringUtils.equals(extend, extendValue)) {
                matchedRow = dynamicObject;
                break;
            }
        }
        return getDataJson(matchedRow);
    }

    /**
     * Returns the row's FDATA, or "" when there is no row, no FDATA column or blank data, so it
     * never returns null.
     */
    private String getDataJson(DynamicObject row) {
        String dataJson = null;
        if (row != null && row.getDataEntityType().getProperties().containsKey(FDATA)) {
            dataJson = row.getString(FDATA);
        }
        if (StringUtils.isBlank(dataJson)) {
            dataJson = "";
        }
        return dataJson;
    }

    /**
     * List options use the LIST user parameter type, with listOption as the form to deserialize
     * into.
     */
    @Override
    public DynamicObject getListOptionParameter(long userId, String formId, String listOption, String extend) {
        return getUserOptionParameter(userId, formId, listOption, UserParaType.LIST, extend);
    }

    /**
     * Checks existence only, via a plain JDBC query on DBRoute.base, binding FISLISTOPTION as
     * Boolean.TRUE. It uses the same FEXTEND matching rule as the option reader.
     */
    @Override
    public boolean isExistListOptionParameter(long userId, String formId, String listOption, String extend) {

        String sql = SELECT_DATA_FORM_T_BAS_USERPARAMETER;
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(FUSERID, Types.BIGINT, userId));
        params.add(new SqlParameter(FFORMID, Types.VARCHAR, formId));
        params.add(new SqlParameter(FISLISTOPTION, Types.BOOLEAN, Boolean.TRUE));
        // Reads rows in the order returned and stops at the first match.
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String extendValue = rs.getString(FEXTEND);
                    if (StringUtils.isBlank(extend) && StringUtils.isBlank(extendValue)) {
                        return Boolean.TRUE;
                    }
                    if (StringUtils.equals(extend, extendValue)) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        };
        return DB.query(DBRoute.base, sql, params.toArray(new SqlParameter[params.size()]), action);

    }

    /**
     * The paramKey is matched against FEXTEND of the user's DEFAULT rows for the form, so the
     * value is that row's FDATA string. The result, "" when nothing matches, is cached.
     */
    @Override
    public String getUserCustParameter(Long userId, String formId, String paramKey) {
        String cacheValue = ParameterCache.getCustParamFromCache(userId, formId, paramKey);
        if (cacheValue != null) {
            return cacheValue;
        }
        // 走SQL查询，将数据更新到缓存
        cacheValue = queryUserParamDataJsonFromDB(userId, formId, UserParaType.DEFAULT, paramKey);
        cacheValue = cacheValue == null ? "" : cacheValue;
        ParameterCache.putCustParamToCache(userId, formId, paramKey, cacheValue);
        return cacheValue;
    }

    /**
     * Returns the cached registration of the app's parameter form, or loads it from
     * T_BAS_SYSPARACONSOLE on a miss.
     */
    @Override
    public ParamPublishObject getParameterObject(String cloudId, String appId) {
        ParamPublishObject param = ParameterCache.getParamPublishObject(cloudId, appId);
        if (param == null) {
            return queryParamObjectFormDb(cloudId, appId);
        }
        return param;
    }

    /**
     * Returns the cached registration of a public parameter form, or loads it on a miss.
     */
    @Override
    public ParamPublishObject getPublicObject(String publicParamFormId) {
        ParamPublishObject param = ParameterCache.getPublicParam(publicParamFormId);
        if (param == null) {
            return queryPublicParamFormDb(publicParamFormId);
        }
        return param;
    }

    /**
     * Loads the enabled registration of a public form; a blank form id is bound as a single space.
     * With several rows each one overwrites the same object, so the last row wins. The object is
     * put into the cache and the cached copy is returned.
     */
    private ParamPublishObject queryPublicParamFormDb(String publicParamFormId) {
        String sql =
            "SELECT FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED FROM T_BAS_SYSPARACONSOLE WHERE FFORMID=? AND FENABLED='1'";
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(FFORMID, Types.VARCHAR, StringUtils.isBlank(publicParamFormId) ? " " : publicParamFormId));
        DynamicObjectCollection collection =
            SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (collection == null || collection.isEmpty()) {
            logger.info(String.format("REDIS系统参数表单信息缓存为空，DB加载信息也为空了，SQL=%s，SqlParam=%s", sql, params));
            return null;
        }
        // 更新缓存信息
        ParamPublishObject param = new ParamPublishObject();
        for (DynamicObject obj : collection) {
            param.setId(obj.get(0).toString());
            param.setFormId(obj.get(1).toString());
            param.setCloudId(obj.get(2).toString());
            param.setAppId(obj.get(3).toString());
            param.setActBookEnable(obj.getBoolean(4));
        }
        ParameterCache.putPublicParam(param);
        return ParameterCache.getPublicParam(publicParamFormId);
    }

    /**
     * Loads the enabled registration for a cloud and app, binding blank ids as a single space. The
     * last row wins, except that when both ids are blank the scan stops at the first
     * bos_publicparametertpl row and keeps it.
     */
    private ParamPublishObject queryParamObjectFormDb(String cloudId, String appId) {
        String sql =
            "SELECT FID, FFORMID, FCLOUDID, FAPPID, FACCTBOOKENABLED FROM T_BAS_SYSPARACONSOLE WHERE FCLOUDID=? AND FAPPID=? AND FENABLED='1'";
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(FCLOUDID, Types.VARCHAR, StringUtils.isBlank(cloudId) ? " " : cloudId));
        params.add(new SqlParameter(FAPPID, Types.VARCHAR, StringUtils.isBlank(appId) ? " " : appId));
        DynamicObjectCollection collection =
            SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (collection == null || collection.isEmpty()) {
            logger.info(String.format("REDIS系统参数表单信息缓存为空，DB加载信息也为空了，SQL=%s，SqlParam=%s", sql, params));
            return null;
        }
        // 更新缓存信息
        boolean isSysTem = StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId);
        ParamPublishObject param = new ParamPublishObject();
        for (DynamicObject obj : collection) {
            final String formId = obj.get(1).toString();
            param.setId(obj.get(0).toString());
            param.setFormId(formId);
            param.setCloudId(obj.get(2).toString());
            param.setAppId(obj.get(3).toString());
            param.setActBookEnable(obj.getBoolean(4));
            if (isSysTem && "bos_publicparametertpl".equals(formId)) {
                // 防止获得公共的
                break;
            }
        }
        ParameterCache.putParamPublishObject(param);
        return ParameterCache.getParamPublishObject(cloudId, appId);
    }

    /**
     * Returns the form id of the first enabled registration for a subsystem, with a blank
     * subsystem treated as "public/common"; null when there is none.
     */
    @Override
    public String getParameterFormId(String subSystem) {
        // 若业务系统没有填，默认公共的。
        subSystem = StringUtils.isBlank(subSystem) ? "public/common" : subSystem;
        final DynamicObjectCollection collection = SingleORM.query(null,
            " SELECT FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FSUBSYSTEM = ? AND FENABLED = '1' ",
            new SqlParameter[] {new SqlParameter(FSUBSYSTEM, Types.VARCHAR, subSystem)});
        return collection == null || collection.isEmpty() ? null : collection.get(0).getString(0);
    }

    /**
     * Lists every enabled registration with a form id for the cloud and app, blank ids bound as a
     * single space. Null cloud or app columns leave those setters uncalled, and FID is not read,
     * so the returned objects have no id set.
     */
    @Override
    public List<ParamPublishObject> getParameterObjects(String cloudId, String appId) {
        List<ParamPublishObject> result = new ArrayList<>();

        final String sql =
            " SELECT FCLOUDID, FAPPID, FFORMID, FACCTBOOKENABLED FROM T_BAS_SYSPARACONSOLE WHERE FCLOUDID=? AND FAPPID=? AND FENABLED = '1' AND FFORMID IS NOT NULL ";
        final List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FCLOUDID", Types.VARCHAR, StringUtils.isBlank(cloudId) ? " " : cloudId));
        params.add(new SqlParameter(":FAPPID", Types.VARCHAR, StringUtils.isBlank(appId) ? " " : appId));

        final DynamicObjectCollection collection =
            SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
        if (collection == null || collection.isEmpty()) {
            return result;
        }

        ParamPublishObject param = null;
        for (final DynamicObject object : collection) {
            param = new ParamPublishObject();
            if (object.get(0) != null) {
                param.setCloudId(object.getString(0));
            }
            if (object.get(1) != null) {
                param.setAppId(object.getString(1));
            }
            param.setFormId(object.getString(2));
            param.setActBookEnable(object.getBoolean(3));
            result.add(param);
        }

        return result;
    }

    /**
     * Looks up a registration by form id and also reads FSELECTEDFIELDS. It does not use the
     * cache, does not read FACCTBOOKENABLED, and keeps the last row when several match.
     */
    @Override
    public ParamPublishObject getParameterObjByFormId(final String paramFormId) {
        final String sql =
            "SELECT FID, FFORMID, FCLOUDID, FAPPID, FSELECTEDFIELDS from T_BAS_SYSPARACONSOLE where FENABLED='1' and FFORMID=?";
        final List<SqlParameter> param = new ArrayList<>();
        param.add(new SqlParameter(Types.VARCHAR, paramFormId));
        final DynamicObjectCollection doc = SingleORM.query(null, sql, param.toArray(new SqlParameter[param.size()]));
        if (doc == null || doc.isEmpty()) {
            return null;
        }
        final ParamPublishObject publishObject = new ParamPublishObject();
        for (final DynamicObject obj : doc) {
            publishObject.setId(obj.get(0).toString());
            publishObject.setFormId(obj.get(1).toString());
            publishObject.setCloudId(obj.get(2).toString());
            publishObject.setAppId(obj.get(3).toString());
            publishObject.setSelectedFields(obj.get(4) != null ? obj.get(4).toString() : null);
        }
        return publishObject;
    }

    /**
     * Returns the Long FACCTBOOKID from queryAcctBook, or null when there is no map or no such
     * key.
     */
    @Override
    public Object queryAcctBookId(String cloudId, String appId, String viewType, long orgId) {
        AppParam appParam = new AppParam(cloudId, appId, viewType, orgId, 0L, 0L);
        Map<String, Long> map = queryAcctBook(appParam);
        if (null != map) {
            return map.get(FACCTBOOKID);
        }
        return null;
    }

    /**
     * Finds the book ids stored for the app's parameter at an org and view type. A book filter is
     * added only for a nonzero id, so 0 means any value; e.g. actBookId 5 with acctingBookId 0
     * adds only the FACCTBOOKID condition. Returns null when no row matches, and an empty map when
     * the first row's columns are not both Long.
     */
    @Override
    public Map<String, Long> queryAcctBook(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterReaderService.queryAcctBook(AppParam appParam)，appParam=null");
            return null;
        }
        ParamPublishObject param = getParameterObject(appParam.getCloudId(), appParam.getAppId());
        if (param == null) {
            logger.error("获取参数表单信息为空");
            return null;
        }
        String sql =
            "SELECT FACCTBOOKID,FACCTINGBOOKID FROM T_BAS_SYSPARAMETER WHERE FPARAMID=? AND FORGID=? AND FVIEWTYPEID=? ";
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(new SqlParameter(FPARAMID, Types.VARCHAR, param.getId()));
        params.add(new SqlParameter(FORGID, Types.BIGINT, appParam.getOrgId()));
        params.add(new SqlParameter(FVIEWTYPEID, Types.VARCHAR, appParam.getViewType()));
        if (0 != appParam.getActBookId()) {
            sql += " AND FACCTBOOKID=?";
            params.add(new SqlParameter(FACCTBOOKID, Types.BIGINT, appParam.getActBookId()));
        }
        if (0 != appParam.getAcctingBookId()) {
            sql += " AND FACCTINGBOOKID=?";
            params.add(new SqlParameter(FACCTINGBOOKID, Types.BIGINT, appParam.getAcctingBookId()));
        }
        DynamicObjectCollection existData = SingleORM.query(null, sql,
            params.toArray(new SqlParameter[params.size()]));
        if (existData == null || existData.size() == 0) {
            return null;
        }
        Map<String, Long> map = new HashMap<>(INITIAL_COLLECTION_SIZE);
        if (null != existData.get(0) && (existData.get(0).get(FACCTBOOKID) instanceof Long
                && existData.get(0).get(FACCTINGBOOKID) instanceof Long)) {
            Long facctbookid = (Long) existData.get(0).get(FACCTBOOKID);
            Long facctingbookid = (Long) existData.get(0).get(FACCTINGBOOKID);
            map.put(FACCTBOOKID, facctbookid);
            map.put(FACCTINGBOOKID, facctingbookid);
        }
        return map;
    }

    /**
     * Batch read in org mode. With at most 50 entries in the chain map, each org gets its own
     * query with its own ordered chain. Above 50 it logs a warning, sorts each chain by descending
     * id and runs one query over the union of all chain orgs.
     */
    private Map<String, Map<String, Object>> loadBatchSysParamByOrg(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterReaderServiceImpl.loadBatchSysParamByOrg,AppParam=null");
            return null;
        }
        String appViewType = getOrgViewType(appParam.getAppId());
        appParam.setViewType(appViewType);
        ParamPublishObject param = getParameterObject(appParam.getCloudId(), appParam.getAppId());
        if (param == null) {
            logger.error(String.format("Get ParamPublishObject null, cloudId=%s,appId=%s", appParam.getCloudId(),appParam.getAppId()));
            return null;
        }
        Map<Long, List<Long>> allSuperiorOrgs =
                ParameterOrgUtils.getAllSuperiorOrgs(appParam.getViewType(), appParam.getOrgIds(), false);
        // The limit counts entries of allSuperiorOrgs, not the number of orgs requested.
        if (allSuperiorOrgs.size() <= 50) {
            for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                Long key = entry.getKey();
                List<Long> value = entry.getValue();
                value.add(key);
                Collections.reverse(value);
                allSuperiorOrgs.put(key, value);
            }
            Map<String, Map<String, Object>> res = new HashMap<>(allSuperiorOrgs.size());
            List<Long> orgIds = appParam.getOrgIds();
            for (Long orgId : orgIds) {
                // An org with no chain gets null here and has no entry in the result, since
                // getSysParamByOrg skips orgs without a chain.
                List<Long> parentIds = allSuperiorOrgs.get(orgId);
                List<Long> superiorOrgIds = parentIds != null ? new ArrayList<>(parentIds) : null;
                if (superiorOrgIds != null) {
                    Collections.reverse(superiorOrgIds);
                }
                List<Long> searchOrgIds = new ArrayList<>(1);
                searchOrgIds.add(orgId);
                Map<String, Map<String, Object>> sysParamByOrg =
                        getSysParamByOrg(searchOrgIds, appParam.getActBookId(),appParam.getAcctingBookId(),
                                appParam.getViewType(), param, superiorOrgIds, allSuperiorOrgs);
                res.putAll(sysParamByOrg);
            }

            return res;
        }
        logger.warn("批量接口传入查询的组织超过50个，耗费性能，且顺序可能出问题导致参数取值出问题，请转调loadBatchSystemParameterByOrgFromCache方法");
        // On this path a chain is ordered by id, not by hierarchy: superiors [12, 30] for org 7
        // become [12, 30, 7], then [30, 12, 7].
        for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
            Long key = entry.getKey();
            List<Long> value = entry.getValue();
            value.add(key);
            allSuperiorOrgs.put(key, value.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList()));
        }
        // The distinct ids of all chains, in map iteration order, form the single query filter.
        List<Long> superiorOrgIds = allSuperiorOrgs.values().stream().flatMap(Collection::stream).distinct()
                .collect(Collectors.toList());
        return getSysParamByOrg(appParam.getOrgIds(), appParam.getActBookId(),appParam.getAcctingBookId(),
                appParam.getViewType(), param, superiorOrgIds, allSuperiorOrgs);
    }

    /**
     * Batch read in org-less mode: view type "0" and one chain for org 0 with no superiors. Only a
     * requested org id of 0 gets a result, because other ids have no chain entry and are skipped.
     */
    private Map<String, Map<String, Object>> loadBatchSysParamByNoOrg(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterReaderServiceImpl.loadBatchSysParamByNoOrg,AppParam=null");
            return null;
        }
        String appViewType = "0";
        appParam.setViewType(appViewType);
        ParamPublishObject param = getParameterObject(appParam.getCloudId(), appParam.getAppId());
        if (param == null) {
            logger.error(String.format("Get ParamPublishObject null, cloudId=%s,appId=%s", appParam.getCloudId(),appParam.getAppId()));
            return null;
        }
        List<Long> superiorOrgIds = Stream.of(0L).collect(Collectors.toList());
        Map<Long, List<Long>> allSuperiorOrgs = new HashMap<>();
        allSuperiorOrgs.put(0L, new ArrayList<>(1));
        return getSysParamByOrg(appParam.getOrgIds(), appParam.getActBookId(),appParam.getAcctingBookId(),
                appParam.getViewType(), param, superiorOrgIds, allSuperiorOrgs);
    }

    /**
     * Runs one query for every id in superiorOrgIds with the given view type and books, then
     * resolves each requested org with handleParameterPlus over its own chain. Results are keyed
     * by org id as a string; an empty org list returns an empty map before any query.
     */
    private Map<String, Map<String, Object>> getSysParamByOrg(List<Long> orgIds, long acctBookId, long acctingBookId,
            String appViewType, ParamPublishObject param, List<Long> superiorOrgIds,
            Map<Long, List<Long>> allSuperiorOrgs) {
        Map<String, Map<String, Object>> mapRet = new HashMap<>(INITIAL_COLLECTION_SIZE);
        if (CollectionUtils.isEmpty(orgIds)) {
            return mapRet;
        }
        AppParam appParam = new AppParam(null,null,appViewType, superiorOrgIds,
                                acctBookId, acctingBookId);
        appParam.setFormId(param.getFormId());
        appParam.setParamId(param.getId());
        appParam.setGcFields(getGroupControlFields(param.getFormId()));
        List<Map<String, Object>> orgParams = new ParameterHelperServiceImpl().getParamFromDBBySortOrg(appParam);
        List<String> paramItems = ParamConvert.getParamItems(param.getFormId());
        Map<ParamKey, ParamRow> rows = ParamConvert.getParamRows(orgParams, paramItems);
        for (Long orgId : orgIds) {
            List<Long> parentOrgIds = allSuperiorOrgs.get(orgId);
            if (parentOrgIds == null) {
                continue;
            }
            Map<String, Object> paramData =
                    ParameterHelper.handleParameterPlus(rows, paramItems, orgId, parentOrgIds);
            // Each org's values go into a new HashMap, so the maps in the result are separate from
            // what handleParameterPlus returned.
            Map<String, Object> result = new HashMap<>(INITIAL_COLLECTION_SIZE);
            for (Map.Entry<String, Object> entry : paramData.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
            mapRet.put(String.valueOf(orgId), result);
        }
        return mapRet;
    }

    /**
     * Returns a group's custom parameters as key to value, memoized in ThreadCache; the loader
     * runs only when the key is absent for the current thread. A non-empty search set limits the
     * load to those keys; otherwise the whole group is loaded.
     */
    @Override
    public Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {

        // 从线程缓存获取
        Map<String, String> customParameterMap =
                (Map<String,String>)ThreadCache.get(getThreadCacheKey(customParam), () -> {

                    // 线程缓存没有，加载DB对象，并存储到线程缓存
                    Map<String, String> res = new HashMap<>(INITIAL_COLLECTION_SIZE);
                    Map<Object, DynamicObject> loadFromCache =
                        BusinessDataServiceHelper.loadFromCache("bos_customparam", "id,key,value", getCustomQFilter(customParam));
                    for (DynamicObject dynamicObject : loadFromCache.values()) {
                        String key = dynamicObject.getString("key");
                        String value = dynamicObject.getString("value");
                        // value值即使为空串也需要加载，key非空才取值
                        if (StringUtils.isNotBlank(key)) {
                            res.put(key, value);
                        }
                    }
                    return res;
                });
        return customParameterMap;
    }

    /**
     * Same as the group version, but loads bos_customparam_app records filtered by app id and
     * cached under a separate thread key.
     */
    @Override
    public Map<String, String> loadAppCustomParameterFromCache(AppCustomParam customParam) {

        // 从线程缓存获取
        Map<String, String> appCustomParameterMap =
                (Map<String,String>)ThreadCache.get(getThreadCacheKey(customParam), () -> {

                    // 线程缓存没有，加载DB对象，并存储到线程缓存
                    Map<String, String> res = new HashMap<>(INITIAL_COLLECTION_SIZE);
                    Map<Object, DynamicObject> loadFromCache =
                            BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,key,value", getAppCustomQFilter(customParam));
                    for (DynamicObject dynamicObject : loadFromCache.values()) {
                        String key = dynamicObject.getString("key");
                        String value = dynamicObject.getString("value");
                        // value值即使为空串也需要加载，key非空才取值
                        if (StringUtils.isNotBlank(key)) {
                            res.put(key, value);
                        }
                    }
                    return res;
                });
        return appCustomParameterMap;
    }

    /**
     * The key is "parameterCustom." plus the group number and ".", then each search key followed
     * by "-". Example: group G with keys a and b gives "parameterCustom.G.a-b-", in the set's
     * iteration order.
     */
    private String getThreadCacheKey(CustomParam customParam) {

        Set<String> searchKeySet = customParam.getSearchKeySet();
        StringBuilder builder = new StringBuilder();
        builder.append("parameterCustom.").append(customParam.getGroupNumber()).append(".");
        if (!CollectionUtils.isEmpty(searchKeySet)) {
            for (String key : searchKeySet) {
                builder.append(key).append("-");
            }
        }
        return builder.toString();
    }

    /**
     * Its own prefix keeps an app id equal to a group number apart from the group version's key.
     */
    private String getThreadCacheKey(AppCustomParam customParam) {

        // Example: app A with key k gives "parameterAppCustom.A.k-".
        Set<String> searchKeySet = customParam.getSearchKeySet();
        StringBuilder builder = new StringBuilder();
        builder.append("parameterAppCustom.").append(customParam.getAppId()).append(".");
        if (!CollectionUtils.isEmpty(searchKeySet)) {
            for (String key : searchKeySet) {
                builder.append(key).append("-");
            }
        }
        return builder.toString();
    }

    /**
     * Builds one filter on group.number, joined with a key IN condition when the search set is not
     * empty.
     */
    private QFilter[] getCustomQFilter(CustomParam customParam) {
        String groupNumber = customParam.getGroupNumber();
        QFilter qFilter = new QFilter("group.number", "=", groupNumber);

        Set<String> keySet = customParam.getSearchKeySet();
        if (!CollectionUtils.isEmpty(keySet)) {
            qFilter.and(new QFilter("key", "in", keySet));
        }

        return new QFilter[] {qFilter };
    }

    /**
     * Builds separate filters, one on appid and one key IN condition when the search set is not
     * empty, returned together as an array.
     */
    private QFilter[] getAppCustomQFilter(AppCustomParam customParam) {
        List<QFilter> qFilterList = new ArrayList<QFilter>(2);
        qFilterList.add(new QFilter("appid", "=", customParam.getAppId()));

        Set<String> keySet = customParam.getSearchKeySet();
        if (!CollectionUtils.isEmpty(keySet)) {
            qFilterList.add(new QFilter("key", "in", keySet));
        }

        return qFilterList.toArray(new QFilter[0]);
    }
}
