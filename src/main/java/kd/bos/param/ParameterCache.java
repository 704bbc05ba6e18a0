/*
 * Caches parameter data in two tiers: a per-thread map held in ThreadCache sits in front of one
 * distributed sessionless cache for the PARAMETER region, and every type key is prefixed with the
 * current account id. Reads go through getFromCache, which checks the thread map, falls back to
 * the distributed cache and remembers what it found; writes and removals update both tiers. App
 * and public parameters also keep a copy in ParameterLocalCache together with a version stamp
 * stored under "paramVersion.<acct>". That copy is returned only while its stamp equals the
 * distributed one. Removing a version stamp makes the next compareVer fail, so the next read
 * reloads from the distributed cache.
 */
package kd.bos.param;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.constant.UserParaType;

public class ParameterCache {

    /**
     * Joins two parts with a dot, for example the account id and a region suffix, or a form id and
     * a bill type id ("f.12").
     */
    private static final String TWO_STR_PLACEHOLDER = "%s.%s";
    /**
     * Joins custom parameter key parts with commas, for example userId 7, form "f", key "k" gives
     * "7,f,k".
     */
    private static final String THREE_STR_PLACEHOLER = "%s,%s,%s";
    private static final int BATCH_CACHE_TIME_OUT = 3600;
    /**
     * Starting capacity of the per-org map built in getBatchAppParameterByBatchOrg.
     */
    private static final int INITIAL_COLLECTION_SIZE = 16;
    private static final String BS_PARAMETER_REGION = "PARAMETER";

    private static final String BILL_PARAM = "BILL_PARAMETER";
    private static final String BILL_PARAM_OBJ = "BILL_PARAM_OBJ";
    private static final String BILL_PARAM_VER = "BILL_PARAM_VER";

    private static final String LIST_PARAM = "LIST_PARAMETER";
    private static final String CUST_PARAM = "CUST_PARAMETER";
    private static final String SYSTEM_PARAM = "SYSTEM_PARAMETER";

    private static final String SP_PUBLISH_OBJECT = "SP_PUBLISH_OBJECT";

    private static final String BILLTYPE_PARAM = "BILLTYPE_PARAMETER";

    /**
     * Shared by every method here; each root key below is a "type" inside this one region, and
     * entries are addressed by type plus key.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(BS_PARAMETER_REGION, new DistributeCacheHAPolicy(true, true));

    private static final Log logger = LogFactory.getLog(ParameterCache.class);

    private static String getRootCacheKey() {
        return getRootCacheKey("bos_publicparametertpl");
    }

    /**
     * Builds a key through genCacheKey; for example form "bos_publicparametertpl" gives
     * "publish.<acct>.SYSTEM_PARAMETER.bos_publicparametertpl.key". App parameters pass their
     * outer key here in place of a form id.
     */
    private static String getRootCacheKey(String publicParamFormId) {
        String prefix = String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), SYSTEM_PARAM);
        return genCacheKey(prefix, publicParamFormId);
    }

    private static String getBillParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM);
    }

    private static String getBillParamObjRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_OBJ);
    }

    private static String getBillParamVerRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_VER);
    }

    private static String getListParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), LIST_PARAM);
    }

    /**
     * One type per user and parameter type, "<acct>.UserParaType<value>.<userId>", so entries of
     * different users never share a type.
     */
    private static String getUserParamRootCacheKey(UserParaType userParaType, Long userId) {
        return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "UserParaType" + userParaType.getValue(), userId);
    }

    private static String getCustParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), CUST_PARAM);
    }

    private static String getPORootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), SP_PUBLISH_OBJECT);
    }
    
    private static String getBillTypeParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILLTYPE_PARAM);
    }

    /**
     * Reads every entry of one type and parses each JSON value into a Map. Blank values are
     * skipped, so the result may hold fewer keys than the type; an empty type yields an empty map.
     */
    private static Map getAppParameterByType(String type) {
        Map<String, String> cacheAll = cache.getAll(type);
        Map sessionCache = new HashMap(cacheAll.size());

        for (Map.Entry<String, String> entry : cacheAll.entrySet()) {
            String value = entry.getValue();
            if (StringUtils.isBlank(value)) {
                continue;
            }
            sessionCache.put(entry.getKey(), SerializationUtils.fromJsonString(value, Map.class));
        }
        return sessionCache;
    }

    /**
     * Reads through the thread tier. A blank or null value in the thread map is treated as a miss
     * and fetched again from the distributed cache, so empty values cost a distributed read every
     * time.
     */
    private static String getFromCache(String type, String key) {
        Object map = ThreadCache.get(type);
        if (map instanceof Map) {
            Map<String, String> treadCacheMap = (Map<String, String>)map;
            String value = treadCacheMap.get(key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
            // The fetched value is stored even when null, replacing the blank entry in the thread
            // map.
            value = (String)cache.get(type, key);
            treadCacheMap.put(key, value);
            return value;
        }

        // First access to this type on the current thread creates its map and registers it with
        // ThreadCache.
        Map<String, String> treadCacheMap = new HashMap(1);
        String value = (String)cache.get(type, key);
        treadCacheMap.put(key, value);
        ThreadCache.put(type, treadCacheMap);
        return value;
    }

    /**
     * Writes the thread tier first so later reads on this thread see the new value at once, then
     * writes the distributed cache that other threads and nodes read.
     */
    private static void putToCache(String type, String key, String data) {

        Object map = ThreadCache.get(type);
        if (map instanceof Map) {
            Map<String, String> treadCacheMap = (Map<String, String>)map;
            treadCacheMap.put(key, data);
        }
        else {
            Map<String, String> treadCacheMap = new HashMap(1);
            treadCacheMap.put(key, data);
            ThreadCache.put(type, treadCacheMap);
        }

        cache.put(type, key, data);
    }

    /**
     * Drops the key from this thread's map as well as the distributed cache; without the first
     * step the thread could keep returning the removed value.
     */
    private static void removeCache(String type, String key) {
        Object map = ThreadCache.get(type);
        if (map instanceof Map) {
            Map<String, String> treadCacheMap = (Map<String, String>)map;
            treadCacheMap.remove(key);
        }
        cache.remove(type, key);
        ParameterLog.info("ParameterCache.removeCache ->type：" + type + ", Key：" + key);
    }

    /**
     * Drops a whole type from both tiers, not just one key.
     */
    private static void removeCache(String type) {
        ThreadCache.remove(type);
        cache.removeType(type);
    }

    public static String loadBillParamVer(String key) {
        return getFromCache(getBillParamVerRootCacheKey(), key);
    }

    public static void putBillParamVer(String key, String version) {
        putToCache(getBillParamVerRootCacheKey(), key, version);
    }

    public static String loadBillParamObj(String key) {
        return getFromCache(getBillParamObjRootCacheKey(), key);
    }

    /**
     * A null payload is ignored, so any value already cached for the key stays in place.
     */
    public static void putBillParamObj(String key, String data) {
        if (data == null) {
            return;
        }
        putToCache(getBillParamObjRootCacheKey(), key, data);
    }

    public static String loadBillParamFromCache(String key) {
        return getFromCache(getBillParamRootCacheKey(), key);
    }

    /**
     * The user id is appended to the root with no separator (for example
     * "<acct>.LIST_PARAMETER42"), and key and option are concatenated to form the entry key.
     */
    public static String loadListParamFromCache(String key, Long userId, String option) {
        return getFromCache(getListParamRootCacheKey() + userId, key + option);
    }

    public static void putBillParamToCache(String key, String data) {
        if (data == null) {
            return;
        }
        putToCache(getBillParamRootCacheKey(), key, data);
    }

    public static void putListParamToCache(String key, Long userId, String option, String data) {
        if (data == null) {
            return;
        }
        putToCache(getListParamRootCacheKey() + userId, key + option, data);
    }

    /**
     * Clears the version, object and parameter entries stored under the same key, so none of the
     * three bill parameter types keeps an old value.
     */
    public static void removeBillParamCache(String key) {
        removeCache(getBillParamVerRootCacheKey(), key);
        removeCache(getBillParamObjRootCacheKey(), key);
        removeCache(getBillParamRootCacheKey(), key);
    }

    public static void removeListParamCache(String key, Long userId, String option) {
        removeCache(getListParamRootCacheKey() + userId, key + option);
    }

    /**
     * The entry key is bizFormId and userParamFormId concatenated with no separator.
     */
    public static String getUserParamFromCache(String bizFormId, Long userId, UserParaType paramType,
        String userParamFormId) {
        return getFromCache(getUserParamRootCacheKey(paramType, userId), bizFormId + userParamFormId);
    }

    public static void putUserParamToCache(String bizFormId, Long userId, UserParaType paramType,
        String userParamFormId, String data) {
        putToCache(getUserParamRootCacheKey(paramType, userId), bizFormId + userParamFormId, data);
    }

    public static void removeUserParamCache(String bizFormId, Long userId, UserParaType paramType,
        String userParamFormId) {
        removeCache(getUserParamRootCacheKey(paramType, userId), bizFormId + userParamFormId);
    }

    public static String getCustParamFromCache(Long userId, String formId, String paramKey) {
        String type = getCustParamRootCacheKey();
        String cacheKey = String.format(THREE_STR_PLACEHOLER, userId, formId, paramKey);
        return getFromCache(type, cacheKey);
    }

    public static void putCustParamToCache(Long userId, String formId, String paramKey, String paramValue) {
        String type = getCustParamRootCacheKey();
        String cacheKey = String.format(THREE_STR_PLACEHOLER, userId, formId, paramKey);
        // Null is stored as "", which getFromCache treats as a miss, so a later read still goes to
        // the distributed cache.
        putToCache(type, cacheKey, paramValue == null ? "" : paramValue);
    }

    public static void removeCustParamCache(Long userId, String formId, String paramKey) {
        String type = getCustParamRootCacheKey();
        String cacheKey = String.format(THREE_STR_PLACEHOLER, userId, formId, paramKey);
        removeCache(type, cacheKey);
    }

    public static void removeCustParamCache() {
        String type = getCustParamRootCacheKey();
        removeCache(type);
    }

    /**
     * Key chosen by genPublishObjectCacheKey; returns null when nothing or only blank text is
     * cached.
     */
    public static ParamPublishObject getParamPublishObject(String cloudId, String appId) {
        String key = genPublishObjectCacheKey(cloudId, appId);
        String cacheJson = getFromCache(getPORootCacheKey(), key);
        return StringUtils.isNotBlank(cacheJson) ? SerializationUtils.fromJsonString(cacheJson, ParamPublishObject.class) : null;
    }

    public static void putParamPublishObject(ParamPublishObject publishObject) {
        String key = genPublishObjectCacheKey(publishObject.getCloudId(), publishObject.getAppId());
        putToCache(getPORootCacheKey(), key, SerializationUtils.toJsonString(publishObject));
    }

    public static void removeParamPublishObject(String cloudId, String appId) {
        String key = genPublishObjectCacheKey(cloudId, appId);
        removeCache(getPORootCacheKey(), key);
    }

    /**
     * Shares the publish object type but uses a genCacheKey key, for example form "f" gives
     * "publish.f.key", which cannot collide with "publish.<id>" keys.
     */
    public static ParamPublishObject getPublicParam(String publicParamFormId) {
        String cacheJson = getFromCache(getPORootCacheKey(), genCacheKey(publicParamFormId));
        return StringUtils.isNotBlank(cacheJson)
            ? SerializationUtils.fromJsonString(cacheJson, ParamPublishObject.class) : null;
    }

    public static void putPublicParam(ParamPublishObject publishObject) {
        putToCache(getPORootCacheKey(), genCacheKey(publishObject.getFormId()),
            SerializationUtils.toJsonString(publishObject));
    }

    public static void removePublicParam(String publicParamFormId) {
        removeCache(getPORootCacheKey(), genCacheKey(publicParamFormId));
    }

    public static Map<String, Object> getPublicParameter() {
        return getPublicParameter("bos_publicparametertpl");
    }

    /**
     * Returns the local copy when its version matches the distributed one; otherwise reads the
     * JSON, refills the local copy and records the version, returning null when nothing is cached.
     */
    public static Map<String, Object> getPublicParameter(String publicParamFormId) {
        Map<String, Object> localCache = ParameterLocalCache.getPublicParameter(publicParamFormId);

        ParameterLog.info("ParameterCache.getPublicParameter localCache=", null, localCache);

        String versionType = getVersionType();
        if (localCache != null && compareVer(versionType, publicParamFormId)) {
            return localCache;
        }
        // Key is the parameter type string, ".cache_key." and the form id, lowercased.
        String key = genPublicCacheKey(ParameterType.Public, publicParamFormId);
        String cacheJson = getFromCache(getRootCacheKey(publicParamFormId), key);
        if (StringUtils.isBlank(cacheJson)) {
            return null;
        }
        Map<String, Object> sessionCache = (Map<String, Object>)SerializationUtils.fromJsonString(cacheJson, Map.class);
        ParameterLocalCache.putPublicParameter(publicParamFormId, sessionCache);
        // Done after the refill so the local stamp equals the distributed stamp and the next call
        // can use the local copy.
        putVer(versionType, publicParamFormId);
        return sessionCache;
    }

    public static void putPublicParameter(Map<String, Object> param) {
        putPublicParameter(param, "bos_publicparametertpl");
    }

    /**
     * Stores the map as JSON and then calls putVer, which keeps a stamp that already exists and
     * only creates one when none is stored.
     */
    public static void putPublicParameter(Map<String, Object> param, String publicParamFormId) {
        String key = genPublicCacheKey(ParameterType.Public, publicParamFormId);
        putToCache(getRootCacheKey(publicParamFormId), key, SerializationUtils.toJsonString(param));
        String versionType = getVersionType();
        putVer(versionType, publicParamFormId);
    }

    @Deprecated
    public static Map<String, Object> getBatchAppParameterByOrg(String appId, String viewType, long orgId,
        long acctBookId) {
        AppParam appParam =
            new AppParam(null, appId, viewType, Long.valueOf(orgId), Long.valueOf(acctBookId), Long.valueOf(0L));
        return getBatchAppParameterByOrg(appParam);
    }

    /**
     * Loads the entries of every org cached for the app, not only the org in appParam, and stores
     * that whole map locally under the app id.
     */
    public static Map<String, Object> getBatchAppParameterByOrg(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info(
                "ParameterCache.getBatchAppParameterByOrg(kd.bos.entity.param.AppParam)，appParam=null");
            return null;
        }
        Map cache = getAppParamAllOrgRedisCache(appParam);
        if (CollectionUtils.isEmpty(cache)) {
            return null;
        }
        ParameterLog.info("ParameterCache.getBatchAppParameterByOrg redisCache=", appParam, cache);
        if (!CollectionUtils.isEmpty(cache)) {
            ParameterLocalCache.putBatchAppParameterByOrg(appParam.getAppId(), cache);
        }
        return cache;
    }

    /**
     * The outer key names the app; every inner key (view.org.book.acctingBook) under it is one
     * org's parameter map.
     */
    static Map getAppParamAllOrgRedisCache(AppParam appParam) {
        String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
        return getAppParameterByType(getRootCacheKey(outterKey));
    }

    @Deprecated
    public static Map<String, Object> getAppParameter(String appId, String viewType, long orgId, long acctBookId) {
        AppParam appParam =
            new AppParam(null, appId, viewType, Long.valueOf(orgId), Long.valueOf(acctBookId), Long.valueOf(0L));
        return getAppParameter(appParam);
    }

    /**
     * 查询应用参数，本地缓存版本与分布式缓存一致时直接返回本地缓存
     * 
     * @param appParam
     * @return
     */
    public static Map<String, Object> getAppParameter(AppParam appParam) {
        
        // appParam 非空校验
        if (null == appParam) {
            ParameterLog.info("ParameterCache.getAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
            return null;
        }
        
        // Local lookup happens first; it is used only if the version check below passes.
        Map<String, Object> localCache = ParameterLocalCache.getAppParameter(appParam);

        ParameterLog.info("ParameterCache.getAppParameter localCache=", appParam, localCache);

        String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
        String versionType = getVersionType();


        String appInnerKey = genAppInnerKey(appParam);
        // Both stamps must exist and match; a missing stamp on either side forces a reload.
        if (localCache != null && compareVer(versionType, outterKey)) {
            return localCache;
        }
        String cacheJson = getFromCache(getRootCacheKey(outterKey), appInnerKey);
        if (cacheJson == null) {
            return null;
        }
        Map<String, Object> sessionCache = (Map<String, Object>)SerializationUtils.fromJsonString(cacheJson, Map.class);
        ParameterLog.info("ParameterCache.getAppParameter redisCache=", appParam, sessionCache);
        // An empty map is returned but neither cached locally nor stamped, so the next call
        // reloads it.
        if (!CollectionUtils.isEmpty(sessionCache)) {
            ParameterLocalCache.putAppParameter(appParam, sessionCache);
            putVer(versionType, outterKey);
        }
        return sessionCache;
    }

    /**
     * One version type per account; its keys are app outer keys or public form ids.
     */
    private static String getVersionType() {
        return "paramVersion." + CacheKeyUtil.getAcctId();
    }

    /**
     * The distributed stamp is read through the thread tier, so within one thread a stamp already
     * seen is reused without another distributed read.
     */
    private static boolean compareVer(String type, String key) {

        String redisVer = getFromCache(type, key);

        String localCacheVer = ParameterLocalCache.getVer(type, key);

        return redisVer != null && localCacheVer != null && StringUtils.equals(redisVer, localCacheVer);
    }

    /**
     * Reuses the distributed stamp when present; otherwise creates a millisecond timestamp and
     * stores it. Either way the local side receives the same string, so compareVer then succeeds.
     */
    private static void putVer(String type, String key) {
        String cacheVersion = getFromCache(type, key);
        if (StringUtils.isBlank(cacheVersion)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            cacheVersion = sdf.format(new Date());
            putToCache(type, key, cacheVersion);
        }
        ParameterLocalCache.putVer(type, key, cacheVersion);
    }

    /**
     * Removing the distributed stamp makes compareVer return false everywhere until putVer runs
     * again.
     */
    public static void removeVer(String type, String key) {
        removeCache(type, key);
    }

    /**
     * Clears one type from both tiers, like removeCache(String).
     */
    private static void removeType(String type) {
        ThreadCache.remove(type);

        cache.removeType(type);
    }

    @Deprecated
    public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(String appId, String viewType,
        List<Long> orgIds, long acctBookId) {
        AppParam appParam =
            new AppParam(null, appId, viewType, orgIds, Long.valueOf(acctBookId), Long.valueOf(0L));
        return getBatchAppParameterByBatchOrg(appParam);
    }

    /**
     * 批量查询参数
     * 
     * @param appParam
     * @return
     */
    public static Map<String, Map<String, Object>> getBatchAppParameterByBatchOrg(AppParam appParam) {
        
        if (null == appParam) {
            ParameterLog.info(
                "ParameterCache.getBatchAppParameterByBatchOrg(kd.bos.entity.param.AppParam),AppParam=null");
            return null;
        }
        // Local copy is kept only if its version still matches; otherwise it is discarded and
        // everything is reloaded.
        Map<String, Map<String, Object>> localCache = ParameterLocalCache.getBatchAppParameterByOrg(appParam);

        String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
        String versionType = getVersionType();
        if (localCache != null && !compareVer(versionType, outterKey)) {
            localCache = null;
        }

        List<Long> orgHasNulls = null;

        // Only the org id changes between lookups, so view type and both book ids are copied once;
        // the keys then match those written by putBatchAppParameter.
        AppParam tempParam = new AppParam();
        tempParam.setViewType(appParam.getViewType());
        tempParam.setActBookId(appParam.getActBookId());
        tempParam.setAcctingBookId(appParam.getAcctingBookId());
        
        // Collects orgs whose key is missing locally; if none is missing the local map is returned
        // as it is.
        if (localCache != null && !localCache.isEmpty()) {
            for (Long orgId : appParam.getOrgIds()) {
                tempParam.setOrgId(orgId);
                String key = genAppInnerKey(tempParam);
                Object value = localCache.get(key);
                if (value == null) {
                    if (orgHasNulls == null) {
                        orgHasNulls = new ArrayList();
                    }
                    orgHasNulls.add(orgId);
                }
            }
            if (orgHasNulls == null) {
                return localCache;
            }
        }
        // Reloads every org of the app from the distributed cache; this also replaces the app's
        // local batch entry.
        Map<String, Object> cacheMap = getBatchAppParameterByOrg(appParam);
        if ((cacheMap == null) || (cacheMap.isEmpty())) {
            return null;
        }
        Map<String, Map<String, Object>> sessionCache = new HashMap(INITIAL_COLLECTION_SIZE);
        // Missing orgs are merged into the existing local map, which then also holds orgs not
        // asked for. An org absent remotely is stored with a null value. The version stamp is not
        // refreshed on this path.
        if (orgHasNulls != null) {
            for (Long orgId : orgHasNulls) {
                tempParam.setOrgId(orgId);
                String key = genAppInnerKey(tempParam);
                Map<String, Object> parameter = (Map)cacheMap.get(key);
                localCache.put(key, parameter);
            }
            ParameterLocalCache.putBatchAppParameterByOrg(appParam.getAppId(), localCache);
            return localCache;
        }
        // Builds a map only for the requested orgs; for example orgs 1 and 2 with view "v", book 3
        // and accting book 0 give keys "v.1.3.0" and "v.2.3.0".
        for (Long orgId : appParam.getOrgIds()) {
            tempParam.setOrgId(orgId);
            String key = genAppInnerKey(tempParam);
            Map<String, Object> parameter = (Map)cacheMap.get(key);
            sessionCache.put(key, parameter);
        }
        ParameterLocalCache.putBatchAppParameterByOrg(appParam.getAppId(), sessionCache);
        putVer(versionType, outterKey);
        return sessionCache;
    }

    @Deprecated
    public static void putAppParameter(String appId, String viewType, long orgId, long acctBookId,
        Map<String, Object> param) {
        AppParam appParam =
            new AppParam(null, appId, viewType, Long.valueOf(orgId), Long.valueOf(acctBookId), Long.valueOf(0L));
        putAppParameter(appParam, param);
    }

    /**
     * Writes one org's entry under the app's type and then makes sure a version stamp exists for
     * the app.
     */
    public static void putAppParameter(AppParam appParam, Map<String, Object> param) {
        if (null == appParam) {
            ParameterLog.info("ParameterCache.putAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
            return;
        }
        String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
        String innerKey = genAppInnerKey(appParam);
        putToCache(getRootCacheKey(outterKey), innerKey, SerializationUtils.toJsonString(param));
        putVer(getVersionType(), outterKey);
    }

    @Deprecated
    public static void putBatchAppParameter(String appId, String viewType, Long acctBookId,
        Map<String, Map<String, Object>> params) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setViewType(viewType);
        appParam.setActBookId(acctBookId);
        putBatchAppParameter(appParam, params);
    }

    /**
     * Map keys must be numeric org ids; each one becomes an inner key built from appParam's view
     * type and book ids. Unlike putAppParameter, no version stamp is written here.
     */
    public static void putBatchAppParameter(AppParam appParam, Map<String, Map<String, Object>> params) {
        if (null == appParam) {
            ParameterLog.info("ParameterCache.putBatchAppParameter,AppParam=null");
            return;
        }
        if (null == params) {
            ParameterLog.info("ParameterCache.putBatchAppParameter,params=null");
            return;
        }
        String outterKey = genAppOutterKey(ParameterType.App, appParam.getAppId());
        AppParam tempParam = new AppParam();
        tempParam.setViewType(appParam.getViewType());
        tempParam.setActBookId(appParam.getActBookId());
        tempParam.setAcctingBookId(appParam.getAcctingBookId());
        for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
            try {
                long orgId = Long.parseLong(entry.getKey());
                tempParam.setOrgId(orgId);
                String key = genAppInnerKey(tempParam);
                putToCache(getRootCacheKey(outterKey), key, SerializationUtils.toJsonString(entry.getValue()));
            } catch (NumberFormatException numEx) {
                logger.error("组织Id转换异常, orgId = " + entry.getKey());
            }
        }
    }

    public static void removeParameter(String cloudId, String appId) {
        removeParameter(cloudId, appId, "bos_publicparametertpl");
    }

    /**
     * 清除应用参数缓存（仅传 appId 时）或公共参数缓存
     * 
     * @param cloudId
     * @param appId
     * @param publicParamFormId
     */
    public static void removeParameter(String cloudId, String appId, String publicParamFormId) {
        // The local tier is always cleared first. Then a blank cloudId with an appId clears that
        // app's whole type and its stamp. A cloudId without an appId stops here. Any other
        // combination clears the public parameter entry and its stamp for publicParamFormId.
        ParameterLocalCache.removeParameter(cloudId, appId, publicParamFormId);

        if ((StringUtils.isBlank(cloudId)) && (StringUtils.isNotBlank(appId))) {
            String outterKey = genAppOutterKey(ParameterType.App, appId);
            removeCache(getRootCacheKey(outterKey));
            String versionType = getVersionType();
            removeVer(versionType, outterKey);
        }
        else {
            if ((StringUtils.isNotBlank(cloudId)) && (StringUtils.isBlank(appId))) {
                return;
            }
            removeCache(getRootCacheKey(publicParamFormId), genPublicCacheKey(ParameterType.Public, publicParamFormId));
            removeVer(getVersionType(), publicParamFormId);
        }
    }

    /**
     * Only the app case reaches the distributed cache, and the version stamp is left in place.
     */
    public static void removeBatchParameter(String cloudId, String appId) {
        ParameterLocalCache.removeBatchParameter(cloudId, appId);

        if ((StringUtils.isBlank(cloudId)) && (StringUtils.isNotBlank(appId))) {
            String outterKey = genAppOutterKey(ParameterType.App, appId);
            removeType(getRootCacheKey(outterKey));
        }
    }

    /**
     * Lowercased so ids that differ only in case map to the same type.
     */
    private static String genAppOutterKey(ParameterType type, String id) {
        return (type.getType() + "." + id).toLowerCase();
    }

    /**
     * 兼容老版本创建 inner key
     * 
     * @param viewType
     * @param orgId
     * @param acctBookId
     * @return
     */
    @Deprecated
    public static String genAppInnerKey(String viewType, long orgId, long acctBookId) {
        AppParam appParam = new AppParam();
        appParam.setViewType(viewType);
        appParam.setOrgId(orgId);
        appParam.setActBookId(acctBookId);
        appParam.setAcctingBookId(0L);
        return genAppInnerKey(appParam);
    }

    /**
     * Joins view type, org id, book id and accounting book id with dots and lowercases the result;
     * for example "Bill", 100, 5, 0 gives "bill.100.5.0". A null part appears as "null".
     */
    public static String genAppInnerKey(AppParam appParam) {
        
        if(null == appParam){
            ParameterLog.info("ParameterCache.genAppInnerKey(),AppParam=null");
            return null;
        }
        
        return (appParam.getViewType() + "." 
                + String.valueOf(appParam.getOrgId()) + "."
                + String.valueOf(appParam.getActBookId()) + "." 
                + String.valueOf(appParam.getAcctingBookId()))
            .toLowerCase();
    }

    private static String genPublicCacheKey(ParameterType type, String publicParamFormId) {
        return (type.getType() + ".cache_key." + publicParamFormId).toLowerCase();
    }

    /**
     * Prefers cloudId, then appId, then "public"; for example blank cloudId and appId "x" give
     * "publish.x".
     */
    private static String genPublishObjectCacheKey(String cloudId, String appId) {
        return "publish."
            + (StringUtils.isNotBlank(cloudId) ? cloudId : StringUtils.isNotBlank(appId) ? appId : "public");
    }

    /**
     * Wraps the parts in "publish." and ".key"; for example ("a", "b") gives "publish.a.b.key".
     */
    private static String genCacheKey(String... keys) {
        StringBuilder builder = new StringBuilder("publish.");
        for (String key : keys) {
            builder.append(key).append(".");
        }
        builder.append("key");
        return builder.toString();
    }

    /**
     * The stored value is the data as JSON text, so it is decoded back to a String; blank means a
     * miss and returns null.
     */
    public static String getBillTypeParamFromCache(String formId, Long billTypeId) {
        String type = getBillTypeParamRootCacheKey();
        String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
        String cacheJson = getFromCache(type, cacheKey);
        return StringUtils.isNotBlank(cacheJson) ? SerializationUtils.fromJsonString(cacheJson, String.class) : null;
    }

    public static void putBillTypeParamToCache(String formId, Long billTypeId, String data) {
        String type = getBillTypeParamRootCacheKey();
        String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
        putToCache(type, cacheKey, SerializationUtils.toJsonString(data));
    }

    public static void removeBillTypeParamCache(String formId, Long billTypeId) {
        String type = getBillTypeParamRootCacheKey();
        String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
        removeCache(type, cacheKey);
    }

}
