/*
 * Form plugin for checking how an app's system parameters load across organizations, through
 * several reader APIs and the parameter caches. The search button runs each chosen API, clearing
 * the app's cached parameters first if requested. It collects results as API name to org id to
 * parameter map, then rebuilds the entry with one row per API and org, each holding a sub-entry of
 * key/value pairs. The clearcache button drops the app's cached parameters, and searchcache shows
 * the local and Redis cache contents as JSON. The app and org lookups are narrowed in
 * beforeF7Select, with the enabled app-to-parameter map kept as JSON in the page cache.
 */
package kd.bos.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 参数加载测试插件
 */
public class ParamLoadTestPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key for the JSON map from app id to parameter id, written by cacheAppParamData
     * and read by getAppIdParamIdMap.
     */
    private static final String APPID_PARAMID_KEY = "APPID_PARAMID_KEY";
    /**
     * Page cache key under which cacheAppParamData also stores the JSON map from app id to
     * parameter form id.
     */
    private static final String APPID_FORMID_KEY = "APPID_FORMID_KEY";

    private static final String[] API_ARRAY =
            {
                    "loadSystemParameterFromCache",
                    "getSystemParameter",
                    "loadBatchSystemParameterByOrgFromCache",
                    "loadBatchSystemParameterByBatchOrg"
            };

    @Override
    public void registerListener(EventObject e) {
        // The search, clearcache and searchcache buttons all land in click, and the app and orgs
        // lookups both route to beforeF7Select.
        addClickListeners("search", "clearcache", "searchcache");
        BasedataEdit edit = this.getControl("app");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit orgs = this.getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Every button needs a chosen app with a published parameter object; if either is missing,
        // an error is shown and nothing else happens.
        String key = ((Control) evt.getSource()).getKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String appId = dataEntity.getString("app_id");
        if (StringUtils.isBlank(appId)) {
            this.getView().showErrorNotification("app is null!");
            return;
        }
        ParameterReaderServiceImpl readerService = new ParameterReaderServiceImpl();
        // The parameter object is fetched with an empty first argument and the chosen app id; its
        // id and form id feed every AppParam built below.
        ParamPublishObject paramPublishObject = readerService.getParameterObject("",appId);
        if (paramPublishObject == null) {
            this.getView().showErrorNotification("ParamPublishObject is null!");
            return;
        }
        if ("search".equals(key)) {
            // paramapi holds API names separated by commas; an empty value makes search return at
            // once, without even clearing the entry.
            String paramApis = (String) this.getModel().getValue("paramapi");
            if (StringUtils.isBlank(paramApis)) {
                return;
            }
            DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("orgs");
            if (CollectionUtils.isEmpty(orgs)) {
                this.getView().showErrorNotification("orgs is null!");
                return;
            }
            List<Long> orgIds = new ArrayList<>(orgs.size());
            // Ids come from the fbasedataid_id of each selected org row, in selection order.
            for (DynamicObject org : orgs) {
                long orgId = org.getLong("fbasedataid_id");
                orgIds.add(orgId);
            }
            // res maps API name to org id string to parameter key/value map; each nonblank token
            // gets its own map, so an unknown name leaves an empty map and adds no rows, and a
            // repeated name replaces the earlier map.
            Map<String, Map<String, Map<String, Object>>> res = new HashMap<>(16);
            String[] apiArray = paramApis.split(",");
            // When clear is checked, each API case below drops the app's cached parameters first,
            // so every API reads after a fresh clear rather than from what the previous API just
            // loaded.
            boolean clear = dataEntity.getBoolean("clear");
            for (String api : apiArray) {
                if (StringUtils.isBlank(api)) {
                    continue;
                }
                Map<String, Map<String, Object>> paramsMap = new HashMap<>(16);
                res.put(api, paramsMap);
                switch (api) {
                    // Loads one org at a time; each result is keyed by the org id's decimal
                    // string, e.g. org 100 becomes key "100".
                    case "loadSystemParameterFromCache":
                        clearCache(appId, clear);
                        for (Long orgId : orgIds) {
                            AppParam appParam = new AppParam();
                            appParam.setAppId(appId);
                            appParam.setOrgId(orgId);
                            appParam.setParamId(paramPublishObject.getId());
                            appParam.setViewType(getOrgViewType(appId));
                            Map<String, Object> param = readerService.loadSystemParameterFromCache(appParam);
                            paramsMap.put(orgId.toString(), param);
                        }
                        break;
                    case "getSystemParameter":
                        clearCache(appId, clear);
                        // Parameter item names come from the parameter form, and only those items
                        // are copied out of the returned object into a plain map.
                        List<String> paramItems = ParamConvert.getParamItems(paramPublishObject.getFormId());
                        for (Long orgId : orgIds) {
                            AppParam appParam = new AppParam();
                            appParam.setAppId(appId);
                            appParam.setOrgId(orgId);
                            appParam.setParamId(paramPublishObject.getId());
                            appParam.setViewType(getOrgViewType(appId));
                            DynamicObject systemParameter = readerService.getSystemParameter(appParam);
                            Map<String, Object> param = new HashMap<>(16);
                            for (String paramItem : paramItems) {
                                param.put(paramItem, systemParameter.get(paramItem));
                            }
                            paramsMap.put(orgId.toString(), param);
                        }
                        break;
                    case "loadBatchSystemParameterByOrgFromCache":
                        clearCache(appId, clear);
                        // Both batch cases send all org ids in one AppParam and take the returned
                        // org-keyed maps as they are; those keys must be decimal org ids, because
                        // Long.parseLong reads them back when rows are built.
                        AppParam batchFromCacheAppParam = new AppParam();
                        batchFromCacheAppParam.setAppId(appId);
                        batchFromCacheAppParam.setOrgIds(orgIds);
                        batchFromCacheAppParam.setParamId(paramPublishObject.getId());
                        batchFromCacheAppParam.setViewType(getOrgViewType(appId));
                        Map<String, Map<String, Object>> batchFromCacheParams = readerService.loadBatchSystemParameterByOrgFromCache(batchFromCacheAppParam);
                        paramsMap.putAll(batchFromCacheParams);
                        break;
                    case "loadBatchSystemParameterByBatchOrg":
                        clearCache(appId, clear);
                        AppParam batchByOrgAppParam = new AppParam();
                        batchByOrgAppParam.setAppId(appId);
                        batchByOrgAppParam.setOrgIds(orgIds);
                        batchByOrgAppParam.setParamId(paramPublishObject.getId());
                        batchByOrgAppParam.setViewType(getOrgViewType(appId));
                        Map<String, Map<String, Object>> batchByOrgParams = readerService.loadBatchSystemParameterByBatchOrg(batchByOrgAppParam);
                        paramsMap.putAll(batchByOrgParams);
                        break;
                    default:
                }
            }
            // The entry is emptied and its cache refreshed before any result is written, so rows
            // from an earlier search never remain, even when res turns out empty.
            String entityKey = "entryentity";
            this.getModel().deleteEntryData(entityKey);
            this.getModel().updateEntryCache(((AbstractFormDataModel) this.getModel()).getEntityEntity(entityKey));
            // res is empty only when every comma-separated token was blank, such as " , "; the
            // entry then stays cleared.
            if (CollectionUtils.isEmpty(res)) {
                return;
            }
            // One row per API and org, e.g. two APIs over orgs 1 and 2 give four rows, each
            // holding only the API name and org id at first.
            TableValueSetter tableValueSetter = new TableValueSetter();
            tableValueSetter.addField("api");
            tableValueSetter.addField("org");
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : res.entrySet()) {
                for (String org : entry.getValue().keySet()) {
                    tableValueSetter.addRow(new Object[]{entry.getKey(), Long.parseLong(org)});
                }
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(entityKey, tableValueSetter);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
            String subentryentity = "subentryentity";
            // The sub-entry's item type is taken from its entry property so new key/value rows can
            // be created directly.
            EntryProp entryProp = (EntryProp) this.getModel().getProperty(subentryentity);
            DynamicObjectType collectionItemPropertyType = entryProp._collectionItemPropertyType;
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObjectCollection paramEntry = dynamicObject.getDynamicObjectCollection(subentryentity);
                String api = dynamicObject.getString("api");
                Map<String, Map<String, Object>> params = res.get(api);
                // The row's org id is turned back into a string to match the keys of res, so each
                // row's sub-entry is filled from the exact map that produced the row.
                String orgId = String.valueOf(dynamicObject.getLong("org_id"));
                Map<String, Object> paramMap = params.get(orgId);
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    DynamicObject param = new DynamicObject(collectionItemPropertyType);
                    param.set("paramkey", entry.getKey());
                    // Values are stored as text; a null value becomes the text "null".
                    param.set("paramvalue", String.valueOf(entry.getValue()));
                    paramEntry.add(param);
                }
            }
            // The model cache is refreshed and both entries redrawn so rows added straight to the
            // collections appear on the form.
            this.getModel().updateCache();
            this.getView().updateView(entityKey);
            this.getView().updateView(subentryentity);
        }
        if ("clearcache".equals(key)) {
            // Always clears, whatever the clear checkbox says.
            clearCache(appId, true);
        }
        if ("searchcache".equals(key)) {
            // No org id is set here, since the cache lookups return entries for all orgs of the
            // app's parameter.
            AppParam appParam = new AppParam();
            appParam.setAppId(appId);
            appParam.setParamId(paramPublishObject.getId());
            appParam.setViewType(getOrgViewType(appId));
            Map<String, Map<String, Object>> redisCacheMap = ParameterCache.getAppParamAllOrgRedisCache(appParam);
            Map<String, Map<String, Object>> localCacheMap = new HashMap<>(16);
            Object appParamAllOrgLocalCacheValue = ParameterLocalCache.getAppParamAllOrgLocalCacheValue(appParam);
            // The local cache value is used only when it is a Map; anything else shows as an empty
            // JSON object.
            if (appParamAllOrgLocalCacheValue instanceof Map) {
                localCacheMap = (Map<String, Map<String, Object>>) appParamAllOrgLocalCacheValue;
            }
            // Each field gets a fixed display text, while its _tag companion receives the
            // serialized cache content.
            this.getModel().setValue("localcachevalue", "localcachevalue");
            this.getModel().setValue("localcachevalue_tag", SerializationUtils.toJsonString(localCacheMap));
            this.getModel().setValue("rediscachevalue", "rediscachevalue");
            this.getModel().setValue("rediscachevalue_tag", SerializationUtils.toJsonString(redisCacheMap));
        }
    }

    private void clearCache(String appId, boolean clear) {
        // Removes both the single-org and the batch cached parameters of the app, with an empty
        // first argument as in getParameterObject.
        if (clear) {
            ParameterCache.removeParameter("",appId);
            ParameterCache.removeBatchParameter("",appId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String prop = beforeF7SelectEvent.getProperty().getName();
        if ("app".equals(prop)) {
            // App choices are limited to ids in the app-to-parameter map; the filter is appended
            // when the list is empty or its first filter is null, and otherwise AND-ed onto the
            // first one.
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("id", "in", getAppIdParamIdMap().keySet().toArray());
            if (CollectionUtils.isEmpty(qFilters) || qFilters.get(0) == null) {
                qFilters.add(qFilter);
            } else {
                qFilters.get(0).and(qFilter);
            }
        } else if ("orgs".equals(prop)) {
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getModel().getDataEntity().getString("app_id");
            // The org list receives the app's org view type as the custom parameter orgFuncId.
            param.setCustomParam("orgFuncId", getOrgViewType(appId));
        }
    }

    /**
     * Reads the orgfunc value of the app's bos_devportal_bizapp record, loaded from cache by id
     * through a sub type holding only that field; a blank app id, a missing record or a blank
     * value falls back to "15".
     */
    private String getOrgViewType(String appId) {
        String appViewType = null;
        if (StringUtils.isNotBlank(appId)) {
            List<String> fieldKeys = new ArrayList<>();
            fieldKeys.add("orgfunc");
            DynamicObjectType bizAppType = EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", fieldKeys);
            Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[]{appId}, bizAppType);
            DynamicObject object = objs.get(appId);
            if (!ObjectUtils.isEmpty(object)) {
                appViewType = object.getString("orgfunc");
            }
        }
        if(StringUtils.isBlank(appViewType)){
            appViewType="15";
        }
        return appViewType;
    }

    private Map<String, String> getAppIdParamIdMap() {
        // On a hit the cached JSON is returned; on a miss both maps are rebuilt and cached, so
        // later lookups on the same page skip the query and the tree walk.
        String cacheJson = this.getPageCache().get(APPID_PARAMID_KEY);
        if (StringUtils.isNotBlank(cacheJson)) {
            return SerializationUtils.fromJsonString(cacheJson, Map.class);
        }
        return cacheAppParamData(true);
    }

    private Map<String, String> cacheAppParamData(boolean getAppIdParamIdMap) {
        Map<String, String> appIdParamIdMap = new HashMap<>(16);
        Map<String, String> appIdFormIdMap = new HashMap<>(16);
        // Only enabled console rows are read; when an app has several rows, the last one read wins
        // in both maps.
        String sql = "SELECT  DISTINCT FAPPID,FID,FFORMID FROM T_BAS_SYSPARACONSOLE  WHERE FENABLED ='1'";
        DynamicObjectCollection systems = SingleORM.query(null, sql, null);
        if (systems != null) {
            for (int i = 0; i < systems.size(); i++) {
                String appId = systems.get(i).getString(0);
                String paramId = systems.get(i).getString(1);
                String formId = systems.get(i).getString(2);
                // Rows with a blank app or parameter id are skipped; a blank form id is still
                // stored.
                if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(paramId)) {
                    appIdParamIdMap.put(appId, paramId);
                    appIdFormIdMap.put(appId, formId);
                }
            }
        }
        if (!appIdParamIdMap.isEmpty()) {
            // Both maps are narrowed to apps present in the subsystem tree; the tree is fetched
            // only when at least one app was found.
            Set<String> appIdSet = getAppIds();
            appIdFormIdMap.entrySet().removeIf(entry -> !appIdSet.contains(entry.getKey()));
            appIdParamIdMap.entrySet().removeIf(entry -> !appIdSet.contains(entry.getKey()));
        }
        // Both maps are cached on every call, and the flag only chooses which one is returned:
        // true gives app to parameter id, false gives app to form id.
        this.getPageCache().put(APPID_FORMID_KEY, SerializationUtils.toJsonString(appIdFormIdMap));
        this.getPageCache().put(APPID_PARAMID_KEY, SerializationUtils.toJsonString(appIdParamIdMap));
        if (getAppIdParamIdMap) {
            return appIdParamIdMap;
        }
        return appIdFormIdMap;
    }

    private Set<String> getAppIds() {
        // The tree is read two levels deep: the root's children are clouds, and their children are
        // apps, whose nonblank ids are collected unless listed in getHideAppIds.
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
        List<TreeNode> cloudNodes = treeRoot.getChildren();
        Set<String> hideAppIds = getHideAppIds();
        Set<String> appIdSet = new HashSet<>(10);
        if (CollectionUtils.isEmpty(cloudNodes)) {
            return appIdSet;
        }
        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
                continue;
            }
            for (TreeNode appNode : appNodes) {
                String appId = appNode.getId();
                if (StringUtils.isNotBlank(appId) && !hideAppIds.contains(appId)) {
                    appIdSet.add(appId);
                }
            }
        }
        return appIdSet;
    }

    private static Set<String> getHideAppIds() {
        // A fixed set of four app ids that getAppIds leaves out of the app list.
        Set<String> hideAppIds = new HashSet<>(3);
        hideAppIds.add("83bfebc8000037ac");
        hideAppIds.add("TV3/VDJ86RC");
        hideAppIds.add("83bfebc800003dac");
        hideAppIds.add("W3NF+MX967M");
        return hideAppIds;
    }
}
