/*
 * Declares the helper operations behind the parameter consoles: app-level switches, bill
 * parameters and fuzzy-search items, reading system parameters, merging org rows into one entity
 * or value map, locked items, user and list options, custom user values and org-hierarchy lookups.
 * Several operations come as a deprecated positional overload beside a form taking an AppParam or
 * a list of org ids. ParameterHelper forwards only getBillParam, getLockedParameterPlus,
 * getSuperiorOrgIds by view type, handleParameterPlus and getOrgsFormatParams.
 */
package kd.bos.param.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.orm.query.QFilter;

/**
 * 参数辅助服务接口
 */
public interface IParameterHelperService {

    /**
     * These three take no arguments and return a long org id and two boolean switches, all as the
     * implementation decides.
     */
    long getParamRootOrgId();

    boolean isYzjEnable();

    boolean isNeedOpenYzjClient();

    /**
     * This is the call ParameterHelper.getBillParam forwards; the bill console test reads max
     * rows, the view-bill flag, the mobile primary field and the fuzzy-search fields from its
     * result.
     */
    BillParam getBillParam(String formId);

    /**
     * Four addItem overloads add an item to a FuzzySearch setting from an id, caption and width;
     * the longer ones add a search index, a combo-list index and a visibility flag.
     */
    void addItem(FuzzySearch setting, String id, String caption, float width);

    void addItem(FuzzySearch setting, String id, String caption, float width, int searchIndex,
        int comboListIndex);

    void addItem(FuzzySearch setting, String id, String caption, float width, boolean visible);

    void addItem(FuzzySearch setting, String id, String caption, float width, int searchIndex,
        int comboListIndex, boolean visible);

    @Deprecated
    Object getParameter(String formId, String viewType, long orgId, long acctBookId, String paramId, String key,
        List<String> gcFields);

    /**
     * Reads one value by key under an AppParam; both positional getParameter forms are deprecated.
     */
    Object getParameter(AppParam appParam, String key);

    @Deprecated
    Object getParameter(String viewType, long orgId, long acctBookId, String subSystem, String key);

    /**
     * Among the getParameters forms, this positional one with gcFields and the AppParam one are
     * current; the short positional one is deprecated.
     */
    DynamicObject getParameters(String formId, String viewType, long orgId, long acctBookId, String subSystem,
        List<String> gcFields);

    DynamicObject getParameters(AppParam appParam);

    @Deprecated
    DynamicObject getParameters(String viewType, long orgId, long acctBookId, String subSystem);

    /**
     * getParameterEntity and getParameterEntityPlus take orgs as a list of maps, while
     * getParameterEntityPlusOrder takes a plain list of org ids.
     */
    @Deprecated
    DynamicObject getParameterEntity(Object entityTypeObj, long orgId, Map<ParamKey, ParamRow> rows,
        List<String> paramItems, List<Map<String, Object>> orgs);

    DynamicObject getParameterEntityPlus(Object entityTypeObj, long orgId, Map<ParamKey, ParamRow> rows,
        List<String> paramItems, List<Map<String, Object>> orgs);

    DynamicObject getParameterEntityPlusOrder(Object entityTypeObj, long orgId, Map<ParamKey, ParamRow> rows,
        List<String> paramItems, List<Long> orgList);

    /**
     * The positional form with gcFields and the AppParam form are current; the map-based form
     * below is deprecated.
     */
    List<String> getLockedParameter(String viewType, long orgId, long acctBookId, String subsystem, String formId,
        List<String> gcFields);

    List<String> getLockedParameter(AppParam appParam);

    @Deprecated
    List<String> getLockedParameter(long orgId, Map<ParamKey, ParamRow> rows, List<String> paramItems,
        List<Map<String, Object>> orgs);

    /**
     * Takes orgs as ids instead of maps; this is the form ParameterHelper forwards.
     */
    List<String> getLockedParameterPlus(Map<ParamKey, ParamRow> rows, List<String> paramItems, List<Long> orgList);

    /**
     * User options are looked up by user and form; list options also by list option and extend,
     * returned whole as a map, for one key, or for an array of keys as a map.
     */
    DynamicObject getUserOption(long userId, String formId);

    Object getUserOption(long userId, String formId, String extend, String key);

    Map<String, Object> getListOptions(long userId, String formId, String listOption, String extend);

    Object getListOption(long userId, String formId, String listOption, String extend, String key);

    Map<String, Object> getListOption(long userId, String formId, String listOption, String extend, String[] keys);

    String getUserCustParameter(long userId, String formId, String paramKey);

    void saveUserOption(long userId, String formId, String extend, String jsonData);

    /**
     * Takes a boxed Long user id, unlike saveUserOption and saveUserCustParameter, which take a
     * primitive long.
     */
    void saveListOption(Long userId, String formId, String extend, String jsonData);

    void saveUserCustParameter(long userId, String formId, String paramKey, String paramValue);

    void deleteUserCustParameter(String filter, SqlParameter[] params);

    /**
     * Superior orgs are found by view type, or by an org function for one org or for a list of
     * ids; the list form returns a Set, so an org shared by several chains appears once.
     */
    List<Long> getSuperiorOrgIds(long orgId, String viewType);

    List<Long> getAllSuperiorOrgs(String orgFunction, long orgId);

    Set<Long> getSuperiorOrgIds(String orgFunction, List<Long> orgIds);

    List<Long> getSuperiorOrgs(String orgFunction, long orgId);

    @Deprecated
    Map<String, Object> handleParameter(Map<ParamKey, ParamRow> rows, List<String> paramItems, long orgId,
        List<Map<String, Object>> orgs);

    /**
     * parentOrgIds takes the place of the deprecated org map list;
     * ParameterHelper.handleParameterPlus passes it through.
     */
    Map<String, Object> handleParameterPlus(Map<ParamKey, ParamRow> rows, List<String> paramItems, long orgId,
        List<Long> parentOrgIds);

    List<Map<String, Object>> getOrgsFormatParams(DynamicObjectCollection existData, String formId);

    List<Map<String, Object>> getAllSuperiorOrg(List<Long> orgIds, String viewType);

    List<Map<String, Object>> getOrgStructureByFilter(QFilter[] filters);

    /**
     * getOrgParamFromDB comes deprecated without group-control fields, current with them, and
     * current with an AppParam.
     */
    @Deprecated
    List<Map<String, Object>> getOrgParamFromDB(String formId, List<Long> orgIds, String viewType,
        String paramId, long acc);

    List<Map<String, Object>> getOrgParamFromDB(String formId, List<Long> orgIds, String viewType,
        String paramId, long acc, List<String> groupControlFields);

    List<Map<String, Object>> getOrgParamFromDB(AppParam appParam);

    List<Map<String, Object>> getParamFromDBBySortOrg(AppParam appParam);
}
