/*
 * Reads and assembles parameters: system parameters per organisation, bill parameters, user
 * options, list options and user custom values, plus the organisation hierarchy they are resolved
 * against. The main read path runs from getParameters, which gets the superior org ids and
 * org-structure maps, to getParamFromDBBySortOrg. That method queries bos_svc_sysparameter rows,
 * orders them by the org list, fills default data and pushes locks of empty rows upward.
 * ParamConvert then turns the row maps into rows keyed by item and org, and handleParameter picks
 * each item's value along the org chain. Lock lookups follow the same path but end in
 * getLockedParameterPlus. The class holds no mutable state; its only fields are string constants.
 */
package kd.bos.data.impl;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.entity.param.ShowColumn;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParameterLog;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.param.facade.ISysParamServiceFacade;
import kd.bos.param.facade.SysParamServiceFactory;
import kd.bos.param.service.IParameterHelperService;

public class ParameterHelperServiceImpl implements IParameterHelperService {

    /**
     * Org-structure entity queried by getSuperiorOrgs and getOrgStructureByFilter; each of its
     * rows links an org to a parent within a view identified by view.number.
     */
    private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Parent field of that entity: getSuperiorOrgs selects and reads it, and
     * getOrgStructureByFilter copies it into the parentid key.
     */
    private static final String PARENT = "parent";
    /**
     * Key names used in the per-organisation maps built by getOrgsFormatParams and the
     * getOrgParamFromDB and getParamFromDBBySortOrg methods; getParameters hands those maps to
     * ParamConvert.getParamRows.
     */
    private static final String ORGID = "orgId";
    private static final String LOCKFIELDS = "lockfields";
    private static final String PARAMCONFIG = "paramconfig";

    @Override
    public long getParamRootOrgId() {
        return ParameterOrgUtils.getParamRootOrgId();
    }

    @Override
    public boolean isYzjEnable() {
        long rootOrgId = getParamRootOrgId();
        // The cached system parameter is read for the root org with 0L as the final argument; a
        // null map is treated as off.
        Map<String, Object> paramMap = ParameterReader.loadSystemParameterFromCache(null,"83bfebc8000037ac","15",rootOrgId,0L);

        // 默认不开启
        if (paramMap == null) {
            return false;
        }
        Object syncMode = paramMap.get("syncmode");
        // A missing or blank syncmode counts as 1, the off value, and any other integer turns it
        // on, so "2" gives true. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int mode = 1;
        if (StringUtils.isNotBlank(syncMode)) {
            mode = Integer.parseInt(syncMode.toString());
        }
        return mode != 1;
    }

    @Override
    public boolean isNeedOpenYzjClient() {
        long rootOrgId = getParamRootOrgId();
        // Reads the same cached parameter group as isYzjEnable, with the same null handling.
        Map<String, Object> paramMap = ParameterReader.loadSystemParameterFromCache(null,"83bfebc8000037ac","15",rootOrgId,0L);
        if (paramMap == null) {
            return false;
        }
        Object openyzjcObj = paramMap.get("openyzjc");
        // A missing or blank openyzjc gives false. Boolean.parseBoolean returns true only for
        // "true" in any letter case, so "1" or "yes" still give false.
        boolean openyzjc = false;
        if (StringUtils.isNotBlank(openyzjcObj)) {
            openyzjc = Boolean.parseBoolean(openyzjcObj.toString());
        }
        return openyzjc;
    }


    @Override
    public BillParam getBillParam(String formId) {
        // Pure delegation: no org or view resolution happens for bill parameters.
        return ParameterReader.loadBillParameterFormCache(formId);
    }

    @Override
    public void addItem(FuzzySearch setting, String id, String caption, float width) {
        // Shorthand that appends a visible column at the end of both lists.
        addItem(setting, id, caption, width, true);
    }

    @Override
    public void addItem(FuzzySearch setting, String id, String caption, float width, int searchIndex,
        int comboListIndex) {
        // Shorthand for the positional overload with visible set to true.
        addItem(setting, id, caption, width, searchIndex, comboListIndex, true);
    }


    @Override
    public void addItem(FuzzySearch setting, String id, String caption, float width, boolean visible) {
        // The duplicate check is by id only, so an existing column keeps its caption, width and
        // visibility even when different values are passed.
        boolean existShowColumn = false;
        for (ShowColumn item : setting.getComboListFields()) {
            if (StringUtils.equals(item.getId(), id)) {
                existShowColumn = true;
                break;
            }
        }
        if (!existShowColumn) {
            ShowColumn item = new ShowColumn(id, caption, width, visible);
            setting.getComboListFields().add(item);
        }
        // Search fields are a list of ids and get the same no-duplicate check; in this overload
        // both additions go to the end of their list.
        if (!setting.getSearchFields().contains(id)) {
            setting.getSearchFields().add(id);
        }
    }


    @Override
    public void addItem(FuzzySearch setting, String id, String caption, float width, int searchIndex,
        int comboListIndex, boolean visible) {
        // An index of -1 leaves that list untouched, so a caller can add an id to just one of the
        // two lists. Any other index goes to List.add(int, E), which throws
        // IndexOutOfBoundsException when it is negative or larger than the list size.
        if (comboListIndex != -1) {
            boolean existShowColumn = false;
            for (ShowColumn item : setting.getComboListFields()) {
                if (StringUtils.equals(item.getId(), id)) {
                    existShowColumn = true;
                    break;
                }
            }
            if (!existShowColumn) {
                ShowColumn item = new ShowColumn(id, caption, width, visible);
                setting.getComboListFields().add(comboListIndex, item);
            }
        }
        if (searchIndex != -1) {
            if (!setting.getSearchFields().contains(id)) {
                setting.getSearchFields().add(searchIndex, id);
            }
        }
    }

    @Override
    @Deprecated
    public Object getParameter(String formId, String viewType, long orgId, long acctBookId, String paramId, String key,
        List<String> gcFields) {
        // Wraps the single orgId into an AppParam, passing null for the first two constructor
        // arguments and 0L for the last, and continues on the AppParam path.
        AppParam appParam = new AppParam(null, null, viewType, orgId, acctBookId, 0L);
        appParam.setFormId(formId);
        appParam.setParamId(paramId);
        appParam.setGcFields(gcFields);
        return getParameter(appParam, key);
    }

    @Override
    public Object getParameter(AppParam appParam, String key) {
        if (null == appParam) {
            ParameterLog.info("ParameterHelperService.getParameter(AppParam appParam, String key),AppParam=null");
            return null;
        }
        // Resolves the whole parameter entity and then reads one key from it, so each call does
        // the full org walk and database read. A null entity, like a null AppParam, gives null.
        DynamicObject obj = getParameters(appParam);
        if (obj != null) {
            return obj.get(key);
        }
        return null;
    }

    @Override
    @Deprecated
    public Object getParameter(String viewType, long orgId, long acctBookId, String subSystem, String key) {
        return null;
    }

    @Override
    public DynamicObject getParameters(String formId, String viewType, long orgId, long acctBookId, String subSystem,
        List<String> gcFields) {
        // Same construction as the deprecated getParameter, with subSystem used as the parameter
        // id.
        AppParam appParam = new AppParam(null, null, viewType, orgId, acctBookId, 0L);
        appParam.setFormId(formId);
        appParam.setParamId(subSystem);
        appParam.setGcFields(gcFields);
        return getParameters(appParam);
    }

    @Override
    public DynamicObject getParameters(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterHelperService.getParameters(),AppParam=null");
            return null;
        }
        // Superior org ids for the view. getParamFromDBBySortOrg sorts rows by this list's order
        // and treats its last element as the org being queried.
        List<Long> orgIds = getSuperiorOrgIds(appParam.getOrgId(), appParam.getViewType());
        // Org-structure maps for those ids; handleParameter uses them to rebuild the parent chain
        // starting at the requested org.
        List<Map<String, Object>> orgs = getAllSuperiorOrg(orgIds, appParam.getViewType());
        // A second AppParam is needed because the query takes the whole org id list rather than
        // one org. View, both book ids, param id, form and group-control fields are copied over
        // unchanged.
        AppParam queryParam = new AppParam(null, null, appParam.getViewType(), orgIds, appParam.getActBookId(),
            appParam.getAcctingBookId());
        queryParam.setParamId(appParam.getParamId());
        queryParam.setFormId(appParam.getFormId());
        queryParam.setGcFields(appParam.getGcFields());
        List<Map<String, Object>> orgParams = getParamFromDBBySortOrg(queryParam);
        // Item names come from the form via ParamConvert, and rows are keyed by item and org so
        // that a value can be looked up per org.
        List<String> paramItems = ParamConvert.getParamItems(appParam.getFormId());
        Map<ParamKey, ParamRow> rows = ParamConvert.getParamRows(orgParams, paramItems);
        // Values resolved from the requested org upward are copied onto a fresh instance of the
        // form's entity type. Items with no resolved value keep whatever createInstance gave them.
        Map<String, Object> paramData = handleParameter(rows, paramItems, appParam.getOrgId(), orgs);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(appParam.getFormId());
        DynamicObject dataEntity = (DynamicObject)entityType.createInstance();
        for (Map.Entry<String, Object> entry : paramData.entrySet()) {
            dataEntity.set(entry.getKey(), entry.getValue());
        }
        return dataEntity;
    }

    @Override
    @Deprecated
    public DynamicObject getParameters(String viewType, long orgId, long acctBookId, String subSystem) {
        return null;
    }

    @Override
    @Deprecated
    public DynamicObject getParameterEntity(Object entityTypeObj, long orgId, Map<ParamKey, ParamRow> rows,
        List<String> paramItems, List<Map<String, Object>> orgs) {
        // Deprecated form of the tail of getParameters: it takes already-built rows and org maps
        // and resolves along the chain built by getOrgList.
        MainEntityType entityType = (MainEntityType)entityTypeObj;
        Map<String, Object> paramData = handleParameter(rows, paramItems, orgId, orgs);
        DynamicObject dataEntity = (DynamicObject)entityType.createInstance();
        for (Map.Entry<String, Object> entry : paramData.entrySet()) {
            dataEntity.set(entry.getKey(), entry.getValue());
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getParameterEntityPlus(Object entityTypeObj, long orgId, Map<ParamKey, ParamRow> rows,
        List<String> paramItems, List<Map<String, Object>> orgs) {
        MainEntityType entityType = (MainEntityType)entityTypeObj;
        // When the facade exists and its no-org flag is off, values are resolved along the org's
        // parent chain. Otherwise the chain passed on is just [0], with orgId still passed
        // separately.
        ISysParamServiceFacade facade = SysParamServiceFactory.getFacade();
        if (null != facade && !facade.getNoOrgFlag()) {
            return getParameterEntityPlusOrder(entityType, orgId, rows, paramItems, getParentOrgIds(orgId, orgs));
        }
        return getParameterEntityPlusOrder(entityType, orgId, rows, paramItems, Stream.of(0L).collect(Collectors.toList()));
    }

    /**
     * 从给定的机构列表中获取当前传入的机构 ID 的上级机构链。
     *
     * @param orgId 当前传入的机构 ID。
     * @param orgs 业务数据包含的机构信息列表，每个元素是一个 Map，包含机构的相关属性。
     * @return 表示上级机构 ID 的 List。
     */
    private static List<Long> getParentOrgIds(long orgId, List<Map<String, Object>> orgs) {
        // Walks parent links from orgId until the parent is 0, putting the start org first.
        // Example with maps 3→2, 2→1 and 1→1: the result is [3, 2, 1], because the self-parented
        // entry for 1 does not match and getParentOrgId returns 0. An orgId of 0 gives an empty
        // list.
        List<Long> orgList = new ArrayList<>(10);
        long currentOrgId = orgId;
        while (currentOrgId != 0L) {
            orgList.add(currentOrgId);
            currentOrgId = getParentOrgId(currentOrgId, orgs);
        }
        return orgList;
    }




    /**
     * 获取指定实体类型的所有参数实体。
     * <p>
     * 如果rows为空，则返回一个空的DynamicObject实例；否则，返回包含所有参数的DynamicObject实例。
     * </p>
     *
     * @param entityTypeObj 实体类型对象
     * @param orgId 组织ID
     * @param rows 参数行对象的映射
     * @param paramItems 参数项列表
     * @param orgList 组织ID列表
     * @return 包含所有参数的DynamicObject实例
     */
    @Override
    public DynamicObject getParameterEntityPlusOrder(Object entityTypeObj, long orgId, Map<ParamKey, ParamRow> rows,
        List<String> paramItems, List<Long> orgList) {
        MainEntityType entityType = (MainEntityType)entityTypeObj;
        // The instance is created before the empty check, so callers always receive a non-null
        // entity of the requested type.
        DynamicObject dataEntity = (DynamicObject)entityType.createInstance();
        // 如果rows为空，直接返回一个空的DynamicObject实例
        if (rows.isEmpty()) {
            return dataEntity;
        }

        // 遍历参数项，将每个参数项的值设置到DynamicObject实例中
        for (String param : paramItems) {

            // ParamConvert chooses this item's value from orgId and the ordered org list. A null
            // tuple leaves the property as created; otherwise item1 is the property name that is
            // set.
            Tuple<String, Object> paramValue = ParamConvert.getParamValuePlus(rows, orgId, param, orgList);
            if (paramValue == null) {
                continue;
            }
            dataEntity.set(paramValue.item1, paramValue.item2);
        }
        return dataEntity;
    }

    /**
     * 根据给定的机构列表，获取指定机构的父机构id。
     *
     * @param id 指定机构的id。
     * @param orgs 机构列表，每个元素都是一个包含id和parentid的Map。
     * @return 指定机构的父机构id。
     */
    private static long getParentOrgId(final long id, List<Map<String, Object>> orgs) {
        // Ids are compared by parsed long value. An entry whose id equals its parentid, compared
        // as objects, is a root and is skipped; that is what ends the walk in getParentOrgIds.
        for (Map<String, Object> org : orgs) {
            // 如果找到id相同且不是自身为父级的机构，返回其父机构id
            if (Long.parseLong(org.get("id").toString()) == id
                    && !org.get("id").equals(org.get("parentid"))) {
                return Long.parseLong(org.get("parentid").toString());
            }
        }
        // 如果未找到对应的机构，返回0
        return 0L;
    }

    @Override
    public List<String> getLockedParameter(String viewType, long orgId, long acctBookId, String subsystem, String formId, List<String> gcFields) {
        AppParam appParam = new AppParam(null, null, viewType, orgId, acctBookId, 0L);
        appParam.setParamId(subsystem);
        appParam.setFormId(formId);
        appParam.setGcFields(gcFields);
        return getLockedParameter(appParam);
    }

    @Override
    public List<String> getLockedParameter(AppParam appParam) {
        if (null == appParam) {
            ParameterLog
                .info("ParameterHelperService.getLockedParameter(AppParam appParam),AppParam=null");
            return null;
        }
        // Superior ids come from the static ParameterHelper entry. Their order drives both the row
        // sort in getParamFromDBBySortOrg and the reversed list below.
        List<Long> orgIds =
            ParameterHelper.getSuperiorOrgIds(appParam.getOrgId(), appParam.getViewType());
        AppParam queryParam = new AppParam(null, null, appParam.getViewType(), orgIds, appParam.getActBookId(),
            appParam.getAcctingBookId());
        queryParam.setFormId(appParam.getFormId());
        queryParam.setParamId(appParam.getParamId());
        queryParam.setGcFields(appParam.getGcFields());
        // A new instance runs the query. Because the class has only constant fields, this gives
        // the same result as calling the method on this instance.
        List<Map<String, Object>> orgParams =
            new ParameterHelperServiceImpl().getParamFromDBBySortOrg(queryParam);
        List<String> paramItems = ParamConvert.getParamItems(appParam.getFormId());
        Map<ParamKey, ParamRow> rows = ParamConvert.getParamRows(orgParams, paramItems);
        // The list is copied before reversing so that orgIds itself is not reordered. If orgIds
        // ends with the queried org, as getParamFromDBBySortOrg assumes, the reversed list starts
        // with it. That is the order getLockedParameterPlus expects: index 0 is the org itself and
        // later indexes are its superiors.
        List<Long> reverOrgIds = new ArrayList<>(orgIds);
        Collections.reverse(reverOrgIds);
        return ParameterHelper.getLockedParameterPlus(rows, paramItems, reverOrgIds);
    }

    @Override
    @Deprecated
    public List<String> getLockedParameter(long orgId, Map<ParamKey, ParamRow> rows, List<String> paramItems, List<Map<String, Object>> orgs) {
        // The chain is built from the org maps with the queried org first, which matches
        // getLockedParameterPlus's order.
        List<String> lockFields =
                ParameterHelper.getLockedParameterPlus(rows, paramItems, getParentOrgIds(orgId, orgs));
        return lockFields;
    }




    /**
     * 检查每个参数项在给定的组织ID列表中是否被锁定。
     * <p>如果参数项在组织ID列表中首位之后的某个位置被锁定，则认为该参数项被锁定，并将该参数项添加到结果列表中。</p>
     *
     * @param rows 参数行
     * @param paramItems 参数项列表
     * @param orgList 组织ID列表
     * @return 锁定字段的列表
     */
    @Override
    public List<String> getLockedParameterPlus(Map<ParamKey, ParamRow> rows, List<String> paramItems, List<Long> orgList) {
        // With no rows nothing can be locked; Collections.emptyList is immutable, so callers must
        // not add to this result.
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> lockFields = new ArrayList<>(10);
        // 遍历所有参数项
        for (String param : paramItems) {
            // 如果参数行对象存在且被锁定，则将该参数项添加到锁定字段列表中
            int i = orgList.size() - 1;
            long currentId = 0L;
            // Scans from the last org toward index 0 and stops at the first row that is locked. i
            // therefore ends at the locked org nearest the end, or at -1 when none is locked. Only
            // i > 0 counts, so a lock found only at index 0, the org itself, is not reported.
            // Example with orgList [5, 3, 1] and only org 3 locking item a: the scan checks 1,
            // then 3, stops with i = 1, and a is added.
            while (i >= 0) {
                currentId = orgList.get(i);
                ParamKey key = new ParamKey(param, currentId);
                ParamRow row = rows.get(key);
                if (row != null && row.isLock()) {
                    break;
                }
                i--;
            }
            if (i > 0) {
                lockFields.add(param);
            }
        }
        return lockFields;
    }

    @Override
    public DynamicObject getUserOption(long userId, String formId) {
        // Passes an empty extend, unlike the overload below, which takes extend from the caller.
        return ParameterReader.getUserOptionParameter(userId, formId, "");
    }

    @Override
    public Object getUserOption(long userId, String formId, String extend, String key) {
        DynamicObject userParamObj = ParameterReader.getUserOptionParameter(userId, formId, extend);
        // Returns null both when no option object exists and when the key is not a property of its
        // type, instead of reading an undeclared key.
        if (userParamObj != null && userParamObj.getDataEntityType().getProperties().containsKey(key)) {
            return userParamObj.get(key);
        }
        return null;
    }

    @Override
    public Map<String, Object> getListOptions(long userId, String formId, String listOption, String extend) {
        Map<String, Object> options = new HashMap<>(16);
        DynamicObject optionObj = ParameterReader.getListOptionParameter(userId, formId, listOption, extend);
        if (optionObj != null) {
            // Copies every property declared on the option's type, so each one gets an entry even
            // when its value is null; a missing option object yields an empty map.
            List<IDataEntityProperty> properties = optionObj.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                options.put(property.getName(), optionObj.get(property.getName()));
            }
        }
        return options;
    }

    @Override
    public Object getListOption(long userId, String formId, String listOption, String extend, String key) {
        DynamicObject optionObj = ParameterReader.getListOptionParameter(userId, formId, listOption, extend);
        if (optionObj != null) {
            return optionObj.get(key);
        }
        return null;
    }

    @Override
    public Map<String, Object> getListOption(long userId, String formId, String listOption, String extend, String[] keys) {
        // Each requested key gets an entry, read directly without the declared-property check that
        // getUserOption makes; a missing option object yields an empty map.
        Map<String, Object> options = new HashMap<>();
        DynamicObject optionObj = ParameterReader.getListOptionParameter(userId, formId, listOption, extend);
        if (optionObj != null) {
            for (String key : keys) {
                options.put(key, optionObj.get(key));
            }
        }
        return options;
    }

    @Override
    public String getUserCustParameter(long userId, String formId, String paramKey) {
        return ParameterReader.getUserCustParameter(userId, formId, paramKey);
    }

    @Override
    public void saveUserOption(long userId, String formId, String extend, String jsonData) {
        // The two save methods differ only in the final flag passed to ParameterWriter: false here
        // and true in saveListOption.
        ParameterWriter.saveUserOptionParameter(userId, formId, extend, jsonData, false);
    }

    @Override
    public void saveListOption(Long userId, String formId, String extend, String jsonData) {
        ParameterWriter.saveUserOptionParameter(userId, formId, extend, jsonData, true);
    }

    @Override
    public void saveUserCustParameter(long userId, String formId, String paramKey, String paramValue) {
        ParameterWriter.saveUserCustParameter(userId, formId, paramKey, paramValue);
    }

    @Override
    public void deleteUserCustParameter(String filter, SqlParameter[] params) {
        ParameterWriter.deleteUserCustParameter(filter, params);
    }

    /**
     * 获取当前机构的所有父级机构正序
     *
     * @param orgId 当前机构id
     * @param viewType 视图类型
     * @return 返回父级机构正序
     */
    @Override
    public List<Long> getSuperiorOrgIds(long orgId, String viewType) {
        // Only swaps the argument order for getAllSuperiorOrgs.
        return getAllSuperiorOrgs(viewType, orgId);
    }

    @Override
    public List<Long> getAllSuperiorOrgs(String orgFunction, long orgId) {
        // Passes true as the final flag; the batch overload below passes false.
        return ParameterOrgUtils.getAllSuperiorOrgs(orgFunction, orgId, true);
    }

    @Override
    public Set<Long> getSuperiorOrgIds(String orgFunction, List<Long> orgIds) {
        // Result is the union of every superior of every input org plus the inputs themselves. As
        // a set, duplicates collapse and order is lost, and a null map from ParameterOrgUtils
        // still returns the inputs.
        Set<Long> lstOrgs = new HashSet<>(16);
        Map<Long, List<Long>> allSuperiorOrgs = ParameterOrgUtils.getAllSuperiorOrgs(orgFunction, orgIds, false);
        if (allSuperiorOrgs != null) {
            lstOrgs = allSuperiorOrgs.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        }
        lstOrgs.addAll(orgIds);
        return lstOrgs;
    }

    @Override
    public List<Long> getSuperiorOrgs(String orgFunction, long orgId) {
        List<Long> lstOrgs = new ArrayList<>(10);
        // Org 0 returns an empty list without querying.
        if (orgId == 0) {
            return lstOrgs;
        }
        QFilter f2 = new QFilter("view.number", "=", orgFunction);
        QFilter f3 = new QFilter("org", "=", orgId);
        ORM ormOV = ORM.create();
        // Reads the structure rows for this org in the given view number and adds each row's
        // parent, storing a null parent as 0. An org with several matching rows yields several
        // entries. try-with-resources closes the DataSet.
        try (final DataSet ds = ormOV.queryDataSet(ParameterHelper.class.getName(), ENTITYID_ORG_STRUCTURE, PARENT, new QFilter[] {f2, f3})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                lstOrgs.add(row.getLong(PARENT) == null ? 0 : row.getLong(PARENT));
            }
        }
        return lstOrgs;
    }

    @Deprecated
    @Override
    public Map<String, Object> handleParameter(Map<ParamKey, ParamRow> rows, List<String> paramItems, long orgId,
        List<Map<String, Object>> orgs) {
        Map<String, Object> paramData = new HashMap<>();
        // The chain is built the same way as in getParentOrgIds, with orgId first.
        List<Long> orgList = getOrgList(orgId, orgs);
        // Empty rows give an empty mutable map here, whereas handleParameterPlus returns an
        // immutable empty map.
        if (!rows.isEmpty()) {
            for (String param : paramItems) {
                Tuple<String, Object> paramValue = ParamConvert.getParamValuePlus(rows, orgId, param, orgList);
                if (paramValue == null) {
                    continue;
                }
                paramData.put(paramValue.item1, paramValue.item2);
            }
        }
        return paramData;
    }

    private static List<Long> getOrgList(long orgId, List<Map<String, Object>> orgs) {
        List<Long> orgList = new ArrayList<>(10);
        long currentOrgId = orgId;
        while (currentOrgId != 0L) {
            orgList.add(currentOrgId);
            currentOrgId = getParentOrgId(currentOrgId, orgs);
        }
        return orgList;
    }

    @Override
    public Map<String, Object> handleParameterPlus(Map<ParamKey, ParamRow> rows, List<String> paramItems, long orgId, List<Long> parentOrgIds) {
        if (rows.isEmpty()) {
            return Collections.emptyMap();
        }
        // Sized to the item count, since at most one entry is added per item.
        Map<String, Object> paramData = new HashMap<>(paramItems.size());
        for (String param : paramItems) {
            // parentOrgIds is used exactly as given; the caller decides its order and contents.
            Tuple<String, Object> paramValue = ParamConvert.getParamValuePlus(rows, orgId, param, parentOrgIds);
            if (paramValue == null) {
                continue;
            }
            paramData.put(paramValue.item1, paramValue.item2);
        }
        return paramData;
    }

    @Override
    public List<Map<String, Object>> getOrgsFormatParams(DynamicObjectCollection existData, String formId) {
        List<Map<String, Object>> orgParams = new ArrayList<>(10);
        // A blank form id or no rows returns an empty mutable list.
        if (StringUtils.isBlank(formId) || CollectionUtils.isEmpty(existData)) {
            return orgParams;
        }
        // The formats are local to this call; SimpleDateFormat is not thread-safe, so sharing
        // instances across calls would need synchronisation.
        SimpleDateFormat shortTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat longTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        Map<String, Object> map = null;
        for (Iterator<DynamicObject> itr = existData.iterator(); itr.hasNext();) {
            DynamicObject object = itr.next();
            Object fdata = object.get("FDATA");
            // Rows with null or empty FDATA are skipped and add no map. Whitespace-only FDATA
            // passes this check and is replaced by "{}" below.
            if (null != fdata && !StringUtils.isEmpty(fdata.toString())) {
                // A fresh instance prepared by createDefaultEntity is the target the JSON is read
                // into, so properties missing from the JSON keep what that preparation set.
                DynamicObject dataEntity = (DynamicObject)entityType.createInstance();
                ParameterUtils.createDefaultEntity(entityType, dataEntity);
                map = new HashMap<>();
                map.put(ORGID, object.get("FORGID"));
                map.put(LOCKFIELDS, object.get("FLOCKFIELDS"));
                map.put(PARAMCONFIG, object.get("FPARAMCONFIG"));
                String jsonStr = object.getString("FDATA");
                if (StringUtils.isBlank(jsonStr)) {
                    jsonStr = "{}";
                }
                // A new binder and serializer are bound to the form's entity type for each row.
                ParamDcBinder binder = new ParamDcBinder(entityType);
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                // The loop variable is reassigned to the deserialized entity, so from here on
                // object holds parameter data, not the database row.
                object = (DynamicObject)jser.deserializeFromString(jsonStr, dataEntity);
                Map<String, Object> dataMap =
                    ParameterUtils.formatDynamicObjectToDataMap(shortTimeFormat, longTimeFormat, entityType, object);
                map.put("data", dataMap);
                orgParams.add(map);
            }
        }
        return orgParams;
    }

    public static String formatTime(Integer time) {
        return ParameterUtils.formatTime(time);
    }

    @Override
    public List<Map<String, Object>> getAllSuperiorOrg(List<Long> orgIds, String viewType) {
        // Both filters apply: structure rows for the given orgs within the given view number.
        QFilter filter = new QFilter("org", "in", orgIds);
        QFilter filter2 = new QFilter("view.number", "=", viewType);
        QFilter[] qFilters = {filter, filter2};
        List<Map<String, Object>> orgMapList = getOrgStructureByFilter(qFilters);
        // 非树形机构：把机构全部挂到虚拟根节点下面，并在列表首位添加该虚拟根节点。
        if (!ParameterOrgUtils.isTreeOrg()) {
            // 把机构父亲id设为虚拟根节点，把机构都变成子节点。
            for (Map<String, Object> orgMap : orgMapList) {
                orgMap.put("parentid", String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()));
                orgMap.put("isleaf", "1");
            }
            // 添加该虚拟根节点。
            Map<String, Object> rootOrgMap = new HashMap<>();
            String rootOrgId = String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId());
            rootOrgMap.put("id", rootOrgId);
            rootOrgMap.put("name", ParameterOrgUtils.getVirtualRootOrg().getName());
            rootOrgMap.put("number", rootOrgId);
            // Parent 0 on the virtual root stops the parent walk once it is reached, so org 7
            // gives the chain [7, rootId].
            rootOrgMap.put("parentid", "0");
            rootOrgMap.put("isleaf", "0");
            rootOrgMap.put("longNumber", rootOrgId);
            // Inserted at index 0 so that the root comes before the orgs now attached to it.
            orgMapList.add(0, rootOrgMap);
        }
        return orgMapList;
    }

    @Override
    public List<Map<String, Object>> getOrgStructureByFilter(QFilter[] filters) {

        List<Map<String, Object>> rootNodeList = new ArrayList<>(10);
        // The id key gets the org id from org, not the structure row's own id, while number and
        // name come from the org through aliases.
        String selectFields = "id,org.number number,org.name name,org,parent,isleaf,longnumber";
        DynamicObjectCollection orgCol = null;
        ORM orm = ORM.create();
        // Rows are ordered by sortcode, and the DataSet is closed once it has been copied into a
        // plain collection.
        try (DataSet ds = orm.queryDataSet(ParameterHelper.class.getName(), ENTITYID_ORG_STRUCTURE, selectFields, filters, "sortcode")) {

            orgCol = orm.toPlainDynamicObjectCollection(ds);
        }
        if (orgCol == null || orgCol.size() == 0) {
            return rootNodeList;
        }
        Iterator<DynamicObject> it = orgCol.iterator();
        while (it.hasNext()) {
            DynamicObject org = it.next();
            Map<String, Object> mtree = new HashMap<>();
            mtree.put("id", org.getString("org"));
            mtree.put("name", org.getString("name"));
            mtree.put("number", org.getString("number"));
            mtree.put("parentid", org.getString(PARENT));
            // Every value is stored as a String, with isleaf as "1" or "0"; getParentOrgId parses
            // id and parentid back to long.
            mtree.put("isleaf", org.getBoolean("isleaf") ? "1" : "0");
            mtree.put("longNumber", org.getString("longnumber"));
            rootNodeList.add(mtree);
        }
        return rootNodeList;
    }

    public DynamicObjectCollection queryAllOrgParams(List<Long> orgs, String viewType, String paramId) {
        // Unlike the private overload, an empty org list returns null rather than an empty
        // collection, and no account-book filter is applied.
        if (orgs.isEmpty()) {
            return null;
        }
        // Rows are copied into a three-property type. Its registration order lets FORGID, FDATA
        // and FLOCKFIELDS be read by index 0, 1 and 2.
        DynamicObjectType dt = new DynamicObjectType("tempObject");
        dt.registerSimpleProperty(new DynamicSimpleProperty("FORGID", Long.class, ""));
        dt.registerSimpleProperty(new DynamicSimpleProperty("FDATA", String.class, ""));
        dt.registerSimpleProperty(new DynamicSimpleProperty("FLOCKFIELDS", String.class, ""));
        DynamicObject tempObject = null;
        ORM orm = ORM.create();
        QFilter f1 = new QFilter("FVIEWTYPEID", "=", viewType);
        QFilter f2 = new QFilter("FPARAMID", "=", paramId);
        QFilter f3 = new QFilter("FORGID", "in", orgs);
        QFilter[] qf = new QFilter[] {f1, f2, f3};
        DynamicObjectCollection dynamicObjectCollection =
            orm.query("bos_svc_sysparameter", "id,FORGID,FDATA,FLOCKFIELDS", qf);
        DynamicObjectCollection newDoc = new DynamicObjectCollection(dt, null);
        for (DynamicObject d : dynamicObjectCollection) {
            tempObject = new DynamicObject(dt);
            tempObject.set("FORGID", d.get("FORGID"));
            tempObject.set("FDATA", d.get("FDATA"));
            tempObject.set("FLOCKFIELDS", d.get("FLOCKFIELDS"));
            newDoc.add(tempObject);
        }
        return newDoc;
    }

    @Deprecated
    @Override
    public List<Map<String, Object>> getOrgParamFromDB(String formId, List<Long> orgIds, String viewType,
        String paramId, long acc) {
        // Queries with the given account book and an accounting book of 0, then drops rows with
        // blank FDATA before conversion.
        DynamicObjectCollection collection = queryAllOrgParams(orgIds, viewType, paramId, acc, 0L);
        collection.removeIf(d -> StringUtils.isBlank(d.get("FDATA")));
        List<Map<String, Object>> list = new ArrayList<>(10);
        Map<String, Object> map = null;
        for (DynamicObject object : collection) {
            map = new HashMap<>();
            map.put(ORGID, object.get(0));
            // These positional reads rely on the property order set up in queryAllOrgParams.
            map.put("data", ParameterUtils.serializeToDataEntity(object.get(1).toString(), formId));
            map.put(LOCKFIELDS, object.get(2));
            list.add(map);
        }
        return list;
    }

    private static void fillFormDefValue(DynamicObjectCollection doc, Long orgId, String formId) {
        // Builds default JSON for the form and appends it as a row for orgId with no lock fields.
        // An empty string is stored when serializeToDataEntity returns null.
        ParamDcBinder binder = new ParamDcBinder(doc.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setSerializeComplexProperty(false);
        DynamicObject o = new DynamicObject(doc.getDynamicObjectType());
        DynamicObject dynamicObject = ParameterUtils.serializeToDataEntity(doc, formId);
        String jsonString = "";
        if (dynamicObject != null) {
            jsonString = jser.serializeToString(dynamicObject, null);
        }
        o.set("FORGID", orgId);
        o.set("FDATA", jsonString);
        o.set("FLOCKFIELDS", null);
        doc.add(o);
    }

    @Override
    public List<Map<String, Object>> getOrgParamFromDB(String formId, List<Long> orgIds, String viewType,
        String paramId, long acc, List<String> groupControlFields) {
        AppParam appParam = new AppParam(null, null, viewType, orgIds, acc, 0L);
        appParam.setParamId(paramId);
        appParam.setFormId(formId);
        appParam.setGcFields(groupControlFields);
        return getOrgParamFromDB(appParam);
    }

    @Override
    public List<Map<String, Object>> getOrgParamFromDB(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterHelperServiceImpl.getOrgParamFromDB(),AppParam=null");
            return new ArrayList<>(0);
        }
        List<Long> orgIds = appParam.getOrgIds();
        // Null or empty org ids return an empty list without querying.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection collection = queryAllOrgParams(orgIds, appParam.getViewType(), appParam.getParamId(),
            appParam.getActBookId(), appParam.getAcctingBookId());
        // Rows with blank FDATA are dropped. If nothing remains, one default row for the first org
        // id is added, so the result then holds exactly one entry.
        collection.removeIf(d -> StringUtils.isBlank(d.get("FDATA")));
        if (collection.isEmpty()) {
            fillFormDefValue(collection, orgIds.get(0), appParam.getFormId());
        }
        List<Map<String, Object>> list = new ArrayList<>(10);
        Map<String, Object> dataMap = null;
        DynamicObject object = null;
        for (int i = 0; i < collection.size(); i++) {
            object = collection.get(i);
            dataMap = new HashMap<>();
            dataMap.put(ORGID, object.get(0));
            dataMap.put("data", ParameterUtils.serializeToDataEntity(
                object.get(1) == null ? "" : object.get(1).toString(), appParam.getFormId()));
            // When group-control fields are given, each is forced to true in every row's lock
            // JSON. Example: FLOCKFIELDS {"a":true} with fields [b] becomes {"a":true,"b":true},
            // and a blank value becomes {"b":true}. Without group-control fields the stored string
            // is passed through unchanged, null included.
            if (appParam.getGcFields() != null) {
                Map<String, Boolean> map =
                    StringUtils.isBlank(object.getString(2)) ? new HashMap<>() : SerializationUtils.fromJsonString(object.getString(2), Map.class);
                for (String field : appParam.getGcFields()) {
                    map.put(field, Boolean.TRUE);
                }
                dataMap.put(LOCKFIELDS, SerializationUtils.toJsonString(map));
            } else {
                dataMap.put(LOCKFIELDS, object.get(2));
            }
            list.add(dataMap);
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> getParamFromDBBySortOrg(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterHelperServiceImpl.getOrgParamFromDB(),AppParam=null");
            return new ArrayList<>(0);
        }
        List<Long> orgIds = appParam.getOrgIds();
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Unlike getOrgParamFromDB, blank-FDATA rows are kept at this point so their locks can be
        // merged upward before they are removed.
        DynamicObjectCollection collection = queryAllOrgParams(orgIds, appParam.getViewType(), appParam.getParamId(),
            appParam.getActBookId(), appParam.getAcctingBookId());
        // Puts the rows in the order of orgIds, so index 0 belongs to the earliest org in that
        // list that has a row.
        sortCollectionByOrgIds(orgIds, collection);
        // With no rows at all, a default row for the first org id gives the result a base layer of
        // values.
        if (collection.isEmpty()) {
            String jsonString = getDefaultJson(appParam, collection);
            DynamicObject o = new DynamicObject(collection.getDynamicObjectType());
            o.set("FORGID", orgIds.get(0));
            o.set("FDATA", jsonString);
            o.set("FLOCKFIELDS", null);
            collection.add(o);
        } else if (StringUtils.isBlank(collection.get(0).getString("FDATA"))) {
            // fdata存在第一个机构为空时，重新赋值
            String jsonString = getDefaultJson(appParam, collection);
            collection.get(0).set("FDATA", jsonString);
        }
        // The last org id is taken as the org being queried, and its own blank row is not merged
        // upward.
        Long crrOrgId = orgIds.get(orgIds.size() - 1);
        // 合并锁定字段和移除无用数据的
        mergeLockFieldConfigAndRemoveEmptyData(crrOrgId, collection);
        List<Map<String, Object>> list = new ArrayList<>(10);
        Map<String, Object> dataMap = null;
        DynamicObject object = null;
        for (int i = 0; i < collection.size(); i++) {
            object = collection.get(i);
            dataMap = new HashMap<>();
            dataMap.put(ORGID, object.get(0));
            dataMap.put("data", ParameterUtils.serializeToDataEntity(
                object.get(1) == null ? "" : object.get(1).toString(), appParam.getFormId()));
            // Same group-control forcing as in getOrgParamFromDB.
            if (appParam.getGcFields() != null) {
                Map<String, Boolean> map =
                    StringUtils.isBlank(object.getString(2)) ? new HashMap<>() : SerializationUtils.fromJsonString(object.getString(2), Map.class);
                for (String field : appParam.getGcFields()) {
                    map.put(field, Boolean.TRUE);
                }
                dataMap.put(LOCKFIELDS, SerializationUtils.toJsonString(map));
            } else {
                dataMap.put(LOCKFIELDS, object.get(2));
            }
            list.add(dataMap);
        }
        return list;
    }

    /**
     * 获取默认的JSON字符串。
     *
     * @param appParam 应用程序参数
     * @param collection 动态对象集合
     * @return 默认的JSON字符串
     */
    private String getDefaultJson(AppParam appParam, DynamicObjectCollection collection) {
        // The binder is bound to the temporary three-property row type, and the default entity
        // comes from ParameterUtils.serializeToDataEntity for the form. A null entity yields "",
        // which mergeLockFieldConfigAndRemoveEmptyData later treats as blank and removes.
        ParamDcBinder binder = new ParamDcBinder(collection.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setSerializeComplexProperty(false);
        DynamicObject dynamicObject = ParameterUtils.serializeToDataEntity(collection, appParam.getFormId());
        String jsonString = "";
        if (dynamicObject != null) {
            jsonString = jser.serializeToString(dynamicObject, null);
        }
        return jsonString;
    }

    /**
     * 根据给定的机构 ID 列表对集合进行排序。
     *
     * @param orgIds 机构 ID 列表
     * @param collection 要排序的动态对象集合
     */
    private void sortCollectionByOrgIds(List<Long> orgIds, DynamicObjectCollection collection) {
        // Maps each org id to its position; if an id appears twice, its later position wins.
        Map<Long, Integer> indexMap = new HashMap<>(orgIds.size());
        for (int index = 0; index < orgIds.size(); index++) {
            indexMap.put(orgIds.get(index), index);
        }

        // Rows whose org is not in the list get -999 and sort before all others. The subtraction
        // stays within int range because positions are list indexes.
        collection.sort((o1, o2) -> {
            Integer sort1 = indexMap.getOrDefault(o1.getLong("FORGID"), -999);
            Integer sort2 = indexMap.getOrDefault(o2.getLong("FORGID"), -999);
            return sort1 - sort2;
        });
    }

    /**
     * 合并锁定字段配置并移除空数据。
     *
     * @param crrOrgId 当前组织 ID
     * @param collection 要操作的动态对象集合
     */
    private void mergeLockFieldConfigAndRemoveEmptyData(Long crrOrgId, DynamicObjectCollection collection) {
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        // When the last row belongs to the current org, the scan starts one row earlier, so that
        // row's locks are never pushed upward.
        DynamicObject lastObj = collection.get(collection.size() - 1);
        Object lastOrg = lastObj.get("FORGID");
        int startIndex = collection.size() - 1;
        if (crrOrgId.equals(lastOrg)) {
            startIndex = collection.size() - 2;
        }
        // 从后往前遍历
        for (int index = startIndex; index >= 0; index--) {
            DynamicObject dynamicObject = collection.get(index);
            Object fdata = dynamicObject.get("FDATA");
            // 如果当前数据为空，则用自己锁定字段往上一个合并
            if (StringUtils.isBlank(fdata)) {
                // Each blank row adds its true locks to the row just before it, and false entries
                // are not copied. Because the scan runs backwards, consecutive blank rows cascade.
                // Example: with rows [A data, B blank {x}, C blank {y}, D current], C adds y to B,
                // then B adds x and y to A. A blank row at index 0 has no row before it, so its
                // locks are lost when it is removed.
                int preIndex = index - 1;
                if (preIndex >= 0) {
                    String flockfields = "FLOCKFIELDS";
                    Map<String, Boolean> lockFieldMap = this.getLockFieldMap(dynamicObject.getString(flockfields));
                    DynamicObject preDynamicObject = collection.get(preIndex);
                    Map<String, Boolean> preLockFieldMap = this.getLockFieldMap(preDynamicObject.getString(flockfields));
                    // 合并所有锁定字段，即将自己的锁定添加到上一级
                    for (Map.Entry<String, Boolean> entry : lockFieldMap.entrySet()) {
                        Boolean lock = entry.getValue();
                        if (lock) {
                            preLockFieldMap.put(entry.getKey(), Boolean.TRUE);
                        }
                    }
                    // The merged map is written back as JSON even when nothing was added to it.
                    preDynamicObject.set(flockfields, SerializationUtils.toJsonString(preLockFieldMap));
                }
            }
        }
        // 移除空的或无用的数据
        collection.removeIf(d -> StringUtils.isBlank(d.get("FDATA")));
    }

    /**
     * 将锁定字段的 Json 转换为 Map。
     *
     * @param flockFieldsJson 锁定字段的 Json 字符串
     * @return 锁定字段的 Map，其中键为字段名称，值为是否锁定
     */
    public Map<String, Boolean> getLockFieldMap(String flockFieldsJson) {
        Map<String, Boolean> lockFieldMap = new HashMap<>(16);
        // Blank input gives a new empty mutable map; otherwise the map parsed from the JSON is
        // returned as is.
        if (StringUtils.isBlank(flockFieldsJson)) {
            return lockFieldMap;
        }
        lockFieldMap = SerializationUtils.fromJsonString(flockFieldsJson, Map.class);
        return lockFieldMap;
    }

    /**
     * 根据指定的参数表单ID，更新已启用的参数控制台记录的选中字段
     * 
     * @param paramFormId 参数表单ID
     * @param fields 选中字段
     */
    public void saveSysParameterFieldsByFormId(String paramFormId, String fields) {
        // Updates only enabled console rows for the given form; when nothing matches, nothing is
        // updated.
        String sql =
            "update T_BAS_SYSPARACONSOLE set FSELECTEDFIELDS=? where FENABLED='1' and FFORMID=?";
        List<SqlParameter> param = new ArrayList<>(10);
        param.add(new SqlParameter(Types.VARCHAR, fields));
        param.add(new SqlParameter(Types.VARCHAR, paramFormId));
        // The update runs under a handle from TX.requiresNew, which try-with-resources closes
        // after the statement.
        try (TXHandle h =  TX.requiresNew()) {
            DB.update(DBRoute.basedata, sql, param.toArray(new SqlParameter[param.size()]));
        }
    }

    /**
     * 查询所有组织的参数信息。 根据提供的组织ID列表、视图类型、参数ID、账簿ID和核算账簿ID，从数据库中查询参数信息，并返回结果集。
     * 方法的逻辑如下： 如果组织ID列表为空或为null，则返回空的结果集。 否则，通过ORM框架从数据库中查询参数信息。
     * 查询时，根据视图类型过滤查询视图类型，根据参数ID过滤查询参数ID。 返回包含查询结果的动态对象集合。
     *
     * @param orgs 组织ID列表
     * @param viewType 视图类型
     * @param paramId 参数ID
     * @param acc 账簿ID
     * @param acctingBookId 核算账簿ID
     * @return 查询结果的动态对象集合
     */
    @SuppressWarnings("deprecation")
    private static DynamicObjectCollection queryAllOrgParams(List<Long> orgs, String viewType, String paramId,
        long acc, long acctingBookId) {
        // Same three-property row type as the public overload, so index reads elsewhere line up.
        // Null or empty orgs return this empty collection, on which callers can safely call
        // removeIf and isEmpty.
        DynamicObjectType dt = new DynamicObjectType("tempObject");
        dt.registerSimpleProperty(new DynamicSimpleProperty("FORGID", Long.class, ""));
        dt.registerSimpleProperty(new DynamicSimpleProperty("FDATA", String.class, ""));
        dt.registerSimpleProperty(new DynamicSimpleProperty("FLOCKFIELDS", String.class, ""));
        DynamicObjectCollection newDoc = new DynamicObjectCollection(dt, null);
        if (orgs == null || orgs.isEmpty()) {
            return newDoc;
        }
        DynamicObject tempObject;
        ORM orm = ORM.create();
        // A null view type or param id widens the filter to any non-null value instead of one
        // specific value.
        QFilter f1 = new QFilter("FVIEWTYPEID", "is not null", "");
        if (viewType != null) {
            f1 = new QFilter("FVIEWTYPEID", "=", viewType);
        }
        QFilter f2 = new QFilter("FPARAMID", "is not null", "");
        if (paramId != null) {
            f2 = new QFilter("FPARAMID", "=", paramId);
        }
        QFilter f3 = new QFilter("FORGID", "in", orgs);
        // Both book ids are matched exactly, so a value of 0 matches only rows stored with 0.
        QFilter f4 = new QFilter("FACCTBOOKID", "=", acc);
        // 核算账簿参数，适配核算账簿控制的参数
        QFilter f5 = new QFilter("FACCTINGBOOKID", "=", acctingBookId);
        QFilter[] qf = new QFilter[] {f1, f2, f3, f4, f5};
        DynamicObjectCollection dynamicObjectCollection =
            orm.query("bos_svc_sysparameter", "id,FORGID,FDATA,FLOCKFIELDS", qf);
        for (DynamicObject d : dynamicObjectCollection) {
            tempObject = new DynamicObject(dt);
            tempObject.set("FORGID", d.get("FORGID"));
            tempObject.set("FDATA", d.get("FDATA"));
            tempObject.set("FLOCKFIELDS", d.get("FLOCKFIELDS"));
            newDoc.add(tempObject);
        }
        return newDoc;
    }

}
